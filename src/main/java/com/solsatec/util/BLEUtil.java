/*
 * Wraps Android Bluetooth LE for one peripheral. It scans, connects and exchanges bytes with the
 * peripheral's UART service, and reports every outcome to the caller's Handler as message codes.
 * Scan results fill a shared device list; the caller then picks a device for bluetoothConnect. The
 * GATT callback chain runs on connect: service discovery, then caching the two UART
 * characteristics, then enabling notifications through the config descriptor. After that, bleWrite
 * sends bytes and incoming notifications arrive as RECEIVE_DATA. The gatt and characteristic
 * fields are set by that chain, so bleWrite needs service discovery to have finished first.
 */
package com.solsatec.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BLEUtil {

	// 蓝牙4.0
	private BluetoothLeScanner bluetoothLeScanner;

	/**
	 * Created lazily by the first accepted scan result and never cleared, so devices found in
	 * earlier scans stay listed across later scans.
	 */
	private List<BluetoothDevice> bluetoothDeviceList;

	/**
	 * Set by bluetoothConnect and cleared by close; enableNotifications and enableIndications read
	 * this field rather than the gatt passed to the callback.
	 */
	private BluetoothGatt bluetoothGatt;
	
	private Context context;

	private BluetoothGattService bluetoothGattService;

	/**
	 * Looked up in onServicesDiscovered; stays null when the UART service or this characteristic
	 * is not found.
	 */
	private BluetoothGattCharacteristic characteristicWrite;

	/**
	 * The characteristic notifications are enabled on; its changes come back through
	 * onCharacteristicChanged.
	 */
	private BluetoothGattCharacteristic characteristicRead;

	/**
	 * Receives every code below as Message.what; it is posted from Bluetooth callback threads.
	 */
	private Handler handler;

	private boolean scanning;

	/**
	 * Message codes posted to the handler; the caller's Handler tells events apart by these
	 * values.
	 */
	public static final int REFRESH_SCAN = 1001;

	public static final int REFRESH_LOG = 1002;

	public static final int RECEIVE_DATA = 1003;

	public static final int OPEN_NOTIFY = 1004;

	public static final int OPEN_NOTIFY_FAILED = 1005;

	public static final int BLE_DISCONNECTED = 1006;

	/**
	 * UUID
	 */

	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Service looked up by exact UUID after discovery; the two characteristic UUIDs below are
	 * searched only inside it.
	 */
	private static final UUID UART_SERVICE_UUID = UUID
			.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	// 数据接收通道的特征ID
	private static final UUID UART_RX_CHARACTERISTIC_UUID = UUID
			.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	// 数据发送通道的特征ID
	private static final UUID UART_TX_CHARACTERISTIC_UUID = UUID
			.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

	public BLEUtil(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		bleInit();
	}

	/**
	 * Turns the adapter on if it is off and caches its LE scanner, which can be null while the
	 * adapter is still off.
	 */
	private void bleInit() {
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
		bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		System.out.println(bluetoothAdapter.getName());
	}

	/**
	 * Returns false for a null device; otherwise it returns the result of connect() on the new
	 * gatt, and the real connection outcome arrives later in onConnectionStateChange.
	 */
	public boolean bluetoothConnect(BluetoothDevice bluetoothDevice) {
		if (bluetoothDevice == null) {
			return false;
		}
		bluetoothGatt = bluetoothDevice.connectGatt(context, false,
				bluetoothGattCallback);

		if (bluetoothGatt != null) {
			return bluetoothGatt.connect();
		} else {
			return false;
		}
	}

	/**
	 * Stops a running scan first, so a repeated call restarts scanning instead of registering the
	 * same callback twice.
	 */
	public void startScan() {
		if (scanning) {
			stopScan();
		}
		// The scanner exists only once the adapter is on, which it may not have been in bleInit.
		if (bluetoothLeScanner == null) {
			bleInit();
		}
		if (bluetoothLeScanner == null) {
			return;
		}
		bluetoothLeScanner.startScan(scanCallback);
		scanning = true;
	}

	public void stopScan() {
		if (bluetoothLeScanner != null) {
			bluetoothLeScanner.stopScan(scanCallback);
		}
		scanning = false;
	}

	/**
	 * Uses WRITE_TYPE_DEFAULT, which asks the peripheral for a write response. The return value
	 * only says whether the stack accepted the request; completion is reported in
	 * onCharacteristicWrite.
	 */
	public boolean bleWrite(byte[] content) {
		characteristicWrite.setValue(content);
		characteristicWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		return bluetoothGatt.writeCharacteristic(characteristicWrite);
	}
	
	/**
	 * Disconnects before closing and then nulls the field, so a second call does nothing and later
	 * enable calls return false.
	 */
	public void close(){
		System.out.println("close");
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.disconnect();
		bluetoothGatt.close();
		bluetoothGatt = null;
	}
	
	/**
	 * Returns null until at least one named device has been found.
	 */
	public List<BluetoothDevice> getBluetoothDeviceList(){
		return this.bluetoothDeviceList;
	}
	
	public boolean getScanState(){
		return this.scanning;
	}

	/**
	 * scan Callback
	 */
	private ScanCallback scanCallback = new ScanCallback() {

		// Filters and de-duplicates results: devices with a null or empty name are skipped, and
		// each address is added at most once.
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice bluetoothDevice = result.getDevice();
			if (bluetoothDevice.getName() == null) {
				return;
			}
			System.out.println("bluetoothDevice.getName  "
					+ bluetoothDevice.getName());
			System.out.println("bluetoothDevice.getAddress  "
					+ bluetoothDevice.getAddress());
			System.out.println("rssi  " + result.getRssi());
			if ("".equals(bluetoothDevice.getName())) {
				return;
			}

			if (bluetoothDeviceList == null) {
				bluetoothDeviceList = new ArrayList<BluetoothDevice>();
			}

			// Compares by address, so a device that shows up repeatedly while scanning posts
			// REFRESH_SCAN only the first time.
			for (int i = 0; i < bluetoothDeviceList.size(); i++) {
				if (bluetoothDevice.getAddress().equals(
						bluetoothDeviceList.get(i).getAddress())) {
					return;
				}
			}
			bluetoothDeviceList.add(bluetoothDevice);
			handler.sendEmptyMessage(REFRESH_SCAN);
			System.out.println("finish");
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}
	};

	/**
	 * GATT Callback
	 */
	public BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

		/**
		 * 开启监听
		 * 
		 * @param characteristic
		 * @return true, 执行成功。
		 */

		public boolean enableNotifications(
				BluetoothGattCharacteristic characteristic) {
			// Returns true only when the descriptor write request is accepted; confirmation of the
			// write comes later in onDescriptorWrite.
			BluetoothGatt gatt = bluetoothGatt;
			if ((gatt == null) || (characteristic == null))
				return false;

			// Check characteristic property
			final int properties = characteristic.getProperties();
			// A characteristic without the notify property is rejected before anything is changed
			// locally.
			if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
				return false;

			// Enable notifications for this characteristic locally
			Log.d("BLE", "gatt.setCharacteristicNotification("
					+ characteristic.getUuid() + ", true)");
			// Enabling locally only routes notifications to onCharacteristicChanged; the
			// peripheral starts sending only after the descriptor write below.
			gatt.setCharacteristicNotification(characteristic, true);

			// Write on the config descriptor to be notified when the value
			// changes
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
			// Without the config descriptor the peripheral cannot be told to notify, so the method
			// returns false even though local delivery is already switched on.
			if (descriptor != null) {

				// First, set the local config descriptor...
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

				// Then write it on the remote device
				Log.v("BLE",
						"Enabling notifications for "
								+ characteristic.getUuid());
				Log.d("BLE",
						"gatt.writeDescriptor("
								+ CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID
								+ ", value=0x01-00)");
				return gatt.writeDescriptor(descriptor);
			}

			return false;
		}

		// Same steps as enableNotifications, but it checks PROPERTY_INDICATE and writes
		// ENABLE_INDICATION_VALUE, whose low byte is 0x02 instead of 0x01.
		public boolean enableIndications(
				BluetoothGattCharacteristic characteristic) {
			BluetoothGatt gatt = bluetoothGatt;
			if ((gatt == null) || (characteristic == null))
				return false;

			// Check characteristic property
			final int properties = characteristic.getProperties();
			if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)
				return false;

			// Enable indications for this characteristic locally
			Log.d("BLE", "gatt.setCharacteristicNotification("
					+ characteristic.getUuid() + ", true)");
			gatt.setCharacteristicNotification(characteristic, true);

			// Write on the config descriptor to be notified when the value
			// changes
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
			if (descriptor != null) {

				// First, set the local config descriptor...
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

				// Then write it on the remote device

				Log.v("BLE",
						"Enabling indications for "
								+ characteristic.getUuid());
				Log.d("BLE",
						"gatt.writeDescriptor("
								+ CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID
								+ ", value=0x02-00)");
				return gatt.writeDescriptor(descriptor);
			}
			return false;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			System.out.println("state:" + status + ";" + newState);
			// A status of 133 is reported as REFRESH_LOG with that code in arg1; any other
			// disconnect closes the GATT and sends BLE_DISCONNECTED.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				System.out.println("BluetoothProfile  "
						+ BluetoothProfile.STATE_CONNECTED);
				// Discovery is the only step taken on connect; everything after it happens in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (status == 133) {
				Message message = new Message();
				message.what = REFRESH_LOG;
				message.arg1 = 133;
				message.obj = "开启服务搜索失败";
				handler.sendMessage(message);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Closing the gatt here releases it, but the bluetoothGatt field is left set.
				gatt.close();
				handler.sendEmptyMessage(BLE_DISCONNECTED);
			}
		}

		private boolean isCCCD(BluetoothGattDescriptor descriptor) {
			if ((descriptor != null)
					&& CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID
							.equals(descriptor.getUuid()))
				return true;

			return false;
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// Checks the value that was written to the config descriptor. It is two bytes with the
			// high byte 0x00, and the low byte chooses the outcome. For example 0x01 0x00 posts
			// OPEN_NOTIFY and 0x00 0x00 posts OPEN_NOTIFY_FAILED.
			if ((status == BluetoothGatt.GATT_SUCCESS) && isCCCD(descriptor)) {
				byte[] data = descriptor.getValue();
				if ((data != null) && (data.length == 2)
						&& (data[1] == 0x00/* MSB */)) {
					switch (data[0] /* LSB */) {
					case 0x00:
						System.out
								.println("Notifications and indications disabled");
						handler.sendEmptyMessage(OPEN_NOTIFY_FAILED);	
						break;

					case 0x01:
						System.out.println("Notifications enabled");
						handler.sendEmptyMessage(OPEN_NOTIFY);
						break;

					// An indication value posts no handler message, so callers waiting for
					// OPEN_NOTIFY do not hear about it.
					case 0x02:
						System.out.println("Indications enabled");
						break;
					default:
						break;
					}
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				System.out.println("service discover");
			} else {
				System.out.println("service discover failed error:" + status);
			}

			// This lists services whatever the discovery status.
			List<BluetoothGattService> serviceList = gatt
					.getServices();
			for (BluetoothGattService bluetoothGattService : serviceList) {
				System.out.println("service  "
						+ bluetoothGattService.getUuid().toString());
				System.out.println(bluetoothGattService.getType());
			}

			// Stores the service in the field, hiding it from the loop variable of the same name
			// above. If it is missing, the characteristics stay unset and the caller gets no
			// message.
			bluetoothGattService = gatt.getService(UART_SERVICE_UUID);
			if (bluetoothGattService != null) {
				System.out.println("service not null");
				Message message1 = new Message();
				message1.what = REFRESH_LOG;
				message1.obj = "ble服务开启成功";
				handler.sendMessage(message1);
				Message message = new Message();
				message.what = REFRESH_LOG;
				message.obj = "service uuid" + bluetoothGattService.getUuid();
				handler.sendMessage(message);
			} else {
				System.out.println("service  null");
				return;
			}
			
			List<BluetoothGattCharacteristic> characteristicsList = bluetoothGattService
					.getCharacteristics();

			System.out.println("getCharacteristics  "+characteristicsList.size());

			// The characteristic named RX is the one this class writes to, and the one named TX is
			// the one it listens on.
			characteristicWrite = bluetoothGattService
					.getCharacteristic(UART_RX_CHARACTERISTIC_UUID);

			characteristicRead = bluetoothGattService
					.getCharacteristic(UART_TX_CHARACTERISTIC_UUID);

			// Both calls set the same descriptor object, so when the characteristic supports
			// indications its local value is 0x02 by the time the write below runs. Otherwise it
			// stays at the notify value 0x01.
			enableNotifications(characteristicRead);
			enableIndications(characteristicRead);

			System.out.println("characteristicRead  uuid "
					+ characteristicRead.getUuid());
			BluetoothGattDescriptor descriptor = characteristicRead
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);

			gatt.writeDescriptor(descriptor);
		}

		/**
		 * Callback indicating the result of a characteristic write operation
		 * 写入数据回调
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Logs for any status, including failures, because status is not checked.
			System.out.println(gatt.getDevice().getName()
					+ " write successfully");
			System.out.println(characteristic.getUuid());
			System.out.println("request:"
					+ ByteUtil.printHexString(characteristic.getValue()));
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			System.out.println("onReliableWriteCompleted");
		}

		/**
		 * 读取到数据。 Callback reporting the result of a characteristic read operation
		 * 
		 * @param gatt
		 *            GATT client
		 * @param characteristic
		 *            Characteristic that was read from the associated remote
		 *            device.
		 * @param status
		 *            GATT_SUCCESS if the read operation was completed
		 *            successfully.
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			System.out.println("onCharacteristicRead");
			// Reads only log the hex value; nothing is posted to the handler.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				String hexValue = ByteUtil.printHexString(characteristic
						.getValue());
				System.out.println(gatt.getDevice().getName() + " recieved "
						+ hexValue);
			}
		}

		/**
		 * 监听特征值变化
		 * 
		 * @param gatt
		 *            GATT client
		 * @param characteristic
		 *            characteristic that has been updated as a result of a
		 *            remote notification event.
		 */

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// The byte array from getValue is passed as message.obj, so the handler receives the
			// bytes the peripheral sent.
			System.out.println("The response is "
					+ ByteUtil.printHexString(characteristic.getValue()));
			Message message = new Message();
			message.what = RECEIVE_DATA;
			message.obj = characteristic.getValue();
			handler.sendMessage(message);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			System.out.println("onDescriptorRead");
		}
	};

}
