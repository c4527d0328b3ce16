package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sylador.simpleserver.activity.main.MainActivity;
import com.sylador.simpleserver.service.ServerService;

import org.junit.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import host.Host;

public class StartTest extends Host {
    @Test
    public void startServesAFileAndStopEndsIt() throws Exception {
        byte[] bytes = {1, 2, 3, 'a', 0, -1};
        Files.write(new File(app.getFilesDir(), "data.bin").toPath(), bytes);
        MainActivity main = startMain();
        assertEquals("Not running", main.statusInfo.getText().toString());

        toggle(main);
        assertNotNull(ServerService.instance);
        assertEquals("Running", main.statusInfo.getText().toString());
        HttpURLConnection get = request("GET", "/data.bin");
        assertEquals(200, get.getResponseCode());
        assertArrayEquals(bytes, get.getInputStream().readAllBytes());

        toggle(main);
        assertNull(ServerService.instance);
        assertEquals("Not running", main.statusInfo.getText().toString());
        assertFalse(prefs().getBoolean("running_state", true));
    }
}
