package it.welvitor.plex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Controllo aggiornamenti: legge app/versione.json dal sito e propone l'APK più recente. */
final class Aggiorna {
    private Aggiorna() {}

    /** Con manuale, dice anche quando l'app è aggiornata o il controllo non riesce. */
    static void controlla(Activity a, boolean manuale) {
        new Thread(() -> {
            JSONObject v = null;
            String sito = null;
            // Come NotificheJob: prima l'indirizzo pubblico, poi quello di casa.
            for (String base : new String[]{a.getString(R.string.url_pubblico), a.getString(R.string.url_locale)}) {
                try {
                    String u = base.endsWith("/") ? base : base + "/";
                    HttpURLConnection c = (HttpURLConnection) new URL(u + "app/versione.json").openConnection();
                    c.setConnectTimeout(6000); c.setReadTimeout(8000);
                    if (c.getResponseCode() == 200) {
                        InputStream in = c.getInputStream();
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] b = new byte[2048]; int n;
                        while ((n = in.read(b)) > 0 && bo.size() < 20_000) bo.write(b, 0, n);
                        v = new JSONObject(bo.toString("UTF-8"));
                        sito = u;
                        break;
                    }
                } catch (Exception ignored) {}
            }
            long installato = 0;
            String nomeInstallato = "?";
            try {
                android.content.pm.PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
                installato = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
                nomeInstallato = pi.versionName;
            } catch (Exception ignored) {}
            final JSONObject fv = v;
            final String fs = sito, fn = nomeInstallato;
            final boolean nuova = v != null && v.optLong("versionCode", 0) > installato;
            a.runOnUiThread(() -> {
                if (a.isFinishing()) return;
                if (nuova) {
                    new AlertDialog.Builder(a)
                        .setTitle("Nuova versione " + fv.optString("versionName", fv.optString("versionCode")))
                        .setMessage(fv.optString("note", ""))
                        .setPositiveButton("Aggiorna", (d, w) -> {
                            try {
                                String apk = new URL(new URL(fs), fv.optString("apk", "")).toString();
                                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)));
                            } catch (Exception ignored) {}
                        })
                        .setNegativeButton("Più tardi", null).show();
                } else if (manuale) {
                    Toast.makeText(a, fv != null ? "Welvitor Plex è aggiornata (v" + fn + ")"
                        : "Controllo aggiornamenti non riuscito", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }
}
