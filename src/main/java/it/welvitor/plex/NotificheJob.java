/*
 * Polls the server in the background for new events and for a newer app version, and posts system
 * notifications for them. pianifica registers a persisted 15-minute job unless the "notifiche"
 * preference is off. onStartJob runs controlla on a worker thread. controlla first calls
 * controllaAggiornamento, then fetches the event list using the WebView session cookie, trying the
 * public URL and then the local one. Seen event ids and an init flag live in the "welvitor"
 * SharedPreferences, so only unseen events are shown. mostra builds each notification with an
 * intent that opens MainActivity carrying a "vai" extra.
 */
package it.welvitor.plex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class NotificheJob extends JobService {
    /**
     * Channel id shared by the update notice, the event notifications and the Notification.Builder
     * on Android O and later.
     */
    static final String CANALE = "welvitor_avvisi";
    /**
     * The same id is used for the pending-job check, for scheduling and for both cancel calls.
     */
    static final int JOB_ID = 4711;

    /** Pianifica il controllo periodico (ogni ~15 minuti). Idempotente. */
    static void pianifica(Context ctx) {
        try {
            JobScheduler sch = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            SharedPreferences p = ctx.getSharedPreferences("welvitor", MODE_PRIVATE);
            // The preference defaults to true, so notifications stay on until "notifiche" is
            // stored as false; switching it off also cancels any job already scheduled.
            if (!p.getBoolean("notifiche", true)) { sch.cancel(JOB_ID); return; }
            boolean gia = false;
            // The pending-job scan makes repeated calls harmless: scheduling again with the same
            // id would replace the existing job.
            for (JobInfo j : sch.getAllPendingJobs()) if (j.getId() == JOB_ID) { gia = true; break; }
            if (gia) return;
            // Fifteen minutes is the platform's minimum periodic interval; the job needs some
            // network and is persisted across reboots.
            sch.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, NotificheJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build());
        } catch (Exception ignored) {}
    }

    /** Cancella il job. */
    static void ferma(Context ctx) {
        try { ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID); }
        catch (Exception ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Lavoro in rete su thread separato
        new Thread(() -> {
            // Catching Throwable guarantees that jobFinished below is always reached, even when
            // the network or JSON code fails.
            try { controlla(); } catch (Throwable ignored) {}
            // false means this run is not retried as a failure; the periodic schedule carries on
            // regardless.
            jobFinished(params, false);
        }).start();
        // true tells the system that work continues on the thread until jobFinished is called.
        return true;
    }

    /**
     * If the system stops the job, this run is not rescheduled; the worker thread itself is not
     * interrupted.
     */
    @Override
    public boolean onStopJob(JobParameters params) { return false; }

    /**
     * Returns the response body, or null when there is no session cookie, the status is not 200,
     * or any exception occurs.
     */
    private String scarica(String base) {
        java.net.HttpURLConnection c = null;
        try {
            String u = base.endsWith("/") ? base : base + "/";
            // Cookie preso dal CookieManager condiviso col WebView
            String ck = android.webkit.CookieManager.getInstance().getCookie(u);
            // With no cookie containing "welvitor_session" (no login in the WebView), no request
            // is sent at all.
            if (ck == null || !ck.contains("welvitor_session")) return null;
            c = (java.net.HttpURLConnection) new java.net.URL(u + "api/notifiche").openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(12000);
            c.setRequestProperty("Cookie", ck);
            if (c.getResponseCode() != 200) return null;
            try (java.io.InputStream in = c.getInputStream()) {
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                // The size check runs before each write, so the buffer stops near 600,000 bytes
                // (at most 4,095 more); a cut-off body then fails JSON parsing in controlla.
                byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) > 0 && bo.size() < 600_000) bo.write(b, 0, n);
                return bo.toString("UTF-8");
            }
        } catch (Exception e) { return null; } finally { if (c != null) c.disconnect(); }
    }

    /** Legge app/versione.json: {testo, indirizzo del sito con "/" finale}, o null se nessuno risponde. */
    static String[] versione(Context ctx) {
        // The public URL is tried first; the first 200 response wins and the local URL is only
        // tried after a failure.
        for (String base : new String[]{ctx.getString(R.string.url_pubblico), ctx.getString(R.string.url_locale)}) {
            java.net.HttpURLConnection c = null;
            try {
                String u = base.endsWith("/") ? base : base + "/";
                c = (java.net.HttpURLConnection) new java.net.URL(u + "app/versione.json").openConnection();
                c.setConnectTimeout(6000); c.setReadTimeout(8000);
                if (c.getResponseCode() == 200) {
                    try (java.io.InputStream in = c.getInputStream()) {
                        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                        byte[] b = new byte[2048]; int n;
                        while ((n = in.read(b)) > 0 && bo.size() < 20_000) bo.write(b, 0, n);
                        // The normalised base is returned together with the body so the caller
                        // knows which site answered.
                        return new String[]{bo.toString("UTF-8"), u};
                    }
                }
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        }
        return null;
    }

    /** Avviso nel cassetto se sul server c'è una versione più recente di quella installata
     *  (notificata una volta per versione, anche se le «altre» notifiche sono spente). */
    private void controllaAggiornamento(SharedPreferences p) {
        try {
            String[] meta = versione(this);
            if (meta == null) return;
            JSONObject v = new JSONObject(meta[0]);
            // A missing versionCode gives 0, which never exceeds the installed code, so no notice
            // is posted.
            long remoto = v.optLong("versionCode", 0);
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists only from Android P; older releases fall back to the int
            // versionCode.
            long installato = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            if (remoto <= installato) return;                                   // già aggiornato
            // "upd_notificata" holds the last remote code already announced. Example: with 42
            // stored and the server at 42, this returns; when the server moves to 43, the notice
            // is posted once more.
            if (p.getLong("upd_notificata", 0) >= remoto) return;               // già segnalata
            // Without POST_NOTIFICATIONS on Android 13 and later, this returns before the code is
            // stored, so the notice is retried on a later run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not reset the user's settings for it, so
            // repeating this on every run is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new android.app.NotificationChannel(
                    CANALE, "Avvisi Welvitor Plex", NotificationManager.IMPORTANCE_DEFAULT));
            String nome = v.optString("versionName", String.valueOf(remoto));
            String note = v.optString("note", "");
            mostra(nm, 3, "🆕 Nuova versione " + nome,
                (note.isEmpty() ? "" : note + " · ") + "Tocca per aggiornare l'app", "aggiorna");
            // Stored only after mostra returns, so a failure while posting leaves the version to
            // be announced again.
            p.edit().putLong("upd_notificata", remoto).apply();
        } catch (Throwable ignored) {}
    }

    private void controlla() throws Exception {
        SharedPreferences p = getSharedPreferences("welvitor", MODE_PRIVATE);
        // Checked again here because a run can start before the cancel from pianifica takes
        // effect.
        if (!p.getBoolean("notifiche", true)) return;
        controllaAggiornamento(p);
        String json = scarica(getString(R.string.url_pubblico));
        if (json == null) json = scarica(getString(R.string.url_locale));
        if (json == null) return;
        org.json.JSONArray arr = new JSONObject(json).getJSONArray("eventi");
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> visti = new HashSet<>(p.getStringSet("notif_visti", new HashSet<>()));
        // On the first run notif_init is false, so every current id is recorded but none is
        // notified; old events do not flood a fresh install.
        boolean inizializzato = p.getBoolean("notif_init", false);
        java.util.List<JSONObject> nuovi = new java.util.ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.getJSONObject(i);
            String id = e.getString("id");
            // add returns true only for an unseen id. The id is recorded even when its category is
            // off, so turning the category on later does not replay it.
            if (visti.add(id) && inizializzato) {
                String tipo = e.optString("tipo");
                // A missing "tipo" gives the key "notif_", which also defaults to on.
                if (!p.getBoolean("notif_" + tipo, true)) continue;  // categoria spenta
                nuovi.add(e);
            }
        }
        // Past 400 ids, the set is replaced by only the ids in this response. Example: 401 stored
        // and 50 returned leaves 50, and ids that left the server list are forgotten.
        if (visti.size() > 400) {            // tieni memoria leggera
            Set<String> r = new HashSet<>();
            for (int i = 0; i < arr.length(); i++) r.add(arr.getJSONObject(i).getString("id"));
            visti = r;
        }
        // Saved before the permission check, so events skipped for lack of permission are still
        // marked seen and never shown later.
        p.edit().putStringSet("notif_visti", visti).putBoolean("notif_init", true).apply();
        if (nuovi.isEmpty()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;  // non autorizzato
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new android.app.NotificationChannel(
                CANALE, "Avvisi Welvitor Plex", NotificationManager.IMPORTANCE_DEFAULT));
        // Five or more new events give a single summary from base id 1. For example, 7 events
        // show "7 novità".
        if (nuovi.size() > 4) {   // troppi insieme: fiocco unico
            mostra(nm, 1, "🍿 Welvitor Plex", nuovi.size() + " novità: film, serie, richieste e avvisi", "player");
            return;
        }
        // Single events use base ids 10 and up, the update notice 3 and the summary 1; mostra adds
        // a per-run offset to each base id.
        int id = 10;
        // With at most four events here, the base ids run from 10 to 13.
        for (JSONObject e : nuovi) mostra(nm, id++, e.optString("titolo"), e.optString("testo"), e.optString("vai"));
    }

    private void mostra(NotificationManager nm, int id, String titolo, String testo, String vai) {
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK is required when starting an activity from a service; CLEAR_TOP reuses a
        // MainActivity already on the stack.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("vai", vai);
        // Adding millis mod 100000 gives each run new ids, so new alerts pile up instead of replacing
        // earlier ones; the same number is the PendingIntent's request code, so each keeps its vai.
        int nid = id + (int)(System.currentTimeMillis() % 100000);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android targets; UPDATE_CURRENT
        // refreshes the extras if the request code repeats.
        PendingIntent pi = PendingIntent.getActivity(this, nid, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CANALE) : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle(titolo)
         .setContentText(testo)
         .setStyle(new Notification.BigTextStyle().bigText(testo))
         .setContentIntent(pi)
         .setAutoCancel(true);
        nm.notify(nid, b.build());
    }
}
