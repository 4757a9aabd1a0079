/*
 * Runs BluetoothReader against Robolectric's Bluetooth shadows and a local DecodingServer stub
 * that refuses the licence. A connect posts 45 with the device and stores its address. A read then
 * posts 10000001 and 101 and ends with 90000009 carrying code -7; it also sends a seven-byte frame
 * to the reader and appends a line to the result log. Other tests cover the adapter checks, the
 * settings screen, closing and Btread's timeout.
 */
package com.solsatec.YSBluetoothCardReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;

import com.solsatec.Inbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import stubs.DecodingServer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private Activity activity;
    private Inbox inbox;
    private DecodingServer server;
    private BluetoothReader reader;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        inbox = new Inbox();
        server = new DecodingServer();
        reader = new BluetoothReader(activity, inbox.handler);
        // Points the reader at the stub; since the setting is shared through preferences, every
        // read in this class reaches it.
        reader.setTheServer("127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private BluetoothSocket socket() {
        // The socket is private, so it is read by name; renaming the field breaks these tests.
        return ReflectionHelpers.getField(reader, "btSocket");
    }

    private void expectRefusedReadWithBuzz(int logLines) throws Exception {
        // The first 45 comes from the connect in connectOnWorkerThenRead, and from readCard's
        // reconnect in readEndsAtLicenceRefusal.
        assertEquals(ADDRESS, ((BluetoothDevice) inbox.next(45).obj).getAddress());
        inbox.expectError(-7, "出现错误需要重试！", 10000001, 101);
        byte[] buzz = new byte[7];
        // The shadow socket keeps what the reader wrote; seven bytes are read and compared as a
        // whole.
        shadowOf(socket()).getOutputStreamSink().read(buzz);
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0x96, 0x69, 0x03, (byte) 0xE8, 0x49, 0x03}, buzz);
        Inbox.expectResultLine(logLines, "出现错误需要重试");
    }

    /** An RFCOMM connect sends 45 with the device and saves its address. */
    @Test
    public void connectSavesReader() throws Exception {
        reader.blueToothConnection(ADDRESS);
        assertEquals(ADDRESS, ((BluetoothDevice) inbox.next(45).obj).getAddress());
        assertTrue(socket().isConnected());
        assertEquals(ADDRESS, reader.getDeviceAddress());
    }

    /** An address under 8 characters does nothing. */
    @Test
    public void shortAddressIsIgnored() {
        // Seven characters, under the limit of 8, so no message is posted and nothing is saved.
        reader.blueToothConnection("0011");
        assertTrue(inbox.isEmpty());
        assertEquals("", reader.getDeviceAddress());
    }

    /** A read with the saved reader tries three times and ends at the licence refusal. */
    @Test
    public void readEndsAtLicenceRefusal() throws Exception {
        reader.blueToothConnection(ADDRESS);
        inbox.next(45);
        // Counted before the read, so expectResultLine only accepts a line the read adds.
        int logLines = Inbox.resultLog().size();
        reader.readCard();
        expectRefusedReadWithBuzz(logLines);
    }

    /** No saved reader gives 44. */
    @Test
    public void readWithoutSavedReaderSends44() throws Exception {
        reader.readCard();
        inbox.next(44);
    }

    /** Connect on a worker thread, then a read with the saved reader. */
    @Test
    public void connectOnWorkerThenRead() throws Exception {
        reader.checkBltDevice();
        int logLines = Inbox.resultLog().size();
        // This overload is expected to connect and then read, giving the same messages as the
        // separate calls in readEndsAtLicenceRefusal.
        reader.blueToothConnection(ADDRESS, 1);
        expectRefusedReadWithBuzz(logLines);
    }

    /** The adapter's state and bonded devices. */
    @Test
    public void checksAdapterAndListsBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter's enabled flag decides checkBltDevice's result.
        shadowOf(adapter).setEnabled(false);
        assertFalse(reader.checkBltDevice());
        shadowOf(adapter).setEnabled(true);
        assertTrue(reader.checkBltDevice());

        Set<BluetoothDevice> bonded = Collections.singleton(adapter.getRemoteDevice(ADDRESS));
        shadowOf(adapter).setBondedDevices(bonded);
        assertEquals(bonded, BluetoothReader.getBluetoothDevice());
    }

    /** The system Bluetooth settings screen is started. */
    @Test
    public void opensBluetoothSettings() {
        // Static, with no Context argument; the intent is expected on the activity given to the
        // constructor in setUp.
        BluetoothReader.openSystemBlt();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.getAction());
    }

    /** After a read, the socket and its streams are closed. */
    @Test
    public void closeClosesSocketAndStreams() throws Exception {
        reader.blueToothConnection(ADDRESS);
        inbox.next(45);
        reader.readCard();
        // readCard reconnects, so 45 comes again before the read's own messages.
        inbox.expectError(-7, "出现错误需要重试！", 45, 10000001, 101);
        // Kept before closing, so the same object can be checked afterwards.
        BluetoothSocket socket = socket();
        reader.closeBlueTooth();
        assertFalse(socket.isConnected());
        try {
            // A write after close must throw IOException; reaching fail means the stream stayed
            // open.
            socket.getOutputStream().write(1);
            fail();
        } catch (IOException expected) {
        }
    }

    /** The byte count read, or -1 when nothing comes within the timeout. */
    @Test
    public void btreadCountsBytesOrTimesOut() throws Exception {
        assertEquals(2, BluetoothReader.Btread(new ByteArrayInputStream(new byte[] {1, 2}), new byte[8]));
        // Shares the timeout check with OTGCardReaderTest through a method reference.
        Inbox.expectTimeoutLeavesLateReply(BluetoothReader::Btread);
    }
}
