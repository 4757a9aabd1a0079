/*
 * Reads a Standard B (NfcB) card by forwarding card commands from a native library that also talks
 * to a remote server, then reports the outcome to a UI Handler. The host activity calls
 * enabledNFCMessage to build the dispatch intent and filters and turn on foreground dispatch,
 * checks delivered intents with isNFC, and hands them to CreateCard. CreateCard starts a thread
 * that runs readCardWithNewIntent, which connects the tag and runs two native stages. During those
 * stages the native code calls back into the private Nfccallbacksousb methods, which send bytes to
 * the card through the shared isodep field and update errorFlag, isConntected, writeCount and
 * dnCode. The server address and port persist through SPUtil, and every read ends with a Handler
 * message and a result log line.
 */
package com.solsatec.YSNfcCardReader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ivsign.android.IDCReader.IdentityCard;
import com.solsatec.util.ByteUtil;
import com.solsatec.util.DataUtil;
import com.solsatec.util.LOGUtil;
import com.solsatec.util.SPUtil;

import java.io.File;
import java.io.IOException;

/**
 * NFC读卡的调用类
 * 获取ip地址和端口号，获取imei信息，配置读卡环境
 */
public class NfcCardReader {
    static {
        // Loading in the static initializer makes the library available before any instance can
        // reach the native methods declared below.
        System.loadLibrary("newnfcjni");
    }

    // 读卡过程的返回码
    private static final int READ_NFC_OK = 90;
    /**
     * Return codes of NfcReadCardAct and NfcReadCard; readCardWithNewIntent turns each one into a
     * Handler message.
     */
    private static final int READ_NFC_SERVER_CONN_FAILED = 42;
    private static final int READ_NFC_SERVER_BUSY = 43;
    private static final int READ_NFC_AUTHENTICATION_FAILED = 41;
    private static final int READ_NFC_AUTH_FAILED = 47;
    private static final int READ_NFC_CONNECTED_ERROR = 89;
    // 错误信息
    private static final int ERROR_OK = 78;                   //读卡成功
    /**
     * Values of errorFlag, set by the write callbacks after each card exchange and turned into
     * text by getMessage.
     */
    private static final int ERROR_6986 = 79;   //69 86：读取卡片错误
    private static final int ERROR_6982 = 80;   //69 82：读取卡片错误
    private static final int ERROR_TAGLOST = 81;     //卡片丢失请重试
    private static final int ERROR_NULL = 82;   //未读取到卡片数据
    private static final int ERROR_IO = 83;   //读写卡片错误

    /**
     * Written on the reader thread by the callbacks and holding only the last exchange's outcome;
     * it starts at 0, which getMessage maps to an empty string.
     */
    private int errorFlag;//错误标识
    ///////////////////////////////////////////////
    private String userid = "000000";
    /**
     * Passed as the filename argument to both native stages.
     */
    private String filename;//日志文件路径

    private Context thisContext;//上下文
    private NfcAdapter mAdapter; // Nfc 设配器
    private PendingIntent pendingIntent; // NFC感应Intent

    private IntentFilter tagDetected = null; // IntentFilter
    private String[][] mTechLists; // 支持的nfc格式
    /**
     * Set by buildNFConnection and read by every callback, so the callbacks depend on it being
     * assigned before the native stages run.
     */
    private NfcB isodep = null; // 读取的卡片相关
    /**
     * Replaced with a fresh object by CreateCard, then with DataUtil.getData's result, and sent as
     * the obj of the success message.
     */
    IdentityCard identityCard = null; // 读取的信息

    private android.os.Handler mHandler; // 通知UI 的HandleMessage
    private SPUtil spUtil;
    /**
     * Files directory with a trailing slash; it stays null when the constructor gets a null
     * context.
     */
    private String rootPath;
    /**
     * Hex of 32 bytes taken from the fourth card exchange of a read, passed to DataUtil.getData
     * and cleared after every read.
     */
    private String dnCode = "";

    /*
     * 构造方法
     */
    public NfcCardReader(android.os.Handler mhandler, Context thisContext) {
        this.mHandler = mhandler;
        this.thisContext = thisContext;
        if (null != thisContext) {
            File appDataFile = thisContext.getApplicationContext().getFilesDir();
            rootPath = appDataFile.getAbsolutePath() + "/";
        }
        this.filename = LOGUtil.getRootPath();
        spUtil = new SPUtil(thisContext);
        // An empty stored IP means no server has been saved yet, so the built-in address and port
        // are persisted; a saved server is left as it is.
        if ("".equals(this.getIp())) // 如果sp内容未保存购买服务器信息，直接用配置好的
            this.setTheServer("203.0.113.10", 17278);
        // Runs even when rootPath is still null because no context was given.
        DataUtil.initImagePath(rootPath);
    }

    /**
     * NFC启动监听启动程序
     *
     * @return true 成功
     */
    public boolean enabledNFCMessage() {
        writeFile("enter device nfc judge");
        // 获取Nfc adapter
        mAdapter = NfcAdapter.getDefaultAdapter(thisContext);
        // Both failure paths return false before init_NFC, so pendingIntent and the filters stay
        // unset and startNFCListener does nothing useful.
        if (mAdapter == null) {
            // Stop here, we definitely need NFC
            writeFile("device has no nfc function");
            Log.i("NFC", "该设备无NFC功能");
            return false;
        }
        if (!mAdapter.isEnabled()) {
            writeFile("device nfc function is closed");
            // 如果无NFC，但又不能让其显示在setting设置种，该怎么样处理
            Log.i("NFC", "该设备未开启NFC功能");
            return false;
        }
        // init_NFC must come first because foreground dispatch uses the pendingIntent, tagDetected
        // and mTechLists it creates.
        init_NFC();
        startNFCListener();
        return true;
    }

    /***
     * 启动监听功能
     */
    public void startNFCListener() {
        // mAdapter is null until enabledNFCMessage has run, so calling this earlier is a no-op.
        if (mAdapter != null) {
            writeFile("start nfc listener");
            // The cast requires thisContext to be an Activity, and Android only allows foreground
            // dispatch while that activity is in the foreground.
            mAdapter.enableForegroundDispatch((Activity) this.thisContext, pendingIntent,
                    new IntentFilter[]{tagDetected}, mTechLists);
        }
    }

    /**
     * 移除监听
     */
    public void endNFCListener() {
        if (mAdapter != null) {
            writeFile("close nfc listener");
            // Android requires foreground dispatch to be disabled before the activity is paused,
            // so this pairs with startNFCListener.
            mAdapter.disableForegroundDispatch((Activity) this.thisContext);
        }
    }

    /*****
     * 写入sp保存，设置服务器的IP地址和端口号
     *
     * @param ip   IP地址
     * @param port 端口
     */
    public void setTheServer(String ip, int port) {
        // getIp and getPort are read at the start of each read, so a new server takes effect from
        // the next card.
        spUtil.putRemoteServer(ip, port);
    }

    /**
     * 获取IP地址
     *
     */
    public String getIp() {
        return spUtil.getRemoteIp();
    }

    /**
     * 获取端口号
     *
     */
    public int getPort() {
        return spUtil.getRemotePort();
    }

    /**
     * 获取手机IMEI标记
     *
     */
    public String getDeviceImei() {
        String Imei;
        String sv = android.os.Build.VERSION.RELEASE;
        // Picks by the first character of the release string: "9" uses TelephonyManager, while
        // "1.6", "10" or "12" all start with "1" and use ANDROID_ID.
        if (sv.substring(0, 1).equals("1")) {
            Imei = android.provider.Settings.System.getString(
                    thisContext.getContentResolver(),
                    android.provider.Settings.System.ANDROID_ID);
        } else {
            TelephonyManager tm = (TelephonyManager) thisContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The result may be null; NfcReadCardAct replaces a null id with an empty string.
            Imei = tm.getDeviceId();
        }
        return Imei;
    }

    /**
     * NFC:判读获取Intent是否是NFC
     *
     * @param intent 接口的intent
     */
    public Boolean isNFC(Intent intent) {
        this.writeFile("enter read card isOK method");
        String action = intent.getAction();
        // Only TECH_DISCOVERED counts, which is the action that init_NFC registers; TAG or NDEF
        // discovery intents return false.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            this.writeFile("read nfc card is successful");
            return true;
        } else {
            this.writeFile("read nfc card is failure");
            return false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isConntected = true;

    /**
     * NFC:创建ISDEP并处理读取
     *
     * @param intent 接口的intent
     */
    public void CreateCard(Intent intent) {
        // Resetting the flag keeps a disconnection from an earlier read from failing this one.
        isConntected = true;
        this.identityCard = new IdentityCard();
        // The intent is stored in a field because the worker thread reads it from there.
        this.thisIntent = intent;
        // The read includes native network stages, so it runs off the calling thread;
        // readCardWithNewIntent is synchronized, so overlapping reads run one at a time.
        new Thread(){
            @Override
            public void run() {
                readCardWithNewIntent(thisIntent);
            }
        }.start();

    }

    /**
     * Elapsed time of the last read as text, such as "1234ms"; startTime is also read by
     * NfcReadCard for the result log.
     */
    String time = "";
    long startTime = 0;

    public String getTime() {
        return time;
    }

    public int getErrorFlag() {
        return errorFlag;
    }

    public String getMessage() {
        String msg="";
        // Any value without a case, including the initial 0, yields an empty string.
        switch (errorFlag) {
            case ERROR_OK:
                msg="读取成功";
                break;
            case ERROR_6986:
                msg="69 86：读取卡片错误";
                break;
            case ERROR_6982:
                msg="69 82：读取卡片错误";
                break;
            case ERROR_TAGLOST:
                msg="卡片丢失请重试";
                break;
            case ERROR_NULL:
                msg="未读取到卡片数据";
                break;
            case ERROR_IO:
                msg="读写卡片错误";
                break;

        }
        return msg;
    }

    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    // 读取NFC信息线程

    /**
     * NFC:对身份证读取信息的过程
     *
     * @return
     */

    private int NfcReadCardAct(NfcB isodep) {
        String remoteIP = this.getIp();
        int remotePort = this.getPort();

        writeFile("enter nfcReadCardAct");
        writeFile("remoteIP:" + remoteIP);
        writeFile("remotePort:" + remotePort);

        // The same tempInput goes to both native stages.
        byte[] tempInput = DataUtil.getTempInput();
        writeFile("LicenseData tempInput=" + ByteUtil.printHexString(tempInput));
        String strTemp = this.getDeviceImei();
        writeFile("Log ---- device imei=" + strTemp);
        if (null == strTemp)
            strTemp = "";
        // The device id is passed as both device_id and nfcid.
        int result = NfccallJNIconnectprocess(remoteIP, remotePort, tempInput, filename,
                strTemp, strTemp);
        writeFile("NfccallJNIconnectprocess result=" + result);
        // The callbacks that run during the native call may have found the tag gone; that outcome
        // overrides whatever the native call returned.
        if (!isConntected)
            return READ_NFC_CONNECTED_ERROR;
        // Only 0, -6000, -1000 and -8 are treated as server outcomes; any other value, positive or
        // negative, is passed on to NfcReadCard as the first stage's icl argument.
        switch (result) {
            case 0:
                return READ_NFC_SERVER_CONN_FAILED;
            case -6000:// 服务器验证授权码失败/此错误code做加密之用
                return READ_NFC_AUTH_FAILED;
            case -1000:// 未授权
                return READ_NFC_AUTH_FAILED;
            case -8:// 超出连接数
                return READ_NFC_SERVER_BUSY;
            default:
                return NfcReadCard(tempInput, strTemp, result);
        }
    }

    /**
     * NFC:对身份证读取信息读取过程
     */
    private int NfcReadCard(byte[] tempInput, String strTemp, int result) {
        String remoteIP = this.getIp();
        int remotePort = this.getPort();
        byte[] pbyRecData=null;
        this.writeFile("enter nfc read card info from so");
        int nResult = NfcPROfirstprocess(remoteIP, remotePort, tempInput, filename, result, 0,
                strTemp, "11", "1111", "1111", "1111", "1111", "1111", 5);
        writeFile("NfcPROfirstprocess result=" + nResult);

        // A positive result is the receive length handed to NfcPROsecondprocess; zero or less
        // stops the read with READ_NFC_AUTHENTICATION_FAILED.
        if (nResult <= 0) {// 请求数据错误
            return READ_NFC_AUTHENTICATION_FAILED;
        }
        pbyRecData = NfcPROsecondprocess(nResult, 1);
        writeFile("NfcPROsecondprocess result length=" + pbyRecData.length);
        writeFile("NfcPROsecondprocess result=" + ByteUtil.printHexString(pbyRecData));
        // Checked again because callbacks during the second stage can also find the tag
        // disconnected.
        if (!isConntected)
            return READ_NFC_CONNECTED_ERROR;

            // Measured from the startTime that readCardWithNewIntent sets just before connecting.
            long endtime = System.currentTimeMillis();
            writeResultFile("交互耗时：" + (endtime - startTime) + "ms");
        // Parsing uses the dnCode captured on the fourth exchange; a null parse result is reported
        // as an authentication failure.
        if (pbyRecData[0] == 1) {// 鉴别成功并读取成功
            identityCard = DataUtil.getData(pbyRecData, rootPath, dnCode);
            if (null == identityCard) // 如果卡是好使的，可是解析错误
                return READ_NFC_AUTHENTICATION_FAILED;
            else
                return READ_NFC_OK;
        } else {//认证失败
            return READ_NFC_AUTHENTICATION_FAILED;
        }
    }

    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    // 读取NFC信息线程

	private Intent thisIntent = null;

	/**
     * NFC:处理信息并调用线程读取NFC信息线程
	 *
	 * @param intent
	 */
	private synchronized void readCardWithNewIntent(Intent intent) {
        this.writeFile("enter readCardWithNewIntent");
        int rnt = 0;
        // The first message announces that a read has started, before the tag is connected.
        Message message = new Message();
        message.what = 10000001;
        mHandler.sendMessage(message);
        // Set before connecting so that both time and NfcReadCard's log measure the full
        // connection and exchange.
        startTime = System.currentTimeMillis();
        rnt = this.buildNFConnection(intent);
        long endtime = System.currentTimeMillis();
        time = (endtime - startTime) + "ms";
        // Resetting writeCount after each read means the next read counts its card exchanges from
        // zero, which the dnCode capture depends on; clearing dnCode keeps it from the next card.
        writeCount=0;
        dnCode = "";
        startTime = 0;
        this.writeFile("readCardWithNewIntent rnt=" + rnt);
        // Only the listed codes get their own messages; READ_NFC_AUTHENTICATION_FAILED and the 0
        // that buildNFConnection returns on an exception both fall into the final retry branch.
        // The success log shows getMessage for the errorFlag left by the last exchange.
        if (rnt == READ_NFC_OK) {
            message = new Message();
            message.what = 30000003;
            message.obj = this.identityCard;
            mHandler.sendMessage(message);
            writeResultFile("NFC读取 ； "+time+" ；"+getMessage()+" ；");
        } else if (rnt == READ_NFC_SERVER_CONN_FAILED) {
            message = new Message();
            message.what = 90000009;
            message.arg1 = -11;
            message.obj = "服务器连接失败！";
            mHandler.sendMessage(message);
            writeResultFile("NFC读取 ； "+time+" ；服务器连接失败！ ；");
        } else if (rnt == READ_NFC_SERVER_BUSY) {
            message = new Message();
            message.what = 90000009;
            message.arg1 = -12;
            message.obj = "服务器忙！";
            mHandler.sendMessage(message);
            writeResultFile("NFC读取 ； "+time+" ；服务器忙！ ；");
        } else if (rnt == READ_NFC_AUTH_FAILED) {
            message = new Message();
            message.what = 90000009;
            message.arg1 = -7;
            message.obj = "认证失败";
            mHandler.sendMessage(message);
            writeResultFile("NFC读取 ； "+time+" ；认证失败！ ；");
        } else if (rnt == READ_NFC_CONNECTED_ERROR) {
            message = new Message();
            message.what = 90000009;
            message.arg1 = -7;
            message.obj = "nfc性能较差，请重试";
            mHandler.sendMessage(message);
            writeResultFile("NFC读取 ； "+time+" ；nfc性能较差，请重试 ；");
        } else {
            message = new Message();
            message.what = 90000009;
            message.arg1 = -7;
            message.obj = "出现错误需要重试！";
            mHandler.sendMessage(message);
            writeResultFile("NFC读取 ； "+time+" ；出现错误需要重试！ ；");
        }
	}

    /******************************************************************/
    /**
     * 根据读取信息的超时问题，进行一次性认证+解析数据
     *
     * @param intent
     * @return
     */
    private int buildNFConnection(Intent intent) {
        int rnt = 0;
        // NfcB.get returns null for a tag without NfcB support; connect then throws, the catch-all
        // logs it, and the method returns 0.
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        isodep = NfcB.get(tagFromIntent);
        try {
            isodep.connect();
            rnt = NfcReadCardAct(isodep);
        } catch (Exception e) {
            Log.e("ConnException", "connection fialed");
            e.printStackTrace();
        } finally {
            try {
                if (isodep != null) {
                    isodep.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 0 matches none of the READ_NFC codes, so the caller reports it through its final branch.
        return rnt;
    }

    /******************************************************************/




    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    // NFC的基础配置模块

    /**
     * NFC:初始化NFC_Stander B卡
     */
    private void init_NFC() {
        this.writeFile("enter nfc init");
        // The intent targets the host activity's own class with SINGLE_TOP, so a tag is delivered
        // to the running instance instead of starting a new one.
        pendingIntent = PendingIntent.getActivity(thisContext, 0, new Intent(
                thisContext, this.thisContext.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // The action must match the one isNFC accepts.
        tagDetected = new IntentFilter("android.nfc.action.TECH_DISCOVERED");
        tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricts dispatch to tags that expose the NfcB technology.
        mTechLists = new String[][]{new String[]{NfcB.class.getName()}};
    }

    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    // JNI声明

    /**
     * NFC:传入数据建立连接
     */
    private native int NfccallJNIconnectprocess(String thisIP,
                                                int thisport, byte[] mba, String filename, String device_id,
                                                String nfcid);

    /**
     * First native stage, called by NfcReadCard with the connect result as icl, 0 for knr, the
     * device id as nfcid, fixed strings and 5 for M; a positive return becomes recLen for
     * NfcPROsecondprocess.
     */
    private native int NfcPROfirstprocess(String thisip, int thisport,
                                          byte[] mba, String filename, int icl, int knr, String nfcid, String temp1,
                                          String temp2, String temp3, String temp4, String temp5, String temp6, int M);

    /**
     * NFC:第二阶段，传入接收到的NFC数据
     */
    private native byte[] NfcPROsecondprocess(int recLen, int length);

    private native int callCDROut(String Souce, int sourcelen, String Dist,
                                  String filename);

    /**
     * Counts exchanges in NfccallbacksousbWrite during one read and is reset after each read; only
     * the fourth response is checked for dnCode.
     */
    private int writeCount = 0;
    /**
     * 通讯前认证程序，通讯回调方法
     * 由C层回调
     *
     * @param Check
     * @return
     */
    private byte[] NfccallbacksousbWrite(byte[] Check) {
        writeFile("enter NfccallbacksousbWrite");
        int ret = 0;
        byte[] InputReport = new byte[65];
        byte[] InputReportback = new byte[65];
        // Byte 3 holds the unsigned payload length and the payload starts at byte 4, so Check must
        // hold at least 4 + len bytes; with Check[3] = 0x05, Check[4..8] is sent.
        int len = (Check[3] & 0xff);
        // hid输出
        byte[] inpara = new byte[len];
        for (int i = 0; i < len; i++) {
            inpara[i] = Check[4 + i];
        }
        // A lost tag sets isConntected to false, which makes the read return
        // READ_NFC_CONNECTED_ERROR after the native stage ends; native code gets the buffer after
        // ByteUtil.setByteValue.
        if (!isodep.isConnected()) {
            isConntected = false;
            ByteUtil.setByteValue(InputReportback);
            ret = 1;
        } else {
            try {
                InputReport = isodep.transceive(inpara);
                byte[] buffer = null;
                int length=InputReport.length;
                // A response ending in 90 00 gets a 0x00 appended, so a 10-byte reply becomes 11
                // bytes. Any reply of two or more bytes sets ERROR_OK, which the status checks
                // below may overwrite.
                if(length>=2){
                    if(InputReport[length-1]==0x00&&InputReport[length-2]==(byte)0x90){
                        buffer=new byte[length+1];
                        for (int i = 0;i<length;i++){
                            buffer[i]=InputReport[i];
                        }
                        buffer[length]=0x00;
                        InputReport=buffer;
                    }
                    errorFlag = ERROR_OK;
                }
                this.writeFile("NfccallbacksousbWrite InputReport="
                        + ByteUtil.printHexString(InputReport));
                writeCount++;
                // On the fourth exchange a 35-byte reply, such as 32 data bytes plus 90 00 plus
                // the appended 0x00, supplies its first 32 bytes as the hex dnCode.
                if (writeCount == 4) {
                    if (InputReport.length == 35) {
                        byte[] dnByte = new byte[32];
                        System.arraycopy(InputReport, 0,dnByte, 0, dnByte.length);
                        dnCode = ByteUtil.printHexString(dnByte);
                    }
                }
                // 105 and 134 are the bytes 0x69 0x86 and 130 is 0x82; either status replaces the
                // reply with the reset back buffer and records the matching errorFlag.
                if (InputReport[0] == (byte) 105 && InputReport[1] == (byte) 134) {
                    this.writeFile("NfccallbacksousbWrite error with 69 86");
                    ByteUtil.setByteValue(InputReportback);
                    ret = 1;
                    errorFlag = ERROR_6986;
                }
                if (InputReport[0] == (byte) 105 && InputReport[1] == (byte) 130) {
                    this.writeFile("NfccallbacksousbWrite error with 69 82");
                    ByteUtil.setByteValue(InputReportback);
                    ret = 1;
                    errorFlag = ERROR_6982;
                }

            } catch (TagLostException e) {
                this.writeFile("NfccallbacksousbWrite error with TagLostException");
                e.printStackTrace();
                ByteUtil.setByteValue(InputReport);
                errorFlag = ERROR_TAGLOST;
            } catch (NullPointerException e) {
                this.writeFile("NfccallbacksousbWrite error with NullPointerException");
                e.printStackTrace();
                ByteUtil.setByteValue(InputReport);
                errorFlag = ERROR_NULL;
            } catch (IOException e) {
                this.writeFile("NfccallbacksousbWrite error with IOException");
                e.printStackTrace();
                ByteUtil.setByteValue(InputReport);
                errorFlag = ERROR_IO;
            }
        }
        if (ret == 1) {
            return InputReportback;
        } else {
            return InputReport;
        }
    }

    /**
     * 通讯前认证程序，通讯回调方法
     * 由C层回调
     *
     * @param Check
     * @return
     */
    private byte[] NfccallbacksousbWrite11(byte[] Check) {
        writeFile("enter NfccallbacksousbWrite11");
        int ret = 0;
        byte[] InputReport = new byte[65];
        byte[] InputReportback = new byte[65];
        // Performs the same exchange as NfccallbacksousbWrite but neither counts exchanges nor
        // captures dnCode, so calls that arrive here do not move the fourth-exchange capture.
        int len = (Check[3] & 0xff);
        // hid输出
        byte[] inpara = new byte[len];
        for (int i = 0; i < len; i++) {
            inpara[i] = Check[4 + i];
        }
        if (!isodep.isConnected()) {
            isConntected = false;
            ByteUtil.setByteValue(InputReportback);
            ret = 1;
        } else {
            try {
                InputReport = isodep.transceive(inpara);
                byte[] buffer = null;
                int length=InputReport.length;
                if(length>=2){
                    if(InputReport[length-1]==0x00&&InputReport[length-2]==(byte)0x90){
                        buffer=new byte[length+1];
                        for (int i = 0;i<length;i++){
                            buffer[i]=InputReport[i];
                        }
                        buffer[length]=0x00;
                        InputReport=buffer;
                    }
                    errorFlag = ERROR_OK;
                }
                this.writeFile("NfccallbacksousbWrite11 InputReport="+ ByteUtil.printHexString(InputReport));
                if (InputReport[0] == (byte) 105 && InputReport[1] == (byte) 134) {
                    this.writeFile("NfccallbacksousbWrite11 error with 69 86");
                    ByteUtil.setByteValue(InputReportback);
                    ret = 1;
                    errorFlag = ERROR_6986;
                }
                if (InputReport[0] == (byte) 105 && InputReport[1] == (byte) 130) {
                    this.writeFile("NfccallbacksousbWrite11 error with 69 82");
                    ByteUtil.setByteValue(InputReportback);
                    ret = 1;
                    errorFlag = ERROR_6982;
                }

            } catch (TagLostException e) {
                this.writeFile("NfccallbacksousbWrite11 error with TagLostException");
                e.printStackTrace();
                ByteUtil.setByteValue(InputReport);
                errorFlag = ERROR_TAGLOST;
            } catch (NullPointerException e) {
                this.writeFile("NfccallbacksousbWrite11 error with NullPointerException");
                e.printStackTrace();
                ByteUtil.setByteValue(InputReport);
                errorFlag = ERROR_NULL;
            } catch (IOException e) {
                this.writeFile("NfccallbacksousbWrite11 error with IOException");
                e.printStackTrace();
                ByteUtil.setByteValue(InputReport);
                errorFlag = ERROR_IO;
            }
        }
        if (ret == 1) {
            return InputReportback;
        } else {
            return InputReport;
        }
    }

    /**
     * NFC:通讯回调方法
     *
     * @return 固定的应答数据，卡片断开时为重置后的数据
     */
    private byte[] NfccallbacksousbRead(byte[] Check) {
        this.writeFile("enter NfccallbacksousbRead");
        int len = (Check[3] & 0xff);
        // hid输出
        byte[] inpara = new byte[len];
        for (int i = 0; i < len; i++) {
            inpara[i] = Check[4 + i];
        }
        byte[] InputReport = new byte[65];
        // A lost tag sets isConntected to false and returns the buffer after
        // ByteUtil.setByteValue.
        if (!isodep.isConnected()) {
            isConntected = false;
            ByteUtil.setByteValue(InputReport);
        } else {
            try {
                // The card is not contacted here; the reply is a fixed 65-byte buffer that begins
                // D1 03 86 0C and is zero after that, with 03 as the success status.
                InputReport[0] = (byte) 209;
                InputReport[1] = (byte) 0x03;//03（成功）05（命令不支持）06（参数错误）08（未认证）0e（通讯错误）
                InputReport[2] = (byte) 134;
                InputReport[3] = 0x0C;
            } catch (NullPointerException e) {
                this.writeFile("NfccallbacksousbRead error with NullPointerException");
                e.printStackTrace();
                ByteUtil.setByteValue(InputReport);

            }
        }
        this.writeFile("NfccallbacksousbRead InputReport=" + ByteUtil.printHexString(InputReport));
        return InputReport;
    }


    /**
     * Gives the native side the current wall-clock time in milliseconds; Check has no effect on
     * the result.
     */
    private long Nfccallbackgetcurrentmtime(byte[] Check) {
        return System.currentTimeMillis();
    }

    /**
     * Debug trace of each step through LOGUtil.writeLOG.
     */
    private void writeFile(String text) {
        LOGUtil.writeLOG(text);
    }

    /**
     * One summary line per read through LOGUtil.writeResultLog, holding the elapsed time and the
     * outcome.
     */
    private void writeResultFile(String logStr){
        LOGUtil.writeResultLog(logStr);
    }

}
