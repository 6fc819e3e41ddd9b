/*
 * Runs MasterServer.start on a daemon thread and checks its console output: System.out is
 * redirected into a buffer that is polled for expected lines. One client sends two strings and a
 * second client sends one. The test then counts the accept lines, and stdout is restored
 * afterwards.
 */
package com.fenverio.server;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MasterServerTest {

    /**
     * Written by the server thread through the redirected System.out and read here with toString.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private void awaitPrinted(String line) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s. On failure the message includes everything printed so
        // far.
        while (!this.printed.toString().contains(line)) {
            if (System.currentTimeMillis() > deadline) {
                fail("not printed within 5 s: " + line + "\nprinted:\n" + this.printed);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void startPrintsEachEvent() throws Exception {
        int port = InetServerTest.freePort();
        PrintStream stdout = System.out;
        // With autoflush on, each println reaches the buffer at once.
        System.setOut(new PrintStream(this.printed, true));
        try {
            InetServerTest.runDaemon(() -> {
                try {
                    MasterServer.start(port);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            });
            this.awaitPrinted("Server said start");

            try (Socket client = InetServerTest.connect(port)) {
                client.getOutputStream().write("hello".getBytes("UTF-8"));
                this.awaitPrinted("Server read string 'hello'");
                client.getOutputStream().write("second".getBytes("UTF-8"));
                this.awaitPrinted("Server read string 'second'");
            }
            try (Socket client = InetServerTest.connect(port)) {
                client.getOutputStream().write("third".getBytes("UTF-8"));
                this.awaitPrinted("Server read string 'third'");
            }
            // n matches split the text into n+1 pieces, so this counts the accept lines: one for
            // each of the two connections.
            assertEquals(2, this.printed.toString().split("Server said 'AcceptClient' for client").length - 1);
        }
        finally {
            // Restored in finally so that later tests print to the real console.
            System.setOut(stdout);
        }
    }
}
