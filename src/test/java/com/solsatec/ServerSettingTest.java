/*
 * Checks that the server setting is shared: all three reader types read and write the same stored
 * ip and port. A reader created before anything is stored reports the default. A later
 * setTheServer call on any reader is then seen by the others.
 */
package com.solsatec;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.solsatec.YSBluetoothCardReader.BluetoothReader;
import com.solsatec.YSNfcCardReader.NfcCardReader;
import com.solsatec.YSOtgCardReader.OTGCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

    /** The default server is stored once; a server set through any reader is what every reader returns. */
    @Test
    public void defaultServerThenSetServerIsKept() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper());

        NfcCardReader nfc = new NfcCardReader(handler, activity);
        // Robolectric gives each test fresh preferences, so this first reader sees the default.
        assertEquals("203.0.113.10", nfc.getIp());
        assertEquals(17278, nfc.getPort());

        nfc.setTheServer("127.0.0.1", 9001);
        OTGCardReader otg = new OTGCardReader(handler, activity);
        assertEquals("127.0.0.1", otg.getServerAddress());
        assertEquals(9001, otg.getServerPort());

        otg.setTheServer("127.0.0.2", 9002);
        BluetoothReader bt = new BluetoothReader(activity, handler);
        assertEquals("127.0.0.2", bt.getIp());
        assertEquals(9002, bt.getPort());

        bt.setTheServer("127.0.0.3", 9003);
        assertEquals("127.0.0.3", new NfcCardReader(handler, activity).getIp());
        // nfc was built before bt changed the port, so getPort reads the stored value on each call
        // rather than one kept from construction.
        assertEquals(9003, nfc.getPort());
    }
}
