/*
 * Listens on a WebSocket whose URL comes from preferences, falling back to a built-in default, and
 * turns each text message into the list of occupied beds shown by an IndexView. Every text message
 * is parsed into patient records, and only those with an assigned sensor become RegPanel entries
 * carrying the ward and bed labels. The other callbacks only log. On destroy the client's
 * automatic reconnect is switched off before closing.
 */
package com.branoro.vitalguarddroid;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.branoro.vitalguarddroid.setting.PrefKey;
import com.branoro.vitalsign.comm.WebSocketCallback;
import com.branoro.vitalsign.comm.WebSocketClient;
import com.branoro.vitalsign.data.PatientVitals;
import com.branoro.vitalsign.data.PatientVitalsParser;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.view.IndexView;

import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

public class IndexActivity extends AppCompatActivity implements WebSocketCallback {

    private static final String TAG = "IndexActivity";
    private static final String WS_SERVER_URL = "ws://10.0.2.2:3002"; // Emulator -> localhost

    private IndexView _indexView = null;
    private WebSocketClient _wsClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        _indexView = (IndexView)findViewById(R.id.indexview);

        // This activity is the callback, so all traffic from the client arrives through the onWS
        // methods below.
        _wsClient = new WebSocketClient(PreferenceUtils.getString(this, PrefKey.INDEX_URL, WS_SERVER_URL), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_wsClient != null) {
            _wsClient.setIsAlwaysAttemptReconnect(false); // else close() is followed by a reconnect
            _wsClient.close(1000, "IndexActivity Destroyed");
        }
    }

    // implementation for WebSocketCallback
    @Override
    public void onWSOpen() {
        Log.v(TAG, "onWsOpen");
    }

    @Override
    public void onWSMessage(String message) {
        Log.v(TAG, message);

        // The panel list is rebuilt from scratch on each message, so a patient missing from a
        // message disappears from the view.
        List<PatientVitals> patients = PatientVitalsParser.parse(message);

        List<RegPanel> regs = new ArrayList<>();

        for (PatientVitals patient : patients) {
            Log.v(TAG, patient.toString());

            RegPanel r = new RegPanel();

            r.sensor.NID = patient.getNID();
            r.sensor.RID = patient.getRID();
            r.sensor.BID = patient.getBID();

            // Only panels with an assigned sensor are listed
            if ((r.sensor.NID != 0) && (r.sensor.BID != 0)) {
                // Kept only when both NID and BID are non-zero; for example NID 5 with BID 0 is
                // dropped, whatever its RID. Ward and bed are copied only for kept panels.
                r.inUse = true;

                r.wardBed.WardName = patient.getWard();
                r.wardBed.BedLabel = patient.getBed();

                regs.add(r);
            }
        }

        // Guards the case where the layout lacks the indexview id and findViewById returned null.
        if (_indexView != null)
            _indexView.updateRegPanels(regs);
    }

    @Override
    public void onWSMessage(ByteString byteString) {
        // Binary frames are only logged; no panels change.
        Log.v(TAG, "onWSMessage2");
    }

    @Override
    public void onWSClosed(int code, String reason) {
        Log.v(TAG, "onWSClosed");
    }

    @Override
    public void onWSFailure(Throwable throwable) {
        Log.v(TAG, "onWSFailure");
    }

    @Override
    public void onWSReconnecting(int attempt) {
        Log.v(TAG, "onWSReconnecting");
    }

    @Override
    public void onWSMaxReconnectAttemptsReached() {
        Log.v(TAG, "onWSMaxReconnectAttemptsReached");
    }
}
