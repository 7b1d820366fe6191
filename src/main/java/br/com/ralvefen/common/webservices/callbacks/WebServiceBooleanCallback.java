/*
 * Callback that reports a yes-or-no outcome together with any exception that occurred.
 */
package br.com.ralvefen.common.webservices.callbacks;

public abstract class WebServiceBooleanCallback {

	public abstract void onComplete(boolean success, Exception error);
	
}
