package br.com.ralvefen.appricot.models;

import br.com.ralvefen.common.models.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A product of the showcase.
 */
public class Product extends Model {

    private String title;
    private String subtitle;
    private String description;
    private double price;
    private Currency currency;
    private List<String> breadcrumb = new ArrayList<>();
    private List<ProductImage> photos = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    /**
     * Never null: the showcase list checks isEmpty() on it without a guard.
     */
    public String getSubtitle() {
        return subtitle != null ? subtitle : "";
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    /**
     * The currency prefix and the price with two decimals, e.g. "R$ 12,50" for BRL, "$ 12.50" for
     * USD.
     */
    public String getPriceWithCurrency() {
        Currency c = currency != null ? currency : Currency.UNDEFINED;
        Locale locale = c == Currency.BRAZILIAN_REAL ? new Locale("pt", "BR") : Locale.US;
        return c.getPrefix() + " " + String.format(locale, "%,.2f", price);
    }

    public List<String> getBreadcrumb() {
        return breadcrumb;
    }

    public List<ProductImage> getPhotos() {
        return photos;
    }
}
