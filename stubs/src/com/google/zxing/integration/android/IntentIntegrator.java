// Stand-in for ZXing's IntentIntegrator (com.google.zxing.integration.android.IntentIntegrator).
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Starts the scanner app's SCAN intent for result (request code {@link #REQUEST_CODE}) from an
 * activity or a support fragment. The scanner answers with the "SCAN_RESULT" and
 * "SCAN_RESULT_FORMAT" extras.
 */
public class IntentIntegrator {
    public static final int REQUEST_CODE = 0xc0de;
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final Collection<String> QR_CODE_TYPES = Collections.singletonList("QR_CODE");

    private final Activity mActivity;
    private final Fragment mFragment;
    private Collection<String> mFormats;
    private int mOrientation = -1;
    private int mCaptureLayout;
    private int mLegacyCaptureLayout;

    public IntentIntegrator(Activity activity) {
        mActivity = activity;
        mFragment = null;
    }

    private IntentIntegrator(Fragment fragment) {
        mActivity = null;
        mFragment = fragment;
    }

    public static IntentIntegrator forSupportFragment(Fragment fragment) {
        return new IntentIntegrator(fragment);
    }

    public void setCaptureLayout(int layoutId) {
        mCaptureLayout = layoutId;
    }

    public void setLegacyCaptureLayout(int layoutId) {
        mLegacyCaptureLayout = layoutId;
    }

    public void setDesiredBarcodeFormats(Collection<String> formats) {
        mFormats = formats;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void initiateScan() {
        Intent intent = new Intent(ACTION_SCAN);
        if (mFormats != null) {
            intent.putExtra("SCAN_FORMATS", TextUtils.join(",", mFormats));
        }
        intent.putExtra("SCAN_ORIENTATION", mOrientation);
        intent.putExtra("CAPTURE_LAYOUT", mCaptureLayout);
        intent.putExtra("LEGACY_CAPTURE_LAYOUT", mLegacyCaptureLayout);
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, REQUEST_CODE);
        } else {
            mActivity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
