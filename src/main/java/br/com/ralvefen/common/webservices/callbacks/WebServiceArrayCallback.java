/*
 * Receives a list request's parsed objects, or an empty list along with the error.
 */
package br.com.ralvefen.common.webservices.callbacks;

import java.util.List;

public abstract class WebServiceArrayCallback<T> {

	public abstract void onComplete(List<T> objects, Exception error);
	
}
