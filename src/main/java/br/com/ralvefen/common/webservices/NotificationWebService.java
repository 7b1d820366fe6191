/*
 * Reads brand messages and the event log as Notification lists, and sets a notification's read
 * flag, through one lazily created shared instance. Both list methods go through the inherited
 * getResourceList with null parameters and their own tag. markAsRead builds a PATCH request by
 * hand and puts it on the application-wide request queue.
 */
package br.com.ralvefen.common.webservices;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.common.models.Notification;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Notification Web Service
 * Concrete implementation for calling notification services
 */
public class NotificationWebService extends WebService {

    public static final String GET_MESSAGES_TAG = "getMessages";
    public static final String GET_EVENT_LOG_TAG = "getEventLog";
    public static final String MARK_AS_READ_TAG = "markAsRead";

    // Shared Instance & Constructors
    private static NotificationWebService sharedInstance;
    public static NotificationWebService getInstance() {
        if(sharedInstance == null)
            sharedInstance = new NotificationWebService();
        return sharedInstance;
    }


    // Methods
    public void getMessages(final WebServiceArrayCallback<Notification> callback){
        this.getResourceList("brand_messages/", null, Notification.class, GET_MESSAGES_TAG, callback);
    }

    /**
     * Same eventlog/ path and tag value as EventLogWebService.getEventLog, but each entry is
     * parsed as a Notification instead of an EventLog.
     */
    public void getEventLog(final WebServiceArrayCallback<Notification> callback){
        this.getResourceList("eventlog/", null, Notification.class, GET_EVENT_LOG_TAG, callback);
    }

    public void markAsRead(Notification notification, boolean read, final WebServiceEmptyCallback callback){
        // The id is formatted with %d into a path with no trailing slash; for example, id 42 gives
        // user_notifications/42.
        String PATH = String.format("user_notifications/%d", notification.getId());

        Map<String, Object> params = new HashMap<String, Object>();
        // read is sent as the number 1 or 0, so false sends {"read":0}.
        params.put("read", read ? 1 : 0);

        // PATCH with a JSON body; the reply body is ignored on success, and any Volley error is
        // passed straight to the callback.
        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.PATCH, getURL(PATH), new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onComplete(null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onComplete(error);
                    }
                }
        );

        // The tag "markAsRead" is the same one EventLogWebService uses for this request.
        AppricotApplication.getInstance().addToRequestQueue(request, MARK_AS_READ_TAG);
    }
}
