/*
 * Launches the app as a user would, under Robolectric. It starts the local HTTP server, finds the
 * launcher activity from the launch intent of the package, and builds it through setup. It then
 * prints each visible text view of the first screen with its resource id, text and hint. Finally
 * it renders the decor view into target/start.png. Native graphics mode on the class makes the
 * drawing produce real pixels.
 */
package it.dalletia.seimiatv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import serverapi.ServerStandIn;

/**
 * L'avvio della app (comando del README): il server sostituto su 127.0.0.1, poi l'attività
 * launcher del manifest, sotto Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ServerStandIn.running();
        // ServerStandIn.running() sets this property with the port it actually bound, so the
        // printed address is the one the app uses.
        System.out.println("Server sostituto: " + System.getProperty("seimiatv.server"));
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Schermata: " + launcher.getSimpleName());
        print(root);

        // The size comes from the decor view after setup has laid it out. A width or height of 0
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Schermata salvata in " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree, since the
        // recursion below is never reached for it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Views without an id print an empty name, because getResourceEntryName would throw
            // for NO_ID.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": \"" + tv.getText() + "\""
                    + (tv.getHint() != null ? " (" + tv.getHint() + ")" : ""));
        }
        // Children are visited depth-first in child order, so the printed lines follow the
        // on-screen layout order of the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
