package br.com.ralvefen.common.models;

/**
 * The brand a store belongs to; the code only reads its id.
 */
public class Brand extends Model {
}
