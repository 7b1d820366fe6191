/*
 * Empty Activity; it gets no Calligraphy wrapping or error code.
 */
package br.com.ralvefen.common.views.activities;

import android.app.Activity;

public class SignUpActivity extends Activity {}
