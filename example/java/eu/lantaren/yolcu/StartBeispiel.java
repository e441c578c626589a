// The README's start, an example and not a test (`mvn test` does not run it): it runs the app
// under Robolectric, Android's host here, and sends the JS calls of a JSON-lines file through the
// bridge as the web app would.
package eu.lantaren.yolcu;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Launches MainActivity, then sends each line of the file named by -Dcalls (one {pluginId,
 * methodName, options} a line) through the bridge. Every answer that reaches the page and the
 * app's log go to stdout; AppHost runs the services that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBeispiel {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AppHost app = new AppHost();
        app.launch();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.jsonl")))) {
                if (line.isBlank()) {
                    continue;
                }
                JSONObject call = new JSONObject(line);
                System.out.println("page -> " + line);
                app.post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
            }
        } finally {
            app.shutDown();
        }
    }
}
