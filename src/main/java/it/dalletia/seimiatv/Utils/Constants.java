package it.dalletia.seimiatv.Utils;

public class Constants {

    public static final String URL = "http://203.0.113.10:8001/ServerAPI.php";
    public static final String IMAGE_URL = "http://203.0.113.10:8001/public/";
    public static final String HELP_URL = "http://www.help.example/ilgiocodellavitaapp.html";

    public static final String REGISTRATION_COMPLETE = "registered";
    public static final String GCMID = "gcmID";

}
