/*
 * Shared request codes, intent extra keys and result codes for the code scan and prize redeem
 * flows.
 */
package br.com.ralvefen.carambolah;

public class CarambolahConstants
{
    public static final int REQUEST_CODE_QRCODE_READER = 49374;
    public static final int REQUEST_CODE_REDEEM = 49375;

    public static final String TAG_SCAN_RESULT = "SCAN_RESULT";
    public static final String TAG_SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    public static final String TAG_REDEEM_FEEDBACK_TYPE = "FEEDBACK_TYPE";
    public static final String TAG_REDEEM_PRIZE_TITLE = "PRIZE_TITLE";

    /**
     * RESULT_CANCELED and RESULT_OK equal Android's Activity values of 0 and -1, so they compare
     * directly with results Android sets.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_NULL = -2;
}
