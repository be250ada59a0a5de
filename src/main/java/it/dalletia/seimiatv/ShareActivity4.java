/*
 * Last step of the share flow: it adds an optional phone number and an optional uploaded photo to
 * the values from ShareActivity3. The phone button toggles phoneNumber between the stored number
 * and empty. Picking an image uploads it with an r=7 request and keeps the file name the server
 * returns. Send posts the full r=6 share with labels, detail, code, phone and file name, all
 * encrypted into one t parameter. Each resume reloads the labels, detail and code from the intent
 * and refreshes the ranking with r=3.
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import it.dalletia.seimiatv.Utils.ApiCrypter;
import it.dalletia.seimiatv.Utils.ApiResponseHandler;
import it.dalletia.seimiatv.Utils.Constants;
import it.dalletia.seimiatv.Utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity4 extends BaseActivity
{
    private String label_menu1;
    private String label_menu2;
    private EditText etCondividendo;
    /**
     * Detail and code come from the DETAIL and 6CODE extras set by ShareActivity3 and are sent as
     * d and c.
     */
    private String detail;
    private String code;
    /**
     * phoneNumber and filename start empty in onCreate and are not reset in onResume, so they
     * survive the trip to the image picker. An empty string means not shared.
     */
    private String phoneNumber;
    private String filename;
    /**
     * Request code passed to the picker and matched in onActivityResult to recognise its result.
     */
    private int SELECT_FILE = 12344;
    private ImageView ivPreview;
    /**
     * Kept apart from waitDialog, so the upload progress can be dismissed without touching a share
     * or ranking dialog.
     */
    private ProgressDialog uploadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share4);

        context = this;
        client  = new AsyncHttpClient();

        initialize();

        etCondividendo = (EditText) findViewById(R.id.etCondividendo);

        phoneNumber = "";
        filename    = "";

        final Button btnShareMobilePhone = (Button) findViewById(R.id.btnShareMobilePhone);
        btnShareMobilePhone.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Toggles between sharing the stored phone number and sharing none
                if(phoneNumber.equalsIgnoreCase(""))
                {
                    // If no number is stored, registerPhoneNumber is called, phoneNumber stays
                    // empty and the label is unchanged, so the next tap tries again.
                    phoneNumber = Utils.getPhoneNumber(context);

                    if(phoneNumber.equalsIgnoreCase(""))
                    {
                        Utils.registerPhoneNumber(context);
                    }
                    else
                    {
                        btnShareMobilePhone.setText("Non condividere numero");
                    }
                }
                else
                {
                    // Second tap: the label goes back and the number is dropped, so t is sent
                    // empty.
                    btnShareMobilePhone.setText("Condividi numero telefono");
                    phoneNumber = "";
                }
            }
        });

        Button btnInvia = (Button) findViewById(R.id.btnInvia);
        btnInvia.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String guid = Utils.getPrefValue(context,"guid");
                // Every value is encoded. phoneNumber and filename are empty when not shared or
                // not uploaded, and a null detail or code is sent as the text null.
                String args = "r=6&u=" + encodeParam(username) + "&guid=" + encodeParam(guid) + "&e1=" + encodeParam(label_menu1) + "&e2=" + encodeParam(label_menu2) + "&d=" + encodeParam(detail) + "&c=" + encodeParam(code) + "&t=" + encodeParam(phoneNumber) + "&f=" + encodeParam(filename);

                RequestParams params = new RequestParams();

                params.put("t", ApiCrypter.encrypt(args));

                // With no network nothing is posted and no message appears.
                if(Utils.isNetworkAvailable(context))
                {
                    waitDialog = ProgressDialog.show(context, "Condivisione", "Attendere prego...", true);

                    client.post(Constants.URL, params, new ApiResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                        {
                            try
                            {
                                waitDialog.dismiss();

                                // A non-null error ends in the closing dialog. Otherwise the
                                // server's message is shown with its result flag.
                                if(!response.isNull("error"))
                                {
                                    Utils.showFinalDialog(context, "Errore nell'invio. La app si chiuderà");
                                }
                                else
                                {
                                    Utils.dialogBox(context, response.getString("message"), response.getBoolean("result"));
                                }
                            }
                            catch (JSONException e)
                            {
                                waitDialog.dismiss();

                                Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                        {
                            waitDialog.dismiss();

                            Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                        }
                    });
                }
            }
        });

        Button btnUploadPhoto = (Button) findViewById(R.id.btnUploadPhoto);
        btnUploadPhoto.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                // The chooser's result returns through onActivityResult with SELECT_FILE as the
                // request code.
                startActivityForResult(Intent.createChooser(intent, "Select file to upload "), SELECT_FILE);
            }
        });

        ivPreview = (ImageView) findViewById(R.id.ivPreview);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled or failed pick ends here without a request.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == SELECT_FILE)
            {
                final Uri selectedImageUri = data.getData();

                // The content URI is turned into a path because the upload takes a File.
                final String selectedPath = Utils.getRealPathFromURI(context, selectedImageUri);

                // The upload request carries only r=7 in the encrypted t value, plus the file part
                // added below.
                String args     = "r=7";
                RequestParams params = new RequestParams();

                params.put("t", ApiCrypter.encrypt(args));

                File myFile = new File(selectedPath);

                try
                {
                    // If the file cannot be found, put throws, the message is shown, and the
                    // method returns before any progress dialog opens.
                    params.put("uploadfile", myFile);
                }
                catch (FileNotFoundException e)
                {
                    Utils.dialogBox(context, "Impossibile leggere la foto scelta", false);
                    return;
                }

                uploadDialog = ProgressDialog.show(context, "Upload foto", "Attendere prego...", true);

                client.post(Constants.URL, params, new ApiResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        // Dismissed before parsing, so a malformed reply cannot leave the dialog
                        // open.
                        uploadDialog.dismiss();

                        try
                        {
                            // The server returns the stored file name, sent later with the share request
                            if(!response.isNull("filename"))
                            {
                                // The name and the preview are set together and only here. A
                                // missing name or a parse error leaves the previous filename in
                                // place.
                                filename = response.getString("filename");
                                ivPreview.setImageURI(selectedImageUri);
                            }
                        }
                        catch (JSONException e)
                        {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        uploadDialog.dismiss();

                        // A failed upload ends in the same closing dialog as a failed data
                        // request.
                        Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                    }
                });
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // These are reset before the extras are read. A bundle that lacks a key still overwrites
        // the value with null from getString. detail is not reset, so it stays null when never
        // delivered.
        label_menu1 = "";
        label_menu2 = "";
        code        = "";

        Bundle extras = getIntent().getExtras();

        if(extras != null)
        {
            label_menu1 = extras.getString("LABEL_MENU_FIRSTLEVEL");
            label_menu2 = extras.getString("LABEL_MENU_SECONDLEVEL");
            // The label field shows only the first-level label. The second level is kept for
            // sending.
            etCondividendo.setText(label_menu1);

            detail = extras.getString("DETAIL");
            code = extras.getString("6CODE");
        }

        if(Utils.isNetworkAvailable(context))
        {
            String args     = "r=3&u=" + encodeParam(username);
            RequestParams params = new RequestParams();

            params.put("t", ApiCrypter.encrypt(args));

            waitDialog = ProgressDialog.show(context, "Scaricamento dati", "Attendere prego...", true);

            client.post(Constants.URL, params, new ApiResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    try
                    {
                        // A null error sets the ranking. Otherwise the server's error text is
                        // shown in the closing dialog.
                        if(response.isNull("error"))
                        {
                            setRanking(response.getString("punteggio"), response.getString("posizione"));
                        }
                        else
                        {
                            Utils.showFinalDialog(context, response.getString("error"));
                        }

                        // Dismissed on both branches. The catch covers a missing punteggio,
                        // posizione or error string.
                        waitDialog.dismiss();
                    }
                    catch (JSONException e)
                    {
                        waitDialog.dismiss();

                        Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    waitDialog.dismiss();

                    Utils.showFinalDialog(context, "Errore nel recuperare i dati. La app si chiuderà");
                }
            });
        }
    }

    /**
     * Same UTF-8 URL encoding as the other steps. For example, a phone number "+39 333" becomes
     * "%2B39+333", so the plus sign survives as data.
     */
    private static String encodeParam(Object value)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
