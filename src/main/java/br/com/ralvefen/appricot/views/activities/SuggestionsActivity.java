/*
 * Contact form opened from the drawer: first and last name, e-mail and message are sent with the phone model,
 * Android version, app brand and app version through ContactWebService. Success shows a toast and
 * closes the screen; an error shows a toast and keeps the form.
 */
package br.com.ralvefen.appricot.views.activities;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.ralvefen.appricot.BuildConfig;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.models.ContactMessage;
import br.com.ralvefen.appricot.webservices.ContactWebService;
import br.com.ralvefen.common.views.RalvefenActivity;
import br.com.ralvefen.common.views.RalvefenProgressDialog;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;

public class SuggestionsActivity extends RalvefenActivity {
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mEmailEditText;
    private EditText mMessageEditText;
    private Button mSendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appricot_activity_suggestions);

        // The views are looked up once and kept in fields; sendMessage reads their text only when
        // the button is tapped.
        mFirstNameEditText = (EditText) findViewById(R.id.appricot_activity_suggestions_first_name);
        mLastNameEditText = (EditText) findViewById(R.id.appricot_activity_suggestions_last_name);
        mEmailEditText = (EditText) findViewById(R.id.appricot_activity_suggestions_email);
        mMessageEditText = (EditText) findViewById(R.id.appricot_activity_suggestions_message);
        mSendButton = (Button) findViewById(R.id.appricot_activity_suggestions_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // getActionBar can return null, as with a theme that has no action bar, so the setup is
        // skipped instead of crashing.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.appricot_suggestions_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled as back, so it leaves the form without sending anything.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the message from the form and the build, covers the screen with a progress dialog,
     * then sends it. The text is taken exactly as typed, so an empty field is sent as an empty
     * string.
     */
    private void sendMessage() {
        ContactMessage message = new ContactMessage();
        message.setFirstName(mFirstNameEditText.getText().toString());
        message.setLastName(mLastNameEditText.getText().toString());
        message.setEmail(mEmailEditText.getText().toString());
        message.setMessage(mMessageEditText.getText().toString());
        // These device and build values are added without the user seeing them.
        message.setPhoneModel(Build.MODEL);
        message.setPhoneOS(Build.VERSION.RELEASE);
        message.setAppBrand(BuildConfig.FLAVOR);
        message.setAppVersion(BuildConfig.VERSION_NAME);

        final RalvefenProgressDialog progressDialog = new RalvefenProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // Since the dialog cannot be cancelled, back cannot dismiss it while the request runs;
        // only the callback below closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The callback gets a null error on success and a non-null exception on failure.
        ContactWebService.getInstance().sendMessage(message, new WebServiceEmptyCallback() {
            @Override
            public void onComplete(Exception error) {
                // It is dismissed before either branch, so the dialog never outlives the request,
                // whatever the result.
                progressDialog.dismiss();
                if (error == null) {
                    Toast.makeText(SuggestionsActivity.this, R.string.appricot_suggestions_sent, Toast.LENGTH_LONG).show();
                    // finish runs after the toast is shown, and the toast stays visible over the
                    // previous screen because it is built with the activity but not tied to its
                    // window.
                    finish();
                } else {
                    Toast.makeText(SuggestionsActivity.this, R.string.appricot_suggestions_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
