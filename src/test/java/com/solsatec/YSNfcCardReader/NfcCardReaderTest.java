/*
 * Feeds NfcCardReader intents that carry mock tags and checks the messages it posts to Inbox. An
 * NfcB tag makes a read that reaches the local DecodingServer, which refuses it with -7. A closed
 * server gives -11, and a tag without NfcB gives the retry error. The rest covers foreground
 * dispatch setup and teardown through the NFC adapter shadow, intent filtering and the device id.
 */
package com.solsatec.YSNfcCardReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.provider.Settings;

import com.solsatec.Inbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;


import stubs.DecodingServer;

@RunWith(RobolectricTestRunner.class)
public class NfcCardReaderTest {

    private Activity activity;
    private Inbox inbox;
    private DecodingServer server;
    private NfcCardReader reader;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        inbox = new Inbox();
        server = new DecodingServer();
        reader = new NfcCardReader(inbox.handler, activity);
        reader.setTheServer("127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private Intent tagIntent(int tech, Bundle extras) {
        // The tag has id 1,2,3,4, one technology with its extras, and service handle 1.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {tech}, new Bundle[] {extras}, 1L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private Intent nfcBIntent() {
        Bundle extras = new Bundle();
        // The NfcB extras: four bytes of application data and three of protocol info.
        extras.putByteArray("appdata", new byte[4]);
        extras.putByteArray("protinfo", new byte[3]);
        return tagIntent(2, extras);
    }

    /** An NfcB tag reaches the server, which refuses the licence. */
    @Test
    public void readEndsAtLicenceRefusal() throws Exception {
        int logLines = Inbox.resultLog().size();
        reader.CreateCard(nfcBIntent());
        // Unlike the Bluetooth and OTG readers, no 101 comes between 10000001 and the error.
        inbox.expectError(-7, "认证失败", 10000001);

        Inbox.expectResultLine(logLines, "认证失败");
        // getTime's text must be digits followed by ms, such as 412ms.
        assertTrue(reader.getTime().matches("\\d+ms"));
    }

    /** A closed server port gives -11. */
    @Test
    public void closedServerPortFailsConnection() throws Exception {
        // Closing first makes the reader's connect fail, which it reports as -11.
        server.close();
        reader.CreateCard(nfcBIntent());
        inbox.expectError(-11, "服务器连接失败！", 10000001);
    }

    /** A tag without NfcB ends with the retry error. */
    @Test
    public void tagWithoutNfcBAsksForRetry() throws Exception {
        Bundle extras = new Bundle();
        extras.putByteArray("atqa", new byte[2]);
        extras.putShort("sak", (short) 0);
        reader.CreateCard(tagIntent(1, extras));
        // The same code -7 as the licence refusal, but with the retry text.
        inbox.expectError(-7, "出现错误需要重试！", 10000001);
    }

    /** A device without NFC does not listen. */
    @Test
    public void noNfcHardwareMeansNoListening() {
        // Robolectric reports no NFC hardware by default, so no adapter is available.
        assertFalse(reader.enabledNFCMessage());
    }

    /** NFC off, then on with foreground dispatch; endNFCListener disables it. */
    @Test
    public void enablesForegroundDispatchOnlyWithNfcOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both the hardware flag and the package feature are set before the default adapter is
        // requested.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        adapter.setEnabled(false);
        assertFalse(reader.enabledNFCMessage());

        adapter.setEnabled(true);
        assertTrue(reader.enabledNFCMessage());
        // Foreground dispatch goes to this activity, filtering ACTION_TECH_DISCOVERED with NfcB as
        // the only tech list.
        assertSame(activity, adapter.getEnabledActivity());
        assertTrue(adapter.getFilters()[0].hasAction(NfcAdapter.ACTION_TECH_DISCOVERED));
        assertArrayEquals(new String[][] {{NfcB.class.getName()}}, adapter.getTechLists());

        reader.endNFCListener();
        // endNFCListener disables dispatch on the same activity.
        assertSame(activity, adapter.getDisabledActivity());
    }

    /** Only ACTION_TECH_DISCOVERED is an NFC intent. */
    @Test
    public void isNfcOnlyForTechDiscovered() {
        assertTrue(reader.isNFC(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)));
        // ACTION_TAG_DISCOVERED is refused even though it also carries a tag.
        assertFalse(reader.isNFC(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
    }

    /** The device id is ANDROID_ID. */
    @Test
    public void deviceImeiIsAndroidId() {
        // Android hands Settings.System's android_id on to Settings.Secure; the host keeps them apart.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", reader.getDeviceImei());
    }
}
