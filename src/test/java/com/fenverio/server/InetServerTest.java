/*
 * Tests InetServer over loopback TCP on a free port, running its run loop on a daemon thread and
 * watching it through a Recorder that queues every ServerEvents callback in order. Tests read
 * events with next(), so each assertion matches the order in which the server fires them.
 * startServer must return before a client connects. The cases cover two clients in turn and a
 * stop, a port already bound, a reset client, failing accepts, and a payload larger than the read
 * buffer.
 */
package com.fenverio.server;

import com.fenverio.server.events.ServerEvents;
import com.fenverio.server.exceptions.IOServerException;
import com.fenverio.server.exceptions.ServerException;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class InetServerTest {


    // region "region helpers"
    /** Records each event in order: a name, the bytes read, or the exception. */
    static class Recorder implements ServerEvents {

        /**
         * Written from the server's loop thread by the callbacks and drained from the test thread
         * by next().
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        /**
         * Null data is stored as "eof", so a closed client can be told apart from bytes read.
         */
        public void onRead(byte[] data) { this.events.add(null != data ? data : "eof"); }
        public void onWrite(byte[] data) { this.events.add("write"); }
        public void onStart() { this.events.add("start"); }
        public void onStop() { this.events.add("stop"); }
        public void onAcceptClient(Object client) { this.events.add("accept"); }
        public void onCloseClient(Object client) { this.events.add("closeClient"); }
        /**
         * The exception itself is queued so a test can cast it and check its code or text.
         */
        public void onServerException(ServerException e) { this.events.add(e); }
        public void onUnhandledException(Exception e) { this.events.add("unhandled " + e); }
        public void onKeyIsValid(SelectionKey key) { this.events.add("invalid"); }

        Object next() throws InterruptedException {
            // A timed poll instead of take, so a missing event fails the test after 5 s instead of
            // hanging it.
            Object event = this.events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event within 5 s", event);
            return event;
        }
    }

    static int freePort() throws Exception {
        // Port 0 makes the OS choose a free port; the probe closes on return so the server can
        // bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    static Thread runDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // A daemon thread does not keep the JVM alive if a server loop never returns.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static Socket connect(int port) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // Makes a blocking read fail after 5 s instead of hanging.
        socket.setSoTimeout(5000);
        return socket;
    }

    /**
     * JUnit 4 makes a new instance for each test method, so events never carry over between tests.
     */
    private final Recorder recorder = new Recorder();
    private InetServer server;
    private Thread loop;

    private void startServer(InetServer server) throws Exception {
        this.server = server;
        // Set before the thread starts so that onStart is recorded.
        this.server.serverEvents = this.recorder;
        this.loop = runDaemon(this.server);
        // The bound-port test shows that start comes only after the bind works, so clients can
        // connect once this returns.
        assertEquals("start", this.recorder.next());
    }

    /**
     * One client yields accept, the whole text in one read, then eof after the half-close. A final
     * read of -1 shows that the server closed its side.
     */
    private void assertServes(int port, String text) throws Exception {
        try (Socket client = connect(port)) {
            client.getOutputStream().write(text.getBytes("UTF-8"));
            assertEquals("accept", this.recorder.next());
            assertArrayEquals(text.getBytes("UTF-8"), (byte[]) this.recorder.next());
            // Sends FIN but keeps input open, so the server's close can still be seen below.
            client.shutdownOutput();
            assertEquals("eof", this.recorder.next());
            assertEquals("server closed the client", -1, client.getInputStream().read());
        }
    }
    // endregion "region helpers"


    @Test
    public void embeddedServerReadsClientsUntilStopped() throws Exception {
        int port = freePort();
        this.startServer(new InetServer(port));

        // A client's close gives onRead(null), and the next client is served.
        this.assertServes(port, "hello");
        this.assertServes(port, "next client");

        // The test checks for "stop" without waiting, so onStop must fire before stopServer
        // returns.
        this.server.stopServer();
        assertTrue(this.recorder.events.contains("stop"));
        this.loop.join(5000);
        assertFalse("run thread still alive after stopServer", this.loop.isAlive());
        // A refused connection shows that the listening socket is closed.
        try (Socket late = connect(port)) {
            fail("connect accepted after stopServer");
        }
        catch (ConnectException expected) {
            // the listening socket is closed
        }
    }

    @Test
    public void startOnBoundPortReturnsWithoutStart() throws Exception {
        // Holding the port makes the server's bind fail. run() must then return within 5 s without
        // firing start.
        try (ServerSocket taken = new ServerSocket(0)) {
            InetServer server = new InetServer(taken.getLocalPort());
            server.serverEvents = this.recorder;
            Thread loop = runDaemon(server);
            loop.join(5000);
            assertFalse("run() did not return", loop.isAlive());
            assertFalse(this.recorder.events.contains("start"));
        }
    }

    @Test
    public void resetClientGivesIoErrorAndServerGoesOn() throws Exception {
        int port = freePort();
        this.startServer(new InetServer(port));
        Socket client = connect(port);
        assertEquals("accept", this.recorder.next());
        // A linger time of 0 makes close send RST instead of FIN, so the server's read fails with
        // an I/O error instead of reaching eof.
        client.setSoLinger(true, 0);
        client.close();

        // The test expects code 10001, the code that ServerExceptionTest shows for
        // IOServerException, and the next client is still served.
        ServerException error = (ServerException) this.recorder.next();
        assertEquals(10001, error.getErrorCode());
        this.assertServes(port, "after reset");
    }

    @Test
    public void failedAcceptsLeaveServerAccepting() throws Exception {
        int port = freePort();
        this.startServer(new InetServer(port) {
            int calls;

            @Override
            protected void acceptClient(Object client) throws ServerException {
                try {
                    // The first call throws before super runs. Its IOServerException reaches the
                    // recorder, whose text begins "10001: accept failed".
                    if (++this.calls == 1) {
                        // fails as accept does on an I/O error
                        throw new IOException("accept failed");
                    }
                    // Here the client is the server channel's SelectionKey. The connection left
                    // pending by call 1 is taken and closed, so super finds nothing to accept.
                    if (this.calls == 2) {
                        // takes the pending connection, so the accept below returns null
                        ((ServerSocketChannel) ((SelectionKey) client).channel()).accept().close();
                    }
                }
                catch (IOException e) {
                    throw new IOServerException(e);
                }
                super.acceptClient(client);
                // The marker follows directly after the error with no "accept" between, which
                // shows that super returned normally without a client.
                if (this.calls == 2) {
                    recorder.events.add("nothing accepted");
                }
            }
        });

        // This one connection drives both failing calls. The third call goes straight to super.
        try (Socket first = connect(port)) {
            assertTrue(this.recorder.next().toString().startsWith("10001: accept failed"));
            assertEquals("nothing accepted", this.recorder.next());
        }
        this.assertServes(port, "after failed accepts");
    }

    @Test
    public void largePayloadArrivesInBoundedReads() throws Exception {
        int port = freePort();
        this.startServer(new InetServer(port));
        byte[] payload = new byte[40000];
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(payload);

        try (Socket client = connect(port)) {
            client.getOutputStream().write(payload);
            assertEquals("accept", this.recorder.next());
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            int reads = 0;
            // Collects reads until all 40000 bytes have arrived. No read may exceed the buffer
            // capacity, and more than one read shows the payload was split.
            while (received.size() < payload.length) {
                byte[] chunk = (byte[]) this.recorder.next();
                assertTrue(chunk.length <= this.server.getReadBufferCapacity());
                received.write(chunk);
                reads++;
            }
            assertTrue(reads > 1);
            assertArrayEquals(payload, received.toByteArray());
        }
    }
}
