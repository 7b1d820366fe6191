package br.com.ralvefen.appricot.models;

import br.com.ralvefen.common.models.Model;

/**
 * An image of a slider: just its address.
 */
public class BaseImage extends Model {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
