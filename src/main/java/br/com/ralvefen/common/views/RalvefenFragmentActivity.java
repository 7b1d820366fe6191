/*
 * FragmentActivity counterpart of RalvefenActivity, with the same Calligraphy context wrapping and
 * the same error result code.
 */
package br.com.ralvefen.common.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RalvefenFragmentActivity extends FragmentActivity {
    public static final int RESULT_ERROR = 2;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap happens at attach time, so layouts inflated afterwards get Calligraphy styling.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
}
