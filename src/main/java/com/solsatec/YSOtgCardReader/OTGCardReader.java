/*
 * Drives a USB OTG identity-card reader: the reader is found by vendor and product id, USB
 * permission is obtained, its first interface is claimed, and native code then runs the read
 * against a remote server, with private callbacks that move 64-byte frames over the bulk
 * endpoints. The order is construct, optionally setTheServer, then registerOTGCard; if permission
 * already exists the caller starts readCard, otherwise mUsbReceiver starts it once permission is
 * granted. Each read runs on its own thread and posts its outcome to the Handler as a Message,
 * sounds the reader's buzzer, and closes the connection, so the next read must register again.
 * Shared state between these steps is the connection, both endpoints, usbreg, usbstatus, startTime
 * and identityCard. Btread and ClsUtils are separate Bluetooth helpers that use none of the USB
 * state.
 */
package com.solsatec.YSOtgCardReader;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.ivsign.android.IDCReader.IdentityCard;
import com.solsatec.util.ByteUtil;
import com.solsatec.util.DataUtil;
import com.solsatec.util.LOGUtil;
import com.solsatec.util.SPUtil;
import com.solsatec.util.TcpDataService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OTGCardReader {
	/**
	 * Overwritten from SPUtil at the start of every read, so only the persisted server address
	 * reaches the native connect.
	 */
	public static String remoteIP = "";
	public static TcpDataService DoTcpData = null;
	private UsbManager myUsbManager;
	private UsbDevice myUsbDevice;
	private UsbInterface myInterface;
	private UsbDeviceConnection myDeviceConnection;
	/**
	 * Named against USB direction: epOut holds a device-to-host endpoint and is only read from,
	 * and epIn a host-to-device one that is only written to.
	 */
	private UsbEndpoint epOut;
	private UsbEndpoint epIn;
	/**
	 * Set to 1 by enumerateDevice as soon as any USB device is attached, matching or not, and
	 * never reset here; OTGReadCardact returns 41 while it is 0.
	 */
	private int usbstatus = 0;

	public static String recvfilename = "";

	public static String nametext = "", sextext = "";
	public static int sexint = 0, mingzuint = 0;
	public static String mingzutext = "", birthdaytext = "", addresstext = "",
			numbertext = "", qianfatext = "", starttext = "", endtext = "";
	/**
	 * A 40960-byte buffer (1024 * 4 * 10).
	 */
	public static byte[] recvbyterecvbmp = new byte[1024 * 4 * 10];
	public static String dncodetext = "";
	public static int fileport = 9007, assignport = 9018;
	
	/**
	 * usbreg is 1 once permission is held and 0 while a request is pending; readCardnew does
	 * nothing while it is 0. The field sockid is shadowed by a local in OTGReadCardact and stays
	 * 0.
	 */
	public int sockid = 0, usbreg = 0;

	
	/**
	 * 1 selects the app's private files directory as the path given to native code; any other
	 * value selects the fixed sdcard folder.
	 */
	public int pathflag = 1;
	private static int ipreadnumb = 0;
	public int TcpConnectFlag = 0, usbpreflag = 0;
	IdentityCard identityCard = null;
	private String rootPath;
	private Context thisContext;// 当前窗体
	/**
	 * enumerateDevice accepts only a device whose ids equal both of these constants.
	 */
	private final int VendorID = 38259; // 厂商标识
	private final int ProductID = 18486;// 产品标识
	private final Handler mHandler;
	/**
	 * Delivered as an ACTION_USB_PERMISSION broadcast, which mUsbReceiver handles.
	 */
	private PendingIntent mPermissionIntent = null;

	private SPUtil spUtil;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	
	public int logflag = 0;
	
	public int processline = 0, processflag = 1, reprocessflag = 0;
	

	private String dnCode = "";

	/**
	 * A first result byte of 7 is mapped to this code, which readCardnew reports as an abnormal
	 * server reply.
	 */
	private static final int READ_BYTE_OUT = 0x33;

	private native int OTGcallJNIByte(byte[] srcData);

	private native byte[] OTGcallJNIreceivetext(String ipname, int portnumb,
			String friendname);

	private native byte[] OTGcallJNIreceivebmp(String ipname, int portnumb,
			String friendname);

	private native int OTGcallJNIfirstprocess(String recvdata, int namelen,
			byte[] deviceinfo, String datafilecontent, int datafilelen,
			int fp,
			String ipname, String currentuserid, String friendusername,
			String dncode, String imeistr, String voicei, String ispcompanyi,
			int datenumbi);

	private native byte[] OTGcallJNIsecondprocess(int procline, int errflag);

	private native int OTGcallJNIconnectprocess(String Ipname, int port,
			byte[] datafilecontent, String datatemp, String friendusername,
			String imeistr);

	private native int callCDROut(String ipname, int portnumb, String filename,
			String mainDeviceString);

	private native byte[] DNNfccallJNIprocess(int makeconnectflag);

	private native int DNNfccallJNIconnectprocess(String Ipname, int port,
			String imeistr, String imeistrDN, String friendusername);

	/**
	 * Sends a frame and returns the reply in one step: the send loop stops at the first OUT
	 * endpoint that takes more than zero bytes, then the read loop stops at the first IN endpoint
	 * that yields data. Byte 0 of the result set to 0xff marks failure.
	 */
	private byte[] OTGcallbackByteusbwrite(byte[] Check) {
		int ret = 0;
		int len = 0x40;
		byte[] InputReport = new byte[len + 1];
		byte[] buf = new byte[len + 1];
		writeFile("pass callJNIByteusbwrite 1111111");
		writeFile("pass callJNIByteusbwrite buf=" + ByteUtil.printHexString(Check));
		buf = Check;
		try {
			for (int j = 0; j < myInterface.getEndpointCount(); j++) {
				// The frame goes to the first host-to-device endpoint that accepts it, with a
				// 64-byte length and a 2000 ms timeout. epIn is reassigned here.
				if (myInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
					epIn = myInterface.getEndpoint(j);
					ret = myDeviceConnection.bulkTransfer(epIn, buf, len, 2000);
					writeFile("pass callJNIByteusbwrite 22222222, AA 1 ret=" + ret);
					if (ret > 0) {
						break;
					}
				}
			}
			

			for (int j = 0; j < myInterface.getEndpointCount(); j++) {
				// Up to 64 bytes are read into the 65-byte buffer from the first device-to-host
				// endpoint that returns data.
				if (myInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
					epOut = myInterface.getEndpoint(j);
					ret = myDeviceConnection.bulkTransfer(epOut, InputReport,
							len, 2000);
					writeFile("pass callJNIByteusbwrite 333333333, AA 8 ret=" + ret);
					if (ret > 0) {
						break;
					}
				}
			}
			writeFile("pass callJNIByteusbwrite InputReport=" + ByteUtil.printHexString(InputReport));
			writeFile("pass callJNIByteusbwrite 333333333");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Replies whose bytes 4 and 5 hold either of these pairs are marked as failed through byte
		// 0.
		if (InputReport[4] == 0x69 && InputReport[5] == (byte) 0x82) {
			InputReport[0] = (byte) 0xff;
		}
		if (InputReport[4] == 0x69 && InputReport[5] == (byte) 0x86) {
			InputReport[0] = (byte) 0xff;
		}
		// A read that returned nothing leaves the buffer zeroed; ten zero bytes are therefore
		// taken as no reply and byte 0 becomes 0xff.
		if (InputReport[0] == 0x00 && InputReport[1] == 0x00
				&& InputReport[2] == 0x00 && InputReport[3] == 0x00
				&& InputReport[4] == 0x00 && InputReport[5] == 0x00
				&& InputReport[6] == 0x00 && InputReport[7] == 0x00
				&& InputReport[8] == 0x00 && InputReport[9] == 0x00) {
			InputReport[0] = (byte) 0xff;
		}
		return InputReport;
	}

	/**
	 * Writes only, using the epIn chosen by an earlier assignEndpoint or send; the transfer result
	 * is ignored and an all-zero buffer is returned.
	 */
	private byte[] OTGcallbacksousbWrite(byte[] Check) {
		int len = 0x40;
		byte[] InputReport = new byte[len + 1];
		try {
			myDeviceConnection.bulkTransfer(epIn, Check, len, 2000);
			writeFile("pass callJNIByteusbwrite Check=" + ByteUtil.printHexString(Check));
			writeFile("pass callJNIByteusbwrite 22222222");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return InputReport;
	}

	/**
	 * Reads with a 150 ms timeout, shorter than the 2000 ms used for writes, so polling for a
	 * reply returns quickly when the reader has nothing yet.
	 */
	private byte[] OTGcallbacksousbRead(byte[] Check) {
		int ret = -1;
		int len = 0x40;
		byte[] InputReport = new byte[len + 1];
		writeFile("pass callJNIByteusbwrite 1111111");
		try {
			ret = myDeviceConnection
					.bulkTransfer(epOut, InputReport, len, 150);
			writeFile("pass callJNIByteusbwrite InputReport=" + ByteUtil.printHexString(InputReport));
			writeFile("pass callJNIByteusbwrite 333333333");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// A failed or timed-out read, for example ret = -1, returns bytes 0 to 9 all 0xff, the
		// same marker used for an all-zero reply below.
		if (ret < 0) {
			InputReport[0] = (byte) 0xff;
			InputReport[1] = (byte) 0xff;
			InputReport[2] = (byte) 0xff;
			InputReport[3] = (byte) 0xff;
			InputReport[4] = (byte) 0xff;
			InputReport[5] = (byte) 0xff;
			InputReport[6] = (byte) 0xff;
			InputReport[7] = (byte) 0xff;
			InputReport[8] = (byte) 0xff;
			InputReport[9] = (byte) 0xff;
			writeFile("pass callJNIByteusbwrite no data return");
		}
		if (InputReport[4] == 0x69 && InputReport[5] == (byte) 0x82) {
			InputReport[0] = (byte) 0xff;
		}
		if (InputReport[4] == 0x69 && InputReport[5] == (byte) 0x86) {
			InputReport[0] = (byte) 0xff;
		}
		writeFile("pass callJNIByteusbwrite 44444444444");
		if (InputReport[0] == 0x00 && InputReport[1] == 0x00
				&& InputReport[2] == 0x00 && InputReport[3] == 0x00
				&& InputReport[4] == 0x00 && InputReport[5] == 0x00
				&& InputReport[6] == 0x00 && InputReport[7] == 0x00
				&& InputReport[8] == 0x00 && InputReport[9] == 0x00) {
			writeFile("pass callJNIByteusbwrite 55555555555");
			InputReport[0] = (byte) 0xff;
			InputReport[1] = (byte) 0xff;
			InputReport[2] = (byte) 0xff;
			InputReport[3] = (byte) 0xff;
			InputReport[4] = (byte) 0xff;
			InputReport[5] = (byte) 0xff;
			InputReport[6] = (byte) 0xff;
			InputReport[7] = (byte) 0xff;
			InputReport[8] = (byte) 0xff;
			InputReport[9] = (byte) 0xff;
		}
		return InputReport;
	}

	/**
	 * Wall-clock milliseconds; the argument is not read.
	 */
	private long OTGcallbackgetcurrentmtime(byte[] Check) {
		return System.currentTimeMillis();
	}

	/**
	 * Only interrupt-type endpoints are considered; bulk endpoints are left to the send and read
	 * loops, which pick endpoints by direction on each call.
	 */
	private void assignEndpoint() {
		if (myInterface != null) {
			writeFile("assignEndpoint 1");
		} else {
			return;
		}
		for (int i = 0; i < myInterface.getEndpointCount(); i++) {
			writeFile("assignEndpoint 4");

			writeFile("assignEndpoint 5, myInterface.getEndpoint(i).getType()=" + myInterface.getEndpoint(i).getType());
			writeFile("assignEndpoint 5, myInterface.getEndpoint(i).getDirection()=" + myInterface.getEndpoint(i).getDirection());
			if (myInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {

				if (myInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
					// 从设备到主机
					epOut = myInterface.getEndpoint(i);
					writeFile("assignEndpoint 6, i=" + i);
				} else {
					// 从主机到设备
					epIn = myInterface.getEndpoint(i);
					writeFile("assignEndpoint 7, i=" + i);
				}
			}
		}

	}

	/**
	 * The connection opened by openDevice; closedevice and sendBuzz close it after every read.
	 */
	private UsbDeviceConnection conn = null;

	/**
	 * 构造器
	 * 
	 * @param handler
	 */
	public OTGCardReader(Handler handler, Context thisContextin) {
		thisContext = thisContextin;
		mHandler = handler;
		// mkdir creates only the last path element, and its result is ignored.
		isExist("/sdcard/solsatec");
		if (thisContext != null) {
			rootPath = thisContext.getApplicationContext().getFilesDir()
					.getAbsolutePath()
					+ "/";
		}
		spUtil = new SPUtil(thisContext);
		// A default server is written only when none has been saved, so a value set through
		// setTheServer survives new instances.
		if ("".equals(spUtil.getRemoteIp())) {
			spUtil.putRemoteServer("203.0.113.10", 17278);
		}
		DataUtil.initImagePath(rootPath);
		// 得到USB管理器
		myUsbManager = (UsbManager) thisContext
				.getSystemService(Context.USB_SERVICE);

		// Request code 0 with no extras; the granted device comes back in the broadcast's
		// EXTRA_DEVICE.
		mPermissionIntent = PendingIntent.getBroadcast(thisContextin, 0,
				new Intent(ACTION_USB_PERMISSION), 0);

		
		// Replaces the static instance each time a reader object is constructed.
		DoTcpData = new TcpDataService(thisContextin);

	}

	/**
	 * Creates the folder only if nothing exists at that path.
	 */
	public static void isExist(String pathis) {
		File file = new File(pathis);
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * Persisting matters because OTGReadCardact reads the server from SPUtil, not from these
	 * static fields.
	 */
	public void setTheServer(String ipis, int portis) {
		remoteIP = ipis;
		assignport = portis;
		spUtil.putRemoteServer(ipis, portis);
	}
	
	public String getServerAddress() {
		return spUtil.getRemoteIp();
	}
	
	public int getServerPort() {
		return spUtil.getRemotePort();
	}

	/**
	 * Returns true both when permission is held (usbreg 1, caller may call readCard) and when a
	 * request is pending (usbreg 0, the receiver will start the read). On false the receiver is
	 * unregistered again.
	 */
	public Boolean registerOTGCard() {
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		thisContext.registerReceiver(mUsbReceiver, filter);
		int tt = ConnectStatus();
		if (tt == 2) {
			usbreg = 0;
			return true;
		} else if (tt == 1) {
			usbreg = 1;
			return true;
		} else {
			thisContext.unregisterReceiver(mUsbReceiver);
			return false;
		}
	}

	public void readCard() {
		writeFile("OTG start");
		// The read blocks on USB and network I/O, so it runs on a fresh thread; results come back
		// only through mHandler.
		new Thread() {
			public void run() {
				readCardnew();
			};
		}.start();

	}

	long startTime = 0;
	
	/**
	 * Maps the code from OTGReadCard to a Handler message and a buzzer call. Example: 90 sends the
	 * parsed IdentityCard as obj, 42 sends arg1 -11 with a connection-failed text, and every
	 * unlisted code, such as 41 or 44, falls to the retry branch with arg1 -7.
	 */
	public void readCardnew() {
		int rnt = 0;
		// Nothing is posted when permission is still pending; the receiver starts another read
		// after the grant.
		if (usbreg == 0) {
			return;
		} else {
			writeFile("OTG pass register");
		}
		Message msg = new Message();
		msg.what = 10000001;
		mHandler.sendMessage(msg);
		// Shared with OTGReadCardact, which logs its own elapsed time from this same start.
		startTime = System.currentTimeMillis(); //获取开始时间
		rnt = OTGReadCard();
		long endTime = System.currentTimeMillis(); //获取结束时间
		String time = (endTime - startTime) + "ms";
		// Sent after every read, whatever the outcome, before the outcome message.
		mHandler.sendEmptyMessage(101);
		if (rnt == 90) {
			// sendBuzz also closes the connection, so it must come after all USB traffic for this
			// read.
			sendBuzz(2);
			msg = new Message();
			msg.what = 30000003;
			msg.obj = identityCard;
			mHandler.sendMessage(msg);
			writeResultFile("otg读取" + " ； " + time + " ； 读卡成功！ ；");
		} else if (rnt == 42) {
			sendBuzz(3);
			msg = new Message();
			msg.what = 90000009;
			msg.arg1 = -11;
			msg.obj = "服务器连接失败！";
			mHandler.sendMessage(msg);
			writeResultFile("otg读取" + " ； " + time + " ； 服务器连接失败！ ；");
		} else if (rnt == 43) {
			sendBuzz(3);
			msg = new Message();
			msg.what = 90000009;
			msg.arg1 = -12;
			msg.obj = "服务器忙！";
			mHandler.sendMessage(msg);
			writeResultFile("otg读取" + " ； " + time + " ； 服务器忙！ ；");
		} else if (rnt == 98) {
			sendBuzz(3);
			msg = new Message();
			msg.what = 90000009;
			msg.obj = "服务器无返回";
			mHandler.sendMessage(msg);
			writeResultFile("otg读取" + " ； " + time + " ；" + "服务器无返回！ ；");
		} else if (rnt == READ_BYTE_OUT){
			sendBuzz(3);
			msg = new Message();
			msg.what = 90000009;
			msg.obj = "服务器返回异常";
			mHandler.sendMessage(msg);
			writeResultFile("otg读取" + " ； " + time + " ；" + "服务器返回异常！ ；");
		} else if (rnt == 55){
			sendBuzz(3);
			msg = new Message();
			msg.what = 90000009;
			msg.obj = "设备返回异常";
			mHandler.sendMessage(msg);
			writeResultFile("otg读取" + " ； " + time + " ；" + "设备返回异常！ ；");
		} else {
			sendBuzz(3);
			msg = new Message();
			msg.what = 90000009;
			msg.arg1 = -7;
			msg.obj = "出现错误需要重试！";
			mHandler.sendMessage(msg);
			writeResultFile("otg读取" + " ； " + time + " ；" + "出现错误需要重试！；");
		}
	}

	/**
	 * 要检查的时候使用
	 * @return
	 */
	public int ConnectStatus() {
		// Returns 0 when no matching reader or interface is found or opening fails, 2 when a
		// permission request was just issued, and 1 when the interface is claimed.
		if (enumerateDevice() == 0) {
			return 0;
		}
		writeFile("pass 1");
		if (findInterface() == 0) {
			return 0;
		}
		writeFile("pass 2");
		int op = openDevice();
		if (op == 1) {
			writeFile("pass openDevice test 120000000000");
			return 1;
		}else if (op == 2) {
			writeFile("pass openDevice test 110000000000");
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * 获得USB权限后连接读卡器并开始读卡
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		// Runs on the main thread, so the 200 ms sleep below blocks it.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			writeFile("pass openDevice test 130000000000");
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Locks the receiver instance itself, so concurrent broadcasts are handled one at
				// a time.
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {// 检测权限，当有权限的时候，开始连接
							writeFile("pass openDevice test 150000000000");
							// Set before ConnectStatus so readCardnew does not return early.
							usbreg = 1;
							try {
								Thread.sleep(200);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							// Permission is now held, so this call opens and claims the interface
							// instead of requesting permission again.
							ConnectStatus();
							readCard();
						}
					} else {
						// On refusal the registration made by registerOTGCard is dropped here,
						// since no read will reach OTGReadCard.
						thisContext.unregisterReceiver(this);
					}
				}
			}
		}
	};

	/**
	 * Resets processline before each read and returns the code from OTGReadCardact unchanged.
	 */
	public int OTGReadCard() {
		int rnt = 0;
		processline = 0;
		rnt = OTGReadCardact();
		writeFile("pass ReadCard 1 rnt=" + rnt);
		// This unregisters the receiver added by registerOTGCard. Each registration must be
		// matched by exactly one read that reaches this line, unless no reader was found or the
		// permission was refused, which unregister it there. readCardnew returns early when
		// usbreg is 0, which leaves the receiver registered.
		thisContext.unregisterReceiver(mUsbReceiver);
		return rnt;
	}

	public int OTGReadCardact() {
		byte[] recvresult = null;
		String filename = "";
		int checkstatus = 0;
		int resnumb = 0;

		writeFile("pass 4.0003");
		// Input buffer passed to the native connect and first-step calls.
		byte[] buffer = DataUtil.getTempInput();
		writeFile("pass 3");
		// Endpoints must be chosen before native code starts using the USB callbacks.
		assignEndpoint();
		writeFile("pass 4");

		checkstatus = 1;
		writeFile("pass checkstatus=" + checkstatus);

		if (checkstatus == 0) {
			return 41;
		}
		// Because of the checkstatus assignment above, usbstatus is the check that can end the
		// read with 41 at this point.
		if (usbstatus == 0) {
			return 41;
		}
		writeFile("pass 5");

		remoteIP = spUtil.getRemoteIp();
		assignport = spUtil.getRemotePort();
		writeFile("pass 5.1, remoteIP=" + remoteIP);
		writeFile("pass 5.1, assignport=" + assignport);

		Log.e("Test", "Pass Here 5 1.");
		writeFile("Pass Here 5 1.");
		writeFile("pass 7");

		if (pathflag == 1) {
			filename = thisContext.getApplicationContext().getFilesDir()
					.getAbsolutePath();
		} else {
			filename = "/sdcard/solsatec";
		}

		// A null device id is replaced by an empty string before it reaches native code.
		String Imei = Settings.System.getString(thisContext
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		writeFile("@@@@Log:Imei=" + Imei);
		if (Imei == null) {
			Imei = "";
		}

		// Returns a socket id; 0 means the connection failed (42) and -8 that the server is busy
		// (43). Any other value is passed on as the socket for the next two steps.
		int sockid = OTGcallJNIconnectprocess(remoteIP, assignport,
				buffer, filename, Imei, Imei);

		if (sockid == 0) {
			// 连接失败
			writeFile("pass 7.1111");
			return 42;
		}
		if (sockid == -8) {
			writeFile("pass 7.2222");
			return 43;
		}
		writeFile("pass 7.3333");
		String firsttransad = "11";
		String wxid = "1111", wxname = "1111", wxkmobi = "1111", wxbirthday = "1111", log = "1111";
		int deviceinfocount = 5;

		// A result of 0 ends the read with 41; any other result is handed to the second step
		// together with the socket.
		resnumb = OTGcallJNIfirstprocess(remoteIP, assignport, buffer,
				filename, sockid, 0, Imei, firsttransad, wxid, wxname,
				wxkmobi, wxbirthday, log, deviceinfocount);
		if (resnumb == 0) {
			writeFile("pass 7.4444");
			return 41;
		}
		// Receives the first-step result and the socket id. A null result means 55, and a first
		// byte of 7 means READ_BYTE_OUT and any other byte but 1 means 41.
		recvresult = OTGcallJNIsecondprocess(resnumb, sockid);
		if (null == recvresult) {
			return 55;
		}
		if (recvresult[0] != 1 && recvresult[0] != 7) {
			return 41;
		}
		if (recvresult[0] == 7) {
			return READ_BYTE_OUT;
		}

		writeFile("NfcPROsecondprocess result length=" + recvresult.length);
		writeFile("NfcPROsecondprocess result="
				+ ByteUtil.printHexString(recvresult));
		writeFile("pass secondprocess recvresult");

		// Measured from startTime, which readCardnew set just before this read began.
		long endTime = System.currentTimeMillis(); //获取结束时间
		writeResultFile("交互耗时：" + (endTime - startTime) + "ms");
		// Parses the reply bytes into an IdentityCard, with rootPath as the output directory; a
		// null result becomes 44, otherwise 90.
		identityCard = DataUtil.getData(recvresult, rootPath, dnCode);
		writeFile("pass secondprocess identityCard");
		if (identityCard == null) {
			return 44;
		} else {
			return 90;
		}
	}


	static {
		// Loaded when the class is first initialized, before any native method can be called; a
		// missing library fails class loading.
		System.loadLibrary("newotgjni");
	}

	/**
	 * Returns 2 after issuing a permission request, 0 when opening or claiming fails, and 1
	 * otherwise, including when no interface was found.
	 */
	private int openDevice() {
		int tt = 1;
		writeFile("openDevice 1");
		if (myInterface != null) {
			// 打开设备，获得设备连接
			writeFile("openDevice 2");
			conn = null;
			// Without permission openDevice must not be called, so the request is made and the
			// method returns at once; usbreg is set by the caller.
			if (myUsbManager.hasPermission(myUsbDevice)) {
				tt = 1;
			} else {
				myUsbManager.requestPermission(myUsbDevice, mPermissionIntent);

				writeFile("openDevice 2.1");
				tt = 2;
				usbpreflag = 0;
				return tt;
			}
			if (!myUsbManager.hasPermission(myUsbDevice)) {
				return 0;
			}
			conn = myUsbManager.openDevice(myUsbDevice);
			writeFile("openDevice 3");

			if (conn == null) {
				writeFile("openDevice 4");
				return 0;
			}
			// Forced claim, which detaches a kernel driver bound to the interface;
			// myDeviceConnection is assigned only on success.
			if (conn.claimInterface(myInterface, true)) {
				writeFile("openDevice 5");
				myDeviceConnection = conn;// 将conn赋给我的设备连接

				writeFile("open successful");
				Log.e("error", "打开设备成功");

			} else {
				writeFile("openDevice 6");
				// On a failed claim the new connection is closed so it does not stay open while
				// unused.
				conn.close();
				return 0;
			}
		}
		return 1;
	}

	/**
	 * Takes interface 0: the loop returns on its first pass, so a device with no interfaces gives
	 * 0.
	 */
	private int findInterface() {
		writeFile("findInterface 1");
		if (myUsbDevice != null) {
			Log.e("error", "interfaceCounts : " + myUsbDevice.getInterfaceCount());
			writeFile("interfaceCounts : "
					+ myUsbDevice.getInterfaceCount());
			for (int i = 0; i < myUsbDevice.getInterfaceCount(); i++) {
				UsbInterface intf = myUsbDevice.getInterface(i);
				myInterface = intf;
				Log.e("error", "找到我的设备接口");
				writeFile("find mine");
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Returns 1 and stores the first device whose vendor and product ids both match; the log line
	 * prints each id as four hex digits.
	 */
	private int enumerateDevice() {
		if (myUsbManager == null) {
			writeFile("pass enumerateDevice 1");
			return 0;
		} else {
			writeFile("pass enumerateDevice 2");
		}
		// 获得设备列表
		HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
		writeFile("pass enumerateDevice 3");
		// An empty list leaves usbstatus unchanged.
		if (!deviceList.isEmpty()) {
			writeFile("pass enumerateDevice 4");
			usbstatus = 1;
			StringBuffer sb = new StringBuffer();
			for (UsbDevice device : deviceList.values()) {
				sb.append(device.toString());
				sb.append("\n");
				writeFile("find something.vid="+device.getVendorId()+"pid"+device.getProductId());
				writeFile("Found device: "
						+ String.format("%04X:%04X", // 打印VID，PID信息
								device.getVendorId(), device.getProductId()));

				if ((device.getVendorId() == VendorID)
						&& (device.getProductId() == ProductID)) {
					myUsbDevice = device;
					Log.e("error", "枚举设备成功");
					return 1;
				}
			}

		}
		return 0;
	}

	/**
	 * Throws if no connection was opened; sendBuzz, its caller, catches that.
	 */
	private void closedevice() {
		conn.close();
	}

	/**
	 * Builds a zeroed 64-byte frame with the same value in bytes 0 and 3 and sends it on epIn with
	 * a 200 ms timeout; Enable4904 and Disable4904 differ only in that value.
	 */
	private void Reset4904() {
		byte[] buf = new byte[0x40];
		for (int i = 0; i < 0x40; i++) {
			buf[i] = 0;
		}
		buf[0] = -75;
		buf[3] = -75;
		myDeviceConnection.bulkTransfer(epIn, buf, 0x40, 200);
	}

	/**
	 * Queues an asynchronous 64-byte read on epOut and blocks in requestWait until a request
	 * completes; the first 8 bytes are logged only when the completed request is this one.
	 */
	private void writeusb(byte[] datain) {

		ByteBuffer byteBuffer = ByteBuffer.allocate(64);
		UsbRequest usbRequest = new UsbRequest();

		// initialize the USB request
		if (!usbRequest.initialize(myDeviceConnection, epOut)) {
			writeFile("usbRequest initialize fail");
			Log.d("initialize ", "usbRequest initialize fail");

		} else {
			writeFile("usbRequest initialize OK");
			Log.d("initialize ", "usbRequest initialize OK");
		}

		// queue the USB request
		if (!usbRequest.queue(byteBuffer, 64)) {
			writeFile("usbRequest queue fail");
			Log.d("queue ", "usbRequest queue fail");
		} else {
			writeFile("usbRequest queue OK");
			Log.d("queue ", "usbRequest queue OK");
		}

		if (myDeviceConnection.requestWait() == usbRequest) {
			byte[] retData = byteBuffer.array();
			for (int i = 0; i < 8; i++) {
				writeFile("retData[" + i + "]=" + retData[i]);
			}
		}
	}

	/**
	 * The transfer result is logged rather than returned.
	 */
	private void Enable4904() {
		byte[] buf = new byte[0x40];
		for (int i = 0; i < 0x40; i++) {
			buf[i] = 0;
		}
		buf[0] = 69;
		buf[3] = 69;
		int ret = myDeviceConnection.bulkTransfer(epIn, buf, 0x40, 200);
		writeFile("Enable4904 ret=" + ret);
	}

	/**
	 * The transfer result is logged rather than returned.
	 */
	private void Disable4904() {
		byte[] buf = new byte[0x40];
		for (int i = 0; i < 0x40; i++) {
			buf[i] = 0;
		}
		buf[0] = 86;
		buf[3] = 86;
		int ret = myDeviceConnection.bulkTransfer(epIn, buf, 0x40, 200);
		writeFile("Disable4904 ret=" + ret);
	}

	/**
	 * Debug log used at each step; its output location is decided by LOGUtil.
	 */
	public void writeFile(String file_conents) {
		LOGUtil.writeLOG(file_conents);
	}

	static final String FOLDER = "/solsatec/";

	static final String FILENAME = "solsatec";

	static final String SUFFIX = ".txt";

	/**
	 * Timing and outcome lines, separate from the debug log.
	 */
	private void writeResultFile(String logStr) {
		LOGUtil.writeResultLog(logStr);
	}

	/**
	 * Calls BluetoothDevice methods by name through reflection and casts each result to Boolean; a
	 * missing method throws, and only setPin catches that.
	 */
	public static class ClsUtils {

		/**
		 * 与设备配对
		 */
		static public boolean createBond(Class<? extends BluetoothDevice>  btClass, BluetoothDevice btDevice)
				throws Exception
		  {
			// getMethod finds only public methods, including inherited ones.
			Method createBondMethod = btClass.getMethod("createBond");
			Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
			return returnValue.booleanValue();
		}
		

		/**
		 * 与设备解除配对
		 */
		public boolean removeBond(Class<?> btClass, BluetoothDevice btDevice)
				throws Exception {
			// Same pattern as createBond, looked up on the class passed in.
			Method removeBondMethod = btClass.getMethod("removeBond");
			Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
			return returnValue.booleanValue();
		}

		public boolean setPin(Class  btClass, BluetoothDevice btDevice,
				String str) throws Exception {
			try {
				// getDeclaredMethod finds a method declared on btClass itself, so passing a
				// subclass fails; the PIN bytes use the platform default charset.
				Method setPinMethod = btClass.getDeclaredMethod("setPin",
						new Class[] {byte[].class});
				// This returns what the reflective call reports, and false when it fails.
				Boolean returnValue = (Boolean) setPinMethod.invoke(
						btDevice, new Object[] {str.getBytes()});
				Log.e("returnValue", "" + returnValue);
				return returnValue.booleanValue();
			}
			catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		// 取消用户输入
		public boolean cancelPairingUserInput(Class btClass,
				BluetoothDevice device) throws Exception {
			// Same reflective pattern; exceptions propagate to the caller.
			Method cancelPairingUserInputMethod = btClass
					.getMethod("cancelPairingUserInput");
			Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke(device);
			return returnValue.booleanValue();
		}

		// 取消配对
		public boolean cancelBondProcess(Class btClass, BluetoothDevice device)
				throws Exception {
			// Same reflective pattern; exceptions propagate to the caller.
			Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");
			Boolean returnValue = (Boolean) cancelBondProcessMethod.invoke(device);
			return returnValue.booleanValue();
		}

		/**
		 * 打印类的所有方法和常量
		 */
		public void printAllInform(Class<?> clsShow) {
			try {
				// 取得所有方法
				Method[] hideMethod = clsShow.getMethods();
				int i = 0;
				for (; i < hideMethod.length; i++) {
					Log.e("method name", hideMethod[i].getName()
							+ ";and the i is:" + i);
				}
				// 取得所有常量
				Field[] allFields = clsShow.getFields();
				for (i = 0; i < allFields.length; i++) {
					Log.e("Field name", allFields[i].getName());
				}

			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Reads once into b with a 2000 ms limit and returns the byte count, or -1 on timeout,
	 * interruption or read failure; a stream at its end also returns -1.
	 */
	public static int Btread(final InputStream inputStream, final byte[] b) {
		int len = 0;
		// Only one task is submitted, so one of the two threads is used.
		ExecutorService executor = Executors.newFixedThreadPool(2);
		Callable<Integer> readTask = new Callable<Integer>() {
			public Integer call() throws Exception {
				return inputStream.read(b, 0, b.length);
			}
		};
		Future<Integer> future = executor.submit(readTask);
		try {

			// The value is discarded here and fetched again below, because the first get only
			// confirms the read ended in time.
			future.get(2000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException   e) {
			len = -1;
			e.printStackTrace();
		} catch (ExecutionException   e) {
			len = -1;
			e.printStackTrace();
		} catch (TimeoutException   e) {
			e.printStackTrace();
			len = -1;
			try {
				inputStream.close();
				// The abandoned read ends before this returns, so it cannot take a later reply.
				future.get(2000, TimeUnit.MILLISECONDS);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (len != -1) {
			try {
				// The task has already completed, so this get returns at once.
				len = future.get().intValue();
			} catch (InterruptedException   e) {
				e.printStackTrace();
			} catch (ExecutionException   e) {
				e.printStackTrace();
			}
		}
		// A socket read ignores the interrupt, so after a timeout only the stream's close above ends
		// it; else the worker would take the next reply. A new pool is created and shut down on each call.
		future.cancel(true);
		System.out.println("End!!!");
		executor.shutdown();
		return len;
	}
	
	/**
	 * Builds a fixed 5-byte frame and sends it on the first OUT endpoint that accepts it, then
	 * closes the connection.
	 */
	private void sendBuzz(int sendnumb) {
		writeFile("pass @@@@ 1");
		int ret = 0;
		byte[] send = new byte[5];
		send[0] = (byte) 0x49;
		send[1] = 0x01;
		send[3] = 0x01;
		send[4] = 0x02;
		try {
			if (myInterface != null) {
				writeFile("Log @@@@" + ByteUtil.printHexString(send));
				// epIn is reassigned here, as in OTGcallbackByteusbwrite.
				for (int i = 0; i < myInterface.getEndpointCount(); i++) {
					writeFile("pass @@@@ 2");
					if (myInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
						writeFile("pass @@@@ 3");
						// 从主机到设备  
						epIn = myInterface.getEndpoint(i);
						ret = myDeviceConnection.bulkTransfer(epIn, send,
								send.length, 2000);
						writeFile("pass callJNIByteusbwrite 22222222, CC 1 ret=" + ret);
						if (ret > 0) {
							break;
						}
					}
				}
			}
			// Runs even when myInterface is null; any exception, including a null connection, is
			// caught below and only logged.
			closedevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
