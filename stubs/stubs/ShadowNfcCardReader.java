/*
 * Stand-in for the native library newnfcjni of NfcCardReader, which can't be had: a Robolectric shadow
 * that supplies the natives a read calls up to and at the licence exchange. Each sends the licence to
 * the decoding server at the reader's ip and port (see DecodingServer) and returns its answer, or 0
 * when the server can't be reached.
 */
package stubs;

import com.solsatec.YSNfcCardReader.NfcCardReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NfcCardReader.class)
public class ShadowNfcCardReader {

    @Implementation
    protected int NfccallJNIconnectprocess(String thisIP, int thisport, byte[] mba, String filename,
            String device_id, String nfcid) {
        return DecodingServer.sendLicence(thisIP, thisport, mba);
    }

    @Implementation
    protected int NfcPROfirstprocess(String thisip, int thisport, byte[] mba, String filename, int icl,
            int knr, String nfcid, String temp1, String temp2, String temp3, String temp4, String temp5,
            String temp6, int M) {
        return DecodingServer.sendLicence(thisip, thisport, mba);
    }
}
