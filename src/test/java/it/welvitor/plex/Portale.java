package it.welvitor.plex;

import java.io.File;
import java.net.Socket;

/** Avvia il sostituto del portale (stubs/portale.py) se la porta 8086 è libera; lo usano l'avvio e le prove. */
final class Portale {
    static final String ADMIN_PASSWORD = "prova-amministratore";
    private static Process processo;
    private Portale() {}

    static synchronized void avvia() throws Exception {
        if (inAscolto()) return;
        Process p = processo = new ProcessBuilder("python3", "stubs/portale.py", "--admin-password", ADMIN_PASSWORD)
            .redirectErrorStream(true).redirectOutput(new File("target/portale.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 100 && !inAscolto(); i++) Thread.sleep(100);
    }

    /** Ferma il portale avviato qui (per le prove a portale spento). */
    static synchronized void ferma() throws Exception {
        if (processo != null) { processo.destroy(); processo.waitFor(); }
        for (int i = 0; i < 100 && inAscolto(); i++) Thread.sleep(100);
    }

    private static boolean inAscolto() {
        try (Socket s = new Socket("127.0.0.1", 8086)) { return true; } catch (Exception e) { return false; }
    }
}
