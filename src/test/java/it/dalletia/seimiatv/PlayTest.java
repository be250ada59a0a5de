/*
 * Robolectric tests for visiting shares, giving and removing points, the periodic and annual
 * rankings, voting with a code and requesting products, run against the server from Steps. Data is
 * seeded by posting requests straight to the server, such as r=6 shares carrying the e1, e2, d, c,
 * t and f fields. Each posted share also adds a point to its author. The paged lists are also
 * checked to restart from page 0 after a pause and resume, and to load page 1 again the same way.
 */
package it.dalletia.seimiatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import it.dalletia.seimiatv.Class.Product;
import it.dalletia.seimiatv.Class.Share;
import it.dalletia.seimiatv.Class.User;
import serverapi.ServerStandIn;

/** Visitare, azioni sui punti, classifiche, voto e richieste di prodotti, contro il server sostituto. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // le foto delle condivisioni si decodificano davvero
public class PlayTest {

    private static int score(String username) {
        // Reads the score from the server's user record rather than from the UI, so assertions
        // check what the server stored.
        return Steps.server().users.get(username).score(0);
    }

    private static ListView loaded(Activity activity, int listId) {
        // Returns only once the list has an adapter with at least one row, meaning the first page
        // has arrived.
        ListView list = activity.findViewById(listId);
        Steps.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    // Scorrendo si carica la pagina 1; tornati alla schermata, la lista riparte dalla pagina 0 e la pagina 1 si carica di nuovo
    private static void pagesAgainAfterReturn(ActivityController<?> screen, ListView list, Function<Object, Object> key) {
        // Page 0 holds PAGE_SIZE rows, so selecting the last one loads page 1. The row at index
        // PAGE_SIZE is then the first row of page 1, and its key is recorded. After pause and
        // resume a new adapter must replace the old one. Selecting row PAGE_SIZE - 1 loads page 1
        // again, and the same key must come back at index PAGE_SIZE.
        list.setSelection(list.getCount() - 1);
        // Also waiting for idle makes sure the page-1 request has finished before its row is read.
        Steps.waitFor(() -> list.getCount() > ServerStandIn.PAGE_SIZE && idle());
        Object second = key.apply(list.getItemAtPosition(ServerStandIn.PAGE_SIZE));
        // The adapter is compared by reference: a different object after resume shows that the
        // list was rebuilt.
        Object before = list.getAdapter();
        screen.pause().resume();
        // la pagina 1 può arrivare da sola subito dopo la pagina 0, se lo schermo ne mostra quasi tutta
        Steps.waitFor(() -> list.getAdapter() != before && idle());
        list.setSelection(ServerStandIn.PAGE_SIZE - 1);
        Steps.waitFor(() -> list.getCount() > ServerStandIn.PAGE_SIZE);
        assertEquals(second, key.apply(list.getItemAtPosition(ServerStandIn.PAGE_SIZE)));
    }

    // nessuna richiesta in corso: l'attesa dell'ultima è chiusa
    private static boolean idle() {
        // Relies on each request showing a waiting dialog as the latest alert dialog, and on
        // closing it when the request ends.
        return !ShadowAlertDialog.getLatestAlertDialog().isShowing();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void visitListsSharesWithPicturesAndTheDetailLeadsToItsAuthor() {
        String author = Steps.newUsername();
        String guid = Steps.otherUser(author);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG stored under the name that the share's f field points to, so the list and the
        // detail decode a real picture.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Steps.server().pictures.put("foto_" + author + ".png", png.toByteArray());
        // PAGE_SIZE + 2 shares make more than one page. The list is newest first, so row 0 is the
        // last share, which has no photo, and row 1 is the share with the photo, phone and
        // description.
        for (int i = 0; i < ServerStandIn.PAGE_SIZE; i++) {
            Steps.post("r=6&u=" + author + "&guid=" + guid + "&e1=a&e2=b&d=&c=&t=&f=");
        }
        Steps.post("r=6&u=" + author + "&guid=" + guid + "&e1=Cultura&e2=Libro&d=Un+romanzo&c=abc123&t=3339998877&f=foto_" + author + ".png");
        Steps.post("r=6&u=" + author + "&guid=" + guid + "&e1=Ambiente&e2=Bici&d=&c=&t=&f=");
        Steps.signedUp();

        ActivityController<VisitActivity> screen = Robolectric.buildActivity(VisitActivity.class).setup();
        VisitActivity visit = screen.get();
        ListView list = loaded(visit, R.id.lvShared);
        Share withoutPicture = (Share) list.getItemAtPosition(0);
        assertEquals(author, withoutPicture.username);
        ImageView avatar = list.getChildAt(0).findViewById(R.id.ivPreview);
        // A share without a photo shows the avatar drawable instead.
        assertEquals(R.drawable.ic_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        ImageView picture = list.getChildAt(1).findViewById(R.id.ivPreview);
        Steps.waitFor(() -> picture.getDrawable() != null);

        shadowOf(list).performItemClick(1);
        VisitActivity2 detail = Steps.next(visit, VisitActivity2.class);
        Steps.waitFor(() -> text(detail, R.id.tvCode).equals(author));
        assertEquals("3339998877", text(detail, R.id.tvPhone));
        assertEquals("Cultura - Libro", text(detail, R.id.tvAction));
        assertEquals("Un romanzo", text(detail, R.id.tvDetail));
        // Matches the PAGE_SIZE + 2 shares posted by the author.
        assertEquals(String.valueOf(ServerStandIn.PAGE_SIZE + 2), text(detail, R.id.tvRank));
        ImageView ivPreview = detail.findViewById(R.id.ivPreview);
        Steps.waitFor(() -> ivPreview.getDrawable() != null);

        detail.findViewById(R.id.btnAction).performClick();
        ActionActivity action = Steps.next(detail, ActionActivity.class);
        // The action screen opens for the share's author, whose name appears in the etOurGuid
        // field.
        assertEquals(author, text(action, R.id.etOurGuid));
        // Share ids identify which item sits at the start of page 1.
        pagesAgainAfterReturn(screen, list, share -> ((Share) share).id);
    }

    @Test
    public void pointsGoToAnotherUserButNotToOneself() {
        String other = Steps.newUsername();
        Steps.otherUser(other);
        String me = Steps.signedUp();

        // The USERNAME extra picks the user who receives the points.
        ActionActivity action = Robolectric.buildActivity(ActionActivity.class,
                new Intent().putExtra("USERNAME", other)).setup().get();
        // Each add or sub changes the other user's score by one, from 0 to 1 and back to 0.
        action.findViewById(R.id.btnAdd).performClick();
        assertEquals("Aggiunto un punto a " + other, Steps.dialogMessage());
        assertEquals(1, score(other));
        Steps.waitForDialog().dismiss();
        action.findViewById(R.id.btnSub).performClick();
        assertEquals("Tolto un punto a " + other, Steps.dialogMessage());
        assertEquals(0, score(other));

        ActionActivity self = Robolectric.buildActivity(ActionActivity.class,
                new Intent().putExtra("USERNAME", me)).setup().get();
        // Targeting one's own name is refused, and the score stays 0.
        self.findViewById(R.id.btnAdd).performClick();
        assertEquals("Non puoi aggiungere o togliere punti a te stesso!", Steps.dialogMessage());
        assertEquals(0, score(me));
    }

    @Test
    public void rankingShowsScoresPagedAndAUserOpensTheActionScreen() {
        // The leader posts 50 shares, so it has 50 points and ranks first. The PAGE_SIZE + 1 extra
        // users push the list past one page.
        String leader = Steps.newUsername();
        String guid = Steps.otherUser(leader);
        for (int i = 0; i < ServerStandIn.PAGE_SIZE + 1; i++) {
            Steps.otherUser(Steps.newUsername());
        }
        for (int i = 0; i < 50; i++) {
            Steps.post("r=6&u=" + leader + "&guid=" + guid + "&e1=a&e2=b&d=&c=&t=&f=");
        }
        Steps.signedUp();
        int users = Steps.server().users.size();

        ActivityController<RankingActivity> screen = Robolectric.buildActivity(RankingActivity.class).setup();
        RankingActivity ranking = screen.get();
        ListView list = loaded(ranking, R.id.lvRanking);
        User first = (User) list.getItemAtPosition(0);
        assertEquals(leader, first.username);
        assertEquals(1, first.posizione);
        assertEquals(50, first.punteggio);

        // Scorrendo fino in fondo si caricano le pagine seguenti, una volta sola; la pagina vuota chiude
        while (list.getCount() < users) {
            // Each pass selects the last row, which loads the next page, and waits until more rows
            // arrive. The loop ends once every user is listed.
            int before = list.getCount();
            list.setSelection(before - 1);
            Steps.waitFor(() -> list.getCount() > before);
        }
        assertEquals(users, list.getCount());
        // Positions run from 1 to the user count, so the last row holds position users. A page
        // added twice would break either this check or the row count above.
        assertEquals(users, ((User) list.getItemAtPosition(users - 1)).posizione);

        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(ranking).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent carries the tapped user's name as the USERNAME extra.
        assertEquals(leader, intent.getStringExtra("USERNAME"));
        pagesAgainAfterReturn(screen, list, user -> ((User) user).posizione);

        // The annual ranking uses the same list id and the same paging, with the leader first
        // again.
        ActivityController<TotalRankingActivity> annual = Robolectric.buildActivity(TotalRankingActivity.class).setup();
        ListView annualList = loaded(annual.get(), R.id.lvRanking);
        assertEquals(leader, ((User) annualList.getItemAtPosition(0)).username);
        pagesAgainAfterReturn(annual, annualList, user -> ((User) user).posizione);
    }

    @Test
    public void voteWithACodeAndAnEmptyCodeSendsNothing() {
        String other = Steps.newUsername();
        String code = Steps.otherUser(other);
        Steps.signedUp();

        VotingActivity voting = Robolectric.setupActivity(VotingActivity.class);
        // With the code field empty, the vote is rejected on the device and the other user's score
        // stays 0.
        voting.findViewById(R.id.btnInvia).performClick();
        assertEquals("Inserire un codice valido", Steps.dialogMessage());
        Steps.waitForDialog().dismiss();
        assertEquals(0, score(other));

        ((EditText) voting.findViewById(R.id.etCodice)).setText(code.toUpperCase());
        // The code is the other user's guid in upper case, and the vote is accepted, adding one
        // point.
        voting.findViewById(R.id.btnInvia).performClick();
        assertEquals("Voto registrato per " + other, Steps.dialogMessage());
        assertEquals(1, score(other));
        Steps.waitForDialog().dismiss();

        // Il server non risponde: l'attesa si chiude e l'errore si vede
        voting.client.setTimeout(1000);
        // With a 1 second timeout, the click happens while the server object is locked. The
        // request therefore fails, and the error must be shown before the lock is released.
        synchronized (Steps.server()) {
            voting.findViewById(R.id.btnInvia).performClick();
            assertEquals("Errore nel recuperare i dati. La app si chiuderà", Steps.dialogMessage());
        }
        // The failure path also closes the waiting dialog.
        assertFalse(voting.waitDialog.isShowing());
    }

    @Test
    public void productRequestAsksForAPhoneNumber() {
        String me = Steps.signedUp();
        ProductsActivity products = Robolectric.setupActivity(ProductsActivity.class);
        ListView list = loaded(products, R.id.lvProducts);
        // The server offers three products, and row 1 is P002.
        assertEquals(3, list.getCount());
        assertEquals("P002", ((Product) list.getItemAtPosition(1)).code);
        int requests = Steps.server().requests.size();

        shadowOf(list).performItemClick(1);
        // The first tap opens the phone prompt. Ok with nothing typed stores no number, so the
        // server's request count stays unchanged.
        AlertDialog empty = Steps.waitForDialog();
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.waitFor(() -> !empty.isShowing());
        assertEquals(requests, Steps.server().requests.size());

        shadowOf(list).performItemClick(1);
        AlertDialog ask = Steps.waitForDialog();
        ((EditText) shadowOf(ask).getView()).setText("3331112222");
        // With a number typed, one request is added at the end of the server's list with the
        // product's code and description and the user's name.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Richiesta inviata: sarai contattato al numero 3331112222", Steps.dialogMessage());
        Map<String, String> request = Steps.server().requests.get(requests);
        assertEquals("P002", request.get("c"));
        assertEquals("Abbonamento in palestra", request.get("d"));
        assertEquals(me, request.get("u"));
    }
}
