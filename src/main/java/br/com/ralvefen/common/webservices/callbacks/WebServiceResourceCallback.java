/*
 * Receives a single resource's parsed object and error; both may be non-null, as with a 422 reply.
 */
package br.com.ralvefen.common.webservices.callbacks;

public abstract class WebServiceResourceCallback<T> {

	public abstract void onComplete(T object, Exception error);
	
}
