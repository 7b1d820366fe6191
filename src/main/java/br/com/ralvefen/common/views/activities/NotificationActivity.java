/*
 * Shows one notification in detail. It takes the notification as a JSON string from the
 * "notification" intent extra and fills the title, date, HTML body and an optional header image
 * loaded with Picasso. Views are bound first, then filled, then the action bar gets an up button
 * that acts as back.
 */
package br.com.ralvefen.common.views.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.Model;
import br.com.ralvefen.common.models.Notification;
import br.com.ralvefen.common.views.RalvefenActivity;

import com.squareup.picasso.Picasso;

public class NotificationActivity extends RalvefenActivity {
    private TextView shortText;
    private TextView schedule;
    private TextView text;
    private ImageView image;
    private RelativeLayout imageWrapper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ralvefen_activity_notification);
        // populateView binds the views itself, and it throws if the extra is missing or the JSON
        // is not a valid notification.
        populateView();
        configureActionBar();
    }
    
    
    /*
     * Action bar menu
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Home is consumed here and reports true. Every other item returns whatever the superclass
        // decides.
        boolean toReturn = true;
        
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        
        return toReturn;
    }
    
    private void configureActionBar() {
        ActionBar ab = getActionBar();
        
        // When there is no action bar, the up-button setup is skipped.
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
        }
    }
    
    
    /*
     * Dados
     */
    private Notification getNotification() {
        // The extra holds JSON text that Model.fromJSON turns into a Notification.
        final String notificationString = getIntent().getStringExtra("notification");
        return Model.fromJSON(notificationString, Notification.class);
    }
    
    private void populateView() {
        bindView();
        Notification notification = getNotification();
        shortText.setText(notification.getShortText());
        schedule.setText(notification.getPrettyDate());
        
        try {
            // An empty or missing body hides the text view.
            if (notification.getText() != null && !notification.getText().isEmpty()) {
                // The body is rendered as HTML, so tags in it become styled text.
                text.setText(Html.fromHtml(notification.getText()));
            } else {
                text.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            // Picasso loads the photo asynchronously into the image view. With no photo, the whole
            // header wrapper is hidden instead.
            if (notification.getPhoto() != null)
                Picasso.with(this).load(notification.getPhoto()).into(image);
            else
                imageWrapper.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void bindView() {
        image = (ImageView) findViewById(R.id.ralvefen_activity_notification_header_image);
        imageWrapper = (RelativeLayout) findViewById(R.id.ralvefen_activity_notification_header_image_wrapper);
        shortText = (TextView) findViewById(R.id.ralvefen_activity_notification_title);
        schedule = (TextView) findViewById(R.id.ralvefen_activity_notification_schedule);
        text = (TextView) findViewById(R.id.ralvefen_activity_notification_text);
    }
}
