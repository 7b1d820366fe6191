/*
 * Shows the result of a prize redemption. A "type" extra of -1 selects the success layout, with
 * the "prize" name rendered as HTML; any other value, including a missing extra that defaults to
 * 0, selects the error layout. Each layout's close button just finishes the activity.
 */
package br.com.ralvefen.appricot.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.views.RalvefenActivity;

public class LoyaltyCardRedeemFeedback extends RalvefenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button close;
        Intent intent = this.getIntent();
        final int feedbackType = intent.getIntExtra("type", 0);
        final String prizeName = intent.getStringExtra("prize");

        if(feedbackType == RESULT_OK) {
            setContentView(R.layout.carambolah_activity_redeem_success);
            TextView prize = (TextView) findViewById(R.id.carambolah_activity_redeem_success_prize);

            // fromHtml applies any markup in the prize name that LoyaltyCardActivity passes on
            // from the redeem result's prizeName extra.
            prize.setText(Html.fromHtml(prizeName));
            close = (Button) findViewById(R.id.carambolah_activity_redeem_success_close);
        }
        else {
            setContentView(R.layout.carambolah_activity_redeem_error);
            close = (Button) findViewById(R.id.carambolah_activity_redeem_error_close);
        }

        // close was taken from whichever layout was chosen above, so one listener serves both
        // outcomes.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LoyaltyCardRedeemFeedback.this.finish();

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
