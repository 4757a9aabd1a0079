/*
 * Stand-in for the remote decoding server that the readers' native libraries talk to. The real server
 * can't be had. This one listens on a loopback port it picks, reads the licence bytes of each request
 * and refuses every licence: it always answers -1000 (unauthorised). It accepts no licence and decodes
 * no card.
 *
 * Wire format of this stand-in: a request is a 4-byte big-endian length and that many licence bytes;
 * the answer is a 4-byte big-endian code. A connection may carry any number of requests.
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DecodingServer implements Closeable {

    /** The server's answer to a licence it does not accept. */
    public static final int UNAUTHORISED = -1000;

    private final ServerSocket serverSocket;

    public DecodingServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "decoding-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "decoding-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] licence = new byte[in.readInt()];
                in.readFully(licence);
                out.writeInt(UNAUTHORISED);
                out.flush();
            }
        } catch (IOException endOfSession) {
            // the client closed the connection
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    /**
     * Client side, used by the native stand-ins: opens a connection to ip:port and returns a positive
     * session id (the connection's local port), or 0 when the server can't be reached.
     */
    public static int openSession(String ip, int port) {
        try (Socket socket = connect(ip, port)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Client side: sends the licence to ip:port and returns the server's answer, or 0 when the server
     * can't be reached.
     */
    public static int sendLicence(String ip, int port, byte[] licence) {
        try (Socket socket = connect(ip, port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(licence.length);
            out.write(licence);
            out.flush();
            return new DataInputStream(socket.getInputStream()).readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    private static Socket connect(String ip, int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(ip, port), 5000);
        socket.setSoTimeout(5000);
        return socket;
    }
}
