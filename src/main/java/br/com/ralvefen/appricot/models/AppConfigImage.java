package br.com.ralvefen.appricot.models;

/**
 * An image of the brand's About slider.
 */
public class AppConfigImage extends BaseImage {
}
