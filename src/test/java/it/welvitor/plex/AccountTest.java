/*
 * Robolectric tests of the account chip and its login dialog, run against the local portal started
 * before each test. The tests tap views found by their text and fill the dialog's fields in order.
 * Portal replies arrive asynchronously, so they then wait with Prove.attendi for the chip, a toast
 * or the error row to change. They cover login and logout, sign-up validation, the admin login,
 * and the login=1 page parameter with its next target.
 */
package it.welvitor.plex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** L'account: chip in testata, accesso, registrazione, admin, uscita, ?login=1. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    MainActivity m;
    /**
     * Label of the last button pressed by compila; errore uses it to find the message row.
     */
    String pulsante;

    @Before
    public void apri() throws Exception {
        Portale.avvia();
        m = Prove.telefono(new Intent()).get();
    }

    TextView chip() { return Prove.testo(m.getWindow().getDecorView(), "👤"); }

    /** Riempie i campi del pannello nell'ordine in cui compaiono e preme il pulsante t. */
    void compila(String t, String... valori) {
        List<EditText> campi = Prove.tutte(Prove.dialogo(), EditText.class, new ArrayList<>());
        // Fields are filled by position, so values must follow the on-screen order; fields beyond
        // the given values are left untouched.
        for (int i = 0; i < valori.length; i++) campi.get(i).setText(valori[i]);
        Prove.tocca(Prove.dialogo(), pulsante = t);
    }

    /** Il messaggio del pannello: la riga sopra il pulsante di conferma. */
    String errore() {
        View b = Prove.testo(Prove.dialogo(), pulsante);
        ViewGroup f = (ViewGroup) b.getParent();
        // This relies on the message view being the sibling just before the button in the same
        // parent.
        return ((TextView) f.getChildAt(f.indexOfChild(b) - 1)).getText().toString();
    }

    @Test
    public void accessoDalChipPoiAccountEUscita() throws Exception {
        String nome = Prove.unico("utente");   // oltre 12 caratteri: il chip lo accorcia
        Prove.nuovoUtente(nome);
        Prove.attendi(() -> "👤 Accedi".contentEquals(chip().getText()));
        Prove.tocca(m.getWindow().getDecorView(), "👤 Accedi");
        compila("Accedi", nome, "password-lunga");
        // The expected label is the first 11 characters of the name followed by an ellipsis.
        Prove.attendi(() -> chip().getText().toString().equals("👤 " + nome.substring(0, 11) + "…"));
        assertEquals("Accesso effettuato", ShadowToast.getTextOfLatestToast());
        Prove.tocca(m.getWindow().getDecorView(), "👤 utente");
        assertNotNull(Prove.testo(Prove.dialogo(), "Account personale"));
        Prove.tocca(Prove.dialogo(), "🚪 Esci");
        Prove.attendi(() -> "Disconnesso".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("👤 Accedi", chip().getText().toString());
        // Checks on the server that the session cookie left in the WebView store now belongs to a
        // guest, not only that the chip changed.
        assertTrue(Prove.http("GET", "/api/session", null, android.webkit.CookieManager.getInstance()
            .getCookie("http://127.0.0.1:8086/"))[0].contains("\"guest\": true"));
    }

    @Test
    public void registrazioneControllaICampiPoiIlPortale() throws Exception {
        Prove.tocca(m.getWindow().getDecorView(), "👤 Accedi");
        Prove.tocca(Prove.dialogo(), "Registrati");
        String nome = Prove.unico("nuovo");
        // Each of the next four attempts breaks exactly one rule, so each error pins down one
        // check. The rules, in order, are the name, an email without @, a password under 10
        // characters, and mismatched passwords.
        compila("Registrati", "ab", "a@b.it", "password-lunga", "password-lunga");
        assertEquals("Inserisci il nome utente.", errore());
        compila("Registrati", nome, "senza-chiocciola", "password-lunga", "password-lunga");
        assertTrue(errore().startsWith("Inserisci un'email valida"));
        compila("Registrati", nome, "a@b.it", "corta", "corta");
        assertEquals("La password deve avere almeno 10 caratteri.", errore());
        compila("Registrati", nome, "a@b.it", "password-lunga", "password-altra");
        assertEquals("Le password non coincidono.", errore());
        compila("Registrati", nome, "a@b.it", "password-lunga", "password-lunga");
        // The first fully valid sign-up must log the new user in at once.
        Prove.attendi(() -> chip().getText().toString().startsWith("👤 nuovo"));
        assertEquals("Account creato: benvenuto!", ShadowToast.getTextOfLatestToast());
        // lo stesso nome una seconda volta: il portale lo rifiuta e il pannello lo dice
        Prove.tocca(m.getWindow().getDecorView(), "👤 nuovo");
        // Changing user brings back the login dialog, so the same name can be registered a second
        // time.
        Prove.tocca(Prove.dialogo(), "🔁 Cambia utente");
        Prove.tocca(Prove.dialogo(), "Registrati");
        compila("Registrati", nome, "a@b.it", "password-lunga", "password-lunga");
        // This is waited for because the error comes from the portal, not from local validation.
        Prove.attendi(() -> errore().equals("Nome utente già in uso"));
    }

    @Test
    public void accessoAmministratore() throws Exception {
        Prove.tocca(m.getWindow().getDecorView(), "👤 Accedi");
        Prove.tocca(Prove.dialogo(), "Admin");
        // The admin panel has a single field, the password.
        compila("Accedi", "sbagliata");
        Prove.attendi(() -> errore().equals("Nome utente o password errati"));
        compila("Accedi", Portale.ADMIN_PASSWORD);
        Prove.attendi(() -> "👤 admin".contentEquals(chip().getText()));
        Prove.tocca(m.getWindow().getDecorView(), "👤 admin");
        assertNotNull(Prove.testo(Prove.dialogo(), "Amministratore"));
    }

    @Test
    public void paginaConLoginApreIlPannelloEPoiVaAllaPaginaNext() throws Exception {
        String nome = Prove.unico("nx");
        Prove.nuovoUtente(nome);
        WebView web = Prove.trova(m, WebView.class);
        View prima = Prove.dialogo();
        // Calls onPageFinished directly to simulate landing on a page with login=1, which must
        // open a new dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8086/forum.html?login=1&next=richieste.html");
        assertNotSame(prima, Prove.dialogo());
        compila("Accedi", nome, "password-lunga");
        // After login the next page is loaded relative to the portal base.
        Prove.attendi(() -> "http://127.0.0.1:8086/richieste.html".equals(shadowOf(web).getLastLoadedUrl()));
        // next che non è un nome di pagina semplice: dopo l'accesso si ricarica soltanto
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8086/home.html");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8086/forum.html?login=1&next=http://x.org/a.html");
        compila("Accedi", nome, "password-lunga");
        // An external next is not followed: there is exactly one reload, and the last loaded URL
        // is still the earlier page.
        Prove.attendi(() -> shadowOf(web).getReloadInvocations() == 1);
        assertEquals("http://127.0.0.1:8086/richieste.html", shadowOf(web).getLastLoadedUrl());
    }
}
