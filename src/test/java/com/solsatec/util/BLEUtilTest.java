/*
 * Tests BLEUtil against Robolectric's BLE shadows, with every result coming back as a handler
 * message in Inbox. The connect helper builds a peripheral whose UART service has an RX write
 * characteristic and a TX notify characteristic with its CCCD. It then consumes the messages that
 * service discovery posts. Scan tests follow the device list and the scan flag; the others cover
 * disconnect reporting, writes, notifications and close.
 */
package com.solsatec.util;

import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ContentResolver;
import android.os.Message;
import android.provider.Settings;

import com.solsatec.Inbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEUtilTest {

    /**
     * The service and its RX and TX characteristics; BLEUtil is expected to find them by these
     * UUIDs.
     */
    private static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The descriptor written to turn on TX notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Activity activity;
    private Inbox inbox;
    private BLEUtil ble;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGattCharacteristic tx;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        inbox = new Inbox();
        ble = new BLEUtil(activity, inbox.handler);
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
    }

    /** Connects to a peripheral with the UART service and takes the messages of its discovery. */
    private BluetoothGatt connect() throws Exception {
        // Returns true once a GATT connection is started.
        assertTrue(ble.bluetoothConnect(device));
        // The shadow records each GATT created for the device; the first is the one just opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        // Added before the connection is reported, so discovery finds it.
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the connection, which makes BLEUtil start discovery and post the messages below.
        shadowOf(gatt).notifyConnection(device.getAddress());

        assertEquals("ble服务开启成功", inbox.next(BLEUtil.REFRESH_LOG).obj);
        // The service UUID is posted in lower case, straight after "service uuid".
        assertEquals("service uuid" + SERVICE.toString().toLowerCase(), inbox.next(BLEUtil.REFRESH_LOG).obj);
        inbox.next(BLEUtil.OPEN_NOTIFY);
        inbox.next(BLEUtil.OPEN_NOTIFY); // the CCCD is written a second time at the end of discovery
        return gatt;
    }

    /** Named devices are listed once each, unnamed ones ignored; the scan starts and stops. */
    @Test
    public void scanListsNamedDevicesOnce() throws Exception {
        assertFalse(ble.getScanState());
        ble.startScan();
        assertTrue(ble.getScanState());
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        shadowOf(device).setName("reader");
        BluetoothDevice unnamed = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // The same device twice with different RSSI, then a device without a name.
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -41, 1));
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, new ScanResult(unnamed, null, -42, 2));

        // Only one REFRESH_SCAN is posted: the repeat and the unnamed device add nothing, as the
        // empty inbox at the end confirms.
        inbox.next(BLEUtil.REFRESH_SCAN);
        assertEquals(1, ble.getBluetoothDeviceList().size());
        assertEquals(device, ble.getBluetoothDeviceList().get(0));

        ble.stopScan();
        assertFalse(ble.getScanState());
        // stopScan unregisters the callback with the scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(inbox.isEmpty());
    }

    /** With no scanner at creation (airplane mode), a scan starts once the adapter gives one. */
    @Test
    public void scanStartsOnceScannerExists() {
        ContentResolver resolver = activity.getContentResolver();
        // Airplane mode makes the shadow adapter give no LE scanner when BLEUtil is created.
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        BLEUtil late = new BLEUtil(activity, inbox.handler);
        late.startScan();
        // With no scanner, startScan does not start and the flag stays false.
        assertFalse(late.getScanState());
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0);
        late.startScan();
        // The scanner is fetched again at start, so the same object can scan once a scanner
        // exists.
        assertTrue(late.getScanState());
    }

    /** No device, no connection; a connection discovers the UART service and opens notifications. */
    @Test
    public void connectDiscoversUartService() throws Exception {
        assertFalse(ble.bluetoothConnect(null));
        connect();
    }

    /** A status 133 disconnect is reported; any other disconnect closes the GATT and is reported. */
    @Test
    public void disconnectsAreReported() throws Exception {
        ble.bluetoothConnect(device);
        // Status 133 with a disconnect posts REFRESH_LOG carrying 133 in arg1, rather than
        // BLE_DISCONNECTED.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(133, inbox.next(BLEUtil.REFRESH_LOG).arg1);
        // A disconnect with success status posts BLE_DISCONNECTED and closes the GATT, checked on
        // the first one created.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        inbox.next(BLEUtil.BLE_DISCONNECTED);
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    /** Bytes go to the RX characteristic. */
    @Test
    public void writeGoesToRx() throws Exception {
        BluetoothGatt gatt = connect();
        assertTrue(ble.bleWrite(new byte[] {1, 2, 3}));
        // The shadow keeps the last bytes written to any characteristic.
        assertArrayEquals(new byte[] {1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
    }

    /** A TX notification reaches the handler as RECEIVE_DATA. */
    @Test
    public void notificationIsReceived() throws Exception {
        BluetoothGatt gatt = connect();
        tx.setValue(new byte[] {9, 8});
        // The test calls BLEUtil's GATT callback directly, as the peripheral would on a
        // notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        Message data = inbox.next(BLEUtil.RECEIVE_DATA);
        // The notified value arrives unchanged as a byte array in obj.
        assertArrayEquals(new byte[] {9, 8}, (byte[]) data.obj);
    }

    /** close() disconnects and closes the GATT. */
    @Test
    public void closeClosesGatt() throws Exception {
        BluetoothGatt gatt = connect();
        ble.close();
        // close disconnects before closing, leaving the shadow neither connected nor open.
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }
}
