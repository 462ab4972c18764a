/*
 * Robolectric tests of MainActivity's Altro menu, the app lock, the vai intent extra and
 * downloads, each run against the local portal. apri builds the activity with a given intent and
 * keeps its controller, activity and WebView. tessera opens the menu and taps a tile by its label.
 * The checks read Robolectric shadows for loaded URLs, scripts, reloads, jobs, the clipboard,
 * started activities, toasts, dialogs, the biometric prompt and the download manager.
 */
package it.welvitor.plex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.job.JobScheduler;
import android.hardware.biometrics.BiometricPrompt;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** Il menu «Altro», il blocco dell'app, i download e i collegamenti (vai). */
@RunWith(RobolectricTestRunner.class)
public class AltroTest {
    /**
     * Local portal address that loaded page URLs are compared against.
     */
    static final String LOCALE = "http://127.0.0.1:8086/";
    ActivityController<MainActivity> c;
    MainActivity m;
    WebView web;

    @Before
    public void portale() throws Exception { Portale.avvia(); }

    /**
     * The controller is kept so later steps can drive the lifecycle (pause, stop, restart, new
     * intents).
     */
    void apri(Intent i) throws Exception {
        c = Prove.telefono(i);
        m = c.get();
        web = Prove.trova(m, WebView.class);
    }

    /** Apre «Altro» e tocca la tessera t. */
    void tessera(String t) {
        Prove.tocca(m.getWindow().getDecorView(), "Altro");
        Prove.tocca(Prove.dialogo(), t);
    }

    void sicuro(boolean s) {
        // Sets whether the device has a screen lock, which the app lock requires.
        shadowOf((KeyguardManager) m.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(s);
    }

    static void conferma() {
        // Presses the positive button of the latest dialog and runs the work it queues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app counts as locked when the parent of the lock label, the overlay, is visible.
     */
    boolean bloccata() { return ((View) Prove.testo(m.getWindow().getDecorView(), "🔒 App bloccata").getParent()).getVisibility() == View.VISIBLE; }

    @Test
    public void tessereDellePagine() throws Exception {
        apri(new Intent());
        // Each pair is a tile label and its expected path under LOCALE; some tiles share a target,
        // such as Forum and Novità Plex.
        String[][] pagine = {{"Edicola", "edicola.html"}, {"Biblioteca", "biblioteca.html"}, {"Cinema Preview", "cinema-preview.html"},
            {"Admin", "richieste.html?admin=1"}, {"Threadfin", "admin_threadfin.html"}, {"Forum", "forum.html"},
            {"Player Plex", "plex_player.html"}, {"Musica", "plex_musica.html"}, {"Attività Plex", "live_statistiche.html"},
            {"Guida Plex", "guida.html"}, {"Player live", "live.html"}, {"Stato servizi", "home.html#stato"},
            {"Cerca", "home.html#cerca"}, {"Novità Plex", "forum.html"}};
        for (String[] p : pagine) {
            // The Edicola tile is tapped by its 📰 icon instead of its name.
            tessera(p[1].equals("edicola.html") ? "📰" : p[0]);
            // The tile label is the assertion message, so a failure names the tile.
            assertEquals(p[0], LOCALE + p[1], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void tessereDelleAzioni() throws Exception {
        apri(new Intent());
        JobScheduler js = (JobScheduler) m.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A notification job is scheduled at start, and the tile turns it off and on while its
        // label follows the state.
        assertNotNull(js.getPendingJob(NotificheJob.JOB_ID));
        tessera("Notifiche: ON");
        assertNull(js.getPendingJob(NotificheJob.JOB_ID));
        tessera("Notifiche: OFF");
        assertNotNull(js.getPendingJob(NotificheJob.JOB_ID));
        tessera("Zoom testo");
        // Zoom testo must set the WebView text zoom to 115.
        assertEquals(115, web.getSettings().getTextZoom());
        tessera("Screenshot liberi");
        // After the Screenshot liberi tile the window must carry FLAG_SECURE.
        assertNotEquals(0, m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        tessera("Copia link");
        assertEquals(LOCALE, ((ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        tessera("Nel browser");
        assertEquals(LOCALE, shadowOf(m).getNextStartedActivity().getDataString());
        tessera("Condividi");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(m).getNextStartedActivity().getAction());
        tessera("In alto");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("scrollTo"));
        tessera("Aggiorna");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        tessera("Live Plex");
        assertNotNull(Prove.testo(Prove.dialogo(), "🔴 Live Plex"));
        tessera("Controlla aggiornamenti (v2.2)");
        Prove.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Nuova versione 2.3".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        tessera("Informazioni");
        // The info text must begin with the app version and report the home-network connection.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Welvitor Plex versione 2.2\nConnessione: rete di casa"));
        tessera("Cancella dati");
        conferma();
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals("Dati cancellati", ShadowToast.getTextOfLatestToast());
        tessera("Chiudi app");
        conferma();
        assertTrue(m.isFinishing());
    }

    @Test
    public void bloccoSoloConTelefonoProtettoEDopo30SecondiFuori() throws Exception {
        apri(new Intent());
        // Without a device lock the tile refuses and asks for a PIN first.
        tessera("Blocco spento");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Imposta prima un PIN"));
        sicuro(true);
        tessera("Blocco spento");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Blocco app attivo"));
        // Twenty seconds away is under the 30-second threshold, so there is no lock on return.
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        c.restart().resume();
        assertFalse(bloccata());
        c.pause().stop();
        // Thirty-one seconds away passes the threshold, so the overlay must show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        c.restart().resume();
        assertTrue(bloccata());
        // A cancelled prompt leaves the app locked.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "annullato");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bloccata());
        // Sblocca opens the prompt again, and a successful authentication removes the overlay.
        Prove.tocca(m.getWindow().getDecorView(), "Sblocca");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bloccata());
    }

    @Test
    public void collegamentoVaiAncheDopoEDietroAlBlocco() throws Exception {
        apri(new Intent().putExtra("vai", "richieste"));
        // The first vai target is expected only after a delay, hence 1.3 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(LOCALE + "richieste.html", shadowOf(web).getLastLoadedUrl());
        // On a running activity a new intent navigates immediately.
        c.newIntent(new Intent().putExtra("vai", "audiolibri"));
        assertEquals(LOCALE + "audiolibri.html", shadowOf(web).getLastLoadedUrl());
        // An unknown target leaves the current page unchanged.
        c.newIntent(new Intent().putExtra("vai", "ignota"));
        assertEquals(LOCALE + "audiolibri.html", shadowOf(web).getLastLoadedUrl());
        // con il blocco attivo la destinazione aspetta lo sblocco
        sicuro(true);
        // apply writes to disk asynchronously, but the new value is already visible to the
        // activity built next.
        m.getSharedPreferences("welvitor", 0).edit().putBoolean("blocco", true).apply();
        apri(new Intent().putExtra("vai", "player"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // While locked the target waits, so only the base page has been loaded.
        assertEquals(LOCALE, shadowOf(web).getLastLoadedUrl());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOCALE + "plex_player.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void downloadSoloDalPortaleEFuoriDaiPercorsiRiservati() throws Exception {
        apri(new Intent());
        // Session cookie that must be copied into the download request.
        android.webkit.CookieManager.getInstance().setCookie(LOCALE, "welvitor_session=abc");
        DownloadManager dm = (DownloadManager) m.getSystemService(Context.DOWNLOAD_SERVICE);
        android.webkit.DownloadListener dl = shadowOf(web).getDownloadListener();
        // A foreign host is ignored, and the two /api paths are refused with a toast.
        dl.onDownloadStart("https://altrove.example/film.mp4", "UA", null, "video/mp4", 10);
        dl.onDownloadStart(LOCALE + "api/edicola/giornale.pdf", "UA", null, "application/pdf", 10);
        assertEquals("Download non consentito: leggi o ascolta direttamente nell'app", ShadowToast.getTextOfLatestToast());
        dl.onDownloadStart(LOCALE + "api/audiolibri/stream?id=5011", "UA", null, "audio/mpeg", 10);
        // So far nothing has reached the download manager.
        assertEquals(0, shadowOf(dm).getRequestCount());
        dl.onDownloadStart(LOCALE + "file/locandina.png", "UA", null, "image/png", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The queued request carries the WebView's cookie for the portal.
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders().contains(Pair.create("Cookie", "welvitor_session=abc")));
        assertEquals("Download avviato: locandina.png", ShadowToast.getTextOfLatestToast());
    }
}
