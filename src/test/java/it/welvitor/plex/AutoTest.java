/*
 * Robolectric tests of AutoMediaService as Android Auto sees it through a MediaBrowserCompat:
 * browsing node ids, search, voice playback and transport commands. Before each test, the local
 * test portal on port 8086 is started if needed, a fresh user is registered and its session cookie
 * is stored, ShadowMediaPlayer is told how to play any source, and a new browser is connected. The
 * helpers subscribe to a node and read its titles, reach the session callback by reflection to
 * send commands, and poll the playback state and the foreground notification title. Every wait
 * goes through Prove.attendi, which also runs the main looper.
 */
package it.welvitor.plex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.CookieManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Android Auto: sfoglia, cerca, riproduce. */
@RunWith(RobolectricTestRunner.class)
public class AutoTest {
    /**
     * Connected browser, created again in collega for each test, so no subscription or session
     * state carries over between tests.
     */
    MediaBrowserCompat mb;

    @Before
    public void collega() throws Exception {
        // The portal must be listening before the cookie is set and the service connects, because
        // every node below is answered from its data.
        Portale.avvia();
        // The service's access depends on this cookie for the local portal address:
        // senzaAccessoUnMessaggio clears it and gets only an error item.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8086/", Prove.nuovoUtente(Prove.unico("pilota")));
        // Gives every data source a 180,000 ms duration and no preparation delay, so the service's
        // player can prepare whatever stream URL it is given.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180_000, 0));   // il lettore del dispositivo
        mb = Prove.collegaAuto();
    }

    /**
     * Subscribes to the node, waits for its children and returns their titles in the order the
     * service sent them.
     */
    List<String> titoli(String id) throws Exception { return Prove.titoli(Prove.figli(mb, id)); }

    @Test
    public void sfogliaOgniRamo() throws Exception {
        // Each row is a node id followed by its expected child titles in order; "co" shows a
        // placeholder until something is being watched, and an unknown id yields a single "Non
        // disponibile" item rather than an empty list.
        String[][] rami = {
            {"root", "Continua a guardare", "Musica", "Audiolibri", "Film (solo audio)", "Serie TV (solo audio)", "Live TV (solo audio)"},
            {"co", "Niente da riprendere"},
            {"m", "Mix per te", "Generi", "Album recenti", "Le mie playlist"},
            {"m:mix", "Mix Jazz", "Mix Pop", "Mix Rock"},
            {"mx:Rock", "Scintille", "Temporale", "Alta tensione"},
            {"m:gen", "Jazz", "Pop", "Rock", "Anni 1970", "Anni 1990", "Anni 2020"},
            {"gn:wp1:5:d:1990", "Jazz al Tramonto"},
            {"m:rec", "Estate Pop", "Jazz al Tramonto", "Notte Elettrica"},
            {"al:wp1:302", "Laguna blu", "Ultimo vaporetto"},
            {"m:pl", "Da viaggio", "Relax"},
            {"pl:401", "Scintille", "Spiaggia d'agosto", "Laguna blu"},
            {"a", "Avventura", "Classici", "Da classificare"},
            {"ac:Classici", "I Promessi Sposi"},
            {"bk:501", "Capitolo 1", "Capitolo 2"},
            {"f", "Azione", "Commedia", "Thriller"},
            {"fg:movie:g:Commedia", "Stelle di Periferia", "Risate a Napoli"},
            {"s", "Drammatico"},
            {"fg:show:g:Drammatico", "I Custodi"},
            {"sh:wp1:201", "Stagione 1", "Stagione 2"},
            {"se:wp1:212", "S2E1 · Ritorno", "S2E2 · Il patto"},
            {"l", "Bambini", "Canali italiani", "Sport"},
            {"lv:Sport", "Sport Più"},
            {"sconosciuto", "Non disponibile"}};
        // The node id is the assertion message, so a failure names the branch; subList(1, …) drops
        // the id from the expected titles.
        for (String[] r : rami) assertEquals(r[0], Arrays.asList(r).subList(1, r.length), titoli(r[0]));
        // Live channels must carry a subtitle, not only a title.
        assertFalse(Prove.figli(mb, "lv:Sport").get(0).getDescription().getSubtitle().toString().isEmpty());
        // chi guarda un video lo ritrova in «Continua a guardare»
        Prove.http("POST", "/api/plexweb/avvia", "{\"srv\":\"wp1\",\"id\":\"2121\",\"start\":600}", CookieManager.getInstance().getCookie("http://127.0.0.1:8086/"));
        // The node is read after the POST, and its first item must now be that episode.
        MediaBrowserCompat.MediaItem co = Prove.figli(mb, "co").get(0);
        assertEquals("S2E1 · Ritorno", co.getDescription().getTitle().toString());
        assertEquals("I Custodi · riprendi da 10 min", co.getDescription().getSubtitle().toString());
    }

    @Test
    public void senzaAccessoUnMessaggio() throws Exception {
        // Without the session cookie, browsing answers with one error item instead of failing or
        // returning nothing.
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals(Arrays.asList("Errore: Accedi prima dall'app Welvitor Plex"), titoli("m:mix"));
    }

    /**
     * Collects search results; the wait needs a non-empty list, so queries that find nothing must
     * still return a message item, as the checks below show.
     */
    List<String> cerca(String q) throws Exception {
        List<MediaBrowserCompat.MediaItem> out = new java.util.ArrayList<>();
        mb.search(q, null, new MediaBrowserCompat.SearchCallback() {
            @Override public void onSearchResult(String s, Bundle b, List<MediaBrowserCompat.MediaItem> i) { out.addAll(i); }
        });
        Prove.attendi(() -> !out.isEmpty());
        return Prove.titoli(out);
    }

    /**
     * Built on the browser's session token and used only to read the playback state.
     */
    MediaControllerCompat controllo() { return new MediaControllerCompat(RuntimeEnvironment.getApplication(), mb.getSessionToken()); }

    /** I comandi come li consegna il sistema alla sessione (il MediaController di Robolectric non li inoltra). */
    static MediaSessionCompat.Callback comandi() throws Exception {
        // Follows AutoMediaService.sessione to MediaSessionCompat.mImpl to its getCallback();
        // renaming either field makes this throw NoSuchFieldException.
        Field f = AutoMediaService.class.getDeclaredField("sessione"), i = MediaSessionCompat.class.getDeclaredField("mImpl");
        f.setAccessible(true);
        i.setAccessible(true);
        // The method is looked up on mImpl's declared type and made accessible, because the
        // implementation class need not be public.
        Method cb = i.getType().getMethod("getCallback");
        cb.setAccessible(true);
        return (MediaSessionCompat.Callback) cb.invoke(i.get(f.get(Prove.servizioAuto)));
    }

    /**
     * Fails after the attendi limit (500 rounds) if the state never reaches the expected value.
     */
    void attendiStato(int stato) throws Exception { Prove.attendi(() -> controllo().getPlaybackState().getState() == stato); }

    /** Il titolo nella notifica del servizio. */
    String inOnda() { return shadowOf(Prove.servizioAuto).getLastForegroundNotification().extras.getString("android.title"); }

    @Test
    public void cercaEVoce() throws Exception {
        assertEquals(Arrays.asList("Notte di stelle", "Stelle di Periferia"), cerca("stelle"));
        assertEquals(Arrays.asList("I Custodi"), cerca("custodi"));
        // A one-character query returns a prompt instead of results.
        assertEquals(Arrays.asList("Scrivi o di' cosa cercare"), cerca("a"));
        // The message shows the query with the tilde turned into a space ("zzz~z" becomes "zzz
        // z").
        assertEquals(Arrays.asList("Nessun risultato per zzz z"), cerca("zzz~z"));
        comandi().onPlayFromSearch("laguna", null);
        attendiStato(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Laguna blu", inOnda());
        // The wait checks title and state together, so both must be true in the same round.
        comandi().onPlayFromSearch("", null);   // niente dettagli: il primo mix
        Prove.attendi(() -> "Laguna blu".equals(inOnda()) && controllo().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void riproduzioneDaIdComandiENotifica() throws Exception {
        // The album is browsed before an id built from it is played.
        Prove.figli(mb, "al:wp1:301");
        MediaSessionCompat.Callback t = comandi();
        // Id shape q~<node>~<index>: index 0 of album 301 is its first track, "Scintille".
        t.onPlayFromMediaId("q~al:wp1:301~0", null);
        attendiStato(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Scintille", inOnda());
        t.onSeekTo(60_000);
        // Runs the seek on the main looper before the pause reads the position, so the paused
        // state reports 60,000 ms.
        shadowOf(Looper.getMainLooper()).idle();
        t.onPause();   // la posizione del lettore, dopo lo spostamento, nello stato in pausa
        Prove.attendi(() -> controllo().getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED
            && controllo().getPlaybackState().getPosition() == 60_000);
        t.onPlay();
        attendiStato(PlaybackStateCompat.STATE_PLAYING);
        // Scintille is followed by Temporale; two steps back go to Scintille, then wrap to the
        // last track, Alta tensione.
        t.onSkipToNext();
        Prove.attendi(() -> "Temporale".equals(inOnda()));
        t.onSkipToPrevious();
        t.onSkipToPrevious();   // dal primo si torna all'ultimo
        Prove.attendi(() -> "Alta tensione".equals(inOnda()));
        // un film: l'indirizzo viene da /api/plexweb/avvia, e il portale lo conta tra le visioni
        Prove.figli(mb, "fg:movie:g:Azione");
        t.onPlayFromMediaId("q~fg:movie:g:Azione~0", null);
        attendiStato(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Il Gladiatore del Tevere", inOnda());
        // The public endpoint needs no cookie and must now list the film among current views.
        assertTrue(Prove.http("GET", "/api/public/plex-live", null, null)[0].contains("Il Gladiatore del Tevere"));
        t.onStop();
        attendiStato(PlaybackStateCompat.STATE_STOPPED);
        // Stop must both set STOPPED and make the service stop itself.
        assertTrue(shadowOf(Prove.servizioAuto).isStoppedBySelf());
    }
}
