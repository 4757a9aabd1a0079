/*
 * Reads an identity card through a Bluetooth reader over an SPP RFCOMM socket, with a native
 * library running the exchange with a remote server and the card. readCard runs on its own thread:
 * it closes any old socket and connects to the stored device address. readCardWithBt then calls
 * readCardAct up to three times until it gets 90, and each stage is reported to the caller's
 * Handler as a message code. readCardAct opens a server connection through the native layer and
 * runs BTPROfirstprocess, while the native layer calls back BTcallbacksoWrite and BTcallbacksoRead
 * to move data to and from the reader. The server address, port and last device address persist
 * through SPUtil; the socket, streams, parsed card and flags are fields shared by the reading
 * thread and those callbacks.
 */
package com.solsatec.YSBluetoothCardReader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.ivsign.android.IDCReader.IdentityCard;
import com.solsatec.util.BLEUtil;
import com.solsatec.util.ByteUtil;
import com.solsatec.util.DataUtil;
import com.solsatec.util.LOGUtil;
import com.solsatec.util.SPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothReader {
    
    /**
     * Read wait in milliseconds for each Btread call; a reply slower than this counts as a failed
     * read (-1).
     */
    private static int timeout = 2000;
    
    /**
     * Passed to BTPROfirstprocess as its imaxwaittimes argument.
     */
    private int jnitimeout = 3;
    private static int resultRnt;
    /**
     * Standard Serial Port Profile UUID used to open the RFCOMM socket.
     */
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private String addressmac = "";
    private BluetoothSocket btSocket;
    private InputStream btInput;
    private OutputStream btOutput;
    private final int VendorID = 38259;
    private final int ProductID = 18486;
    /**
     * Static and set by checkBltDevice or the one-argument blueToothConnection; getBluetoothDevice
     * and the two-argument blueToothConnection use it without fetching it, so one of those must
     * run first or they fail on null.
     */
    private static BluetoothAdapter bltAdapter;
    private Handler mHandler;
    
    private String filename;
    /**
     * Set true at the start of each read and cleared by BTcallbacksoRead when the reader reports
     * no card; readCardAct then returns 44.
     */
    public boolean isDiscoverCard = true;
    
    /**
     * Static, so openSystemBlt uses the context of the most recently constructed instance and
     * fails on null before any constructor runs.
     */
    private static Context thisContext;
    private String rootPath;
    /**
     * Hex text of 32 bytes from the first reader reply of a read, handed to DataUtil.getData;
     * reset to empty after each read.
     */
    private String dnCode = "";
    
    private BLEUtil bleUtil;
    /**
     * Derives rootPath from the app's files directory (left null when context is null), stores a
     * default server only when no IP is saved yet, points DataUtil's image path at rootPath and
     * builds the BLEUtil that BTcallbacksoWrite writes through.
     */
    public BluetoothReader(Context context, Handler mhandler) {
        thisContext = context;
        mHandler = mhandler;
        
        if (thisContext != null) {
            rootPath = thisContext.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
        }
        
        filename = LOGUtil.getRootPath();
        spUtil = new SPUtil(context);
        
        if ("".equals(getIp())) {
            setTheServer("203.0.113.10", 17278);
        }

        DataUtil.initImagePath(rootPath);
        
        bleUtil = new BLEUtil(context, mhandler);
    }
    
    /**
     * Also caches the default adapter in the static field, so calling this first makes
     * getBluetoothDevice usable; returns false both when the phone has no adapter and when
     * Bluetooth is off.
     */
    public boolean checkBltDevice() {
        bltAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bltAdapter != null) {
            if (bltAdapter.isEnabled()) {
                return true;
            }
            else {
                Log.e("Bluetooth", "该手机蓝牙功能未开启");
                return false;
            }
        }
        else {
            Log.e("Bluetooth", "该手机不支持蓝牙");
            return false;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a non-activity context; launch
     * failures are only printed.
     */
    public static void openSystemBlt() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            thisContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the devices paired with the adapter cached by checkBltDevice or blueToothConnection.
     */
    public static Set<BluetoothDevice> getBluetoothDevice() {
        return bltAdapter.getBondedDevices();
    }
    
    

    String time = "";
    /**
     * Runs on a new thread so the blocking connect and read stay off the caller's thread. The
     * Handler gets 10000001 once connected and before reading, or 44 when no connected socket
     * results.
     */
    public void readCard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Closing first makes the isConnected check in blueToothConnection false, so a
                // fresh socket is created for this read.
                closeBlueTooth();
                blueToothConnection(getDeviceAddress());
                if (btSocket != null) {
                    if (btSocket.isConnected()) {
                        // A fresh IdentityCard replaces the previous result before reading.
                        identityCard = new IdentityCard();
                        isDiscoverCard = true;
                        Message message = new Message();
                        message.what = 10000001;
                        mHandler.sendMessage(message);
                        readCardThread();
                    }else
                    {
                        mHandler.sendEmptyMessage(44);
                    }
                } else {
                    writeFile("readCard btSocket null");
                    mHandler.sendEmptyMessage(44);
                }
            }
        }).start();

    }
    
    public String getTime() {
        return time;
    }
    

    private IdentityCard identityCard = null;

    private SPUtil spUtil;

    /**
     * Persists through SPUtil; readCardAct reads these values again on every attempt.
     */
    public void setTheServer(String ip, int port) {
            spUtil.putRemoteServer(ip, port);
    }
    public String getIp() {
        return spUtil.getRemoteIp();
    }
    public int getPort() {
        return spUtil.getRemotePort();
    }

    private void setBlutoothDevice(String device) {
        spUtil.putConnBtDevice(device);
    }
    public String getDeviceAddress() {
        return spUtil.getBtDeviceAddress();
    }

    /**
     * Blocking connect; returns with no Handler message when the address is shorter than 8
     * characters. An unpaired device is first bonded through the hidden createBond method via
     * reflection; if that throws, 44 is sent but the connect is still tried, so the Handler can
     * get 44 and then 45.
     */
    public void blueToothConnection(final String address) {

        UUID uuid = UUID.fromString(SPP_UUID);

        if (address.length() < 8) {
            return;
        }

        bltAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice btDev = bltAdapter.getRemoteDevice(address);

        if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
            try { // 创建和该蓝牙设备配对方法
                Method createBondMethod = btDev.getClass().getMethod("createBond");
                createBondMethod.invoke(btDev);
                uuid = UUID.fromString(SPP_UUID);
                btDev = bltAdapter.getRemoteDevice(address);
            } catch (Exception e) {
                writeFile("createBond failure");
                mHandler.sendEmptyMessage(44);

                e.printStackTrace();
            }
        }

        // An already connected socket is reused, otherwise a new insecure RFCOMM socket is opened.
        // Only after connect succeeds is 45 sent with the device and the address saved for
        // getDeviceAddress.
        try {
            if (btSocket != null) {
                System.out.println("btsocket connect state  " + btSocket.isConnected());
                if (!btSocket.isConnected()) {
                    btSocket = btDev.createInsecureRfcommSocketToServiceRecord(uuid);
                    btSocket.connect();
                }
            } else {
                btSocket = btDev.createInsecureRfcommSocketToServiceRecord(uuid);
                btSocket.connect();
            }
            Message message = new Message();
            message.what = 45;
            message.obj = btDev;
            mHandler.sendMessage(message);
            setBlutoothDevice(address);
        } catch (IOException e) {
            e.printStackTrace();

            mHandler.sendEmptyMessage(44);

        }
    }
    
    /**
     * Same bonding steps as the one-argument form, but on its own thread and using the cached
     * adapter; i is not read. After connecting it saves the address and calls readCard, which
     * closes this socket and connects again from the saved address.
     */
    public void blueToothConnection(final String address, int i) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                UUID uuid = UUID.fromString(SPP_UUID);

                if (address.length() < 8) {
                    return;
                }

                BluetoothDevice btDev = bltAdapter.getRemoteDevice(address);

                if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
                    try { // 创建和该蓝牙设备配对方法
                        Method createBondMethod = btDev.getClass().getMethod("createBond");
                        createBondMethod.invoke(btDev);
                        uuid = UUID.fromString(SPP_UUID);
                        btDev = bltAdapter.getRemoteDevice(address);
                    } catch (Exception e) {
                        writeFile("createBond failure");
                        mHandler.sendEmptyMessage(44);
                        e.printStackTrace();
                    }
                }
                try {
                    closeBlueTooth();
                    btSocket = btDev.createInsecureRfcommSocketToServiceRecord(uuid);
                    btSocket.connect();
                    setBlutoothDevice(address);
                    readCard();
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(44);
                }

            }
        }).start();

    }
    
    /**
     * Flushes and closes the output stream, then the socket, then the input stream; an IOException
     * from one close skips the remaining closes. The fields keep their closed objects rather than
     * being set to null.
     */
    public void closeBlueTooth() {
        try {

            if (btOutput != null) {
                try {
                    btOutput.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                btOutput.close();
            }
            if (btSocket != null) {
                btSocket.close();
            }
            if (btInput != null) {
                btInput.close();
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void readCardThread() { //蓝牙设备读取
        readCardWithBt();

    }
    
    long startTime = 0;
    public long start;
    public long end;
//    读取身份证
    private void readCardWithBt(){
        isDiscoverCard = true;
        int rnt;
        startTime = System.currentTimeMillis();   // 开始时间
        rnt = readCardAct(); 
        if (rnt != 90) {
            rnt = readCardAct(); 
            if(rnt != 90){
                rnt = readCardAct();
            }
        }
        
        // This local end hides the public end field, which only BTcallbacksoRead sets.
        long end = System.currentTimeMillis();
        time = (end-startTime) +"ms";
        startTime =0;
        
        // writeCount is reset only here, after all attempts, so dnCode comes only from the first
        // callback read of the first attempt.
        writeCount = 0;
        dnCode = "";
        writeFile("rnt = "+rnt+";time = "+time);
        
        mHandler.sendEmptyMessage(101);
        Message message = new Message();
        if (rnt == 90) {
            sendBuzz(2);//读卡成功
            System.out.println( "readcard =30000003");
            message = new Message();
            message.what = 30000003; //READ_CARD_SUCCESS;
            message.obj = identityCard;
            mHandler.sendMessage(message);
            System.out.println("READ_CARD_SUCCESS");
            writeResultFile("蓝牙读取 ； "+time+" ； 读卡成功！ ；");
        } else if (rnt == 42) {
            sendBuzz(3);//服务链接失败
            System.out.println( "readcard 1=90000009");
            message = new Message();
            message.what = 90000009; 
            message.arg1 = -11;
            message.obj = "服务器连接失败！";
            mHandler.sendMessage(message);
            writeResultFile("蓝牙读取；"+" "+time+" ；服务器连接失败！ ；");
        } else if (rnt == 43) {     
            sendBuzz(3);//当前网络不佳！
            System.out.println( "readcard 2=90000009");
            message = new Message();
            message.what = 90000009;
            message.arg1 = -12;
            message.obj = "当前网络不佳！";
            mHandler.sendMessage(message);
            writeResultFile("蓝牙读取 ； "+time+" ； 当前网络不佳！ ；");
        }  else if (rnt == 44) {
            sendBuzz(3);//未找到身份证
            System.out.println( "readcard 3=90000009");
            message = new Message();
            message.what = 90000009;
            message.arg1 = -14;
            message.obj = "未找到身份证！";
            mHandler.sendMessage(message);
            writeResultFile("蓝牙读取 ； "+time+" ；身份证与蓝牙设备交互失败！ ；");
        } else if(rnt == 49){     
            sendBuzz(3);//连接超时
            System.out.println( "readcard 4=90000009");
            message = new Message();
            message.what = 90000009;
            message.obj = "连接超时,请重新连接";
            mHandler.sendMessage(message);
            writeResultFile("蓝牙读取 ； "+time+" ；连接超时！ ；");
        } else {
            sendBuzz(3);//未知错误
            System.out.println( "readcard 5=90000009");
            message = new Message();
            message.what = 90000009;
            message.arg1 = -7;
            message.obj = "出现错误需要重试！";
            mHandler.sendMessage(message);
            writeResultFile("蓝牙读取 ； "+time+" ； 出现错误需要重试！ ；");
        }
    
    }

    
    /**
     * One attempt. Returns 42 when the server connection fails, 43 when the native connect gives
     * -8 or the reply cannot be parsed, 44 when no card is found, 41 when the reply is shorter
     * than 100 bytes, and 90 when an IdentityCard is parsed.
     */
    private int readCardAct(){
        String remoteIP = getIp();
        int remotePort = getPort();
        writeFile("remoteIP:" + remoteIP + ";remotePort:" + remotePort);
        int offset = 0;
        int sockid = 0;

        byte[] licenseDat = DataUtil.getTempInput();
        byte[] newbufback = new byte[3000];
        // Takes ANDROID_ID as the device id passed to the native exchange; null becomes empty.
        String Imei = android.provider.Settings.System.getString(
                thisContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (Imei == null) {
            Imei = "";
        }
        Log.i("Imei", Imei);
        writeFile("Imei" + Imei);
        
        // The connect result picks the path: 0 gives 42, -8 gives 43, other negatives open a
        // service connection on a derived port, and a positive value is kept in sockid while
        // offset becomes 99 for BTPROfirstprocess. Example: port 5000 with offset -3 gives port
        // 5000 + 100 - 3 = 5097.
        offset = BTcallJNIBeginconnectprocess(remoteIP, remotePort);
        writeFile("BTcallJNIBeginconnectprocess offset:" + offset);
        if (offset == 0) {
            Log.e("Error", "42");
            return 42;
        } else if (offset == -8) {
            Log.e("Error", "43");
            return 43;
        } else if (offset < 0) {
            sockid = BTcallJNIserviceprocess(remoteIP, (remotePort + 100 + offset));
            if (sockid <= 0) {
                return 42;
            }
        } else {
            sockid = offset;
            offset = 99;
        }

        try {
            // The streams are taken from the socket before the native exchange because
            // BTcallbacksoRead reads btInput and sendBuzz writes btOutput.
            if (btSocket != null) {
                btInput = btSocket.getInputStream();
                btOutput = btSocket.getOutputStream();
            } else {
                writeFile("btSocket null");
            }
            newbufback = BTPROfirstprocess(remoteIP, remotePort, licenseDat, filename, offset, 0,
                    Imei, "11", "1111", "1111", "1111", "1111", "1111", jnitimeout);
            writeFile("BTPROfirstprocess result length=" + newbufback.length);
            writeFile("BTPROfirstprocess result content=" + ByteUtil.printHexString(newbufback));

        } catch (IOException e) {

            e.printStackTrace();
        }

        long endtime = System.currentTimeMillis();   // 结束时间
        writeResultFile("交互耗时：" + (endtime-startTime) +"ms");
        // Checked before the reply itself, since BTcallbacksoRead clears this flag during the
        // exchange when the reader reports no card.
        if(!isDiscoverCard){
            return 44;
        }
        // A reply starting with bytes 04 00 is also treated as no card.
        if (newbufback[0] == (byte) 0x04 && newbufback[1] == 0x00) {
            return 44;
        }
        
        if (newbufback.length < 100) {
            return 41;
        }
        identityCard = DataUtil.getData(newbufback,rootPath,dnCode);
        
        if (identityCard == null) {
            return 43;
        } else {
            return 90;
        }

    }
    
    /**
     * Native entry points from the newbtjni library, which the static block loads when the class
     * is initialized.
     */
    private native int BTcallJNIBeginconnectprocess(String szip, int mport);

    private native int BTcallJNIserviceprocess(String szip, int mport);

    private native byte[] BTPROfirstprocess(String szip, int mport, byte[] Licensedata,
            String appPath, int M_MAXPHONE, int mif, String szimei, String szmask1, String szmask2,
            String szmask3, String szmask4, String szmask5, String szmask6, int imaxwaittimes);

    private native int callCDROut(String szip, int mport1, String ifileofdst, String ifileofsrt);

    static {
        System.loadLibrary("newbtjni");// 加载动态库;
    }

    /**
     * Counts BTcallbacksoRead calls within one readCardWithBt run; a value of 1 marks the first
     * reply.
     */
    private int writeCount = 0;
    /**
     * 供native层回调，把Check写到蓝牙设备，返回长度为10的空数组
     */
    @SuppressWarnings("unused")
    private byte[] BTcallbacksoWrite(byte[] Check) {
        writeFile("enter BTcallbacksoWrite");
        byte[] InputReport = new byte[10];
        // Sends through BLEUtil rather than btOutput; the returned array is all zeros.
        bleUtil.bleWrite(Check);
        return InputReport;
    }

    /**
     * Reads one reply of up to 1200 bytes under Btread's time limit and returns only the bytes
     * received.
     */
    private byte[] BTcallbacksoRead(byte[] Check) {
        writeFile("enter BTcallbacksoRead");
        
        byte[] InputReport = new byte[1200];//取数据的大小（要取的数据长度）
        byte[] result = null;


        int readCount = Btread(btInput, InputReport);
        end = System.currentTimeMillis(); 
        writeFile("交互耗时： "+(end - start) +"ms");
        writeFile("pass BTcallbacksoRead a1=" + readCount);
        
        writeFile("pass BTcallbacksoRead InputReport=" + ByteUtil.printHexString(InputReport));
        writeCount ++;
        
        // On the first read of a run, a 56-byte reply carries dnCode: 32 bytes starting at index
        // 21, so indices 21 to 52, turned into hex text.
        if (writeCount == 1 && readCount == 56) {
            byte[] dnByte = new byte[32];
            System.arraycopy(InputReport, 21, dnByte, 0, dnByte.length);
            dnCode = ByteUtil.printHexString(dnByte);
        }

        // When the read timed out or failed (readCount ≤ 0), the whole 1200-byte buffer is returned
        // instead of an empty array.
        if (readCount > 0) {
            result = new byte[readCount];
            System.arraycopy(InputReport, 0, result, 0, readCount);
        }else{
            result = InputReport;
        }
        // A reply headed 22 01 00 02 00 with byte 5 equal to 04 clears isDiscoverCard; a byte 5 of
        // 01, 02 or 03 leaves the flag as it is.
        if(result.length > 5 && result[0] == (byte)0x22 && result[1] == (byte)0x01 && result[2] == (byte)0x00 && result[3] == (byte)0x02 && result[4] == (byte)0x00 && 
                result[5] != (byte)0x01 && result[5] != (byte)0x02 && result[5] != (byte)0x03){
            if(result[5] == (byte)0x04){
                isDiscoverCard = false;
            }
        }
        return result;
    }

    /**
     * Reads once into b under a time limit and returns the byte count. It returns -1 on timeout,
     * interruption, a read error, a null stream or end of stream, and on timeout it also closes
     * the stream.
     */
    public static int Btread(final InputStream inputStream, final byte[] b) {
        
        int len = 0 ;
        //创建一个ExecutorService
        ExecutorService executor = Executors.newFixedThreadPool(2);  
        //创建一个Callable，其功能类似于Runnable  
        Callable<Integer> readTask = new Callable<Integer>() {
            public Integer call() throws Exception {
                if(inputStream != null){
                    return inputStream.read(b, 0, b.length);
                }else
                    return -1;
                
            }  
        };  
        //执行Callable
        Future<Integer> future = executor.submit(readTask);
        try { 
            //取得结果，同时设置超时执行时间为timeout毫秒  
            len = future.get(timeout, TimeUnit.MILLISECONDS);   
        }catch (InterruptedException e){
            len = -1;
            e.printStackTrace();  
        }catch (ExecutionException e){  
            len = -1;
            e.printStackTrace();  
        }catch (TimeoutException e){  
            e.printStackTrace();  
            len = -1;
            try {
                inputStream.close();
                // The abandoned read ends before this returns, so it cannot take a later reply.
                future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } 
        
        // On success this second get returns the value already obtained, since the task has
        // finished.
        if(len != -1){
            try { 
                len = future.get(); 
            } catch (InterruptedException e) {  
                e.printStackTrace();  
            } catch (ExecutionException e) {  
                e.printStackTrace();  
            } 
        }
        
        // A socket read ignores the interrupt, so after a timeout only the stream's close above ends
        // it; else the worker would take the next reply. A new pool is made and shut down on every call.
        future.cancel(true); //取消Future，已完成时取消无效
        System.out.println("End!!!");  
        executor.shutdown(); 
        return len;

    }
    
    private void writeFile(String logStr){
        LOGUtil.writeLOG(logStr);
    }
    
    /**
     * Sends a 7-byte frame of a fixed six-byte header followed by cmd; readCardWithBt sends 2
     * after a successful read and 3 after a failure. Nothing is sent while btOutput is unset.
     */
    private void sendBuzz( int cmd) {
        byte[] send;
        
        send = new byte[7];
        send[0] = (byte) 0xAA;
        send[1] = (byte) 0x96;
        send[2] = (byte) 0x69;
        send[3] = (byte) 0x03;
        send[4] = (byte) 0xE8;
        send[5] = (byte) 0x49;
        send[6] = (byte) cmd;
        try {
            if (btOutput != null) {
                btOutput.write(send);
                btOutput.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same header and cmd, then time as two big-endian bytes, so only its low 16 bits are sent:
     * 500 becomes 01 F4. No flush follows the write.
     */
    private void sendBuzz( int cmd,int time) {
        byte[] send;
        
        send = new byte[9];
        send[0] = (byte) 0xAA;
        send[1] = (byte) 0x96;
        send[2] = (byte) 0x69;
        send[3] = (byte) 0x03;
        send[4] = (byte) 0xE8;
        send[5] = (byte) 0x49;
        send[6] = (byte) cmd;
        send[7] = (byte)(time>>8);
        send[8] = (byte)(time);
        try {
            btOutput.write(send);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes input, output, then socket; as in closeBlueTooth, an IOException from one close skips
     * the remaining closes.
     */
    private void closeall() {
        try {
            if (btInput != null) {
                btInput.close();
            }

            if (btOutput != null) {
                btOutput.close();
            }
            if (btSocket != null) {
                btSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
    }
    
    /**
     * Appends to the result log kept by LOGUtil, separate from the log that writeFile writes.
     */
    private void writeResultFile(String logStr){
        LOGUtil.writeResultLog(logStr);
    }
}
