/*
 * Helpers shared by the tests and the startup run: polling waits, view lookup, direct HTTP to the
 * local portal, and an Android Auto browser connection. attendi is the core of every wait: it runs
 * the main looper, checks the condition and sleeps, and fails the test if the condition never
 * holds. The view helpers walk the tree depth first, so "first" and "last" mean document order.
 * collegaAuto creates the service and records it in servizioAuto, which tests later read; figli
 * and titoli then browse it.
 */
package it.welvitor.plex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Aiuti comuni all'avvio e alle prove: attese, viste, richieste al portale sostituto. */
final class Prove {
    /**
     * No trailing slash; every path passed to http starts with "/".
     */
    static final String PORTALE = "http://127.0.0.1:8086";
    private Prove() {}

    /** Fa girare il looper principale finché c vale (i thread di rete lavorano intanto). */
    static void attendi(BooleanSupplier c) throws InterruptedException {
        // 500 rounds of 20 ms sleeps give about 10 s, plus the time spent running the looper.
        for (int i = 0; i < 500; i++) {
            // Running the looper first delivers results that network threads posted to the main
            // thread before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condizione non raggiunta in tempo");
    }

    /**
     * Preorder search that includes v itself and returns the first match, or null.
     */
    static <T extends View> T trova(View v, Class<T> tipo) {
        if (tipo.isInstance(v)) return tipo.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = trova(((ViewGroup) v).getChildAt(i), tipo);
            if (t != null) return t;
        }
        return null;
    }

    static <T extends View> T trova(Activity a, Class<T> tipo) { return trova(a.getWindow().getDecorView(), tipo); }

    /** Tutte le viste di un tipo, in ordine. */
    static <T extends View> List<T> tutte(View v, Class<T> tipo, List<T> out) {
        // Preorder, so a parent comes before its children in out.
        if (tipo.isInstance(v)) out.add(tipo.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tutte(((ViewGroup) v).getChildAt(i), tipo, out);
        return out;
    }

    /** L'ultimo TextView il cui testo comincia con t, o null. */
    static TextView testo(View v, String t) {
        TextView trovato = null;
        // Each match overwrites the previous one, so the result is the last match in preorder.
        for (TextView tv : tutte(v, TextView.class, new ArrayList<>())) if (tv.getText().toString().startsWith(t)) trovato = tv;
        return trovato;
    }

    /** Tocca il primo antenato cliccabile del testo t. */
    static void tocca(View radice, String t) {
        View v = testo(radice, t);
        // fail throws, so the climb below never starts from null.
        if (v == null) fail("manca «" + t + "»");
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Clicks the first view, going up from the text, that has a click listener; the looper is
        // then run so work posted by the click happens before the next assertion.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Apre l'app del telefono e attende la prima pagina. */
    static ActivityController<MainActivity> telefono(Intent i) throws Exception {
        // setup() runs create, start and resume; the wait then covers a first load that is posted
        // rather than done immediately.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        WebView w = trova(c.get(), WebView.class);
        attendi(() -> shadowOf(w).getLastLoadedUrl() != null);
        return c;
    }

    /** Una richiesta come quelle che il WebView passa al suo client. */
    static WebResourceRequest richiesta(String url, boolean principale) {
        // Only the URL and the main-frame flag vary; the rest describe a plain GET with a gesture,
        // no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principale; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** L'ultimo pannello aperto (gli AlertDialog, come quello degli aggiornamenti, esclusi). */
    static View dialogo() {
        View v = null;
        // The last shown dialog still showing wins; null when there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && !(d instanceof android.app.AlertDialog)) v = d.getWindow().getDecorView();
        return v;
    }

    /** Richiesta diretta al portale; restituisce {corpo, cookie}. */
    static String[] http(String metodo, String percorso, String json, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PORTALE + percorso).openConnection();
        c.setRequestMethod(metodo);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (json != null) { c.setDoOutput(true); c.getOutputStream().write(json.getBytes("UTF-8")); }
        // For status 400 and above the body comes from the error stream, so tests can read error
        // replies too.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        in.transferTo(bo);
        // When the header appears more than once, getHeaderField returns the last value; split
        // keeps only name=value and drops attributes such as Path.
        String sc = c.getHeaderField("Set-Cookie");
        return new String[]{bo.toString("UTF-8"), sc == null ? null : sc.split(";")[0]};
    }

    /** Registra un utente nuovo sul portale e ne restituisce il cookie di sessione. */
    static String nuovoUtente(String nome) throws Exception {
        // Returns null if the portal sets no cookie on registration.
        return http("POST", "/api/register", "{\"username\":\"" + nome + "\",\"password\":\"password-lunga\",\"email\":\"" + nome
            + "@example.org\",\"website\":\"\"}", null)[1];
    }

    /**
     * Example: nanoTime 123456789012 gives 456789012, so "pilota" becomes "pilota456789012"; the
     * portal process outlives single tests, so each registration needs a new name.
     */
    static String unico(String prefisso) { return String.format("%s%09d", prefisso, System.nanoTime() % 1_000_000_000L); }

    /** L'ultimo AutoMediaService creato da collegaAuto. */
    static AutoMediaService servizioAuto;

    /** Collega un MediaBrowserCompat ad AutoMediaService, come fa Android Auto. */
    static MediaBrowserCompat collegaAuto() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(app, AutoMediaService.class);
        AutoMediaService s = servizioAuto = Robolectric.buildService(AutoMediaService.class).create().get();
        // Makes Robolectric's bindService for this component return the service's browser binder,
        // the way the system would connect Android Auto.
        shadowOf(app).setComponentNameAndServiceForBindService(cn, s.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat mb = new MediaBrowserCompat(app, cn, new MediaBrowserCompat.ConnectionCallback(), null);
        mb.connect();
        // The connection completes through the looper, so it is polled instead of checked once.
        attendi(mb::isConnected);
        return mb;
    }

    /** I figli di un nodo, come li riceve Android Auto. */
    static List<MediaBrowserCompat.MediaItem> figli(MediaBrowserCompat mb, String id) throws Exception {
        List<MediaBrowserCompat.MediaItem> out = new ArrayList<>();
        boolean[] arrivati = new boolean[1];
        // A separate flag marks arrival, because a node may legitimately have zero children.
        mb.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String p, List<MediaBrowserCompat.MediaItem> c) { out.addAll(c); arrivati[0] = true; }
        });
        attendi(() -> arrivati[0]);
        // Unsubscribing lets a later call on the same id receive a fresh callback.
        mb.unsubscribe(id);
        return out;
    }

    static List<String> titoli(List<MediaBrowserCompat.MediaItem> l) {
        List<String> t = new ArrayList<>();
        // String.valueOf turns a missing title into "null" instead of throwing.
        for (MediaBrowserCompat.MediaItem i : l) t.add(String.valueOf(i.getDescription().getTitle()));
        return t;
    }
}
