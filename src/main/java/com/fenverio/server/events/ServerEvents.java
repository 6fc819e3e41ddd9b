/*
 * Callbacks that InetServer calls at start, stop, accept, close, read and failure points; the
 * client arguments are SelectionKeys.
 */
package com.fenverio.server.events;

import com.fenverio.server.exceptions.ServerException;

import java.nio.channels.SelectionKey;

public interface ServerEvents {

    void onRead(byte[] data);

    void onWrite(byte[] data);

    void onStart();

    void onStop();

    void onAcceptClient(Object client);

    void onCloseClient(Object client);

    void onServerException(ServerException e);

    void onUnhandledException(Exception e);

    void onKeyIsValid(SelectionKey key);

}
