/*
 * Plain data holder pairing a code string with an integer id.
 */
package it.dalletia.seimiatv.Class;

public class Code {
    public String code;
    public int id;
}
