/*
 * Drives OTGCardReader against a shadow UsbManager holding one fake HID reader, and a local
 * DecodingServer that refuses the licence. With permission, registerOTGCard and readCard end in
 * error -7 after 10000001 and 101, with a five-byte write to the reader and a new result log line.
 * Without permission nothing is read until the USB_PERMISSION broadcast grants it. Further tests
 * cover the ClsUtils reflection helpers, Btread's timeout and isExist.
 */
package com.solsatec.YSOtgCardReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.solsatec.Inbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;

import stubs.DecodingServer;

@RunWith(RobolectricTestRunner.class)
public class OTGCardReaderTest {

    private Activity activity;
    private UsbManager usbManager;
    private Inbox inbox;
    private DecodingServer server;
    private OTGCardReader reader;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        inbox = new Inbox();
        server = new DecodingServer();
        reader = new OTGCardReader(inbox.handler, activity);
        reader.setTheServer("127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The card reader: one HID interface with an interrupt endpoint each way. */
    private UsbDevice attachReader(boolean permission) {
        // Address 0x01 is OUT and 0x81 is IN, since bit 7 of a USB endpoint address gives the
        // direction; type 3 is interrupt, with packets up to 64 bytes and interval 1.
        UsbEndpoint out = new UsbEndpoint(0x01, 3, 64, 1);
        UsbEndpoint in = new UsbEndpoint(0x81, 3, 64, 1);
        // Interface class 3 is HID.
        UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
        hid.setEndpoints(new Parcelable[] {out, in});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new Parcelable[] {hid});
        // The serial reader stub answers every package with serial 1.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 38259, 18486, 0, 0, 0,
                "maker", "reader", "1.0", new UsbConfiguration[] {config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // The flag decides whether UsbManager reports permission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private void expectRefusedReadWithBuzz(int logLines) throws Exception {
        inbox.expectError(-7, "出现错误需要重试！", 10000001, 101);

        // The connection is private, so it is read by name; its shadow records what was written to
        // it.
        UsbDeviceConnection connection = ReflectionHelpers.getField(reader, "myDeviceConnection");
        byte[] buzz = new byte[5];
        shadowOf(connection).getOutgoingDataStream().read(buzz);
        // The five bytes the reader was sent, compared exactly.
        assertArrayEquals(new byte[] {0x49, 0x01, 0x00, 0x01, 0x02}, buzz);
        Inbox.expectResultLine(logLines, "出现错误需要重试");
    }

    /** A read with permission reaches the server, which refuses the licence; the reader buzzes. */
    @Test
    public void readEndsAtLicenceRefusal() throws Exception {
        attachReader(true);
        assertTrue(reader.registerOTGCard());
        int logLines = Inbox.resultLog().size();
        reader.readCard();
        expectRefusedReadWithBuzz(logLines);
    }

    /** No reader attached. */
    @Test
    public void registerWithoutReaderFails() {
        assertFalse(reader.registerOTGCard());
    }

    /** Without permission it asks; the granted-permission broadcast starts the read. */
    @Test
    public void permissionBroadcastStartsRead() throws Exception {
        UsbDevice device = attachReader(false);
        assertTrue(reader.registerOTGCard());
        // usbreg stays 0 while permission is missing.
        assertEquals(0, reader.usbreg);
        reader.readCardnew();
        // Without permission the read posts nothing.
        assertTrue(inbox.isEmpty());

        // Permission is granted in the manager before the broadcast, so the reader can open the
        // device when it reacts.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        int logLines = Inbox.resultLog().size();
        // The action must match the one the reader registered for; the extras carry the grant and
        // the device.
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        // Runs the pending broadcast on the main looper, where the receiver is dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        expectRefusedReadWithBuzz(logLines);
    }

    /** Bonding helpers by reflection; SDK 35 has no cancelPairingUserInput. */
    @Test
    public void clsUtilsCallsBluetoothDeviceByReflection() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ShadowBluetoothDevice shadow = shadowOf(device);
        OTGCardReader.ClsUtils utils = new OTGCardReader.ClsUtils();

        // Makes the shadow report success for createBond.
        shadow.setCreatedBond(true);
        assertTrue(OTGCardReader.ClsUtils.createBond(device.getClass(), device));
        assertTrue(utils.setPin(device.getClass(), device, "1234"));
        // setPin hands the PIN bytes to the device, where the shadow keeps them.
        assertArrayEquals("1234".getBytes(), shadow.getPin());
        utils.removeBond(device.getClass(), device);
        utils.cancelBondProcess(device.getClass(), device);
        try {
            // The method is missing on SDK 35, so the reflective lookup throws
            // NoSuchMethodException; reaching fail would mean it was found.
            utils.cancelPairingUserInput(device.getClass(), device);
            fail();
        } catch (NoSuchMethodException expected) {
        }

        utils.printAllInform(BluetoothDevice.class);
        // printAllInform logs every method and field under these two tags.
        assertFalse(ShadowLog.getLogsForTag("method name").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("Field name").isEmpty());
    }

    /** The byte count read, or -1 when nothing comes within the timeout. */
    @Test
    public void btreadCountsBytesOrTimesOut() throws Exception {
        assertEquals(3, OTGCardReader.Btread(new ByteArrayInputStream(new byte[] {1, 2, 3}), new byte[8]));
        // Same timeout check as the Bluetooth reader's Btread.
        Inbox.expectTimeoutLeavesLateReply(OTGCardReader::Btread);
    }

    /** A missing folder is made. */
    @Test
    public void isExistMakesMissingFolder() {
        File folder = new File(activity.getFilesDir(), "made");
        // Passed a path string, not a File; the folder is created under the app's files directory.
        OTGCardReader.isExist(folder.getPath());
        assertTrue(folder.isDirectory());
    }
}
