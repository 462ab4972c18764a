package it.welvitor.plex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** L'avvio dell'app nel suo ospite (Robolectric), col portale sostituto: mvn -B -q test -Dtest=Avvio */
@RunWith(RobolectricTestRunner.class)
public class Avvio {
    @Test
    public void avvia() throws Exception {
        Portale.avvia();
        // Telefono: MainActivity dal launcher
        Intent lancio = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, lancio).setup().get();
        WebView web = Prove.trova(m, WebView.class);
        Prove.attendi(() -> shadowOf(web).getLastLoadedUrl() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // sessione e conteggio live
        Thread.sleep(1500);                                                // le risposte del portale
        shadowOf(Looper.getMainLooper()).idle();
        List<String> barra = new ArrayList<>();   // ogni voce della barra in basso: icona (o pillola LIVE) ed etichetta
        ViewGroup b = (ViewGroup) Prove.testo(m.getWindow().getDecorView(), "Altro").getParent().getParent();
        for (int i = 0; i < b.getChildCount(); i++) {
            ViewGroup v = (ViewGroup) b.getChildAt(i);
            barra.add(((TextView) v.getChildAt(0)).getText() + " " + ((TextView) v.getChildAt(1)).getText());
        }
        System.out.println("Telefono: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("  account: " + Prove.testo(m.getWindow().getDecorView(), "👤").getText());
        System.out.println("  barra:   " + String.join(" | ", barra));
        // TV
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        System.out.println("TV: " + shadowOf(Prove.trova(tv, WebView.class)).getLastLoadedUrl());
        // Android Auto: la radice vista da un MediaBrowserCompat collegato
        android.support.v4.media.MediaBrowserCompat mb = Prove.collegaAuto();
        System.out.println("Android Auto (" + mb.getRoot() + "): " + String.join(" | ", Prove.titoli(Prove.figli(mb, mb.getRoot()))));
        mb.disconnect();
    }
}
