/*
 * Wraps a ClosedChannelException raised when registering a client; error code 10002.
 */
package com.fenverio.server.exceptions;

public class ClosedChannelServerException extends ServerException {

    public ClosedChannelServerException(Exception ex) {
        super(ex);
    }

    @Override
    public int getErrorCode() {
        return 10002;
    }
}
