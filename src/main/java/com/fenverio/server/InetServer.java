/*
 * Single-threaded non-blocking TCP server built on one NIO Selector. The constructor opens the
 * selector; startServer binds a listening channel and then loops on select, sending each ready key
 * to acceptClient, closeClient, readData or writeData. Accepted clients are registered for reads,
 * and each read result goes to serverEvents.onRead. Any exception thrown while a key is handled
 * closes that key's channel and is reported through serverEvents, and the loop moves on to the
 * next key. serverEvents may be null, in which case every callback is skipped.
 */
package com.fenverio.server;

import com.fenverio.server.events.ServerEvents;
import com.fenverio.server.exceptions.ClosedChannelServerException;
import com.fenverio.server.exceptions.IOServerException;
import com.fenverio.server.exceptions.ServerException;
import com.fenverio.server.exceptions.ServerNotImplementedException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class InetServer extends BaseServer {


    // region "region fields"
    protected ServerSocketChannel serverChannel;
    /**
     * Shared by the listening channel and every accepted client; stopServer closes it.
     */
    protected Selector selector;
    public int port;
    /**
     * Set by the caller before run(), since startServer reads it on each event.
     */
    public ServerEvents serverEvents;
    // endregion "region fields"


    // region "region con-tor"
    public InetServer(int port) throws ServerException {

        this.port = port;

        try {
            // Opened here, so a selector failure surfaces from the constructor as
            // IOServerException before run is ever called.
            this.selector = SelectorProvider.provider().openSelector();
        }
        catch (IOException ioException) {

            throw new IOServerException(ioException);
        }
    }
    // endregion "region con-tor"


    // region "region start stop"
    @Override
    protected void startServer() throws ServerException {

        try {

            // region "region service"
            this.serverChannel = ServerSocketChannel.open();
            // Non-blocking mode must be set before register, otherwise register throws
            // IllegalBlockingModeException.
            this.serverChannel.configureBlocking(false);
            this.serverChannel.register(this.selector, SelectionKey.OP_ACCEPT);

            // Binds on all local addresses; a port already in use fails here with an IOException,
            // which is wrapped into IOServerException.
            this.serverChannel.socket().bind(new InetSocketAddress(this.port));
            // endregion "region service"


            // event start server
            if (null != this.serverEvents) {
                this.serverEvents.onStart();
            }


            // while runtime cycle
            while (this.selector.select() > -1) {

                Iterator<SelectionKey> iterSelectedKeys = this.selector.selectedKeys().iterator();

                while (iterSelectedKeys.hasNext()) {

                    SelectionKey serviceKey = iterSelectedKeys.next();
                    // The selector never clears its selected set on its own; without this remove,
                    // the same key would be handled again on the next pass.
                    iterSelectedKeys.remove();

                    // key is canceled flag...
                    if (!serviceKey.isValid()) {

                        // fire key is invalid
                        if (null != this.serverEvents) {
                            // Cancelled keys are only reported; nothing else is done with them.
                            this.serverEvents.onKeyIsValid(serviceKey);
                        }
                    }
                    else {

                        try {

                            // The branches form an else-if chain, so a key ready for several
                            // operations gets only one handled per pass and is selected again
                            // later while still ready.
                            if (serviceKey.isAcceptable()) {
                                this.acceptClient(serviceKey);
                            }
                            else if (serviceKey.isConnectable()) {
                                this.closeClient(serviceKey);
                            }
                            else if (serviceKey.isReadable()) {

                                byte[] buff = this.readData(serviceKey);

                                // fire event
                                if (null != this.serverEvents) {
                                    this.serverEvents.onRead(buff);
                                }
                            }
                            else if (serviceKey.isWritable()) {
                                // Keys reach this branch only after closeClient has switched their
                                // interest to writing; writeData receives null data.
                                this.writeData(serviceKey, null);
                            }
                            else {
                                // ServerNotImplementedException is a ServerException, so the catch
                                // just below closes the key and sends it to onServerException.
                                throw new ServerNotImplementedException(new NotImplementedException());
                            }
                        }
                        catch (ServerException e) {

                            // close client connection
                            closeKey(serviceKey);

                            // fire exception event
                            if (null != this.serverEvents) {
                                this.serverEvents.onServerException(e);
                            }

                        }
                        catch (Exception e) {

                            // close client connection
                            closeKey(serviceKey);

                            // fire unhandled exception event
                            if (null != this.serverEvents) {
                                // Runtime exceptions from handlers or from event callbacks called
                                // inside them land here; the loop then continues with the next
                                // key.
                                this.serverEvents.onUnhandledException(e);
                            }
                        }
                    }

                }
            }
        }
        catch (IOException ioException) {
            // Also reached when closeKey inside a handler's catch throws; that ends the loop, and
            // run prints the error.
            throw new IOServerException(ioException);
        }
    }

    @Override
    public void stopServer() throws ServerException {

        try {

            // Requires startServer to have run, because serverChannel is null before that. Each
            // close is skipped if already done, so a second stop only fires onStop again.
            if (this.serverChannel.isOpen()) {
                this.serverChannel.close();
            }

            if (this.selector.isOpen()) {
                // Closing the selector deregisters all client keys, but the client channels
                // themselves are not closed here.
                this.selector.close();
            }

            // event stop server
            if (null != this.serverEvents) {
                this.serverEvents.onStop();
            }

        }
        catch (IOException ioException) {
            throw new IOServerException(ioException);
        }
    }
    // endregion "region start stop"


    // region "region client action"
    @Override
    protected void acceptClient(Object client) throws ServerException {

        // The listening channel's key; onAcceptClient gets the new client's key.
        SelectionKey serviceKey = (SelectionKey) client;
        // Only the listening channel registers OP_ACCEPT, so this cast holds for every key routed
        // here.
        ServerSocketChannel sockChannel = (ServerSocketChannel)serviceKey.channel();
        SocketChannel clientChannel = null;

        try {

            clientChannel = sockChannel.accept();
            // Null when no connection is pending any more.
            if (null == clientChannel) {
                return;
            }
            clientChannel.configureBlocking(false);

        }
        catch (IOException ioException) {

            throw new IOServerException(ioException);
        }

        try {
            // With read interest only, the selector wakes for this client on incoming data or end
            // of stream.
            clientChannel.register(this.selector, SelectionKey.OP_READ);
        }
        catch (ClosedChannelException ce) {

            throw new ClosedChannelServerException(ce);
        }

        // fire client connected event
        if (null != this.serverEvents) {
            // keyFor returns the key created by the register call just above.
            this.serverEvents.onAcceptClient(clientChannel.keyFor(this.selector));
        }
    }

    @Override
    protected void closeClient(Object client) throws ServerException {

        SelectionKey serviceKey = (SelectionKey) client;
        // The cast requires the key's channel to be a SocketChannel.
        SocketChannel clientChannel = (SocketChannel) serviceKey.channel();

        try {
            // finishConnect completes a pending non-blocking connect or throws IOException if it
            // failed. After it, interest switches to writing only, so this key stops being
            // selected for reads.
            clientChannel.finishConnect();
        }
        catch (IOException e) {

            throw new IOServerException(e);
        }

        serviceKey.interestOps(SelectionKey.OP_WRITE);

        // fire server close client event
        if (null != this.serverEvents) {
            // The event receives the SelectionKey, not the channel.
            this.serverEvents.onCloseClient(client);
        }
    }

    @Override
    protected byte[] readData(Object client) throws ServerException {

        SelectionKey serviceKey = (SelectionKey) client;
        SocketChannel clientChannel = (SocketChannel) serviceKey.channel();

        // A message longer than the capacity stays in the socket and arrives over several reads,
        // each passed to onRead separately.
        ByteBuffer bufferReader = ByteBuffer.allocate(this.getReadBufferCapacity());
        int countSize = -1;

        try {

            // In non-blocking mode read returns 0 when no bytes are waiting, which yields an empty
            // array rather than null.
            countSize = clientChannel.read(bufferReader);

            // -1 marks end of stream; the key is cancelled, the channel closed, null goes to onRead.
            if (countSize == -1) {
                closeKey(serviceKey);
                return null;
            }
        }
        catch (IOException e) {

            throw new IOServerException(e);
        }

        byte[] buff = new byte[countSize];
        // The buffer was filled from position 0, so copying countSize bytes from offset 0 is
        // exact; for example, a client sending "hi" gives countSize 2 and a 2-byte array, while
        // the 16384-byte backing array is dropped.
        System.arraycopy(bufferReader.array(), 0, buff, 0, countSize);

        return buff;
    }

    @Override
    protected void writeData(Object client, byte[] data) throws ServerException {

        throw new NotImplementedException();
    }

    /**
     * cancel removes the key from the selector on its next select, and close then releases the
     * socket; only close can throw, and its IOException goes to the caller.
     */
    private void closeKey(SelectionKey tcpKey) throws IOException {

        // The listening channel stays open and registered when accepting a client fails.
        if (null == tcpKey || tcpKey.channel() == this.serverChannel) {
            return;
        }

        tcpKey.cancel();
        tcpKey.channel().close();
    }
    // endregion "region client action"

}
