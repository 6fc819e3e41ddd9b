/*
 * Wraps any IOException from the server's channel operations; error code 10001.
 */
package com.fenverio.server.exceptions;

public class IOServerException extends ServerException {

    public IOServerException(Exception ex) {
        super(ex);
    }

    @Override
    public int getErrorCode() {
        return 10001;
    }
}
