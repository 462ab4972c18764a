/*
 * Checks for a newer app build on a background thread and offers it on the UI thread. The metadata
 * comes from NotificheJob.versione: its first element is parsed as JSON and its second is kept as
 * the base address for the APK path. The JSON versionCode is compared with the installed one. A
 * dialog appears only when the remote code is strictly greater. Otherwise a toast appears, and
 * only for a manual check.
 */
package it.welvitor.plex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.net.URL;

import org.json.JSONObject;

/** Controllo aggiornamenti: legge app/versione.json dal sito e propone l'APK più recente. */
final class Aggiorna {
    private Aggiorna() {}

    /** Con manuale, dice anche quando l'app è aggiornata o il controllo non riesce. */
    static void controlla(Activity a, boolean manuale) {
        new Thread(() -> {
            // Come NotificheJob: prima l'indirizzo pubblico, poi quello di casa.
            String[] meta = NotificheJob.versione(a);
            JSONObject v = null;
            // A parse failure leaves v null, which later counts as a failed check rather than an
            // up-to-date app.
            try { if (meta != null) v = new JSONObject(meta[0]); } catch (Exception ignored) {}
            String sito = meta == null ? null : meta[1];
            long installato = 0;
            String nomeInstallato = "?";
            try {
                android.content.pm.PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
                // getLongVersionCode exists only from API 28; older releases fall back to the int
                // versionCode field.
                installato = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
                nomeInstallato = pi.versionName;
            } catch (Exception ignored) {}
            final JSONObject fv = v;
            final String fn = nomeInstallato;
            // The comparison is strictly greater, so a missing remote versionCode reads as 0 and
            // never opens the dialog. For example, remote 23 against installed 22 gives true.
            final boolean nuova = v != null && v.optLong("versionCode", 0) > installato;
            a.runOnUiThread(() -> {
                // The activity may have closed while the network call ran, and a dialog must not
                // be attached to a finishing activity.
                if (a.isFinishing()) return;
                if (nuova) {
                    new AlertDialog.Builder(a)
                        .setTitle("Nuova versione " + fv.optString("versionName", fv.optString("versionCode")))
                        .setMessage(fv.optString("note", ""))
                        .setPositiveButton("Aggiorna", (d, w) -> {
                            try {
                                // The apk field is resolved against the site address, so a
                                // relative name lands under that base and an absolute URL replaces
                                // it. Errors are swallowed, so the button then does nothing.
                                String apk = new URL(new URL(sito), fv.optString("apk", "")).toString();
                                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)));
                            } catch (Exception ignored) {}
                        })
                        .setNegativeButton("Più tardi", null).show();
                } else if (manuale) {
                    // A non-null fv here means the check worked but found no newer version.
                    Toast.makeText(a, fv != null ? "Welvitor Plex è aggiornata (v" + fn + ")"
                        : "Controllo aggiornamenti non riuscito", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }
}
