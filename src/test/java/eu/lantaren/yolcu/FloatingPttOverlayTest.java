/*
 * Drives the BackgroundService plugin through the AppHost rule and checks the push-to-talk overlay
 * that the window manager holds while the app is in the background. button() finds the overlay by
 * its window type, touch() presses it, and pageCalls() stands in for the page by invoking the
 * hidden WebView's YolcuNativeBridge interface. The first test follows one button through press,
 * release, the page's answers and the return to the foreground. The second shows that the button
 * needs both the enable switch and the overlay permission.
 */
package eu.lantaren.yolcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;

/** The floating push-to-talk button over other apps. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPttOverlayTest {

    private static final String PLUGIN = "BackgroundService";

    @Rule
    public final AppHost app = new AppHost();

    /** The overlay in the window manager, or null. */
    private TextView button() {
        WindowManager windows = (WindowManager) app.activity().getSystemService(Context.WINDOW_SERVICE);
        // Returns the first view whose window type is TYPE_APPLICATION_OVERLAY, and null when none
        // has it; the assertNull checks depend on that null.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return (TextView) view;
            }
        }
        return null;
    }

    private static int colour(TextView button) {
        // The colour is read from the GradientDrawable background, so the cast fails if the
        // overlay's background is of any other kind; the tests compare this default colour with
        // the FARBE_ constants.
        return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
    }

    private static void touch(View view, int action) {
        // A single-pointer event at (10,10) with down time 0, dispatched straight to the view
        // rather than through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    /** Calls YolcuNativeBridge as the page does. */
    private void pageCalls(WebView hidden, String method, Class<?>[] types, Object... args) throws Exception {
        Object bridge = shadowOf(hidden).getJavascriptInterface("YolcuNativeBridge");
        Method m = bridge.getClass().getMethod(method, types);
        // Lets the reflective call go through even when the interface class is not public.
        m.setAccessible(true);
        m.invoke(bridge, args);
        // Runs the work the bridge has posted, so the assertions see its effect on the button.
        app.settle();
    }

    @Test
    public void buttonDrivesPushToTalkAndShowsThePage() throws Exception {
        // The switch is turned on before the permission is granted and before the app goes to the
        // background, where the overlay is meant to appear.
        app.call(PLUGIN, "setFloatingPttEnabled", "{\"enabled\":true}");
        ShadowSettings.setCanDrawOverlays(true);
        app.call(PLUGIN, "enterBackground", "{}");
        WebView hidden = app.hiddenWebView();
        TextView button = button();
        assertEquals("Funk", button.getText().toString());
        assertEquals(FloatingPttOverlay.FARBE_BEREIT, colour(button));

        touch(button, MotionEvent.ACTION_DOWN);
        // The && guard leaves the call out when the page has not defined the hook; a press sends
        // true and a release sends false.
        assertEquals("window.__yolcuFloatingPtt && window.__yolcuFloatingPtt(true)",
            shadowOf(hidden).getLastEvaluatedJavascript());
        assertEquals(FloatingPttOverlay.FARBE_GEDRUECKT, colour(button));
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("window.__yolcuFloatingPtt && window.__yolcuFloatingPtt(false)",
            shadowOf(hidden).getLastEvaluatedJavascript());

        // A false result from the page turns the button to the refused colour; the next state
        // update changes the text but keeps that colour.
        pageCalls(hidden, "onFloatingPttResult", new Class<?>[] { boolean.class }, false);
        assertEquals(FloatingPttOverlay.FARBE_ABGELEHNT, colour(button));
        pageCalls(hidden, "onFloatingPttState", new Class<?>[] { String.class, boolean.class }, "spricht", true);
        assertEquals("spricht", button.getText().toString());
        assertEquals(FloatingPttOverlay.FARBE_ABGELEHNT, colour(button));
        touch(button, MotionEvent.ACTION_DOWN);
        // After a fresh press ends in a cancel rather than a release, the button shows the session
        // colour.
        touch(button, MotionEvent.ACTION_CANCEL);
        assertEquals(FloatingPttOverlay.FARBE_SITZUNG, colour(button));

        app.call(PLUGIN, "enterForeground", "{}");
        // Returning to the foreground takes the overlay out of the window manager.
        assertNull(button());
    }

    @Test
    public void noButtonWhenDisabledOrNotAllowed() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        app.call(PLUGIN, "enterBackground", "{}");
        // The permission alone, without the switch, gives no button.
        assertNull(button());

        // Going to the foreground first makes the next enterBackground a fresh switch, this time
        // with the switch on and the permission withdrawn.
        app.call(PLUGIN, "enterForeground", "{}");
        ShadowSettings.setCanDrawOverlays(false);
        app.call(PLUGIN, "setFloatingPttEnabled", "{\"enabled\":true}");
        app.call(PLUGIN, "enterBackground", "{}");
        assertNull(button());
    }
}
