/*
 * Robolectric test that opens images through the content resolver, as a media browser client
 * would. It sets a new user's cookie and connects to the auto media service. It takes the icon URI
 * of the second root item and of the first item under m:rec. It then checks the drawn icon's URI,
 * type and size, and the cover's p parameter and size. Finally it checks that a missing portal
 * path fails with FileNotFoundException.
 */
package it.welvitor.plex;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.webkit.CookieManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Copertine del portale e icone disegnate, come le apre Android Auto. */
@RunWith(RobolectricTestRunner.class)
public class ArtProviderTest {
    static Bitmap apri(Uri u) throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Reading through openInputStream runs the provider's openFile path from end to end.
        try (InputStream in = cr.openInputStream(u)) { return BitmapFactory.decodeStream(in); }
    }

    @Test
    public void copertinaDelPortaleEIconaDisegnata() throws Exception {
        Portale.avvia();
        CookieManager.getInstance().setCookie("http://127.0.0.1:8086/", Prove.nuovoUtente(Prove.unico("arte")));
        MediaBrowserCompat mb = Prove.collegaAuto();
        Uri icona = Prove.figli(mb, "root").get(1).getDescription().getIconUri();
        // The emoji and both colours appear percent-encoded in the query string.
        assertEquals("content://it.welvitor.plex.art/icona?e=%F0%9F%8E%B5&c1=%231db954&c2=%230b6b3a", icona.toString());
        assertEquals("image/png", RuntimeEnvironment.getApplication().getContentResolver().getType(icona));
        Bitmap b = apri(icona);
        assertEquals(256, b.getWidth());
        Uri copertina = Prove.figli(mb, "m:rec").get(0).getDescription().getIconUri();
        // The portal path survives the round trip through p, with its own encoded query intact.
        assertEquals("/api/plexweb/img?srv=wp1&p=%2Flibrary%2Fmetadata%2F303%2Fthumb&w=400&sq=1", copertina.getQueryParameter("p"));
        // A 64 px width shows the bytes came from the server, not from the 256 px drawing code.
        assertEquals(64, apri(copertina).getWidth());   // il PNG del portale
        // A non-200 reply from the portal surfaces as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> apri(ArtProvider.remota("/api/plexweb/assente")));
    }
}
