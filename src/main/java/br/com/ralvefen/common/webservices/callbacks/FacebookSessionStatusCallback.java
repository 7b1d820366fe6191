/*
 * Facebook session status listener whose call method does nothing, so every session state change
 * is ignored.
 */
package br.com.ralvefen.common.webservices.callbacks;

import com.facebook.Session;
import com.facebook.SessionState;

public class FacebookSessionStatusCallback implements Session.StatusCallback {

	@Override
	public void call(Session session, SessionState state, Exception exception) {
	}
	
}
