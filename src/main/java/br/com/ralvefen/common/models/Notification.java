package br.com.ralvefen.common.models;

import android.text.format.DateFormat;

import java.util.Date;

/**
 * A brand message of "brand_messages/".
 */
public class Notification extends Model {

    private String shortText;
    private String text;
    private String photo;
    private boolean read;
    private Date schedule;

    public String getShortText() {
        return shortText;
    }

    public String getText() {
        return text;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * The schedule as "dd/MM/yyyy HH:mm", or "" when there is none.
     */
    public String getPrettyDate() {
        return schedule != null ? DateFormat.format("dd/MM/yyyy HH:mm", schedule).toString() : "";
    }
}
