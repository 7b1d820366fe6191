/*
 * Shows a prize passed as JSON in the "prize" intent extra and lets the user redeem it by dragging
 * a handle with a drag-and-drop locker widget. Touching the handle starts a platform drag with the
 * handle itself as the shadow. The drag-area listener fades in the circular locker area, records
 * on each drop whether the drop point lies within a circle, and when the drag ends either only
 * logs or, when a location fix is available, sends the redeem request with the current coordinates
 * on a background thread and finishes with a result. onCreate must parse the extras before
 * startLockerWidget and populateView run, and startLockerWidget computes the dp sizes the drop
 * test later reads.
 */
package br.com.ralvefen.appricot.views.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.carambolah.models.LoyaltyCard;
import br.com.ralvefen.carambolah.models.Prize;
import br.com.ralvefen.carambolah.webservices.PrizeWebService;
import br.com.ralvefen.common.models.StatusFeedback;
import br.com.ralvefen.common.utils.GPSTracker;
import br.com.ralvefen.common.views.RalvefenActivity;
import br.com.ralvefen.common.views.RalvefenProgressDialog;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

public class LoyaltyRedeemActivity extends RalvefenActivity {

    private static final String IMAGEVIEW_TAG = "icon bitmap";
    /**
     * Computed in startLockerWidget as the screen width minus two handle sizes; it is both the
     * side of the square locker image and the diameter used in the drop test.
     */
    private float LOCKER_AREA_SIZE_IN_DP;
    /**
     * Set in startLockerWidget; half of it is the X centre of the drop circle.
     */
    private float SCREEN_WIDTH_IN_DP;
    /**
     * Side of the square handle, and also the free margin left on each side of the locker area.
     */
    private float LOCKER_HANDLE_SIZE_IN_DP = 60.f;
    private View dragArea;
    private ImageView lockerArea;
    private ImageView lockerHandle;
    private ProgressBar lockerSpinner;
    private Context mContext;
    private Activity mActivity;
    private ActionBar mActionBar;
    private Prize prize;
    private LoyaltyCard loyaltyCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carambolah_activity_redeem);

        // Used by both dp/px conversions and by the drag listener's field initializers, so it must
        // be assigned before startLockerWidget builds that listener.
        mContext = getApplicationContext();
        mActivity = this;
        // Cached here because getPrize parses the extra on every call; the action bar,
        // populateView and the redeem request all read this field.
        prize = getPrize();
        loyaltyCard = getLoyaltyCard();

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            ab.setTitle(prize.getTitle());
        }

        startLockerWidget();
        populateView(prize);
    }

    private void setTextView(int id, String text) {
        TextView element = (TextView) findViewById(id);
        element.setText(text);
    }

    private void populateView(Prize prize) {

        setTextView(R.id.carambolah_activity_redeem_prize, prize.getTitle());

        String photo = prize.getPhoto();
        // Picasso loads asynchronously into the ticket logo; with no photo the view keeps whatever
        // the layout gives it.
        if (photo != null) {
            ImageView imageView = (ImageView) findViewById(R.id.carambolah_redeem_ticket_logo);
            Picasso.with(getApplicationContext()).load(photo).into(imageView);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.loyalty_prize_redeem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like back; the event still goes on to super, whose result
                // is returned.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses the JSON string from the "prize" extra each time it is called.
     */
    public Prize getPrize() {
        String jsonString = getIntent().getStringExtra("prize");
        return Prize.fromJSON(jsonString, Prize.class);
    }

    /**
     * Parses the JSON string from the "loyaltyCard" extra each time it is called.
     */
    public LoyaltyCard getLoyaltyCard() {
        String jsonString = getIntent().getStringExtra("loyaltyCard");
        return LoyaltyCard.fromJSON(jsonString, LoyaltyCard.class);
    }


    //************** Custom Locker Widget elements ************************************//

    private void startLockerWidget() {
        //OBTÉM ELEMENTOS DO WIDGET
        dragArea = findViewById(R.id.carambolah_activity_redeem_drag_area);
        lockerArea = (ImageView) findViewById(R.id.carambolah_activity_redeem_locker_area);
        lockerHandle = (ImageView) findViewById(R.id.carambolah_activity_redeem_locker_handle);
        lockerSpinner = (ProgressBar) findViewById(R.id.carambolah_redeem_locker_spinner);

        //DEFINE DIMENSÕES DO WIDGET
		/*LIVRES-----------  TAMANHO TRAVADO----------LIVRES
		 * 		 *************************************
		 *     **             *         *             **
		 *   **               *         *               **
		 *  *                 *         *                 *
		 * *----------------------------------------------*
		 *  *                                           *
		 *   **                                        **
		 *     **                                    **
		 *        *************************************
		 */

        ViewGroup.LayoutParams lp;
        //Da area livre obtém valor da variavel em pixels
        lp = lockerHandle.getLayoutParams();
        // Casting to int truncates; e.g. 60dp at density 1.5 gives 90px.
        lp.width = (int) getPxFromDp(LOCKER_HANDLE_SIZE_IN_DP);
        lp.height = (int) getPxFromDp(LOCKER_HANDLE_SIZE_IN_DP);
        lockerHandle.setLayoutParams(lp);

        //Centraliza o WIdget horizontalmente
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Example: 1080 pixels wide at density 3 gives 360dp.
        SCREEN_WIDTH_IN_DP = getDpFromPx(displaymetrics.widthPixels);
        // Leaves one handle width on each side: 360 − 2 × 60 = 240dp.
        LOCKER_AREA_SIZE_IN_DP = SCREEN_WIDTH_IN_DP - 2.f * LOCKER_HANDLE_SIZE_IN_DP;

        //Da area travada obtém valor da variavel em pixels
        lp = lockerArea.getLayoutParams();
        // Width and height are equal, so the locker area is square and the drop test treats it as
        // a circle.
        lp.width = (int) getPxFromDp(LOCKER_AREA_SIZE_IN_DP);
        lp.height = (int) getPxFromDp(LOCKER_AREA_SIZE_IN_DP);
        lockerArea.setLayoutParams(lp);

        //ATRIBUI HANDLERS --------------------------------------------------

        //Define tag que identifica alça
        lockerHandle.setTag(IMAGEVIEW_TAG);

        //Define LISTENER para clicar sobre alça
        lockerHandle.setOnTouchListener(new LockerWidgetClickListener());

        //Define LISTENER para detectar quando o usuario arraste a alça
        dragArea.setOnDragListener(new LockerWidgetDragListener());
    }

    /**
     * Função para converter de PX pra DP na tela deste aparelho
     *
     * @param px
     * @return result
     */
    private float getDpFromPx(float px) {
        //Pega densidade de pixels do aparelho onde está rodando
        Resources r = mContext.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();

        //Define fator de conversão (pixels / dp)
        float pxDp = metrics.density;

        //Converte de PX para DP
        float result = (px / pxDp);
        // Divides by density; e.g. 90px at density 1.5 gives 60dp.
        return result;
    }

    /**
     * Função para converter de DP pra PX na tela deste aparelho
     *
     * @param dp
     * @return result
     */
    private float getPxFromDp(float dp) {
        //Pega densidade de pixels do aparelho onde está rodando
        Resources r = mContext.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();

        //Define fator de conversão (pixels / dp)
        float pxDp = metrics.density;

        // Inverse of getDpFromPx; e.g. 240dp at density 3 gives 720px.
        float result = (dp * pxDp);
        return result;
    }

    //OUVINTE PARA EVENTO DO DRAG' N DROP
    private final class LockerWidgetDragListener implements View.OnDragListener {
        /**
         * Field initializers run when the listener is constructed, which needs mContext already
         * set.
         */
        Animation in = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        /**
         * Cleared when a drag starts and written on ACTION_DROP, which arrives only when the handle
         * is released over this view.
         */
        Boolean handler_drop_inside_flag = false;

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    handler_drop_inside_flag = false;
                    try {
                        lockerArea.setVisibility(View.VISIBLE);
                        // Exceptions while showing the locker area are swallowed so the drag
                        // continues.
                        lockerArea.startAnimation(in);
                    } catch (Exception e) {
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    if (handler_drop_inside_flag) {
                        // ACTION_DRAG_ENDED comes after ACTION_DROP, so the flag set there decides
                        // which handler runs.
                        HandlerDropInside();
                    } else {
                        HandlerDropOutside();
                    }

                    //Exibe Handler
                    try {
                        // Brings back the handle that onTouch hid when the drag began.
                        lockerHandle.setVisibility(View.VISIBLE);
                        lockerHandle.startAnimation(in);
                    } catch (Exception e) {

                    }
                    break;

                //Derterminar se handler foi solto na área de interação
                case DragEvent.ACTION_DROP:
                    float areaSize = LOCKER_AREA_SIZE_IN_DP;
                    float handlerSize = LOCKER_HANDLE_SIZE_IN_DP;
                    // Event coordinates are pixels relative to the drag area; converting them to
                    // dp lets them be compared with the dp sizes above.
                    float ptoAtualX = getDpFromPx(event.getX());
                    float ptoCentralX = SCREEN_WIDTH_IN_DP / 2.f;
                    float ptoAtualY = getDpFromPx(event.getY());
                    // The circle centre is taken as (half the screen width, half the locker area
                    // size) in dp.
                    float ptoCentralY = LOCKER_AREA_SIZE_IN_DP / 2.f;
                    //Determina distancia entre o ponto atual e o centro
                    double distancia = Math.sqrt(Math.pow((ptoAtualX - ptoCentralX), 2.0) + Math.pow((ptoAtualY - ptoCentralY), 2.0));
                    // The radius is half the area plus half the handle; e.g. 240dp and 60dp give
                    // 150dp. With a 360dp screen the centre is (180, 120): a drop at (180, 120) is
                    // inside, and one at (180, 300) is 180dp away and so outside.
                    float raio = (areaSize / 2.f) + (handlerSize / 2.f);

                    if (raio > distancia) { //Está dentro da area de interação
                        handler_drop_inside_flag = true;
                    } else {
                        handler_drop_inside_flag = false;
                    }
                    break;

                default:
                    break;
            }
            // Returning true for every event, including ACTION_DRAG_STARTED, keeps this view
            // receiving the rest of the drag's events.
            return true;
        }
    }

    //OUVINTE PARA EXIBIR ELEMENTOS DE UM DRAG'N'DROP DURANTE O ARRASTO. EM ESTE CASO SÃO OS ELEMENTOS DO WIDGET DE LOCKER
    private final class LockerWidgetDragShadowBuilder extends View.DragShadowBuilder {

        private View shadow; //Área que exibe os controles que serão arrastados

        /**
         * The dragged view itself is kept and later drawn as the shadow.
         */
        public LockerWidgetDragShadowBuilder(View view) {
            super(view);
            shadow = view;
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {

            int width = getView().getWidth();
            int height = getView().getHeight();
            size.set(width, height);
            // A touch point at the centre keeps the shadow centred under the finger.
            touch.set(width / 2, height / 2); //Posição da 'pegada' dentro da imagem
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // Paints the view's current appearance onto the shadow canvas.
            shadow.draw(canvas);
        }
    }

    private final class LockerWidgetClickListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Any touch event on the handle starts a drag, whatever its action type.
            ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());
            String[] mime_types = {ClipDescription.MIMETYPE_TEXT_PLAIN};

            // The clip label and plain-text item both carry the handle's tag.
            ClipData data = new ClipData(view.getTag().toString(), mime_types, item);
            LockerWidgetDragShadowBuilder shadow = new LockerWidgetDragShadowBuilder(view);

            // The handle is passed as local state; flags 0 request default drag behaviour.
            view.startDrag(data, //data to be dragged
                    shadow, //drag shadow builder
                    view, //local data about the drag and drop operation
                    0   //no needed flags
            );
            //Esconde handler

            view.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    private void HandlerDropInside() {
        // Only writes a debug log entry.
        Log.d("resultado", "dentro");
    }

    private void HandlerDropOutside() {

        GPSTracker gpsTracker = new GPSTracker(this.getApplicationContext());
        // Without a location fix nothing more happens: no dialog is shown, no request is sent, and
        // the activity stays open.
        if (gpsTracker.canGetLocation()) {

            // Coordinates are read once on the UI thread and captured as final for the worker
            // thread.
            final LatLng currentLoc = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            final RalvefenProgressDialog progressDialog = new RalvefenProgressDialog(mActivity);

            progressDialog.setIndeterminate(true);
            // Not cancelable, so it stays up until the callback dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            Thread updateData = new Thread(new Runnable() {
                public void run() {
                    try {
                        synchronized (this) {
                            PrizeWebService prizeWebService = new PrizeWebService();
                            prizeWebService.redeemPrize(prize, currentLoc, new WebServiceResourceCallback<StatusFeedback>() {
                                @Override
                                public void onComplete(StatusFeedback modelEntity, Exception exception) {

                                    // Both branches dismiss the dialog and finish; success returns
                                    // RESULT_OK with the prize title under "prizeName".
                                    if (exception == null) {

                                        Intent resultData = new Intent();
                                        resultData.putExtra("prizeName", prize.getTitle());
                                        progressDialog.dismiss();
                                        mActivity.setResult(Activity.RESULT_OK, resultData);
                                        mActivity.finish();

                                    } else {
                                        progressDialog.dismiss();
                                        // The failure path returns RESULT_ERROR with no data.
                                        mActivity.setResult(RESULT_ERROR);
                                        mActivity.finish();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Exceptions thrown while starting the request are only logged under this
                        // tag.
                        Log.w("Redeem error", e.getMessage());
                    }
                }
            });
            updateData.start();
        }
    }
}
