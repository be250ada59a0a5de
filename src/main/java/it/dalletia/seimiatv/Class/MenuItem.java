/*
 * Menu entry pairing an integer id with the etichetta text passed to its constructor.
 */
package it.dalletia.seimiatv.Class;

public class MenuItem {

    public int id;
    public String etichetta;

    public MenuItem(int _id, String _etichetta)
    {
        id = _id;
        etichetta = _etichetta;
    }
}
