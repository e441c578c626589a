package eu.lantaren.yolcu;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: Capacitor's activity with YOLCU's two native plugins. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AlterZugangPlugin.class);
        registerPlugin(BackgroundServicePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
