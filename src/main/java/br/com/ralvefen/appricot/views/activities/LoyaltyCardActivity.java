/*
 * Shows one loyalty card, decoded from the intent's "loyaltyCard" JSON extra: its title, points
 * balance, photo, validity date and a tab pager. It also drives adding points by QR scan and
 * refreshing after a prize redemption. The add-points button checks that a location is available,
 * then that an access token is stored, and opens WelcomeActivity when either is missing; otherwise
 * it opens the scanner. onActivityResult sends the scanned code with the current location to
 * LoyaltyCardWebService and reloads the card, and redeem results open LoyaltyCardRedeemFeedback.
 */
package br.com.ralvefen.appricot.views.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.adapters.LoyaltyCardTabAdapter;
import br.com.ralvefen.appricot.views.dialogs.LoyaltyCardRulesDialog;
import br.com.ralvefen.carambolah.CarambolahConstants;
import br.com.ralvefen.carambolah.models.LoyaltyCard;
import br.com.ralvefen.carambolah.webservices.LoyaltyCardWebService;
import br.com.ralvefen.common.models.StatusFeedback;
import br.com.ralvefen.common.utils.GPSTracker;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.RalvefenFragmentActivity;
import br.com.ralvefen.common.views.RalvefenProgressDialog;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.TabPageIndicator;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LoyaltyCardActivity extends RalvefenFragmentActivity {
    private Context context;
    /**
     * Latest known card. It starts as the intent copy and is replaced by server responses; its
     * resource URI and rules feed the reload after a scan and the rules dialog.
     */
    private LoyaltyCard loyaltyCard;
    private TextView pointsBalance;
    private ProgressBar progressBar;
    /**
     * Replaced by refreshPrizesList each time the card is refreshed.
     */
    private LoyaltyCardTabAdapter mSliderAdapter;
    private ViewPager mSliderViewPager;

    private Button addPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.carambolah_activity_loyalty_card_detail);
        this.context = this;
        // getLoyaltyCard parses the intent extra again on every call, so this field and later
        // calls do not share state.
        this.loyaltyCard = this.getLoyaltyCard();

        progressBar = (ProgressBar) findViewById(R.id.carambolah_activity_loyalty_card_loading_wheel);

        pointsBalance = (TextView) findViewById(R.id.carambolah_activity_loyalty_card_detail_current_points);

        mSliderViewPager = (ViewPager) findViewById(R.id.carambolah_activity_loyalty_card_detail_viewpager);
        mSliderAdapter = new LoyaltyCardTabAdapter(getSupportFragmentManager());
        mSliderViewPager.setAdapter(mSliderAdapter);

        TabPageIndicator mIndicator = (TabPageIndicator) findViewById(R.id.carambolah_activity_loyalty_card_detail_indicator);
        mIndicator.setViewPager(mSliderViewPager);

        ImageView buttonIcon = (ImageView) findViewById(R.id.appricot_activity_suggestions_button_icon);
        Drawable icon = buttonIcon.getDrawable();
        // mutate gives this drawable its own state, so the colour filter does not tint other views
        // that use the same icon resource.
        icon.mutate().setColorFilter(getResources().getColor(R.color.brand_actionbar_text_color_primary), PorterDuff.Mode.SRC_IN);

        addPoints = (Button) findViewById(R.id.appricot_loyalty_card_button_action);
        addPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Location is checked before login. Without a location the welcome flow opens at
                // position 1 (request 202). With a location, a missing access token opens it at
                // position 2 (request 201), and only when both are present does the scanner start.
                GPSTracker gpsTracker = new GPSTracker(context);

                if (!gpsTracker.canGetLocation()) {
                    showWelcomeGPS();
                }
                else {
                    if (!getSecurePreferences().containsKey("accessToken")) {
                        showWelcome();
                    } else {
                        Log.e("loyaltyActivity", "openQRCodeReader TRUE");
                        openQRCodeReader();
                    }
                }

            }
        });

        configureActionBar();
        populateView(this.getLoyaltyCard());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // This branch takes the result of the scanner started by openQRCodeReader, reading its
        // SCAN_RESULT extra.
        if(requestCode == IntentIntegrator.REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                // obtem o resultado do código de barras
                String contents = intent.getStringExtra("SCAN_RESULT");
                intent.getStringExtra("SCAN_RESULT_FORMAT");

                try {
                    // If encoding throws, for example on a null result, contents is sent as it
                    // was.
                    contents = URLEncoder.encode(contents, "UTF-8");
                } catch (Exception e) {}

                GPSTracker gpsTracker = new GPSTracker(context);
                LatLng currentLoc = null;
                Float accuracy = null;
                // When no location is available, both currentLoc and accuracy stay null and
                // scanCode is still called with them.
                if(gpsTracker.canGetLocation()){
                    currentLoc = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                    accuracy = gpsTracker.getLocation().getAccuracy();
                }


                // The non-cancelable dialog blocks the screen until the callback dismisses it,
                // which happens on both success and error.
                final RalvefenProgressDialog pd = new RalvefenProgressDialog(context);
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.show();


                final LoyaltyCardWebService loyaltyCardWebService = new LoyaltyCardWebService();
                loyaltyCardWebService.scanCode(contents, currentLoc, accuracy, new WebServiceResourceCallback<StatusFeedback>() {
                    @Override
                    public void onComplete(StatusFeedback st, Exception error) {

                        if(error == null) {

                            String text = context.getResources().getString(R.string.carambolah_qrcode_reader_success);

                            int duration = Toast.LENGTH_LONG;

                            final Toast toast = Toast.makeText(context, text, duration);
                            toast.show();

                            // Atualize o saldo.
                            loyaltyCardWebService.getLoyaltyCard(loyaltyCard.getResourceUri(), new WebServiceResourceCallback<LoyaltyCard>() {
                                @Override
                                public void onComplete(LoyaltyCard resource, Exception error) {
                                    if(error == null) {
                                        loyaltyCard = resource;
                                        refresh();
                                    } else {
                                        Log.e("refreshLoyaltyCard", "Error getting data");
                                    }
                                }
                            });
                        }
                        else {
                            try {
                                int duration = Toast.LENGTH_LONG;
                                // The server's feedback message is shown; if st is null, the
                                // exception falls through to the generic error text below.
                                final Toast toast = Toast.makeText(context, ""+st.getMessage(), duration);
                                toast.show();
                            }
                            catch (Exception e) {
                                Log.e("LoyaltyCardActivity:onActivityResult", ""+e.getMessage());
                                String text = context.getResources().getString(R.string.carambolah_qrcode_reader_default_error);
                                int duration = Toast.LENGTH_LONG;
                                final Toast toast = Toast.makeText(context, text, duration);
                                toast.show();
                            }
                        }
                        pd.dismiss();
                    }
                });
            }
        }
        else if(requestCode == CarambolahConstants.REQUEST_CODE_REDEEM) {
            if(resultCode == Activity.RESULT_OK) {
                Intent feedback = new Intent(this, LoyaltyCardRedeemFeedback.class);
                feedback.putExtra("type", Activity.RESULT_OK);   // sucess
                feedback.putExtra("prize", intent.getStringExtra("prizeName"));

                // refresh only starts an asynchronous reload, so the feedback screen opens right
                // away while the card updates behind it.
                refresh();
                startActivity(feedback);
            }else if (resultCode == RESULT_ERROR) {
                // error
                Intent feedback = new Intent(this, LoyaltyCardRedeemFeedback.class);
                feedback.putExtra("type", RESULT_ERROR);   // error

                startActivity(feedback);
            }

        }
        else if(requestCode == 201) {
            if(resultCode == Activity.RESULT_OK) {
                refresh();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.loyalty_card, menu);
        return true;
    }

    public void showWelcome() {
        Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
        welcomeIntent.putExtra("position", 2);
        startActivityForResult(welcomeIntent, 201);
    }

    public void showWelcomeGPS() {
        Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
        welcomeIntent.putExtra("position", 1);
        startActivityForResult(welcomeIntent, 202);
    }

    /**
     * Limits the scanner to QR formats in portrait with the custom capture layout; its result
     * comes back through onActivityResult.
     */
    public void openQRCodeReader() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureLayout(R.layout.carambolah_activity_qrcode_reader);
        integrator.setLegacyCaptureLayout(R.layout.carambolah_activity_qrcode_reader);

        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        integrator.initiateScan();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the home and rules cases report the item as handled without setting
        // it.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.carambolah_activity_loyalty_card_action_rules:
                // The rules come from the loyaltyCard field, so they reflect the latest copy
                // fetched from the server.
                LoyaltyCardRulesDialog dialog = LoyaltyCardRulesDialog.newInstance(this.loyaltyCard.getRules());
                dialog.show(getSupportFragmentManager(), "dialog");
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * A new SecurePreferences is built on each call; nothing is cached.
     */
    protected SecurePreferences getSecurePreferences() {
        return new SecurePreferences(getApplicationContext());
    }

    /**
     * Every call re-reads the intent extra, so the result reflects the card as it was passed in
     * and never later server updates.
     */
    public LoyaltyCard getLoyaltyCard() {
        String jsonString = this.getIntent().getStringExtra("loyaltyCard");

        return LoyaltyCard.fromJSON(jsonString, LoyaltyCard.class);
    }

    private void populateView(LoyaltyCard loyaltyCard) {
        setTextView(R.id.carambolah_activity_loyalty_card_detail_title, loyaltyCard.getTitle());
        if(loyaltyCard.getBalance() != null) {
            // The balance is turned into text, parsed as a double and truncated to an int; for
            // example, a balance of 12.7 shows "12" and -2.5 shows "-2".
            setTextView(R.id.carambolah_activity_loyalty_card_detail_current_points, String.valueOf(Double.valueOf(Double.parseDouble(String.valueOf(loyaltyCard.getBalance()))).intValue()));
        }

        String photoUrl = loyaltyCard.getPhoto();
        // Without a photo URL the image view keeps whatever the layout gave it.
        if (photoUrl != null) {
            ImageView imageView = (ImageView) findViewById(R.id.carambolah_activity_loyalty_card_detail_image);
            Picasso.with(this)
                    .load(photoUrl)
                    .into(imageView);
        }

        TextView validUntil = (TextView) findViewById(R.id.carambolah_activity_loyalty_card_detail_valid);
        // Uses the device locale's short date style, so the same date reads differently on devices
        // with other locales.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());
        validUntil.setText(dateFormat.format(loyaltyCard.getValidUntil()));
    }

    /**
     * Shows the loading wheel, rebuilds the tabs, then fetches the card by the intent copy's
     * resource URI. The wheel is hidden when the fetch ends; the view is repopulated only when it
     * succeeds.
     */
    private void refresh() {
        final LoyaltyCard lc = this.getLoyaltyCard();

        progressBar.setVisibility(View.VISIBLE);

        this.refreshPrizesList();

        LoyaltyCardWebService service = LoyaltyCardWebService.getInstance();
        service.getLoyaltyCard(lc.getResourceUri(), new WebServiceResourceCallback<LoyaltyCard>() {
            @Override
            public void onComplete(LoyaltyCard object, Exception error) {
                progressBar.setVisibility(View.GONE);
                if (error == null) {
                    loyaltyCard = object;
                    populateView(object);
                }
            }
        });
    }

    private void setTextView(int id, String text) {
        TextView element = (TextView) findViewById(id);
        element.setText(text);
    }

    /**
     * Configura a Action Bar com o título do cartão de fidelidade
     */
    private void configureActionBar() {
        // configura o título da Activity
        ActionBar ab = this.getActionBar();
        if (ab != null) {
            // The title comes from the intent copy, not from the loyaltyCard field.
            LoyaltyCard loyaltyCard = this.getLoyaltyCard();

            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            ab.setTitle(loyaltyCard.getTitle());
        }
    }


    /**
     * A new LoyaltyCardTabAdapter on the same fragment manager replaces the pager's adapter, so
     * the pager asks it for its pages again.
     */
    private void refreshPrizesList(){
        mSliderAdapter = new LoyaltyCardTabAdapter(getSupportFragmentManager());
        mSliderViewPager.setAdapter(mSliderAdapter);
    }


}
