/*
 * Robolectric tests of NotificheJob run as the admin against the local portal, checking what ends
 * up in NotificationManager. accedi logs in as admin and stores the cookie; esegui builds the job
 * service, starts it and waits until it reports the job finished. The first run only records what
 * already exists (the "notif_visti" set in the "welvitor" preferences) and posts a version notice
 * once; later runs notify new items, skip categories switched off such as "notif_admin", and merge
 * many into a single summary. eventi filters out the version notice by its "🆕" title prefix.
 */
package it.welvitor.plex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Il job delle notifiche, da amministratore (vede anche le nuove registrazioni). */
@RunWith(RobolectricTestRunner.class)
public class NotificheJobTest {
    /**
     * Preferences shared with the job; the tests edit them between runs to steer what the next run
     * considers new or disabled.
     */
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    SharedPreferences p = app.getSharedPreferences("welvitor", 0);

    @Before
    public void accedi() throws Exception {
        Portale.avvia();
        // Granted so the job is allowed to post notifications.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Element 1 of the reply is the Set-Cookie name=value pair, which becomes the job's
        // session.
        String ck = Prove.http("POST", "/api/login", "{\"username\":\"admin\",\"password\":\"" + Portale.ADMIN_PASSWORD + "\"}", null)[1];
        CookieManager.getInstance().setCookie("http://127.0.0.1:8086/", ck);
    }

    /** Una esecuzione del job, come la fa JobScheduler. */
    void esegui() throws Exception {
        NotificheJob j = Robolectric.buildService(NotificheJob.class).create().get();
        // true means the job keeps working in the background; attendi then waits for its
        // jobFinished call.
        assertTrue(j.onStartJob(null));
        Prove.attendi(() -> shadowOf(j).getIsJobFinished());
    }

    /** Le notifiche degli eventi e il riepilogo: tutte tranne l'avviso di versione. */
    StatusBarNotification[] eventi() {
        return java.util.Arrays.stream(shadowOf(nm).getActiveNotifications()).filter(n -> !titolo(n).startsWith("🆕")).toArray(StatusBarNotification[]::new);
    }

    StatusBarNotification evento(String titolo) {
        // get() throws NoSuchElementException when no notification has that title.
        return java.util.Arrays.stream(eventi()).filter(n -> titolo(n).equals(titolo)).findFirst().get();
    }

    /**
     * The "vai" extra of the tap intent is the destination the app opens.
     */
    static String vai(StatusBarNotification n) { return shadowOf(n.getNotification().contentIntent).getSavedIntent().getStringExtra("vai"); }

    static String titolo(StatusBarNotification n) { return n.getNotification().extras.getString(Notification.EXTRA_TITLE); }

    @Test
    public void primaVoltaMemorizzaPoiAnnunciaINuoviEUnaVoltaLaVersione() throws Exception {
        esegui();
        // The first run announces nothing from existing content, only the version notice.
        assertEquals(0, eventi().length);
        assertEquals("🆕 Nuova versione 2.3", titolo(shadowOf(nm).getActiveNotifications()[0]));
        assertEquals("aggiorna", vai(shadowOf(nm).getActiveNotifications()[0]));
        nm.cancelAll();
        String nome = Prove.unico("iscritto");
        Prove.nuovoUtente(nome);
        esegui();
        assertEquals(1, eventi().length);
        assertEquals(nome + " si è registrato", eventi()[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("admin", vai(eventi()[0]));
        // One notification total: the new registration; the version notice is not posted again.
        assertEquals(1, shadowOf(nm).size());   // la versione non si ripete
    }

    @Test
    public void ogniNotificaApreLaSuaDestinazione() throws Exception {
        esegui();
        // Copied into a new set because the set returned by getStringSet must not be modified in
        // place; removing "film-104" makes the next run treat that film as new.
        Set<String> visti = new HashSet<>(p.getStringSet("notif_visti", null));
        visti.remove("film-104");   // un film che il job non ha ancora visto
        p.edit().putStringSet("notif_visti", visti).apply();
        esegui();
        Prove.nuovoUtente(Prove.unico("iscritto"));
        esegui();
        // Two events: the film from the second run and the registration from the third.
        assertEquals(2, eventi().length);   // quella della corsa prima resta nel cassetto
        assertEquals("player", vai(evento("🎬 Nuovo film")));
        assertEquals("admin", vai(evento("👤 Nuova registrazione")));
    }

    @Test
    public void categoriaSpentaSaltataETroppiInsiemeDiventanoUnRiepilogo() throws Exception {
        esegui();
        p.edit().putBoolean("notif_admin", false).apply();
        Prove.nuovoUtente(Prove.unico("iscritto"));
        esegui();
        assertEquals(0, eventi().length);
        p.edit().putBoolean("notif_admin", true).apply();
        // Five new users are summarised as "5 novità"; the user registered while the category was
        // off is not counted, so the earlier run marked it as seen.
        for (int i = 0; i < 5; i++) Prove.nuovoUtente(Prove.unico("iscritto"));
        esegui();
        assertEquals(1, eventi().length);
        assertEquals("🍿 Welvitor Plex", titolo(eventi()[0]));
        assertEquals("5 novità: film, serie, richieste e avvisi", eventi()[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
