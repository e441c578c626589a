/*
 * Draws a round push-to-talk button in a window over other apps and turns its touches into press
 * and release calls on a listener. show() builds the view once and adds it to the window manager,
 * and hide() removes it. setDenied() and setAvatarState() only change state fields, and zeigen()
 * repaints colour and label from those fields whenever a view is attached. A touch down clears the
 * refused mark, so a refusal shows only until the next press.
 */
package eu.lantaren.yolcu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The floating push-to-talk button over other apps: one round button in a corner. Touch down is
 * a press, touch up or cancel a release. Its colour and word show the page's state.
 */
public class FloatingPttOverlay {

    /**
     * Receives the button's touches: onPress runs after the colour has switched to held, and
     * onRelease after it has switched back.
     */
    public interface Listener {
        void onPress();

        void onRelease();
    }

    /** Colours: idle, session active, held down, last press refused. White text reads on all. */
    static final int FARBE_BEREIT = Color.rgb(0x45, 0x5A, 0x64);
    /**
     * Shown only when nothing is held or refused, so a session's colour gives way to both.
     */
    static final int FARBE_SITZUNG = Color.rgb(0x15, 0x65, 0xC0);
    static final int FARBE_GEDRUECKT = Color.rgb(0x2E, 0x7D, 0x32);
    static final int FARBE_ABGELEHNT = Color.rgb(0xC6, 0x28, 0x28);

    private final Context context;
    private final Listener listener;
    private final WindowManager windowManager;
    /**
     * Null while hidden; show() and hide() use it as the shown flag, and zeigen() skips repainting
     * while it is null.
     */
    private TextView knopf;
    /**
     * Created once and reused by every show(), so zeigen() sets the colour on this drawable rather
     * than on the view.
     */
    private final GradientDrawable form = new GradientDrawable();
    /**
     * Label text; setAvatarState falls back to "Funk" for a null or empty state.
     */
    private String zustand = "Funk";
    private boolean sitzungAktiv = false;
    private boolean gedrueckt = false;
    /**
     * Set by setDenied() and cleared by the next touch down; it outranks every other colour.
     */
    private boolean abgelehnt = false;

    public FloatingPttOverlay(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // An oval on the square window set up in show() gives a round button.
        form.setShape(GradientDrawable.OVAL);
    }

    /** Adds the button to the window manager; throws when the system refuses the overlay. */
    @SuppressLint("ClickableViewAccessibility")
    public void show() {
        // A second show() while visible does nothing, so the view is never added twice.
        if (knopf != null) {
            return;
        }
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setBackground(form);
        // Down must return true, or the view receives no later up or cancel for that gesture.
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    gedrueckt = true;
                    abgelehnt = false;
                    zeigen();
                    listener.onPress();
                    return true;
                // Cancel counts as a release, so a gesture the system takes away still ends with
                // onRelease.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    gedrueckt = false;
                    zeigen();
                    listener.onRelease();
                    return true;
                default:
                    return false;
            }
        });
        // 72 dp square; at density 2.0 that is 144 px on each side.
        int groesse = dp(72);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            groesse, groesse,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
        // With this gravity x and y count inward from the bottom-right corner: 16 dp from the
        // side, 96 dp from the bottom.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.x = dp(16);
        params.y = dp(96);
        // Set before addView so zeigen() paints the first colour and label; reset on failure so a
        // later show() can try again.
        knopf = view;
        zeigen();
        try {
            windowManager.addView(view, params);
        } catch (RuntimeException e) {
            knopf = null;
            throw e;
        }
    }

    public void hide() {
        if (knopf == null) {
            return;
        }
        TextView view = knopf;
        // The field is cleared before removeView, so the overlay counts as hidden even if removal
        // throws.
        knopf = null;
        windowManager.removeView(view);
    }

    /** The last press was refused: shown until the next press. */
    public void setDenied() {
        abgelehnt = true;
        zeigen();
    }

    /**
     * The page's word becomes the label, and the session flag decides the colour whenever nothing
     * is held or refused.
     */
    public void setAvatarState(String state, boolean sessionActive) {
        zustand = state != null && !state.isEmpty() ? state : "Funk";
        sitzungAktiv = sessionActive;
        zeigen();
    }

    private void zeigen() {
        if (knopf == null) {
            return;
        }
        // Priority is refused, then held, then session, then idle: a press held during a session
        // shows FARBE_GEDRUECKT.
        form.setColor(abgelehnt ? FARBE_ABGELEHNT
            : gedrueckt ? FARBE_GEDRUECKT
            : sitzungAktiv ? FARBE_SITZUNG
            : FARBE_BEREIT);
        knopf.setText(zustand);
    }

    private int dp(int wert) {
        // Converts dp to pixels by screen density, rounded: 16 dp at density 1.5 gives 24 px.
        return Math.round(wert * context.getResources().getDisplayMetrics().density);
    }
}
