/*
 * Serializable record of one shared entry; SharedAdapter reads its image, data and username fields
 * to fill a list row.
 */
package it.dalletia.seimiatv.Class;

import java.io.Serializable;

public class Share implements Serializable {

    public int id;
    public String username;
    public String data;
    public String image;
    public String dettaglio;
    public String marca;
    public String etichetta;
    public String telefono;
    public String punteggio;
}
