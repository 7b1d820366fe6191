/*
 * Shows a fixed list of help tutorials and opens a detail screen for the one tapped. The
 * constructor fills an in-memory list with three rows. getView binds each row's title and
 * description to a recycled list item. Tapping the row wrapper starts HelpDetailActivity, passing
 * the row's title and its third field as the "file" extra.
 */
package br.com.ralvefen.appricot.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.HelpDetailActivity;

import java.util.ArrayList;

public class HelpListAdapter extends BaseAdapter {

	/**
	 * Each entry is a three-element array: index 0 is the title, 1 the description and 2 the key
	 * sent as the "file" extra. getView and the click listener read these fixed indexes.
	 */
	private ArrayList<String[]> tutorials = new ArrayList<String[]>();
	
    private LayoutInflater inflater;
    
    /**
     * Kept for the click listener, which builds the Intent and starts the detail activity from it.
     */
    private Context mContext;

    public HelpListAdapter(Context context) {
        
    	inflater = LayoutInflater.from(context);
        
        mContext = context;
        
        // Mount our array of tutorials
        tutorials.add(new String[]{
        	"Bem vindo!", 
    		"Primeira vez? Saiba como nosso app funciona.",
    		"welcome"
        });
        
        tutorials.add(new String[]{
            	"Programa de fidelidade", 
        		"\u00c9 f\u00e1cil participar. Veja nosso guia r\u00e1pido.",
        		"loyalty_card"
            });        
        
        tutorials.add(new String[]{
            	"Conta Orbital", 
        		"Tudo sobre sua conta. Crie uma e proteja seus pontos!",
        		"ralvefen_account"
            }); 
    }

    @Override
    public int getCount() {
        return tutorials.size();
    }

    @Override
    public Object getItem(int position) {
        return tutorials.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Entries have no ids of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	ViewHolder holder;
    	
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // child views are cached in a ViewHolder tag. Recycled rows then skip findViewById.
        if (convertView == null) {
        	
        	holder = new ViewHolder();
        	
        	convertView = inflater.inflate(R.layout.ralvefen_activity_help_list_item, parent, false);
        	
        	holder.wrapper = convertView.findViewById(R.id.ralvefen_activity_help_list_item_wrapper);
        	holder.title = (TextView) convertView.findViewById(R.id.ralvefen_activity_help_list_item_title);
        	holder.description = (TextView) convertView.findViewById(R.id.ralvefen_activity_help_list_item_description);

        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Final so the listener below can capture it. The listener is replaced on every bind, so a
        // recycled row opens the tutorial it now shows.
        final String[] item = tutorials.get(position);
        
        holder.title.setText(item[0]);        
        holder.description.setText(item[1]);
        
        holder.wrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(mContext, HelpDetailActivity.class);
				myIntent.putExtra("title", item[0]);
	        	myIntent.putExtra("file", item[2]);
	        	mContext.startActivity(myIntent);
			}
		});
        
        return convertView;
    }
    
    class ViewHolder {
    	View wrapper;
    	TextView title;
    	TextView description;
	}
    
}
