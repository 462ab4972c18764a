/*
 * Robolectric tests of the music notification, the TV screen and auto mode, all driven the way the
 * web page drives them. pagina calls a method on the JavaScript bridge registered on the WebView;
 * services the app starts are taken from the shadow application's queue and run with servizio; the
 * effect of a command is read as the last JavaScript evaluated on a WebView. MainActivity.comando
 * goes to the auto screen while it is open, to the TV while it is open, and back to the phone once
 * the TV is destroyed.
 */
package it.welvitor.plex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** La notifica della musica e i suoi comandi, la TV e la modalità auto. */
@RunWith(RobolectricTestRunner.class)
public class SchermiTest {
    /**
     * The phone screen opened before each test; commands fall back to it once other screens close.
     */
    MainActivity m;

    @Before
    public void apri() throws Exception {
        Portale.avvia();
        m = Prove.telefono(new Intent()).get();
    }

    static WebView web(android.app.Activity a) { return Prove.trova(a, WebView.class); }

    static String js(android.app.Activity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    /** Chiama un metodo del ponte JavaScript come fa la pagina. */
    static void pagina(android.app.Activity a, String ponte, String metodo, Object... arg) throws Exception {
        // The bridge is looked up by the name the page uses, e.g. "WelvitorApp" or "AutoApp".
        Object p = shadowOf(web(a)).getJavascriptInterface(ponte);
        // Invokes every public method with that name, so arg must match its parameters or invoke
        // throws.
        for (java.lang.reflect.Method x : p.getClass().getMethods()) if (x.getName().equals(metodo)) x.invoke(p, arg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fa partire MusicaService con l'intent che l'app gli ha mandato. */
    static MusicaService servizio(Intent i) {
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(MusicaService.class, i).create().startCommand(0, 1).get();
    }

    @Test
    public void musicaDellaPaginaNotificaEComandi() throws Exception {
        pagina(m, "WelvitorApp", "musica", true, "Scintille", "I Fulmini");
        // getNextStartedService removes the intent from the queue, so each call sees the next
        // service start.
        MusicaService s = servizio(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Scintille", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("I Fulmini", n.extras.getString(Notification.EXTRA_TEXT));
        // Action 1 is the toggle ("Pausa" while playing, "Play" when paused); action 2 sends
        // "next".
        assertEquals("Pausa", n.actions[1].title);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The notification action is replayed into a new service instance, which passes the
        // command to the page.
        servizio(shadowOf(n.actions[2].actionIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__muCmd&&window.__muCmd('next')", js(m));
        // in pausa: la notifica resta, con «Play», fuori dal primo piano
        pagina(m, "WelvitorApp", "musica", false, "Scintille", "I Fulmini");
        s = servizio(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // When paused, the service leaves the foreground but the notification stays under the id
        // NOTIF.
        assertTrue(shadowOf(s).isForegroundStopped());
        n = shadowOf((NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MusicaService.NOTIF);
        assertEquals("Play", n.actions[1].title);
        servizio(shadowOf(n.actions[1].actionIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__muCmd&&window.__muCmd('play')", js(m));
    }

    @Test
    public void tvPaginaTastiIndietroEComandi() throws Exception {
        ActivityController<TvActivity> c = Robolectric.buildActivity(TvActivity.class).setup();
        TvActivity tv = c.get();
        // The TV loads its page from the public localhost address.
        assertEquals("http://localhost:8086/plex_tv.html", shadowOf(web(tv)).getLastLoadedUrl());
        assertTrue(tv.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, null));
        // Media keys become calls to the page's __tv hook, with PLAY mapped to 'pp'.
        assertEquals("window.__tv&&__tv('next')", js(tv));
        assertTrue(tv.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, null));
        assertEquals("window.__tv&&__tv('pp')", js(tv));
        MainActivity.comando("pause");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__muCmd&&window.__muCmd('pause')", js(tv));
        pagina(tv, "WelvitorApp", "musica", true, "Laguna blu", "Trio Lagunare");
        assertEquals(MusicaService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        tv.onBackPressed();
        // Back asks the page first; an answer of "true" means the page handled it and the activity
        // stays.
        shadowOf(web(tv)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");   // la pagina ha gestito __back
        assertFalse(tv.isFinishing());
        tv.onBackPressed();
        // Any other answer, here "null", lets back finish the activity.
        shadowOf(web(tv)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(tv.isFinishing());
        c.destroy();
        MainActivity.comando("next");   // TV chiusa: il comando torna al telefono
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__muCmd&&window.__muCmd('next')", js(m));
    }

    @Test
    public void modalitaAutoDalMenuRiceveIComandiPerPrima() throws Exception {
        Prove.tocca(m.getWindow().getDecorView(), "Altro");
        Prove.tocca(Prove.dialogo(), "Modalità auto");
        // The menu entry started AutoActivity; it is built from that same intent.
        ActivityController<AutoActivity> c = Robolectric.buildActivity(AutoActivity.class, shadowOf(m).getNextStartedActivity()).setup();
        AutoActivity a = c.get();
        assertEquals("http://localhost:8086/plex_auto.html", shadowOf(web(a)).getLastLoadedUrl());
        MainActivity.comando("next");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__muCmd&&window.__muCmd('next')", js(a));
        // Only the auto screen received the command; the phone's last script differs.
        assertNotEquals(js(a), js(m));
        pagina(a, "AutoApp", "musica", true, "Ritorno", "I Custodi");
        assertEquals(MusicaService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        pagina(a, "AutoApp", "chiudi");
        assertTrue(a.isFinishing());
        c.destroy();
        // Destroying the auto screen clears the static reference, so commands stop going to it.
        assertNull(AutoActivity.corrente);
    }
}
