/*
 * Read-only holder of an About page: its title, its description and the images of its slider.
 */
package br.com.ralvefen.appricot.models;

import br.com.ralvefen.common.models.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The brand's About page ("app_config/me/").
 */
public class AppConfig extends Model {

    private String title;
    private String description;
    private List<AppConfigImage> images = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<AppConfigImage> getImages() {
        // When the field is null, each call returns a new empty list that is not stored, so items
        // added to it are lost.
        return images != null ? images : new ArrayList<AppConfigImage>();
    }
}
