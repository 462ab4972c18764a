/*
 * Keeps a media-style notification with previous, play/pause and next actions in step with a
 * page's music player. aggiorna turns each state change into a start intent. onStartCommand either
 * rebuilds the notification from that intent or, when the intent carries cmd from a notification
 * button, forwards the command to MainActivity. While music plays the service runs in the
 * foreground. When paused it leaves the foreground but keeps the notification shown.
 */
package it.welvitor.plex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

/** Notifica della musica della pagina, con indietro, play/pausa e avanti. */
public class MusicaService extends Service {
    static final String CANALE = "welvitor_musica";
    /**
     * Every post uses this same id, so each update replaces the previous notification.
     */
    static final int NOTIF = 79;

    /** Chiamato dai ponti JavaScript a ogni cambio del lettore musicale della pagina. */
    static void aggiorna(Context ctx, boolean inRiproduzione, String titolo, String autore) {
        Intent i = new Intent(ctx, MusicaService.class).putExtra("play", inRiproduzione)
            .putExtra("titolo", titolo).putExtra("autore", autore);
        try {
            // From API 26, a playing update goes through startForegroundService, which obliges the
            // service to call startForeground soon; paused updates use plain startService. Start
            // failures, such as background start restrictions, are swallowed.
            if (inRiproduzione && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // A null intent carries no state or command, so nothing is done.
        if (i == null) return START_NOT_STICKY;
        String cmd = i.getStringExtra("cmd");
        // I pulsanti della notifica tornano qui e vanno alla pagina aperta.
        if (cmd != null) { MainActivity.comando(cmd); return START_NOT_STICKY; }
        boolean play = i.getBooleanExtra("play", false);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating an existing channel again has no effect, so this can run on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CANALE, "Musica", NotificationManager.IMPORTANCE_LOW));
        Intent apri = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CANALE) : new Notification.Builder(this);
        // The notification is ongoing only while playing, so a paused one can be swiped away. The
        // middle action toggles between pause and play. The compact view shows all three actions,
        // by their indices 0, 1 and 2 in the order they were added.
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle(i.getStringExtra("titolo"))
         .setContentText(i.getStringExtra("autore"))
         .setContentIntent(PendingIntent.getActivity(this, 0, apri, PendingIntent.FLAG_IMMUTABLE))
         .setOngoing(play)
         .addAction(azione(1, android.R.drawable.ic_media_previous, "Indietro", "prev"))
         .addAction(play ? azione(2, android.R.drawable.ic_media_pause, "Pausa", "pause")
                         : azione(2, android.R.drawable.ic_media_play, "Play", "play"))
         .addAction(azione(3, android.R.drawable.ic_media_next, "Avanti", "next"))
         .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        if (play) {
            // From API 29 the media playback type is passed to startForeground explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIF, b.build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF, b.build());
        } else {
            // In pausa la notifica resta, ma il servizio esce dal primo piano.
            stopForeground(false);
            // stopForeground(false) keeps the notification, and notify then replaces its content
            // with the paused state.
            nm.notify(NOTIF, b.build());
        }
        return START_NOT_STICKY;
    }

    /**
     * Each action needs its own request code (1, 2, 3) because the three intents differ only in an
     * extra, which PendingIntent matching ignores. With a shared code they would collapse into
     * one, and FLAG_UPDATE_CURRENT would overwrite its cmd.
     */
    private Notification.Action azione(int codice, int icona, String nome, String cmd) {
        Intent i = new Intent(this, MusicaService.class).putExtra("cmd", cmd);
        PendingIntent pi = PendingIntent.getService(this, codice, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icona), nome, pi).build();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
