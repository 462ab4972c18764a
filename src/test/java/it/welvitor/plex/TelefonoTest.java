package it.welvitor.plex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Il telefono: avvio, barra in basso, extra del WebView. */
@RunWith(RobolectricTestRunner.class)
public class TelefonoTest {
    /**
     * Both use port 8086; LOCALE is tried first and PUBBLICO is the fallback.
     */
    static final String LOCALE = "http://127.0.0.1:8086/", PUBBLICO = "http://localhost:8086/";
    org.robolectric.android.controller.ActivityController<MainActivity> c;
    MainActivity m;
    WebView web;
    ShadowWebView sw;

    @Before
    public void portale() throws Exception { Portale.avvia(); }

    void apri() throws Exception {
        c = Prove.telefono(new Intent());
        m = c.get();
        web = Prove.trova(m, WebView.class);
        sw = shadowOf(web);
    }

    View radice() { return m.getWindow().getDecorView(); }

    /** La schermata piena (splash, errore) che contiene il testo t. */
    View schermata(String t) { return (View) Prove.testo(radice(), t).getParent(); }

    @Test
    public void avvioCaricaIlLocaleEDissolveLoSplash() throws Exception {
        apri();
        assertEquals(LOCALE, sw.getLastLoadedUrl());
        // The first TextView holding styled text is the title; its first colour span must cover
        // exactly "PLEX".
        Spanned titolo = (Spanned) Prove.tutte(radice(), TextView.class, new ArrayList<>()).stream()
            .filter(t -> t.getText() instanceof Spanned).findFirst().get().getText();
        ForegroundColorSpan accento = titolo.getSpans(0, titolo.length(), ForegroundColorSpan.class)[0];
        assertEquals("PLEX", titolo.subSequence(titolo.getSpanStart(accento), titolo.getSpanEnd(accento)).toString());
        assertEquals(View.VISIBLE, schermata("Film, serie").getVisibility());
        sw.getWebViewClient().onPageFinished(web, LOCALE);
        // One second of simulated time lets the splash fade-out finish before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, schermata("Film, serie").getVisibility());
    }

    @Test
    public void erroreRicadeSulPubblicoPoiSchermataERiprova() throws Exception {
        apri();
        WebViewClient c = sw.getWebViewClient();
        // Only main-frame errors count; a failed secondary resource leaves the loaded URL
        // unchanged.
        c.onReceivedError(web, Prove.richiesta(LOCALE + "x.png", false), null);   // risorsa secondaria: nessun effetto
        assertEquals(LOCALE, sw.getLastLoadedUrl());
        c.onReceivedError(web, Prove.richiesta(LOCALE, true), null);
        // A main-frame failure on the local address switches to the public one without showing the
        // error screen.
        assertEquals(PUBBLICO, sw.getLastLoadedUrl());
        assertEquals(View.GONE, schermata("Controlla la connessione").getVisibility());
        c.onReceivedError(web, Prove.richiesta(PUBBLICO, true), null);
        // Only when the public address fails too does the error screen appear.
        assertEquals(View.VISIBLE, schermata("Controlla la connessione").getVisibility());
        Prove.tocca(radice(), "Riprova");
        assertEquals(View.GONE, schermata("Controlla la connessione").getVisibility());
        // The retry reloads the local address; it is awaited because the load may be posted.
        Prove.attendi(() -> LOCALE.equals(sw.getLastLoadedUrl()));
    }

    @Test
    public void senzaRispostaDalLocaleUsaIlPubblico() throws Exception {
        // With nothing answering on the port, the very first load must already be the public
        // address.
        Portale.ferma();
        apri();
        assertEquals(PUBBLICO, sw.getLastLoadedUrl());
    }

    @Test
    public void barraCaricaLePagineEEvidenziaQuellaMostrata() throws Exception {
        apri();
        // Each tapped entry loads its page relative to LOCALE; Home comes last so the rotation
        // below must keep home.html.
        String[][] voci = {{"Richieste", "richieste.html"}, {"Player", "plex_player.html"},
            {"Audiolibri", "audiolibri.html"}, {"Home", "home.html"}};
        for (String[] v : voci) {
            Prove.tocca(radice(), v[0]);
            assertEquals(LOCALE + v[1], sw.getLastLoadedUrl());
        }
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");   // girare il telefono tiene la pagina
        c.configurationChange();
        // The rotation keeps the same activity instance, so the WebView keeps its page instead of
        // reloading.
        assertSame(m, c.get());
        assertEquals(LOCALE + "home.html", shadowOf(Prove.trova(c.get(), WebView.class)).getLastLoadedUrl());
        // The query string is ignored when choosing the highlight: the shown entry turns #ff6b8a
        // and the others #93a4c3.
        sw.getWebViewClient().onPageStarted(web, LOCALE + "richieste.html?id=3", null);
        assertEquals(Color.parseColor("#ff6b8a"), Prove.testo(radice(), "Richieste").getCurrentTextColor());
        assertEquals(Color.parseColor("#93a4c3"), Prove.testo(radice(), "Home").getCurrentTextColor());
        sw.getWebViewClient().onPageStarted(web, LOCALE, null);   // la radice conta come Home
        assertEquals(Color.parseColor("#ff6b8a"), Prove.testo(radice(), "Home").getCurrentTextColor());
    }

    @Test
    public void livePillolaContaGliSpettatoriEIlPannelloLiElenca() throws Exception {
        // A separate user starts a playback, so the portal has at least one viewer when the pill
        // refreshes.
        Prove.http("POST", "/api/plexweb/avvia", "{\"srv\":\"wp1\",\"id\":\"103\",\"start\":60}",
            Prove.nuovoUtente(Prove.unico("spettatore")));
        apri();
        // Three seconds of simulated time let the periodic live-count request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The pattern needs a positive count after "● LIVE"; the plain pill would not match.
        Prove.attendi(() -> Prove.testo(radice(), "● LIVE").getText().toString().matches("● LIVE [1-9]\\d*"));
        Prove.tocca(radice(), "● LIVE");
        Prove.attendi(() -> Prove.testo(Prove.dialogo(), "Ombre sul Lago") != null);
        View d = Prove.dialogo();
        assertNotNull(Prove.testo(d, "Welvitor Plex  ● online"));
        assertTrue(Prove.testo(d, "Più visti oggi: ").getText().toString().contains("Ombre sul Lago"));
        // The poster is the first child of the row that holds the title, two levels up from the
        // text.
        ImageView poster = (ImageView) ((ViewGroup) Prove.testo(d, "Ombre sul Lago").getParent().getParent()).getChildAt(0);
        Prove.attendi(() -> poster.getDrawable() != null);
    }

    @Test
    public void fileSchermoInteroRicaricaLinkEsterniEFrecciaSu() throws Exception {
        apri();
        WebChromeClient cc = sw.getWebChromeClient();
        // Uri.EMPTY marks "not yet answered", so the later null proves the callback was actually
        // called.
        Uri[][] primo = {{Uri.EMPTY}};
        assertTrue(cc.onShowFileChooser(web, u -> primo[0] = u, scelta()));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(m).getNextStartedActivityForResult().intent.getAction());
        assertTrue(cc.onShowFileChooser(web, u -> { }, scelta()));
        // Opening a second chooser answers the pending one with null first.
        assertNull(primo[0]);   // la richiesta precedente riceve null, non resta aperta
        // Cleared so the started-activity checks below do not see the chooser intent.
        shadowOf(m).clearNextStartedActivities();

        View video = new View(m);
        boolean[] nascosto = new boolean[1];
        cc.onShowCustomView(video, () -> nascosto[0] = true);
        // The fullscreen view is placed in a container inside android.R.id.content; back then
        // hides it, calls the callback and removes the view.
        assertSame(radice().findViewById(android.R.id.content), ((View) video.getParent()).getParent());
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(nascosto[0]);
        assertNull(video.getParent());

        // A downward drag from y=50 to y=400 (350 px) on the page triggers exactly one reload.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110, 400, 0));
        assertEquals(1, sw.getReloadInvocations());

        WebViewClient c = sw.getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(web, Prove.richiesta(PUBBLICO + "forum.html", true)));
        assertTrue(c.shouldOverrideUrlLoading(web, Prove.richiesta("https://example.org/a", true)));
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(m).getNextStartedActivity().getData());
        assertTrue(c.shouldOverrideUrlLoading(web, Prove.richiesta("intent://x", true)));
        assertNull(shadowOf(m).getNextStartedActivity());

        View su = Prove.testo(radice(), "↑");
        // Scrolling down to 800 shows the up arrow; returning to the top hides it again.
        web.scrollTo(0, 800);
        assertEquals(View.VISIBLE, su.getVisibility());
        web.scrollTo(0, 0);
        assertEquals(View.GONE, su.getVisibility());
    }

    @Test
    public void indietroStoriaPoiDoppiaPressionePerUscire() throws Exception {
        apri();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        sw.setCanGoBack(true);
        // With history, back calls goBack; without it, the first press only shows the toast and
        // the second finishes.
        indietro();
        assertEquals(1, sw.getGoBackInvocations());
        sw.setCanGoBack(false);
        indietro();
        assertEquals("Premi ancora per uscire", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        indietro();
        assertTrue(m.isFinishing());
    }

    /**
     * Minimal chooser parameters; the activity starts whatever createIntent returns, here an
     * ACTION_GET_CONTENT intent.
     */
    static WebChromeClient.FileChooserParams scelta() {
        return new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
    }

    void indietro() {
        // Sends a full press, down then up, and runs the looper so the toast and finishing happen
        // before the checks.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
