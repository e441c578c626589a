package eu.lantaren.yolcu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's and the page's part, for the tests and the README's start: launches MainActivity,
 * sends JS calls through its bridge as the web app would, and runs the services that the app
 * starts as Android would (one running service; the next start command goes to it; a service
 * that stopped itself is destroyed). As a test rule it launches before and shuts down after.
 */
public class AppHost extends ExternalResource {

    private ActivityController<MainActivity> activity;
    private ServiceController<BackgroundVoiceService> service;
    private int startId;
    private int callbackId;

    @Override
    protected void before() {
        launch();
    }

    @Override
    protected void after() {
        shutDown();
    }

    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public MainActivity activity() {
        return activity.get();
    }

    public ActivityController<MainActivity> activityController() {
        return activity;
    }

    /** The app's WebView, the activity's content. */
    public WebView webView() {
        return (WebView) ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Posts one call to window.androidBridge as the page does; returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) throws JSONException {
        String id = "cb" + ++callbackId;
        JSONObject message = new JSONObject()
            .put("callbackId", id)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        ((Bridge) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        settle();
        return id;
    }

    /** One call; returns the data of its answer, which must be a success. */
    public JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        List<JSONObject> answers = answers(post(pluginId, methodName, new JSONObject(options)));
        if (answers.size() != 1 || !answers.get(0).getBoolean("success")) {
            throw new AssertionError(pluginId + "." + methodName + " answered " + answers);
        }
        return answers.get(0).getJSONObject("data");
    }

    /** Every answer that reached the page for this callback id, in order. */
    public List<JSONObject> answers(String id) {
        List<JSONObject> answers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Capacitor")) {
            if (item.msg.startsWith("to page: ")) {
                try {
                    JSONObject answer = new JSONObject(item.msg.substring("to page: ".length()));
                    if (id.equals(answer.getString("callbackId"))) {
                        answers.add(answer);
                    }
                } catch (JSONException e) {
                    throw new AssertionError("answer is no JSON: " + item.msg, e);
                }
            }
        }
        return answers;
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliverServiceStart());
        destroyIfStopped();
    }

    private void destroyIfStopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    private boolean deliverServiceStart() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        if (service == null) {
            service = Robolectric.buildService(BackgroundVoiceService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        destroyIfStopped();
        return true;
    }

    /** Settles until the condition holds, for work on other threads; false after 5 s. */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The running service, or null. */
    public BackgroundVoiceService service() {
        return service != null ? service.get() : null;
    }

    /** The running service's hidden WebView, or null. */
    public WebView hiddenWebView() throws ReflectiveOperationException {
        Field field = BackgroundVoiceService.class.getDeclaredField("backgroundWebView");
        field.setAccessible(true);
        return service != null ? (WebView) field.get(service.get()) : null;
    }

    /** Destroys what still runs, so that no static reference outlives a test. */
    public void shutDown() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        if (!activity().isDestroyed()) {
            activity.destroy();
        }
    }
}
