/*
 * Plain holder for a boolean result and an accompanying message string.
 */
package it.dalletia.seimiatv.Class;

public class Played {
    public boolean result;
    public String message;
}
