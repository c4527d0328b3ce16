package host;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

import org.junit.Test;

import java.io.File;

/**
 * The README's start: stores the root folder and port given with -Droot and -Dport in the
 * settings screen's preferences, starts the app and taps Start, then serves for -Dseconds.
 * Surefire runs it only when asked for by name.
 */
public class AppStart extends Host {
    @Test
    public void serve() throws Exception {
        String root = System.getProperty("root", app.getFilesDir().getAbsolutePath());
        port = Integer.parseInt(System.getProperty("port", "8080"));
        long seconds = Long.parseLong(System.getProperty("seconds", "60"));
        prefs().edit().putString("rot_dir", new File(root).getAbsolutePath()).putInt("port", port).apply();

        MainActivity main = startMain();
        toggle(main);
        if (ServerService.instance == null) {
            System.out.println("The server did not start: " + main.statusInfo.getText());
            return;
        }
        System.out.println("Serving " + root + " at http://127.0.0.1:" + port + "/ for " + seconds + " s");
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            pump();
        }
        toggle(main);
        System.out.println("Stopped");
    }
}
