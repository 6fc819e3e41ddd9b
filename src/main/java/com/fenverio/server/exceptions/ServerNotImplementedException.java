/*
 * Wraps an error for a selected key whose ready operation has no handler; error code 10003.
 */
package com.fenverio.server.exceptions;

public class ServerNotImplementedException extends ServerException {

    public ServerNotImplementedException(Exception ex) {
        super(ex);
    }

    @Override
    public int getErrorCode() {
        return 10003;
    }
}
