/*
 * Shared string constants: server endpoints built from one base address, plus keys used elsewhere.
 */
package it.dalletia.seimiatv.Utils;

public class Constants {

    // Indirizzo del server: la proprietà di sistema seimiatv.server lo cambia
    public static final String SERVER = System.getProperty("seimiatv.server", "http://203.0.113.10:8001/");
    /**
     * Both endpoints are built from SERVER, so overriding the property moves the API and the image
     * path together; no separator is added, so an override must end with a slash.
     */
    public static final String URL = SERVER + "ServerAPI.php";
    public static final String IMAGE_URL = SERVER + "public/";
    public static final String HELP_URL = "http://www.help.example/ilgiocodellavitaapp.html";

    public static final String REGISTRATION_COMPLETE = "registered";
    public static final String GCMID = "gcmID";

}
