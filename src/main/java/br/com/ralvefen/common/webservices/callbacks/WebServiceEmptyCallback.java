/*
 * Callback for requests that yield no value, given only an exception, which may be null.
 */
package br.com.ralvefen.common.webservices.callbacks;

public abstract class WebServiceEmptyCallback {

	public abstract void onComplete(Exception error);
	
}
