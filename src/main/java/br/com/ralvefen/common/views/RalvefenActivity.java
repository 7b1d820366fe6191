/*
 * Base activity for the app: it wraps every base context with Calligraphy and defines a shared
 * error result code.
 */
package br.com.ralvefen.common.views;

import android.app.Activity;
import android.content.Context;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RalvefenActivity extends Activity {
	/**
	 * Result code 2, used alongside RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESULT_ERROR = 2;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the context before attachment makes Calligraphy apply to the views this
		// activity inflates.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}
}
