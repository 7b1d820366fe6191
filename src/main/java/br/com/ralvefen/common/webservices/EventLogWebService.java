/*
 * Reads the user's event log and sets a notification's read flag through one lazily created shared
 * instance. Both getEventLog overloads pass the eventlog/ path and the same tag to the inherited
 * getResourceList, which parses each entry as EventLog. markAsRead builds its own PATCH request
 * and queues it on the application-wide queue. It sends the same path, body and tag as
 * NotificationWebService.markAsRead.
 */
package br.com.ralvefen.common.webservices;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.common.models.EventLog;
import br.com.ralvefen.common.models.Notification;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventLogWebService extends WebService {
    public static final String GET_EVENT_LOG_TAG = "getEventLog";
    public static final String MARK_AS_READ_TAG = "markAsRead";

    // Shared Instance & Constructors
    private static EventLogWebService sharedInstance;
    public static EventLogWebService getInstance() {
        if(sharedInstance == null)
            sharedInstance = new EventLogWebService();
        return sharedInstance;
    }

    /**
     * Passes null params to getResourceList; the overload below passes caller-supplied parameters
     * to the same path and tag.
     */
    public void getEventLog(final WebServiceArrayCallback<EventLog> callback){
        this.getResourceList("eventlog/", null, EventLog.class, GET_EVENT_LOG_TAG, callback);
    }

    public void getEventLog(HashMap<String, Object> params, final WebServiceArrayCallback<EventLog> callback){
        this.getResourceList("eventlog/", params, EventLog.class, GET_EVENT_LOG_TAG, callback);
    }

    public void markAsRead(Notification notification, boolean read, final WebServiceEmptyCallback callback){
        // The path has no trailing slash; for example, id 42 gives user_notifications/42.
        String PATH = String.format("user_notifications/%d", notification.getId());

        Map<String, Object> params = new HashMap<String, Object>();
        // The flag goes out as the number 1 or 0, not a JSON boolean, so true sends {"read":1}.
        params.put("read", read ? 1 : 0);

        // PATCH with a JSON body; on success the reply body is ignored, and every Volley error is
        // passed to the callback unchanged.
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

        // The tag string "markAsRead" is the same one NotificationWebService uses.
        AppricotApplication.getInstance().addToRequestQueue(request, MARK_AS_READ_TAG);
    }

}
