/*
 * Plain data holder for a product's integer id, code and description strings.
 */
package it.dalletia.seimiatv.Class;

public class Product {
    public int id;
    public String code;
    public String description;
}
