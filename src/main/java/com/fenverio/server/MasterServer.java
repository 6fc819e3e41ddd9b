/*
 * Wires an InetServer on the given port to a set of event handlers that log to the console, and
 * runs it on the calling thread, so start blocks until the server loop ends. Each handler only
 * prints; none answers clients or changes server state.
 */
package com.fenverio.server;

import com.fenverio.server.events.ServerEvents;
import com.fenverio.server.exceptions.ErrorUtils;
import com.fenverio.server.exceptions.ServerException;

import java.nio.channels.SelectionKey;

public final class MasterServer {


    static public void start(int port) throws ServerException {

        // Constructing opens the selector, and a failure there is thrown from start as
        // ServerException; failures after run begins are printed by run instead.
        InetServer server = new InetServer(port);

        server.serverEvents = new ServerEvents() {

            @Override
            public void onRead(byte[] data) {

                // Data is null when the client reached end of stream, so nothing is printed for a
                // disconnect.
                if (null != data) {

                    System.out.println("!!!");
                    // Decodes with the platform default charset; invalid byte sequences become
                    // replacement characters.
                    String str = new String(data);

                    System.out.printf("Server read string '%s'" + System.lineSeparator(), str);
                }
            }

            @Override
            public void onWrite(byte[] data) {

                if (null != data) {

                    System.out.printf("Server wrote data L='%d'" + System.lineSeparator(), data.length);
                }
            }

            @Override
            public void onStart() {

                System.out.println("Server said start");
            }

            @Override
            public void onStop() {

                System.out.println("Server said stop");
            }

            @Override
            public void onAcceptClient(Object client) {

                if (null != client) {

                    // client is the SelectionKey, so the printed text is the key's toString.
                    System.out.printf("Server said '%s' for client '%s'" + System.lineSeparator(), "AcceptClient", client);
                }
            }

            @Override
            public void onCloseClient(Object client) {

                if (null != client) {

                    System.out.printf("Server said '%s' for client '%s'" + System.lineSeparator(), "CloseClient", client);
                }
            }

            @Override
            public void onServerException(ServerException e) {

                System.out.println(e.toString());
            }

            @Override
            public void onUnhandledException(Exception e) {

                System.out.println(e.getMessage());
                System.out.println(ErrorUtils.getStackTrace(e));
            }

            @Override
            public void onKeyIsValid(SelectionKey key) {

                if  (null != key) {

                    // Called for keys that are no longer valid; the key's toString is printed.
                    System.out.printf("Server said '%s' for client '%s'" + System.lineSeparator(), "KeyIsValid", key);
                }
            }
        };

        server.run();
    }
}
