package br.com.ralvefen.appricot.models;

/**
 * A photo of a product.
 */
public class ProductImage extends BaseImage {
}
