package br.com.ralvefen.common.models;

/**
 * Result of a write call; on HTTP 422 it is the "error" object plus the "status" code.
 */
public class StatusFeedback extends Model {

    private int status;
    private String message;

    public String getMessage() {
        return message;
    }
}
