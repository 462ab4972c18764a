/*
 * Serves images to other apps through content URIs. URIs ending in icona get a square PNG drawn on
 * the spot from a two-colour diagonal gradient and an emoji. Any other URI is treated as a portal
 * path and fetched over HTTP from the public address, using the WebView's cookie. remota and icona
 * build those URIs. openFile produces the bytes, writes them to a temp file in the cache and
 * returns a read-only descriptor on it. Any failure along the way becomes FileNotFoundException.
 */
package it.welvitor.plex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Copertine del portale e icone disegnate delle categorie, per Android Auto. */
public class ArtProvider extends ContentProvider {
    /**
     * This must match the authority under which the provider is registered, or the URIs built
     * below resolve to nothing.
     */
    static final String AUTORITA = "it.welvitor.plex.art";
    /**
     * Side in pixels of the drawn icons, so each icon is 256×256.
     */
    private static final int LATO = 256;

    /** Immagine del portale (percorso /api/...). */
    static Uri remota(String path) {
        // The path travels in the p query parameter, so its own ? and & are encoded and come back
        // intact from getQueryParameter.
        return new Uri.Builder().scheme("content").authority(AUTORITA)
            .appendPath("remota").appendQueryParameter("p", path).build();
    }

    /** Icona: sfumatura da c1 a c2 (#rrggbb) con l'emoji al centro. */
    static Uri icona(String emoji, String c1, String c2) {
        return new Uri.Builder().scheme("content").authority(AUTORITA).appendPath("icona")
            .appendQueryParameter("e", emoji).appendQueryParameter("c1", c1)
            .appendQueryParameter("c2", c2).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri u) {
        // Drawn icons are always PNG; remote images report a wildcard type because their format
        // depends on the server.
        return "icona".equals(u.getLastPathSegment()) ? "image/png" : "image/*";
    }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        try {
            // Dispatch is by the last path segment: anything that is not icona, remota included,
            // is downloaded from the p parameter.
            byte[] dati = "icona".equals(u.getLastPathSegment())
                ? disegna(u.getQueryParameter("e"), u.getQueryParameter("c1"), u.getQueryParameter("c2"))
                : scarica(u.getQueryParameter("p"));
            // Each open gets its own temp file, so concurrent opens never share bytes.
            File f = File.createTempFile("art", ".img", getContext().getCacheDir());
            try (FileOutputStream os = new FileOutputStream(f)) { os.write(dati); }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            // Deleting at once means no file per request is left behind in the cache.
            f.delete();   // il descrittore aperto resta leggibile
            return pfd;
        } catch (Exception e) {
            // Bad colours, missing parameters and HTTP errors all end here, so callers only ever
            // see a missing file.
            throw new FileNotFoundException("Immagine non disponibile: " + u);
        }
    }

    private byte[] disegna(String emoji, String c1, String c2) {
        Bitmap bmp = Bitmap.createBitmap(LATO, LATO, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint sf = new Paint();
        // Color.parseColor throws on a null or malformed colour, which openFile turns into
        // FileNotFoundException. The gradient runs from the top-left corner to the bottom-right
        // one.
        sf.setShader(new LinearGradient(0, 0, LATO, LATO, Color.parseColor(c1), Color.parseColor(c2), Shader.TileMode.CLAMP));
        c.drawRect(0, 0, LATO, LATO, sf);
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setTextSize(LATO * 0.5f);
        t.setTextAlign(Paint.Align.CENTER);
        // The baseline is shifted by half of descent plus ascent (ascent is negative), so the
        // glyph's vertical middle sits on the centre. With a 128 px text size the glyph is centred
        // at 128,128.
        c.drawText(emoji == null ? "" : emoji, LATO / 2f, LATO / 2f - (t.descent() + t.ascent()) / 2f, t);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bo);
        return bo.toByteArray();
    }

    /** Come AutoMediaService.http: url_pubblico senza "/" finali più il percorso, col cookie del WebView. */
    private byte[] scarica(String path) throws Exception {
        // Trailing slashes are stripped because paths start with "/". Otherwise a base ending in
        // "/" plus "/api/x" would give "//api/x".
        String base = getContext().getString(R.string.url_pubblico).replaceAll("/+$", "");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(45000);
        // The cookie is looked up for the public address first, then for the local address when
        // none is stored.
        String ck = CookieManager.getInstance().getCookie(base);
        if (ck == null || ck.isEmpty()) ck = CookieManager.getInstance().getCookie(getContext().getString(R.string.url_locale));
        // With no cookie in either store, the request is sent without one.
        if (ck != null) c.setRequestProperty("Cookie", ck);
        try {
            // Any status other than 200 is reported as a missing file.
            if (c.getResponseCode() != 200) throw new FileNotFoundException(path);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                return bo.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    // Nessun dato tabellare, come un file provider.
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
