/*
 * Static helpers shared by the screens. They read and write the signup fields, the phone number
 * and other values in the default SharedPreferences, check connectivity, show alert dialogs, open
 * the help page, convert dp to pixels and turn a content URI into a file path. A preference that
 * is missing reads back as an empty string.
 */
package it.dalletia.seimiatv.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;

public class Utils {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns "" rather than null for a missing key, so callers test for emptiness. The GCM id and
     * the phone number are also read through here.
     */
    public static String getPrefValue(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void updateSignup(Context context, String guid, String username, String password) {
        // apply writes to disk in the background, but getPrefValue sees the new values at once.
        getPreferences(context).edit()
                .putString("guid", guid)
                .putString("username", username)
                .putString("password", password)
                .apply();
    }

    public static boolean resetSignup(Context context) {
        // commit writes synchronously and returns whether the change reached storage. After it,
        // getPrefValue returns "" for all three keys.
        return getPreferences(context).edit()
                .remove("guid")
                .remove("username")
                .remove("password")
                .commit();
    }

    public static String getGCMID(Context context) {
        return getPrefValue(context, Constants.GCMID);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that check must come
        // before isConnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void dialogBox(Context context, String message, boolean flag) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        // flag only selects the title: true gives the success title and false the warning title.
        // Ok simply dismisses the dialog.
        alert.setTitle(flag ? "Operazione riuscita" : "Attenzione");
        alert.setMessage(message);
        alert.setPositiveButton("Ok", null);
        alert.create().show();
    }

    // Mostra l'errore; premendo Ok la app si chiude
    public static void showFinalDialog(final Context context, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Errore");
        alert.setMessage(message);
        // Not cancelable, so Back cannot close it and Ok is the only way out. Ok calls
        // finishAffinity, so context must be an Activity or the cast fails.
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) context).finishAffinity();
            }
        });
        alert.create().show();
    }

    public static void openHelp(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.HELP_URL)));
    }

    public static int getPixelFromDP(Context context, int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5 instead of 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getPhoneNumber(Context context) {
        return getPrefValue(context, "phone");
    }

    // Chiede il numero di telefono e lo memorizza
    public static void registerPhoneNumber(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText edittext = new EditText(context);
        alert.setTitle("Inserisci numero di telefono");
        alert.setMessage("Il numero verrà memorizzato e condiviso solo quando lo scegli");
        alert.setView(edittext);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String phone = edittext.getText().toString().trim();
                // Blank or all-space input is ignored, so a number stored earlier is kept. No
                // stores nothing.
                if (!phone.isEmpty()) {
                    getPreferences(context).edit().putString("phone", phone).apply();
                }
            }
        });
        alert.setNegativeButton("No", null);
        alert.create().show();
    }

    public static String getRealPathFromURI(Context context, Uri uri) {
        // For content URIs it asks the content resolver for the DATA column of the first row. If
        // there is no cursor, no row or a null value, it falls back to the URI's own path, which
        // for a file URI is the file path.
        if ("content".equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
                    if (path != null) {
                        return path;
                    }
                } finally {
                    // The cursor is closed in finally, including when getColumnIndexOrThrow throws
                    // because the column is missing.
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }
}
