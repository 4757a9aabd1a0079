/*
 * Stand-in for the native library newbtjni of BluetoothReader, which can't be had: a Robolectric shadow
 * that supplies the natives a read calls up to and at the licence exchange, over a real TCP connection
 * to the decoding server at the reader's ip and port (see DecodingServer).
 */
package stubs;

import com.solsatec.YSBluetoothCardReader.BluetoothReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(BluetoothReader.class)
public class ShadowBluetoothReader {

    /** 0 when the server can't be reached, else a positive session id. */
    @Implementation
    protected int BTcallJNIBeginconnectprocess(String szip, int mport) {
        return DecodingServer.openSession(szip, mport);
    }

    /** 0 when the server can't be reached, else a positive session id. */
    @Implementation
    protected int BTcallJNIserviceprocess(String szip, int mport) {
        return DecodingServer.openSession(szip, mport);
    }

    /** Sends Licensedata; returns the server's answer as its 4 bytes (0 when it can't be reached). */
    @Implementation
    protected byte[] BTPROfirstprocess(String szip, int mport, byte[] Licensedata, String appPath,
            int M_MAXPHONE, int mif, String szimei, String szmask1, String szmask2, String szmask3,
            String szmask4, String szmask5, String szmask6, int imaxwaittimes) {
        return ByteBuffer.allocate(4).putInt(DecodingServer.sendLicence(szip, mport, Licensedata)).array();
    }
}
