package br.com.ralvefen.carambolah.models;

import br.com.ralvefen.common.models.Model;

/**
 * A prize of a loyalty card; available when the user has enough points.
 */
public class Prize extends Model {

    private String title;
    private int points;
    private String photo;
    private boolean available;

    public String getTitle() {
        return title;
    }

    public int getPoints() {
        return points;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean isAvailable() {
        return available;
    }
}
