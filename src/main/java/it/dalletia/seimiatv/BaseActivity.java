/*
 * Shared parent for the screens that have a toolbar, a navigation drawer and an info button. A
 * subclass sets context, calls setContentView with a layout holding toolbar, drawer_layout,
 * nav_view, btnInfo and the ranking TextViews, and only then calls initialize(), since every
 * lookup here depends on that layout. It keeps state the subclasses use: the context, the stored
 * username, a wait dialog and an HTTP client. Drawer items start the chosen screen and finish this
 * one, so only one drawer screen stays on the back stack; sign-out and exit close this activity
 * together with those below it in the task.
 */
package it.dalletia.seimiatv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import it.dalletia.seimiatv.Utils.Utils;

public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Null until the subclass assigns it; initialize() and all dialogs depend on it.
     */
    protected Context context;
    /**
     * Loaded from preferences in initialize() and put into the server requests that subclasses
     * build.
     */
    protected String username;
    protected ProgressDialog waitDialog;
    /**
     * A client is made here; ActionActivity and MainActivity replace it with a new one in
     * onCreate.
     */
    protected AsyncHttpClient client = new AsyncHttpClient();

    protected void initialize() {
        // Reads preferences through context, so the subclass must assign context before calling
        // this method.
        username = Utils.getPrefValue(context, "username");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registering the toggle as the drawer listener and then syncing it makes the toolbar icon
        // match the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Every layout used with this class must contain btnInfo, or the call on the next line
        // fails with a null view.
        FloatingActionButton btnInfo = (FloatingActionButton) findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openHelp(context);
            }
        });
    }

    /**
     * Looks up the views on each call, so it works on any subclass whose layout has tvPunteggio
     * and tvPosizione.
     */
    protected void setRanking(String punteggio, String posizione) {
        TextView tvPunteggio = (TextView) findViewById(R.id.tvPunteggio);
        TextView tvPosizione = (TextView) findViewById(R.id.tvPosizione);

        tvPunteggio.setText(punteggio);
        tvPosizione.setText(posizione);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a press with the drawer closed leaves the screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The "guid" preference is read on each tap and shown upper-cased, e.g. "ab12" appears
            // as "AB12".
            Utils.dialogBox(context, "Il tuo codice segreto CUI è: " + Utils.getPrefValue(context, "guid").toUpperCase(), false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed first so it is not left open if this activity stays, as when
        // sign-out is refused.
        drawer.closeDrawer(GravityCompat.START);

        Intent intent;

        switch (id) {
            case R.id.nav_classifica:
                // Each screen item starts its activity with CLEAR_TOP and then finishes this one;
                // if the target already exists in the task, the activities above it are removed.
                intent = new Intent(this, RankingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.nav_classifica_annuale:
                intent = new Intent(this, TotalRankingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.nav_condividere:
                intent = new Intent(this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.nav_visitare:
                intent = new Intent(this, VisitActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.nav_votare:
                intent = new Intent(this, VotingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.nav_richieste:
                intent = new Intent(this, ProductsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.nav_signout:
                // Moves to SignupActivity only when resetSignup returns true; otherwise the user
                // stays on this screen with the drawer closed.
                if (Utils.resetSignup(context)) {
                    Intent signupIntent = new Intent(this, SignupActivity.class);
                    signupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(signupIntent);
                    finishAffinity();
                }
                break;
            case R.id.nav_exit:
                // Exits with no confirmation by finishing this activity and those below it in the
                // task.
                finishAffinity();
                break;
        }

        // Returns true for every id, including ones not matched above, so the tapped item is
        // always shown as selected.
        return true;
    }
}
