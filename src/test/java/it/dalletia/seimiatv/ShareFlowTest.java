/*
 * Walks the sharing flow through four screens. The first shows menu buttons loaded from the
 * server. The second offers radio answers. The third adds a detail and a code. The fourth adds a
 * phone number and a photo. Each send is checked against the most recent share the server recorded
 * and adds a point to the user. A send or next-level step without a chosen answer records nothing
 * and opens nothing.
 */
package it.dalletia.seimiatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // l'anteprima decodifica davvero la foto
public class ShareFlowTest {

    /**
     * The dialog text shown after every accepted send.
     */
    private static final String SENT = "Condivisione registrata: +1 punto";

    /**
     * Opens the first level and waits for its three server-built menu buttons. It taps the first
     * one, then returns the second level once its three answers are present.
     */
    private static ShareActivity2 secondLevel() {
        ShareActivity first = Robolectric.setupActivity(ShareActivity.class);
        LinearLayout pnlMenu = first.findViewById(R.id.pnlMenu);
        Steps.waitFor(() -> pnlMenu.getChildCount() == 3);
        Button item = (Button) pnlMenu.getChildAt(0);
        assertEquals("Ho aiutato qualcuno", item.getText().toString());
        item.performClick();

        ShareActivity2 second = Steps.next(first, ShareActivity2.class);
        RadioGroup answers = second.findViewById(R.id.pnlMenu);
        Steps.waitFor(() -> answers.getChildCount() == 3);
        return second;
    }

    private static Map<String, String> lastShare() {
        // shares.get(0) holds the most recent share, so each check sees the send just made.
        return Steps.server().shares.get(0);
    }

    @Test
    public void shareThroughTheFourLevelsWithPhoneAndPhoto() throws Exception {
        String username = Steps.signedUp();

        ShareActivity2 second = secondLevel();
        ((RadioButton) ((RadioGroup) second.findViewById(R.id.pnlMenu)).getChildAt(1)).performClick();
        // The second answer is picked, and e2 records its text next to the first-level choice in
        // e1.
        second.findViewById(R.id.btnInvia).performClick();
        assertEquals(SENT, Steps.dialogMessage());
        assertEquals(username, lastShare().get("u"));
        assertEquals("Ho aiutato qualcuno", lastShare().get("e1"));
        assertEquals("Un amico in difficoltà", lastShare().get("e2"));
        Steps.waitForDialog().dismiss();

        second.findViewById(R.id.btnNextLevel).performClick();
        ShareActivity3 third = Steps.next(second, ShareActivity3.class);
        // The third level starts with the first-level choice already filled in.
        assertEquals("Ho aiutato qualcuno", ((EditText) third.findViewById(R.id.etCondividendo)).getText().toString());
        ((EditText) third.findViewById(R.id.etDettaglio)).setText("Spesa portata a casa");
        ((EditText) third.findViewById(R.id.et6Code)).setText("ab12cd");
        third.findViewById(R.id.btnInvia).performClick();
        assertEquals(SENT, Steps.dialogMessage());
        assertEquals("Spesa portata a casa", lastShare().get("d"));
        assertEquals("ab12cd", lastShare().get("c"));
        Steps.waitForDialog().dismiss();

        third.findViewById(R.id.btnNextLevel).performClick();
        // The fourth level is built from the intent the third level started, so it receives the
        // same extras.
        Intent toFourth = shadowOf(third).getNextStartedActivity();
        ActivityController<ShareActivity4> controller = Robolectric.buildActivity(ShareActivity4.class, toFourth).setup();
        ShareActivity4 fourth = controller.get();

        // Numero di telefono: chiesto una volta, poi condiviso
        Button btnPhone = fourth.findViewById(R.id.btnShareMobilePhone);
        // With no number stored, the first tap opens the prompt. Once the number is saved, the
        // next tap turns sharing on, which the button label shows.
        btnPhone.performClick();
        AlertDialog ask = Steps.waitForDialog();
        ((EditText) shadowOf(ask).getView()).setText("3331234567");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.waitFor(() -> !ask.isShowing());
        btnPhone.performClick();
        assertEquals("Non condividere numero", btnPhone.getText().toString());

        // Foto: il selettore la restituisce, la app la carica e la mostra
        fourth.findViewById(R.id.btnUploadPhoto).performClick();
        // The photo picker is started for a result inside a chooser.
        ShadowActivity.IntentForResult picker = shadowOf(fourth).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        File photo = File.createTempFile("foto", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered between pause and resume, as happens when the activity returns
        // from the picker.
        controller.pause();
        shadowOf(fourth).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        controller.resume();
        ImageView ivPreview = fourth.findViewById(R.id.ivPreview);
        Steps.waitFor(() -> ivPreview.getDrawable() != null);

        fourth.findViewById(R.id.btnInvia).performClick();
        assertEquals(SENT, Steps.dialogMessage());
        Map<String, String> share = lastShare();
        assertEquals("Spesa portata a casa", share.get("d"));
        assertEquals("3331234567", share.get("t"));
        // The f field ends with the picked file's name.
        assertTrue(share.get("f").endsWith(photo.getName()));
        // Three accepted sends give three points entries, one each.
        assertEquals(3, Steps.server().users.get(username).points.size());

        // Tapping again turns phone sharing off and restores the original label.
        btnPhone.performClick();
        assertEquals("Condividi numero telefono", btnPhone.getText().toString());
    }

    @Test
    public void noAnswerChosenSendsNothing() {
        Steps.signedUp();
        ShareActivity2 second = secondLevel();
        int shares = Steps.server().shares.size();

        // Both Send and next level require a chosen answer. Neither records a share or starts an
        // activity, which the checks below confirm.
        second.findViewById(R.id.btnInvia).performClick();
        assertEquals("Selezionare una risposta dall'elenco", Steps.dialogMessage());
        Steps.waitForDialog().dismiss();
        second.findViewById(R.id.btnNextLevel).performClick();
        assertEquals("Selezionare una risposta dall'elenco", Steps.dialogMessage());

        assertEquals(shares, Steps.server().shares.size());
        assertNull(shadowOf(second).peekNextStartedActivity());
    }
}
