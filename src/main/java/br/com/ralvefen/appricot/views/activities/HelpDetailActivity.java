/*
 * Shows one help page from the bundled HTML assets in a WebView. The page file name and the action
 * bar title come from the starting intent's "file" and "title" extras. getHelpFilePath picks the
 * asset folder for the device locale, falling back to en_US, and onCreate loads the resulting file
 * URL. Links inside the page keep loading in the same WebView.
 */
package br.com.ralvefen.appricot.views.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.views.RalvefenActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class HelpDetailActivity extends RalvefenActivity {

    private WebView mWebView;
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ralvefen_activity_help_web_view);

        ActionBar ab = getActionBar();
        if(ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            ab.setTitle(this.getIntent().getStringExtra("title"));
        }

        mWebView = (WebView) findViewById(R.id.ralvefen_activity_help_detail_webview);
        mWebView.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps link navigation inside this WebView
            // instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.loadUrl(getHelpFilePath(this.getIntent().getStringExtra("file")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_detail, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }


    private String getHelpFilePath(String fileName) {
        Locale sysLocale = Locale.getDefault();
        Locale helpLocale;

        // Falls back to US help files when the system locale has none
        try {
            getResources().getAssets().open("help/"+sysLocale+"/loyalty_card.html").close();
            helpLocale = sysLocale;
        } catch (FileNotFoundException e) {
            helpLocale = Locale.US;
        } catch (IOException e) {
            helpLocale = Locale.US;
        }

        return "file:///android_asset/help/"+helpLocale+"/"+fileName+".html";
    }
}
