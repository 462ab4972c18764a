/*
 * Robolectric tests of Aggiorna.controlla against the local portal. The first checks that the
 * check made at activity start shows the remote version name and notes. It also checks that the
 * positive button starts a VIEW intent on the APK address. The second checks that an up-to-date or
 * unreachable install stays silent unless the check is manual, where it reports each case in a
 * toast.
 */
package it.welvitor.plex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Il controllo aggiornamenti contro app/versione.json del portale (versionCode 23, l'app è la 22). */
@RunWith(RobolectricTestRunner.class)
public class AggiornaTest {
    @Before
    public void portale() throws Exception { Portale.avvia(); }

    @Test
    public void allAvvioUnaVersioneNuovaApreIlDialogoEScaricaLApk() throws Exception {
        MainActivity m = Prove.telefono(new Intent()).get();
        // Lets four seconds of posted main-thread work run before waiting for the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Prove.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Nuova versione 2.3", d.getTitle());
        assertEquals("Musica in auto più veloce", d.getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work so the started activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent apk = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertEquals("http://localhost:8086/app/welvitor-plex.apk", apk.getDataString());
    }

    @Test
    public void giaAggiornataOPortaleSpentoSoloAMano() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The installed version is set to 23, equal to the remote one, so nuova is false.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).setLongVersionCode(23);
        Aggiorna.controlla(a, false);
        // The check runs on its own thread, and the pause gives it time to post its result before
        // the looper is drained.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // With manuale false, neither a toast nor a dialog appears.
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Aggiorna.controlla(a, true);
        Prove.attendi(() -> "Welvitor Plex è aggiornata (v2.2)".equals(ShadowToast.getTextOfLatestToast()));
        // With the portal stopped no metadata arrives, so the manual check reports failure.
        Portale.ferma();
        Aggiorna.controlla(a, true);
        Prove.attendi(() -> "Controllo aggiornamenti non riuscito".equals(ShadowToast.getTextOfLatestToast()));
    }
}
