/*
 * Player record; RankingAdapter shows its punteggio, posizione and username in ranking rows.
 */
package it.dalletia.seimiatv.Class;

public class User {

    public String username;
    public String regid;
    public String guid;
    public String error;
    public int punteggio;
    public int posizione;
}
