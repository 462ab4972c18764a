/*
 * Publishes a remote media catalogue as a browsable tree for media browser clients and plays the
 * chosen items itself with an internal MediaPlayer. onLoadChildren and onSearch run figli or cerca
 * on the rete pool. Those fetch JSON through getJ and http, sending the WebView session cookie,
 * and post the items back on the main thread. Each playable list is kept in liste under a key, and
 * its media ids have the form q~key~index, so a later play request (daId) can rebuild the queue
 * coda and the position pos. suona resolves the stream URL in the background, then avvia builds
 * the player on the main thread, while stato and notifica publish every change to the session and
 * the foreground notification.
 */
package it.welvitor.plex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.CookieManager;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.utils.MediaConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servizio MediaBrowser per Android Auto: offre le categorie e riproduce
 * da sé con un MediaPlayer interno. Copertine e icone tramite ArtProvider.
 */
public class AutoMediaService extends MediaBrowserServiceCompat {

    /**
     * One queue entry. url is filled directly for music, audiobook and live items. For videos
     * (video true) it stays empty, and suona asks the server for a stream using server, ratingKey
     * and start, which is a position in seconds. img is a server-relative path that is later
     * passed to art, and titolo and sotto become the title and artist metadata.
     */
    static class PlayItem {
        String titolo = "", sotto = "", url = "";
        boolean video;
        String server = "", ratingKey = "", img = "";
        int start;
    }

    /**
     * Pool for all network work: browsing, searching and stream resolution. onDestroy shuts it
     * down with shutdownNow.
     */
    private final ExecutorService rete = Executors.newCachedThreadPool();
    /**
     * Background tasks post their results here, so that sendResult, queue changes and player
     * creation happen on the main thread.
     */
    private final Handler mainH = new Handler(Looper.getMainLooper());
    private MediaSessionCompat sessione;
    private MediaPlayer player;
    private AudioManager audioManager;

    /**
     * Synchronized because riproducibili writes to it from pool threads while daId reads it from
     * the session callback. Keys are parent ids or "sm"/"sv" plus the search text. A later list
     * with the same key replaces the earlier one, and entries are never removed.
     */
    private final Map<String, List<PlayItem>> liste = Collections.synchronizedMap(new HashMap<>());
    /**
     * Current queue. daId assigns the very list stored in liste, so the queue and the registered
     * list are the same object.
     */
    private List<PlayItem> coda = new ArrayList<>();
    /**
     * Index into coda. -1 means nothing has been chosen yet, which stops riprendi from calling
     * suona.
     */
    private int pos = -1;
    /**
     * pronto is set only in onPrepared and cleared by rilascia; inRiproduzione tells a started
     * player from a paused one. Seek, pause and resume all check these flags first.
     */
    private boolean inRiproduzione = false, pronto = false;
    private int richieste = 0; // suona() calls so far: only the newest one may start the player
    /**
     * Server root with trailing slashes removed, so that appending a path that starts with "/"
     * never yields a double slash.
     */
    private String base;

    /**
     * Cached JSON for the live channel list and the audiobook list, with fetch times in
     * milliseconds. canali and audiolibri refresh them after 2 and 5 minutes.
     */
    private JSONObject cacheLive, cacheAb;
    private long tsLive, tsAb;

    static final String CANALE = "welvitor_auto_media";
    /**
     * NOTIF is the foreground notification id. MAX caps how many albums or audiobooks a single
     * folder lists.
     */
    static final int NOTIF = 78, MAX = 100;

    @Override
    public void onCreate() {
        super.onCreate();
        // Strips every trailing slash, e.g. a value ending in "//" loses both, because all paths
        // below are appended with a leading "/".
        base = getString(R.string.url_pubblico).replaceAll("/+$", "");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sessione = new MediaSessionCompat(this, "WelvitorTrackerAuto");
        // Without these flags, older session implementations do not route media buttons and
        // transport controls to the callback below.
        sessione.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
            | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        sessione.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { riprendi(); }
            @Override public void onPause() { pausa(); }
            @Override public void onStop() { ferma(); }
            @Override public void onSkipToNext() { avanti(1); }
            @Override public void onSkipToPrevious() { avanti(-1); }
            // Seeking is allowed only once the player is prepared. The state is republished
            // afterwards so that clients receive the new position, which stato reads from the
            // player.
            @Override public void onSeekTo(long pos) {
                if (player != null && pronto) {
                    try { player.seekTo((int) pos); } catch (Exception ignore) {}
                    stato(inRiproduzione ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_PAUSED);
                }
            }
            @Override public void onPlayFromMediaId(String id, Bundle extras) { daId(id); }
            @Override public void onPlayFromSearch(String q, Bundle extras) { daRicerca(q); }
        });
        // Registering the token is what lets browser clients connect to this session.
        setSessionToken(sessione.getSessionToken());
        sessione.setActive(true);
        // Starts with STATE_NONE, so clients show nothing as playing until suona publishes
        // BUFFERING.
        stato(PlaybackStateCompat.STATE_NONE);
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is abandoned and the session is deactivated, so no
        // callback from a live player reaches a released session.
        rilascia();
        audioManager.abandonAudioFocus(focus);
        if (sessione != null) { sessione.setActive(false); sessione.release(); }
        // shutdownNow interrupts pending network tasks. A task that finishes anyway can still post
        // to mainH after this point.
        rete.shutdownNow();
        super.onDestroy();
    }

    /* ---------- Radice e navigazione ---------- */

    private static final String HINT_PLAYABLE = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    private static final String HINT_BROWSABLE = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";

    /**
     * Every caller gets the same "root" id. The extras declare support for content styles and
     * search, with browsable children drawn as a grid and playable ones as a list, unless cartella
     * overrides this per item.
     */
    @Override
    public BrowserRoot onGetRoot(String pkg, int uid, Bundle hints) {
        Bundle x = new Bundle();
        x.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        x.putBoolean("android.media.browse.SEARCH_SUPPORTED", true); // comando vocale
        x.putInt(HINT_BROWSABLE, MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM);
        x.putInt(HINT_PLAYABLE, MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
        return new BrowserRoot("root", x);
    }

    @Override
    public void onLoadChildren(String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // detach is required because the result is sent later from another thread. sendResult is
        // posted back to the main thread. Any exception becomes a single message item with the
        // exception text, or "rete" when the exception has no message.
        result.detach();
        rete.execute(new Runnable() { @Override public void run() {
            List<MediaBrowserCompat.MediaItem> out;
            try { out = figli(parentId); }
            catch (Exception ex) {
                out = messaggio("Errore: " + (ex.getMessage() == null ? "rete" : ex.getMessage()));
            }
            final List<MediaBrowserCompat.MediaItem> fout = out;
            mainH.post(new Runnable() { @Override public void run() { result.sendResult(fout); } });
        }});
    }

    @Override
    public void onSearch(final String query, Bundle extras,
                         final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Same pattern as onLoadChildren, with cerca building the list.
        result.detach();
        rete.execute(new Runnable() { @Override public void run() {
            List<MediaBrowserCompat.MediaItem> out;
            try { out = cerca(query); }
            catch (Exception ex) {
                out = messaggio("Errore: " + (ex.getMessage() == null ? "rete" : ex.getMessage()));
            }
            final List<MediaBrowserCompat.MediaItem> fout = out;
            mainH.post(new Runnable() { @Override public void run() { result.sendResult(fout); } });
        }});
    }

    /**
     * Replaces "~" and ":" with spaces because the text ends up inside media ids and list keys,
     * where these characters separate the parts. For example "a~b:c" becomes "a b c". A null query
     * gives "".
     */
    private String pulisci(String q) {
        if (q == null) return "";
        return q.replace("~", " ").replace(":", " ").trim();
    }

    /** Cerca i brani musicali. */
    private List<PlayItem> musicaCerca(String q) throws Exception {
        List<PlayItem> out = new ArrayList<>();
        JSONArray mu = getJ("/api/plexweb/musica/cerca?q=" + enc(q)).optJSONArray("brani");
        for (int i = 0; mu != null && i < mu.length(); i++) out.add(brano(mu.getJSONObject(i)));
        return out;
    }

    /**
     * The result order is: matching tracks first (key "sm" plus the query), then series folders in
     * the order the server returns them, then movies and episodes (key "sv" plus the query). Items
     * of any other tipo are dropped. A query under two characters after cleaning only returns the
     * prompt message.
     */
    private List<MediaBrowserCompat.MediaItem> cerca(String qRaw) throws Exception {
        String q = pulisci(qRaw);
        List<MediaBrowserCompat.MediaItem> out = new ArrayList<>();
        if (q.length() < 2) return messaggio("Scrivi o di' cosa cercare");
        List<PlayItem> mus = musicaCerca(q);
        if (!mus.isEmpty()) out.addAll(riproducibili("sm" + q, mus));
        JSONArray arr = getJ("/api/plexweb/cerca?q=" + enc(q)).optJSONArray("items");
        List<PlayItem> vid = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject it = arr.getJSONObject(i);
            String tp = it.optString("tipo");
            if (tp.equals("movie")) vid.add(video(it, false));
            else if (tp.equals("episode")) vid.add(video(it, true));
            else if (tp.equals("show")) out.add(serie(it));
        }
        if (!vid.isEmpty()) out.addAll(riproducibili("sv" + q, vid));
        if (out.isEmpty()) return messaggio("Nessun risultato per " + q);
        return out;
    }

    /**
     * Voice play. An empty or one-character query plays the first mix. Otherwise the music search
     * is tried, and only if it finds nothing are movies and episodes from the general search used.
     * The queue is replaced on the main thread only when something was found, so an empty result
     * leaves current playback untouched. Any exception publishes STATE_ERROR. These queues are not
     * stored in liste.
     */
    private void daRicerca(String qRaw) {
        final String q = pulisci(qRaw);
        rete.execute(new Runnable() { @Override public void run() {
            try {
                List<PlayItem> mus;
                if (q.length() < 2) {
                    // "metti qualcosa" / selezione senza dettagli: il primo mix
                    JSONArray mixes = getJ("/api/plexweb/musica/mixes").optJSONArray("mix");
                    mus = new ArrayList<>();
                    if (mixes != null && mixes.length() > 0) {
                        JSONArray its = getJ("/api/plexweb/musica/mix?id="
                            + enc(mixes.getJSONObject(0).optString("id"))).optJSONArray("items");
                        for (int i = 0; its != null && i < its.length(); i++)
                            mus.add(brano(its.getJSONObject(i)));
                    }
                } else {
                    mus = musicaCerca(q);
                    if (mus.isEmpty()) {
                        // niente da musica: i video dal resto del catalogo
                        JSONArray arr = getJ("/api/plexweb/cerca?q=" + enc(q)).optJSONArray("items");
                        for (int i = 0; arr != null && i < arr.length(); i++) {
                            JSONObject it = arr.getJSONObject(i);
                            if (it.optString("tipo").equals("movie")) mus.add(video(it, false));
                            else if (it.optString("tipo").equals("episode")) mus.add(video(it, true));
                        }
                    }
                }
                if (!mus.isEmpty()) {
                    final List<PlayItem> fin = mus;
                    mainH.post(new Runnable() { @Override public void run() {
                        // The new queue always starts from its first item.
                        coda = fin; pos = 0; suona();
                    }});
                }
            } catch (Exception e) {
                mainH.post(new Runnable() { @Override public void run() {
                    stato(PlaybackStateCompat.STATE_ERROR);
                }});
            }
        }});
    }

    /* ---------- Albero ---------- */

    /** URI della copertina tramite ArtProvider (solo path /api/...). */
    private Uri art(String path) {
        // Only server paths beginning "/api/" get an icon URI. An empty img from imgP, or an
        // absolute URL, yields null, and callers then fall back to an ArtProvider.icona emoji
        // tile.
        if (path == null || path.isEmpty() || !path.startsWith("/api/")) return null;
        return ArtProvider.remota(path);
    }

    private String imgP(String srv, String thumb, int w, boolean sq) {
        // An empty thumb yields "", which art turns into null, so the item gets a fallback icon
        // instead of a broken image request.
        if (thumb == null || thumb.isEmpty()) return "";
        return "/api/plexweb/img?srv=" + enc(srv) + "&p=" + enc(thumb) + "&w=" + w
            + (sq ? "&sq=1" : "");
    }

    /** Icona di categoria: i primi due colori #rrggbb in cols (con uno solo, entrambi uguali). */
    private Uri icCat(String emoji, String cols) {
        String c1 = "#6e56cf", c2 = "#1c1c2e";
        if (cols != null) {
            // The pattern is compiled on every call. For example "#112233 #445566 #778899" gives
            // c1 #112233 and c2 #445566. When there is no match, the purple/dark defaults stay.
            Matcher m = Pattern
                .compile("#[0-9a-fA-F]{6}").matcher(cols);
            if (m.find()) c1 = c2 = m.group();
            if (m.find()) c2 = m.group();
        }
        return ArtProvider.icona(emoji, c1, c2);
    }

    /**
     * Same as the five-argument form with griglia false, so the client's default style from
     * onGetRoot applies.
     */
    private MediaBrowserCompat.MediaItem cartella(String id, String titolo, String sotto, Uri icon) {
        return cartella(id, titolo, sotto, icon, false);
    }

    private MediaBrowserCompat.MediaItem cartella(String id, String titolo, String sotto,
                                                  Uri icon, boolean griglia) {
        MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder()
            .setMediaId(id).setTitle(titolo).setSubtitle(sotto);
        if (icon != null) b.setIconUri(icon);
        // Per-item extras override the root hints, so both playable and browsable children of this
        // folder are drawn as grid tiles.
        if (griglia) {
            Bundle x = new Bundle();
            x.putInt(HINT_PLAYABLE, MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM);
            x.putInt(HINT_BROWSABLE, MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM);
            b.setExtras(x);
        }
        return new MediaBrowserCompat.MediaItem(b.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Shows text as a single item with id "msg". It is flagged browsable, and since figli has no
     * "msg" branch, opening it lands in the "Non disponibile" case.
     */
    private List<MediaBrowserCompat.MediaItem> messaggio(String testo) {
        List<MediaBrowserCompat.MediaItem> l = new ArrayList<>();
        l.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
            .setMediaId("msg").setTitle(testo).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        return l;
    }

    /** Lista riproducibile: registra la coda e restituisce gli item. */
    private List<MediaBrowserCompat.MediaItem> riproducibili(String key, List<PlayItem> items) {
        // The whole list is registered, but only the first 300 entries become browse items. avanti
        // can still move through the remaining ones in the queue. Each media id is "q~" + key +
        // "~" + index, which daId splits back apart, e.g. "q~al:s1:42~3" selects the fourth track
        // of that album.
        liste.put(key, items);
        List<MediaBrowserCompat.MediaItem> out = new ArrayList<>();
        for (int i = 0; i < items.size() && i < 300; i++) {
            PlayItem p = items.get(i);
            MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder()
                .setMediaId("q~" + key + "~" + i).setTitle(p.titolo).setSubtitle(p.sotto);
            Uri u = art(p.img);
            if (u != null) b.setIconUri(u);
            out.add(new MediaBrowserCompat.MediaItem(b.build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        // An empty list is still stored under its key before the message is returned.
        if (out.isEmpty()) return messaggio("Nessun elemento");
        return out;
    }

    /**
     * Null-safe string getter that falls back to "".
     */
    private String optStr(JSONObject o, String k) { return o == null ? "" : o.optString(k, ""); }

    private PlayItem brano(JSONObject t) {
        PlayItem p = new PlayItem();
        p.titolo = optStr(t, "titolo");
        // Subtitle is "artist · album", e.g. artist "A" and album "B" give "A · B", and no album
        // gives "A".
        p.sotto = (optStr(t, "artista") + (optStr(t, "album").isEmpty() ? "" : " · " + optStr(t, "album"))).trim();
        // The stream URL is absolute (base plus path), so suona uses it as is without asking the
        // server first.
        p.url = base + "/api/plexweb/musica/brano?srv=" + enc(optStr(t, "srv")) + "&id=" + enc(optStr(t, "id"));
        p.img = imgP(optStr(t, "srv"), optStr(t, "thumb"), 400, true);
        return p;
    }
    /**
     * Album folder id is "al:" + srv + ":" + id. The year is appended to the artist only when it
     * is greater than 0. Shown as a grid tile.
     */
    private MediaBrowserCompat.MediaItem albumCartella(JSONObject a) {
        return cartella("al:" + optStr(a, "srv") + ":" + optStr(a, "id"),
            optStr(a, "titolo"), optStr(a, "artista") + (a.optInt("anno") > 0 ? " · " + a.optInt("anno") : ""),
            art(imgP(optStr(a, "srv"), optStr(a, "thumb"), 400, true)), true);
    }

    /**
     * Resolves a parent id to its children. The parent id is "root", a single letter for a top
     * category, "m:" subsections, or a prefix such as mx:, gn:, al:, pl:, ac:, bk:, fg:, sh:, se:,
     * lv: followed by colon-separated parts built by the branches here. Folder branches fall
     * through to return out. Playable branches return riproducibili directly, which also registers
     * the queue. Any other id yields "Non disponibile".
     */
    private List<MediaBrowserCompat.MediaItem> figli(String parentId) throws Exception {
        List<MediaBrowserCompat.MediaItem> out = new ArrayList<>();

        if (parentId.equals("root")) {
            out.add(cartella("co", "Continua a guardare", "Riprendi l'audio da dove eri",
                ArtProvider.icona("⏯", "#e5484d", "#f0883e")));
            out.add(cartella("m", "Musica", "Mix, generi, playlist",
                ArtProvider.icona("🎵", "#1db954", "#0b6b3a")));
            out.add(cartella("a", "Audiolibri", "Ascolta in viaggio",
                ArtProvider.icona("🎧", "#0ea5a4", "#155e75")));
            out.add(cartella("f", "Film (solo audio)", "Per genere",
                ArtProvider.icona("🎬", "#6e56cf", "#3e63dd")));
            out.add(cartella("s", "Serie TV (solo audio)", "Per genere",
                ArtProvider.icona("📺", "#12a594", "#3b82f6")));
            out.add(cartella("l", "Live TV (solo audio)", "Canali in diretta",
                ArtProvider.icona("📡", "#e5484d", "#7a1f2b")));

        } else if (parentId.equals("co")) {
            // Only movies and episodes are kept. Their resume offset "pos" goes into start, which
            // suona sends to the server.
            JSONArray arr = getJ("/api/plexweb/home").optJSONArray("continua");
            List<PlayItem> items = new ArrayList<>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject it = arr.getJSONObject(i);
                if ("movie".equals(it.optString("tipo")) || "episode".equals(it.optString("tipo"))) {
                    PlayItem p = video(it, "episode".equals(it.optString("tipo")));
                    p.start = it.optInt("pos");
                    // The note appears only past 30 seconds. It uses whole minutes, e.g. pos 754
                    // gives "riprendi da 12 min".
                    if (p.start > 30) p.sotto += (p.sotto.isEmpty() ? "" : " · ") + "riprendi da " + (p.start / 60) + " min";
                    items.add(p);
                }
            }
            if (items.isEmpty()) return messaggio("Niente da riprendere");
            return riproducibili(parentId, items);

        } else if (parentId.equals("m")) {
            out.add(cartella("m:mix", "Mix per te", "Dai tuoi ascolti",
                ArtProvider.icona("✨", "#f5b700", "#e5484d")));
            out.add(cartella("m:gen", "Generi", "Rock, Pop, Jazz…",
                ArtProvider.icona("🎼", "#6e56cf", "#3e63dd")));
            out.add(cartella("m:rec", "Album recenti", "Appena aggiunti",
                ArtProvider.icona("📀", "#12a594", "#3b82f6")));
            out.add(cartella("m:pl", "Le mie playlist", "Personali",
                ArtProvider.icona("🎶", "#e93d82", "#9b5de5")));

        } else if (parentId.equals("m:mix")) {
            JSONArray mix = getJ("/api/plexweb/musica/mixes").optJSONArray("mix");
            for (int i = 0; mix != null && i < mix.length(); i++) {
                JSONObject m = mix.getJSONObject(i);
                Uri icon = art(imgP(optStr(m, "srv"), optStr(m, "thumb"), 400, true));
                // Falls back to an emoji tile, using the mix's own "icona" when present and "✨"
                // otherwise.
                if (icon == null) icon = ArtProvider.icona(m.optString("icona", "✨"), "#f5b700", "#e5484d");
                out.add(cartella("mx:" + m.optString("id"), m.optString("titolo"),
                    m.optString("desc"), icon, true));
            }
            if (out.isEmpty()) return messaggio("Ascolta qualcosa per creare dei mix");

        } else if (parentId.startsWith("mx:")) {
            // substring(3) removes the "mx:" prefix, leaving the mix id.
            JSONArray its = getJ("/api/plexweb/musica/mix?id=" + enc(parentId.substring(3)))
                .optJSONArray("items");
            List<PlayItem> items = new ArrayList<>();
            for (int i = 0; its != null && i < its.length(); i++) items.add(brano(its.getJSONObject(i)));
            return riproducibili(parentId, items);

        } else if (parentId.equals("m:gen")) {
            JSONArray libs = getJ("/api/plexweb/musica/home").optJSONArray("librerie");
            if (libs == null || libs.length() == 0) return messaggio("Nessuna libreria musicale");
            // Genres and decades are taken only from the first music library the server lists.
            String srv = libs.getJSONObject(0).optString("srv"), sec = libs.getJSONObject(0).optString("sec");
            JSONObject ge = getJ("/api/plexweb/musica/generi?srv=" + enc(srv) + "&sec=" + enc(sec));
            JSONArray cats = ge.optJSONArray("categorie"), decs = ge.optJSONArray("decenni");
            for (int i = 0; cats != null && i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                // Id layout "gn:srv:sec:catId", which the gn: branch splits with a limit of 4.
                out.add(cartella("gn:" + srv + ":" + sec + ":" + c.optString("id"),
                    c.optString("titolo"), c.optInt("n") + " album",
                    icCat(c.optString("icona"), c.optString("colore")), true));
            }
            for (int i = 0; decs != null && i < decs.length(); i++) {
                JSONObject d = decs.getJSONObject(i);
                out.add(cartella("gn:" + srv + ":" + sec + ":" + d.optString("id"),
                    d.optString("titolo"), d.optInt("n") + " album",
                    icCat("📅", "#334155"), true));
            }

        } else if (parentId.startsWith("gn:")) {
            // The limit of 4 keeps any colon inside the category id, e.g. "gn:s:1:a:b" gives h[3]
            // "a:b".
            String[] h = parentId.split(":", 4);
            JSONArray its = getJ("/api/plexweb/musica/categoria?srv=" + enc(h[1]) + "&sec=" + enc(h[2])
                + "&id=" + enc(h[3])).optJSONArray("items");
            // At most MAX (100) albums are listed.
            for (int i = 0; its != null && i < its.length() && i < MAX; i++)
                out.add(albumCartella(its.getJSONObject(i)));
            if (out.isEmpty()) return messaggio("Nessun album");

        } else if (parentId.equals("m:rec")) {
            JSONArray recenti = getJ("/api/plexweb/musica/home").optJSONArray("recenti");
            for (int i = 0; recenti != null && i < recenti.length() && i < MAX; i++)
                out.add(albumCartella(recenti.getJSONObject(i)));
            if (out.isEmpty()) return messaggio("Nessun album");

        } else if (parentId.startsWith("al:")) {
            // Limit of 3, so h[1] is the server and h[2] the album id, even if that id contains
            // colons.
            String[] h = parentId.split(":", 3);
            JSONArray its = getJ("/api/plexweb/musica/album?srv=" + enc(h[1]) + "&id=" + enc(h[2]))
                .optJSONArray("items");
            List<PlayItem> items = new ArrayList<>();
            for (int i = 0; its != null && i < its.length(); i++) items.add(brano(its.getJSONObject(i)));
            return riproducibili(parentId, items);

        } else if (parentId.equals("m:pl")) {
            // Le tue playlist di brani (musica)
            JSONArray plx = getJ("/api/plexweb/musica/mie").optJSONArray("playlist");
            for (int i = 0; plx != null && i < plx.length(); i++) {
                JSONObject p = plx.getJSONObject(i);
                // Playlist artwork uses the "srv_t" field as the server, not "srv".
                Uri icon = art(imgP(optStr(p, "srv_t"), optStr(p, "thumb"), 400, true));
                out.add(cartella("pl:" + p.optString("id"), p.optString("titolo"),
                    p.optInt("figli") + " brani",
                    icon != null ? icon : ArtProvider.icona("🎶", "#e93d82", "#9b5de5"), true));
            }
            if (out.isEmpty()) return messaggio("Nessuna playlist");

        } else if (parentId.startsWith("pl:")) {
            JSONArray its = getJ("/api/plexweb/musica/mia?id=" + enc(parentId.substring(3)))
                .optJSONArray("items");
            List<PlayItem> items = new ArrayList<>();
            for (int i = 0; its != null && i < its.length(); i++) items.add(brano(its.getJSONObject(i)));
            return riproducibili(parentId, items);

        } else if (parentId.equals("a")) {
            // Counts titles per category, with blank categories grouped as "Da classificare".
            // Names are then sorted case-insensitively.
            JSONArray books = audiolibri();
            // Conta i titoli per categoria, ordina per nome
            Map<String, Integer> conto = new HashMap<>();
            for (int i = 0; i < books.length(); i++) {
                String c = books.getJSONObject(i).optString("category", "");
                if (c.isEmpty()) c = "Da classificare";
                conto.put(c, conto.containsKey(c) ? conto.get(c) + 1 : 1);
            }
            List<String> nomi = new ArrayList<>(conto.keySet());
            Collections.sort(nomi, String.CASE_INSENSITIVE_ORDER);
            String[] cols = {"#0ea5a4", "#6e56cf", "#e5484d", "#f5b700", "#3e63dd", "#12a594",
                "#e93d82", "#a07040"};
            int j = 0;
            for (String nome : nomi) {
                out.add(cartella("ac:" + nome, nome, conto.get(nome) + " titoli",
                    icCat("🎧", cols[j % 8] + " " + cols[(j + 3) % 8]), true));
                j++;
            }

        } else if (parentId.startsWith("ac:")) {
            String cat = parentId.substring(3);
            JSONArray books = audiolibri();
            // Stops once MAX (100) books have been added. Categories are compared with the same
            // blank-to-"Da classificare" rule used for the counts.
            for (int i = 0; i < books.length() && out.size() < MAX; i++) {
                JSONObject b = books.getJSONObject(i);
                String c = b.optString("category", ""); if (c.isEmpty()) c = "Da classificare";
                if (!c.equals(cat)) continue;
                out.add(cartella("bk:" + b.optString("id"), b.optString("title"), b.optString("author"),
                    art(b.optString("cover")) != null ? art(b.optString("cover"))
                        : ArtProvider.icona("📖", "#0ea5a4", "#155e75")));
            }

        } else if (parentId.startsWith("bk:")) {
            // Every book whose id matches contributes its chapters in order. Each chapter becomes
            // one queue entry, with the book title as subtitle and the book cover as image.
            JSONArray books = audiolibri();
            List<PlayItem> items = new ArrayList<>();
            for (int i = 0; i < books.length(); i++) {
                JSONObject b = books.getJSONObject(i);
                if (!b.optString("id").equals(parentId.substring(3))) continue;
                JSONArray ch = b.optJSONArray("chapters");
                for (int j = 0; ch != null && j < ch.length(); j++) {
                    JSONObject c = ch.getJSONObject(j);
                    PlayItem p = new PlayItem();
                    p.titolo = c.optString("title");
                    p.sotto = b.optString("title");
                    p.img = b.optString("cover");
                    String st = c.optString("stream", "");
                    // An empty stream falls back to the stream endpoint by chapter id. A value
                    // beginning "http" is used unchanged, and anything else is treated as a path
                    // under base.
                    p.url = st.isEmpty() ? base + "/api/audiolibri/stream?id=" + enc(c.optString("id"))
                        : (st.startsWith("http") ? st : base + st);
                    items.add(p);
                }
            }
            return riproducibili(parentId, items);

        } else if (parentId.equals("f") || parentId.equals("s")) {
            // "s" browses shows and "f" browses movies. The tipo value is carried inside the fg:
            // ids.
            String tipo = parentId.equals("s") ? "show" : "movie";
            JSONArray cats = getJ("/api/plexweb/generi?tipo=" + tipo).optJSONArray("categorie");
            for (int i = 0; cats != null && i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                out.add(cartella("fg:" + tipo + ":" + c.optString("id"), c.optString("titolo"),
                    c.optInt("n") + " titoli",
                    icCat(c.optString("icona"), c.optString("colore")), true));
            }
            if (out.isEmpty()) return messaggio("Nessuna categoria");

        } else if (parentId.startsWith("fg:")) {
            // Fetches the first 100 titles of the category, newest first. Shows become sh:
            // folders, while movies become a playable queue.
            String[] h = parentId.split(":", 3);
            JSONArray arr = getJ("/api/plexweb/categoria?tipo=" + h[1] + "&id=" + enc(h[2])
                + "&start=0&size=100&sort=recenti").optJSONArray("items");
            if (h[1].equals("show")) {
                for (int i = 0; arr != null && i < arr.length(); i++) out.add(serie(arr.getJSONObject(i)));
                if (out.isEmpty()) return messaggio("Nessuna serie");
            } else {
                List<PlayItem> items = new ArrayList<>();
                for (int i = 0; arr != null && i < arr.length(); i++) items.add(video(arr.getJSONObject(i), false));
                return riproducibili(parentId, items);
            }

        } else if (parentId.startsWith("sh:") || parentId.startsWith("se:")) {
            // sh: lists seasons as se: folders, and se: lists episodes as a playable queue. Both
            // use the same children request.
            String[] h = parentId.split(":", 3);
            JSONArray arr = getJ("/api/plexweb/figli?srv=" + enc(h[1]) + "&id=" + enc(h[2])).optJSONArray("items");
            if (parentId.startsWith("sh:")) {
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject s = arr.getJSONObject(i);
                    Uri icon = art(imgP(optStr(s, "srv"), optStr(s, "thumb"), 400, false));
                    out.add(cartella("se:" + optStr(s, "srv") + ":" + optStr(s, "id"),
                        optStr(s, "titolo"), s.optInt("figli") + " episodi",
                        icon != null ? icon : ArtProvider.icona("📺", "#12a594", "#3b82f6")));
                }
                if (out.isEmpty()) return messaggio("Nessuna stagione");
            } else {
                List<PlayItem> items = new ArrayList<>();
                for (int i = 0; arr != null && i < arr.length(); i++) items.add(video(arr.getJSONObject(i), true));
                return riproducibili(parentId, items);
            }

        } else if (parentId.equals("l")) {
            // Categorie live
            Map<String, Integer> conto = new HashMap<>();
            JSONArray ca = canali();
            for (int i = 0; i < ca.length(); i++) {
                JSONObject c = ca.getJSONObject(i);
                if (!c.optBoolean("play")) continue;
                String g = gruppo(c.optString("gruppo"));
                conto.put(g, conto.containsKey(g) ? conto.get(g) + 1 : 1);
            }
            List<String> gruppi = new ArrayList<>(conto.keySet());
            Collections.sort(gruppi, String.CASE_INSENSITIVE_ORDER);
            for (String g : gruppi)
                out.add(cartella("lv:" + g, g, conto.get(g) + " canali", iconaLive(g), true));
            if (out.isEmpty()) return messaggio("Nessun canale");

        } else if (parentId.startsWith("lv:")) {
            // Uses the same filter and gruppo mapping as the "l" branch, so the counts shown there
            // match the lists here.
            String filtro = parentId.substring(3);
            List<PlayItem> items = new ArrayList<>();
            JSONArray ca = canali();
            for (int i = 0; i < ca.length(); i++) {
                JSONObject c = ca.getJSONObject(i);
                if (!c.optBoolean("play") || !gruppo(c.optString("gruppo")).equals(filtro)) continue;
                PlayItem p = new PlayItem();
                p.titolo = c.optString("nome");
                p.sotto = adesso(c);
                // The logo path starts with "/api/", so art accepts it. Channels without "lid"
                // fall back to no icon.
                if (!c.optString("lid").isEmpty()) p.img = "/api/public/canale-logo?id=" + enc(c.optString("lid"));
                p.url = base + "/api/public/canale-stream?id=" + enc(c.optString("id")) + "&q=720&f=mp4";
                items.add(p);
            }
            // Channels are sorted by name case-insensitively before the queue is registered, so
            // the indexes in the media ids match this order.
            Collections.sort(items, new Comparator<PlayItem>() {
                @Override public int compare(PlayItem a, PlayItem b) { return a.titolo.compareToIgnoreCase(b.titolo); }
            });
            return riproducibili(parentId, items);

        } else {
            return messaggio("Non disponibile");
        }
        return out;
    }

    /**
     * Series folder id "sh:srv:id", with the year as subtitle and an emoji tile when there is no
     * artwork.
     */
    private MediaBrowserCompat.MediaItem serie(JSONObject s) {
        Uri icon = art(imgP(optStr(s, "srv"), optStr(s, "thumb"), 400, false));
        return cartella("sh:" + optStr(s, "srv") + ":" + optStr(s, "id"), optStr(s, "titolo"),
            optStr(s, "anno"),
            icon != null ? icon : ArtProvider.icona("📺", "#12a594", "#3b82f6"));
    }

    /**
     * Builds the group-to-style map on every call. A group not in the map, including "Altri", gets
     * the grey antenna tile.
     */
    private Uri iconaLive(String gruppo) {
        Map<String, String[]> c = new HashMap<>();
        c.put("Canali italiani", new String[]{"🇮🇹", "#009246", "#ce2b37"});
        c.put("Intrattenimento", new String[]{"🎉", "#f5b700", "#ff8a3d"});
        c.put("Film", new String[]{"🎬", "#6e56cf", "#3e63dd"});
        c.put("Musica e Ambient", new String[]{"🎵", "#1db954", "#0b6b3a"});
        c.put("Sport", new String[]{"🏆", "#0091ff", "#5b2bd6"});
        c.put("Calcio", new String[]{"⚽", "#30a46c", "#0b6b4d"});
        c.put("Serie TV", new String[]{"📺", "#12a594", "#3b82f6"});
        c.put("News", new String[]{"📰", "#6b7280", "#374151"});
        c.put("Bambini", new String[]{"🧸", "#ff6bb5", "#9b5de5"});
        c.put("Documentari", new String[]{"🌍", "#a07040", "#5a3a1a"});
        c.put("Crime", new String[]{"🔪", "#7a1f2b", "#1c0b10"});
        c.put("Cucina & Viaggi", new String[]{"🍝", "#e5484d", "#f0883e"});
        c.put("Anime", new String[]{"🎌", "#e93d82", "#ff9ab8"});
        String[] v = c.get(gruppo);
        if (v == null) v = new String[]{"📡", "#475569", "#1e293b"};
        return ArtProvider.icona(v[0], v[1], v[2]);
    }

    /**
     * Each entry of "p" is read as [start, end, title] in seconds. The current time is the
     * server's "ora" from the cached channel list when present, otherwise the device clock. The
     * first programme with start <= now < end wins, and a trailing parenthesis is dropped, e.g.
     * "Tg (replica)" becomes "Tg". Any parse error or no match gives "Live".
     */
    private String adesso(JSONObject c) {
        try {
            JSONArray p = c.optJSONArray("p");
            long ora = cacheLive != null ? cacheLive.optLong("ora", System.currentTimeMillis() / 1000)
                : System.currentTimeMillis() / 1000;
            for (int i = 0; p != null && i < p.length(); i++) {
                JSONArray r = p.getJSONArray(i);
                if (r.getLong(0) <= ora && ora < r.getLong(1))
                    return r.getString(2).replaceAll("\\s*\\([^)]*\\)\\s*$", "");
            }
        } catch (Exception ignore) {}
        return "Live";
    }

    /**
     * Episodes get "S" + season + "E" + episode + " · " + title, with "?" for missing numbers,
     * e.g. "S2E5 · Pilot". The subtitle is the series name for episodes and the year for movies.
     */
    private PlayItem video(JSONObject it, boolean stagione) {
        PlayItem p = new PlayItem();
        p.video = true;
        p.server = it.optString("srv");
        p.ratingKey = it.optString("id");
        p.titolo = stagione
            ? "S" + it.optString("stagione", "?") + "E" + it.optString("ep", "?") + " · " + it.optString("titolo")
            : it.optString("titolo");
        p.sotto = it.optString(stagione ? "serie" : "anno");
        p.img = imgP(it.optString("srv"), it.optString("thumb"), 400, false);
        return p;
    }

    /**
     * "sport" or "Sports" map to Sport. Any name containing "animation" or "kids" maps to Bambini,
     * while only an exact "documentary" (in any case) maps to Documentari. A blank name gives
     * "Altri", and any other name is kept trimmed.
     */
    private String gruppo(String g) {
        String v = g == null ? "" : g.trim();
        if (v.matches("(?i)sports?")) return "Sport";
        if (v.matches("(?i).*(animation|kids).*")) return "Bambini";
        if (v.matches("(?i)documentary")) return "Documentari";
        return v.isEmpty() ? "Altri" : v;
    }

    /* ---------- Dati, cache ---------- */

    private JSONArray audiolibri() throws Exception {
        // Refetches when there is no cache or it is older than 300000 ms (5 minutes). A missing
        // "books" array returns an empty array so callers can loop without null checks.
        if (cacheAb == null || System.currentTimeMillis() - tsAb > 300000L) {
            cacheAb = getJ("/api/audiolibri");
            tsAb = System.currentTimeMillis();
        }
        JSONArray a = cacheAb.optJSONArray("books");
        return a == null ? new JSONArray() : a;
    }

    private JSONArray canali() throws Exception {
        // Same scheme as audiolibri with a 120000 ms (2 minute) lifetime. adesso also reads the
        // server time "ora" from this cached object.
        if (cacheLive == null || System.currentTimeMillis() - tsLive > 120000L) {
            cacheLive = getJ("/api/public/canali");
            tsLive = System.currentTimeMillis();
        }
        JSONArray a = cacheLive.optJSONArray("canali");
        return a == null ? new JSONArray() : a;
    }

    /* ---------- Rete, sessione (cookie del WebView) ---------- */

    private static String enc(String s) {
        // Form-encodes as UTF-8, so a space becomes "+". Null encodes to "".
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    /**
     * Reuses the session the app's WebView holds: cookies for the public base first, then for the
     * local URL. Returns null when neither has any, or when CookieManager throws.
     */
    private String cookie() {
        try {
            String c = CookieManager.getInstance().getCookie(base);
            if (c != null && !c.isEmpty()) return c;
            return CookieManager.getInstance().getCookie(getString(R.string.url_locale));
        } catch (Exception e) { return null; }
    }

    private String http(String method, String path, String json) throws Exception {
        // Absolute URLs are used as given; relative paths are appended to base.
        String urlStr = path.startsWith("http") ? path : base + path;
        HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(15000);
        con.setReadTimeout(45000);
        String ck = cookie();
        if (ck != null) con.setRequestProperty("Cookie", ck);
        con.setRequestProperty("User-Agent", "WelvitorPlexApp/2.1 WelvitorAuto");
        con.setRequestProperty("Origin", base);
        // A body is written only for calls with JSON (the POST in suona). GET requests send none.
        if (json != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            OutputStream os = con.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            os.close();
        }
        // For status 400 and above the error stream is read, so that the server's JSON "error"
        // text reaches getJ. A null stream skips the loop and yields an empty string. disconnect
        // runs even when reading fails.
        try (InputStream is = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            while (is != null) {
                int n = is.read(tmp);
                if (n <= 0) break;
                buf.write(tmp, 0, n);
            }
            return buf.toString("UTF-8");
        } finally { con.disconnect(); }
    }

    private JSONObject getJ(String path) throws Exception {
        // An empty or non-JSON body makes the JSONObject constructor throw, which the callers turn
        // into an error message item.
        JSONObject j = new JSONObject(http("GET", path, null));
        // A non-empty "error" field becomes an exception. Messages beginning "Accedi" are replaced
        // with a hint to log in from the app, because this service only works with a WebView
        // session.
        if (j.has("error") && !j.optString("error").isEmpty()) {
            String e = j.optString("error");
            throw new Exception(e.startsWith("Accedi") ? "Accedi prima dall'app Welvitor Plex" : e);
        }
        return j;
    }

    /* ---------- Riproduzione ---------- */

    private void daId(String mediaId) {
        // Only ids of the form q~key~index are playable. Folder ids and "msg" are ignored, as are
        // keys not found in liste, for example after the service was recreated. A non-numeric
        // index is swallowed by the catch, and an out-of-range one is rejected by suona.
        if (mediaId == null || !mediaId.startsWith("q~")) return;
        String[] h = mediaId.split("~", 3);
        List<PlayItem> lst = liste.get(h[1]);
        if (lst == null) return;
        try {
            coda = lst;
            pos = Integer.parseInt(h[2]);
            suona();
        } catch (Exception ignore) {}
    }

    /**
     * Publishes BUFFERING and the metadata at once so the client reacts immediately, then resolves
     * the stream in the background. The request number guards the player. If item A gets number 1
     * and item B then gets 2 before A's server reply arrives, A's reply finds richieste at 2 and
     * is dropped, so only B starts.
     */
    private void suona() {
        if (pos < 0 || pos >= coda.size()) return;
        final PlayItem p = coda.get(pos);
        stato(PlaybackStateCompat.STATE_BUFFERING);
        MediaMetadataCompat.Builder mb = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, p.titolo)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, p.sotto);
        Uri u = art(p.img);
        if (u != null) {
            mb.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, u.toString());
            mb.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, u.toString());
        }
        sessione.setMetadata(mb.build());
        final int richiesta = ++richieste;

        rete.execute(new Runnable() { @Override public void run() {
            try {
                String url = p.url;
                // Videos have no direct URL. The server is asked to start a session at start
                // seconds with automatic quality and no subtitles, and it returns a stream URL. A
                // relative URL is prefixed with base.
                if (p.video) {
                    JSONObject req = new JSONObject()
                        .put("srv", p.server).put("id", p.ratingKey).put("q", "auto")
                        .put("start", p.start).put("audio", "").put("sub", "")
                        .put("mi", 0).put("pi", 0);
                    JSONObject r = new JSONObject(http("POST", "/api/plexweb/avvia", req.toString()));
                    if (r.has("error")) throw new Exception(r.optString("error"));
                    url = r.getString("url");
                    if (!url.startsWith("http")) url = base + url;
                }
                final String fu = url;
                mainH.post(new Runnable() { @Override public void run() { if (richiesta == richieste) avvia(fu); } });
            } catch (Exception e) {
                mainH.post(new Runnable() { @Override public void run() {
                    // Errors from a superseded request are also ignored, so they cannot override
                    // the state of the newer item.
                    if (richiesta == richieste) stato(PlaybackStateCompat.STATE_ERROR);
                }});
            }
        }});
    }

    /**
     * Permanent or transient focus loss pauses playback. Regaining focus does not resume it.
     */
    private final AudioManager.OnAudioFocusChangeListener focus =
        new AudioManager.OnAudioFocusChangeListener() {
            @Override public void onAudioFocusChange(int fc) {
                if (fc == AudioManager.AUDIOFOCUS_LOSS
                    || fc == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pausa();
            }
        };

    private void avvia(String url) {
        // The previous player is released first, so two streams never play together.
        rilascia();
        try {
            audioManager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // The WebView cookie is sent as a header so the stream request carries the same
            // session as the API calls.
            Map<String, String> h = new HashMap<>();
            String ck = cookie();
            if (ck != null) h.put("Cookie", ck);
            player.setDataSource(this, Uri.parse(url), h);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // Playback starts only here, once preparation has finished. The flags set here
                    // are what seek, pause and resume check.
                    pronto = true; inRiproduzione = true; mp.start();
                    notifica(); stato(PlaybackStateCompat.STATE_PLAYING);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // At the end of an item the queue advances, wrapping from the last item back to
                // the first.
                @Override public void onCompletion(MediaPlayer mp) { avanti(1); }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    stato(PlaybackStateCompat.STATE_ERROR);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and skip ahead.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            stato(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void avanti(int dir) {
        if (coda.isEmpty()) return;
        // Wraps in both directions. With 5 items, pos 4 and dir +1 give 0, and pos 0 and dir -1
        // give (0-1+5)%5 = 4.
        pos = (pos + dir + coda.size()) % coda.size();
        suona();
    }

    /**
     * A paused, prepared player resumes in place. With no player but a chosen position, for
     * example after ferma, the current item is loaded again from suona. A player that is still
     * preparing is left alone.
     */
    private void riprendi() {
        if (player != null && pronto && !inRiproduzione) {
            player.start();
            inRiproduzione = true;
            notifica();
            stato(PlaybackStateCompat.STATE_PLAYING);
        } else if (player == null && pos >= 0) suona();
    }

    /**
     * Acts only on a playing, prepared player. The notification is rebuilt so it is no longer
     * marked ongoing.
     */
    private void pausa() {
        if (player != null && pronto && inRiproduzione) {
            try { player.pause(); } catch (Exception ignore) {}
            inRiproduzione = false;
            stato(PlaybackStateCompat.STATE_PAUSED);
            notifica();
        }
    }

    /**
     * The queue and pos are kept, so a later play command can restart the same item through
     * riprendi.
     */
    private void ferma() {
        rilascia();
        audioManager.abandonAudioFocus(focus);
        stato(PlaybackStateCompat.STATE_STOPPED);
        try { stopForeground(true); } catch (Exception ignore) {}
        stopSelf();
    }

    private void rilascia() {
        // The flags are cleared before the release, so a stato call afterwards reports position 0
        // instead of querying a released player.
        pronto = false; inRiproduzione = false;
        if (player != null) {
            try { player.release(); } catch (Exception ignore) {}
            player = null;
        }
    }

    private void stato(int st) {
        // The position is read only from a prepared player; otherwise 0 is reported. Speed is
        // always 1, and the same action set is advertised in every state.
        long posizione = 0;
        try { if (player != null && pronto) posizione = player.getCurrentPosition(); } catch (Exception ignore) {}
        sessione.setPlaybackState(new PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
            .setState(st, posizione, 1f).build());
    }

    private void notifica() {
        // Servizio in primo piano con notifica multimediale.
        try {
            // Creating a channel that already exists leaves it in place, so calling this on every
            // play or pause is harmless.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new NotificationChannel(CANALE, "Android Auto",
                    NotificationManager.IMPORTANCE_LOW));
            PlayItem p = (pos >= 0 && pos < coda.size()) ? coda.get(pos) : null;
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                b = new Notification.Builder(this, CANALE);
            else b = new Notification.Builder(this);
            b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(p == null ? "WelvitorTracker_auto" : p.titolo)
                .setContentText(p == null ? "" : p.sotto)
                .setOngoing(inRiproduzione)
                .setStyle(new Notification.MediaStyle()
                    .setMediaSession((MediaSession.Token) sessione.getSessionToken().getToken()));
            // startService puts the service in the started state, so it keeps running when browser
            // clients unbind and can hold the foreground notification. From Android Q the media
            // playback type is declared. Any failure is swallowed, so playback continues without a
            // notification.
            startService(new Intent(this, AutoMediaService.class));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIF, b.build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF, b.build());
        } catch (Exception ignore) {}
    }

    /**
     * START_NOT_STICKY: if the system kills the service, it is not recreated automatically. The
     * intent itself is not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
