/*
 * Tests LOGUtil, whose static state is driven by command codes passed to receiveDictate. OPEN_LOG
 * and CLOSE_LOG switch writeLOG on and off. The DELETE commands remove the record or result file.
 * READ commands return the first page of a file, and PAGE_DOWN and PAGE_UP move between pages.
 * Refusals come back as the strings "-1", "-2" and "-3". The state is shared across tests and
 * survives between them, so every test starts from the cleanup in clean.
 */
package com.solsatec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LOGUtilTest {

    private File record;
    private File result;

    /**
     * Deleting both logs and ending with logging closed makes each test independent of run order.
     * logSwitchAndResultLog relies on the closed state so that "off-before" is dropped.
     */
    @Before
    public void clean() {
        LOGUtil.receiveDictate(LOGUtil.DELETE_RECORD_LOG);
        LOGUtil.receiveDictate(LOGUtil.DELETE_RESULT_LOG);
        record = new File(LOGUtil.getFilePath());
        result = new File(LOGUtil.getRootPath(), "solsatecReadResult.txt");
        LOGUtil.receiveDictate(LOGUtil.CLOSE_LOG);
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** writeLOG writes only while logging is on; the result log is written either way. */
    @Test
    public void logSwitchAndResultLog() throws Exception {
        LOGUtil.writeLOG("off-before");
        LOGUtil.receiveDictate(LOGUtil.OPEN_LOG);
        LOGUtil.writeLOG("on");
        LOGUtil.receiveDictate(LOGUtil.CLOSE_LOG);
        LOGUtil.writeLOG("off-after");
        LOGUtil.writeResultLog("result");

        String text = read(record);
        assertEquals(1, text.split("\n").length);
        // Each record line is a timestamp with millisecond precision after a colon, then one or
        // more spaces, then the text, ending with a bare "\n".
        assertTrue(text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} +on\n"));
        // The result log was written while logging was closed, so writeResultLog ignores the
        // switch.
        assertTrue(read(result).endsWith(" result\n"));
    }

    /**
     * Pages come back with "\r\n" line ends, unlike the "\n" in the file. For example, page 2 of
     * 1200 lines must hold 500 lines, from line501 to line1000.
     */
    private void assertPage(String text, int page, int first, int last) {
        assertEquals(page, LOGUtil.getCurrPage());
        assertTrue(text.endsWith("\r\n"));
        String[] lines = text.split("\r\n");
        assertEquals(last - first + 1, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" line" + first));
        assertTrue(lines[lines.length - 1].endsWith(" line" + last));
    }

    /** Paging before any read, the whole 1200-line paging sequence, then a file over 10 MB. */
    @Test
    public void pagesThroughRecordLog() throws Exception {
        // Clearing the private static currFile through reflection reproduces the state before any
        // READ command. In that state PAGE_DOWN answers "-3" and PAGE_UP answers "-2".
        ReflectionHelpers.setStaticField(LOGUtil.class, "currFile", null); // as before any read command
        assertEquals("-3", LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN));
        assertEquals("-2", LOGUtil.receiveDictate(LOGUtil.PAGE_UP));

        LOGUtil.receiveDictate(LOGUtil.OPEN_LOG);
        for (int i = 1; i <= 1200; i++) {
            LOGUtil.writeLOG("line" + i);
        }
        LOGUtil.receiveDictate(LOGUtil.CLOSE_LOG);

        // Pages hold 500 lines, so 1200 lines make 3 pages of 500, 500 and 200.
        assertPage(LOGUtil.receiveDictate(LOGUtil.READ_RECORD_LOG), 1, 1, 500);
        assertEquals(3, LOGUtil.getPages());
        assertPage(LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN), 2, 501, 1000);
        assertPage(LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN), 3, 1001, 1200);
        assertEquals("-3", LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN));
        // After the refused PAGE_DOWN, PAGE_UP shows page 3 again rather than page 2. Likewise,
        // after the refused PAGE_UP, PAGE_DOWN shows page 1.
        assertPage(LOGUtil.receiveDictate(LOGUtil.PAGE_UP), 3, 1001, 1200);
        assertPage(LOGUtil.receiveDictate(LOGUtil.PAGE_UP), 2, 501, 1000);
        assertPage(LOGUtil.receiveDictate(LOGUtil.PAGE_UP), 1, 1, 500);
        assertEquals("-2", LOGUtil.receiveDictate(LOGUtil.PAGE_UP));
        assertPage(LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN), 1, 1, 500);

        try (RandomAccessFile big = new RandomAccessFile(result, "rw")) {
            // setLength pads the result file with zeros to 11 MB, past the 10 MB that
            // READ_RESULT_LOG refuses with "-1".
            big.setLength(11L * 1024 * 1024);
        }
        assertEquals("-1", LOGUtil.receiveDictate(LOGUtil.READ_RESULT_LOG));
        LOGUtil.receiveDictate(LOGUtil.DELETE_RESULT_LOG);
    }

    /** The delete commands remove their file; the paths name the solsatec folder. */
    @Test
    public void deletesAndPaths() {
        LOGUtil.receiveDictate(LOGUtil.OPEN_LOG);
        LOGUtil.writeLOG("x");
        LOGUtil.writeResultLog("y");
        // writeLOG needed OPEN_LOG first; writeResultLog did not.
        assertTrue(record.exists() && result.exists());

        LOGUtil.receiveDictate(LOGUtil.DELETE_RECORD_LOG);
        assertFalse(record.exists());
        assertTrue(result.exists());
        LOGUtil.receiveDictate(LOGUtil.DELETE_RESULT_LOG);
        assertFalse(result.exists());

        // The paths are built with "/" separators, and the record file sits directly under the
        // root.
        assertTrue(LOGUtil.getRootPath().endsWith("/solsatec"));
        assertEquals(LOGUtil.getRootPath() + "/solsatecReadRecord.txt", LOGUtil.getFilePath());
    }
}
