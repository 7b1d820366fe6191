// Stand-in for the Facebook Android SDK 3 (com.facebook.widget.LoginButton).
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.Collections;
import java.util.List;

/** A button whose own click signs out of an open session or opens the active one for read. */
public class LoginButton extends Button {
    private Fragment mFragment;
    private List<String> mReadPermissions = Collections.emptyList();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            // This stub sets a fixed label; the SDK's button shows a log-out label while a session
            // is open.
            setText("Entrar com o Facebook");
        }
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogin();
            }
        });
    }

    /** The login result goes to this fragment instead of the activity. */
    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        mReadPermissions = permissions;
    }

    private void onClickLogin() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            // This stub closes at once, unlike the SDK's button, which by default asks for
            // confirmation in a dialog first.
            session.closeAndClearTokenInformation();
            return;
        }
        if (session == null || session.isClosed()) {
            session = new Session(getContext());
            Session.setActiveSession(session);
        }
        Session.OpenRequest request = mFragment != null
                ? new Session.OpenRequest(mFragment) : new Session.OpenRequest(findActivity());
        session.openForRead(request.setPermissions(mReadPermissions));
    }

    private Activity findActivity() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
