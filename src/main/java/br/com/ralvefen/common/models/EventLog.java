package br.com.ralvefen.common.models;

import android.text.Html;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * An entry of the user's event log ("eventlog/").
 */
public class EventLog extends Model {

    private String title;
    private String message;
    private Date date;

    public String getTitle() {
        return title;
    }

    /**
     * The message with its HTML markup removed.
     */
    public String getPlainTextMessage() {
        return message != null ? Html.fromHtml(message).toString().trim() : "";
    }

    /**
     * The date as "dd/MM/yyyy HH:mm", or "" when there is none.
     */
    public String getPrettyDate() {
        return date != null ? DateFormat.format("dd/MM/yyyy HH:mm", date).toString() : "";
    }
}
