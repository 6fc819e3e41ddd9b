/*
 * Abstract base for a server that run() starts on the calling thread. Subclasses supply start and
 * stop, plus accept, close, read and write for each client, with clients passed as untyped
 * objects.
 */
package com.fenverio.server;

import com.fenverio.server.exceptions.ServerException;

public abstract class BaseServer implements Runnable {


    // region "region props"
    protected int getReadBufferCapacity() {
        // 16 * 1024 = 16384 bytes; InetServer allocates a new read buffer of this size on each
        // read, so one read returns at most this many bytes.
        return 16 * 1024;
    }

    protected int getWriteBufferCapacity() {
        return 16 * 1024;
    }
    // endregion "region props"


    // region "region unimplemented"
    abstract protected void startServer() throws ServerException;

    abstract public void stopServer() throws ServerException;

    abstract protected void acceptClient(Object client) throws ServerException;

    abstract protected void closeClient(Object client) throws ServerException;

    abstract protected byte[] readData(Object client) throws ServerException;

    abstract protected void writeData(Object client, byte[] data) throws ServerException;
    // endregion "region unimplemented"


    // region "region inherited"
    @Override
    public void run() {

        try {
            this.startServer();
        }
        catch (ServerException serverException) {
            // A failure to start, or an I/O failure that escapes the loop, ends run here after the
            // stack trace is printed; nothing is rethrown to the caller.
            serverException.printStackTrace();
        }
    }
    // endregion "region inherited"

}
