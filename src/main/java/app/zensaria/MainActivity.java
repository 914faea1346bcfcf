/*
 * Starts the Capacitor bridge activity with both native plugins registered before super.onCreate
 * builds the bridge.
 */
package app.zensaria;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AlarmPlugin.class);
        registerPlugin(NmeaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
