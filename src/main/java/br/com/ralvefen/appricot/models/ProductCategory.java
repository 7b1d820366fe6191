/*
 * A node of the showcase category tree. Each category points up to its parent and down to its
 * subcategories and products. Only showSep has a setter, so a view can flag a category as a
 * section header after loading.
 */
package br.com.ralvefen.appricot.models;

import br.com.ralvefen.common.models.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * A showcase category with its subcategories and products; showSep marks it as a section header.
 */
public class ProductCategory extends Model {

    private String name;
    private ProductCategory parentCategory;
    private List<ProductCategory> subcategories = new ArrayList<>();
    private List<Product> products = new ArrayList<>();
    private boolean showSep;

    public String getName() {
        return name;
    }

    public ProductCategory getParentCategory() {
        return parentCategory;
    }

    /**
     * A null list is replaced by an empty one and kept, so later calls and additions all share
     * that list.
     */
    public List<ProductCategory> getSubcategories() {
        if (subcategories == null) {
            subcategories = new ArrayList<>();
        }
        return subcategories;
    }

    public List<Product> getProducts() {
        if (products == null) {
            products = new ArrayList<>();
        }
        return products;
    }

    public boolean isShowSep() {
        return showSep;
    }

    public void setShowSep(boolean showSep) {
        this.showSep = showSep;
    }
}
