/*
 * Tests DataUtil against hand-built inputs in a temporary folder. getData takes a reply whose
 * first byte is followed by fixed-width UTF-16LE text fields, copies them into an IdentityCard,
 * writes the trailing bytes as a photo file under the given root and sets photoPath to it; a
 * 100-byte all-zero reply gives null. getTempInput reads license.dat from the folder set by
 * initImagePath, and gives an empty array when that file is absent.
 */
package com.solsatec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ivsign.android.IDCReader.IdentityCard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class DataUtilTest {

    /**
     * TemporaryFolder makes a fresh directory for each test and deletes it afterwards, so a photo
     * or license.dat from one test never reaches another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] field(String text, int size) {
        // Arrays.copyOf pads with zero bytes up to size. For example, "张三" becomes 4 bytes plus 26
        // zeros in a 30-byte field, so getData must drop the trailing zero characters to give back
        // the bare text.
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_16LE), size);
    }

    /** The card's fixed text layout after byte 0, then the photo saved under rootPath. */
    @Test
    public void parsesReplyIntoCard() throws Exception {
        String[] values = {"张三", "1", "01", "19900101", "北京市", "110101199001011234", "公安局", "20200101", "20300101", ""};
        // The widths add up to 256, so the text occupies bytes 1 to 256 and the photo starts at
        // byte 257. The last field is written empty and never checked.
        int[] sizes = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36};
        java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
        reply.write(1);
        for (int i = 0; i < sizes.length; i++) {
            reply.write(field(values[i], sizes[i]));
        }
        // These three bytes follow the text block and must come back unchanged as the photo file's
        // whole content.
        reply.write(new byte[] {7, 7, 7});

        IdentityCard card = DataUtil.getData(reply.toByteArray(), folder.getRoot().getPath(), "AB");
        assertEquals("张三", card.name);
        assertEquals("1", card.sex);
        assertEquals("01", card.nation);
        assertEquals("19900101", card.birthDate);
        assertEquals("北京市", card.address);
        assertEquals("110101199001011234", card.idNumber);
        assertEquals("公安局", card.authority);
        assertEquals("20200101", card.validFrom);
        assertEquals("20300101", card.validTo);
        assertEquals("AB", card.dnCode);
        assertArrayEquals(new byte[] {7, 7, 7}, Files.readAllBytes(new File(card.photoPath).toPath()));

        // The same root is reused here, but only the null result is checked; nothing is said about
        // files written for this reply.
        assertNull(DataUtil.getData(new byte[100], folder.getRoot().getPath(), "AB"));
    }

    /** The licence sent to the server is license.dat in the app's folder, or nothing. */
    @Test
    public void licenceIsLicenseDatOrEmpty() throws Exception {
        DataUtil.initImagePath(folder.getRoot().getPath());
        // Before license.dat exists the result is an empty array, not null.
        assertEquals(0, DataUtil.getTempInput().length);
        Files.write(new File(folder.getRoot(), "license.dat").toPath(), new byte[] {5, 6});
        assertArrayEquals(new byte[] {5, 6}, DataUtil.getTempInput());
    }
}
