/*
 * Test helper that stands in for the app: readers post to handler, which runs on its own
 * HandlerThread and queues a copy of each message. next and expectError take those messages in
 * order, wait up to 30 seconds each and assert each what. The static helpers poll the result log
 * file and check Btread's timeout on a loopback socket pair.
 */
package com.solsatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.solsatec.util.LOGUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntBiFunction;

/** The app's side of a reader: a Handler on its own thread that keeps every message it gets. */
public class Inbox {

    /**
     * Filled on the handler thread and drained on the test thread; the blocking queue lets the
     * test thread wait for what the handler thread adds.
     */
    private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    public final Handler handler;

    public Inbox() {
        HandlerThread thread = new HandlerThread("app");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the Looper recycles the original once handleMessage
                // returns, which clears its fields.
                messages.add(Message.obtain(msg));
            }
        };
    }

    /** The next message, which must have the given what. */
    public Message next(int what) throws InterruptedException {
        // poll returns null after 30 seconds, and the next line turns that into a failure naming
        // the awaited what.
        Message msg = messages.poll(30, TimeUnit.SECONDS);
        assertNotNull("no message " + what, msg);
        assertEquals(what, msg.what);
        return msg;
    }

    /** The next messages have these whats, and the last is 90000009 with this code and text. */
    public void expectError(int arg1, String text, int... whats) throws InterruptedException {
        for (int what : whats) {
            next(what);
        }
        Message error = next(90000009);
        assertEquals(arg1, error.arg1);
        assertEquals(text, error.obj);
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    /** Waits until lines were added to the result log after the given count, the last with this text. */
    public static void expectResultLine(int before, String text) throws Exception {
        List<String> log = resultLog();
        // Up to 100 tries 50 ms apart, about 5 seconds. A match needs the log to have grown past
        // before and its last line to contain text, so an older matching line is not enough.
        for (int i = 0; i < 100 && (log.size() <= before || !log.get(log.size() - 1).contains(text)); i++) {
            Thread.sleep(50);
            log = resultLog();
        }
        assertTrue(log.size() > before && log.get(log.size() - 1).contains(text));
    }

    /** A Btread on a silent socket gives -1, and a reply sent after that timeout is not taken by the abandoned read. */
    public static void expectTimeoutLeavesLateReply(ToIntBiFunction<InputStream, byte[]> btread) throws IOException {
        // Port 0 picks a free port; the client connects before accept is called, which the backlog
        // of 1 allows.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            InputStream in = socket.getInputStream();
            byte[] late = new byte[8];
            assertEquals(-1, btread.applyAsInt(in, late));
            // Written only after the first call has already returned -1.
            peer.getOutputStream().write(new byte[] {5, 6});
            assertEquals(-1, btread.applyAsInt(in, new byte[8]));
            assertArrayEquals(new byte[8], late);
        }
    }

    /** The lines of the result log, none when it does not exist. */
    public static List<String> resultLog() throws Exception {
        File file = new File(LOGUtil.getRootPath(), "solsatecReadResult.txt");
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
    }
}
