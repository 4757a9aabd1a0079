/*
 * Stand-in for the native library newotgjni of OTGCardReader, which can't be had: a Robolectric shadow
 * that supplies the natives a read calls up to and at the licence exchange, over a real TCP connection
 * to the decoding server at the reader's ip and port (see DecodingServer).
 */
package stubs;

import com.solsatec.YSOtgCardReader.OTGCardReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OTGCardReader.class)
public class ShadowOTGCardReader {

    /** 0 when the server can't be reached, else a positive session id. */
    @Implementation
    protected int OTGcallJNIconnectprocess(String Ipname, int port, byte[] datafilecontent,
            String datatemp, String friendusername, String imeistr) {
        return DecodingServer.openSession(Ipname, port);
    }

    /** Sends the licence (the third argument); 0 when it is refused or the server can't be reached. */
    @Implementation
    protected int OTGcallJNIfirstprocess(String recvdata, int namelen, byte[] deviceinfo,
            String datafilecontent, int datafilelen, int fp, String ipname, String currentuserid,
            String friendusername, String dncode, String imeistr, String voicei, String ispcompanyi,
            int datenumbi) {
        int answer = DecodingServer.sendLicence(recvdata, namelen, deviceinfo);
        return answer > 0 ? answer : 0;
    }
}
