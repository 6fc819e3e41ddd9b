/*
 * Base for server errors that keep the cause in their own field instead of passing it to
 * Exception, so getCause and this object's own message are null.
 */
package com.fenverio.server.exceptions;

public abstract class ServerException extends Exception {

    private Exception targetException;

    public abstract int getErrorCode();

    public ServerException(Exception ex) {
        this.targetException = ex;
    }

    @Override
    public String toString() {

        String message = null != this.targetException ?
                this.targetException.getMessage() : this.getMessage();

        // For example, an IOServerException wrapping "Connection reset" gives "10001: Connection
        // reset" followed by the cause's stack trace.
        message = this.getErrorCode() + ": " + message;

        if (null != this.targetException) {
            message +=  System.lineSeparator() +
                    ErrorUtils.getStackTrace(this.targetException);
        }

        return message;
    }

    public StackTraceElement[] getTargetTrace() {

        // Falls back to this exception's own trace when no cause was given.
        return null != this.targetException ?
                this.targetException.getStackTrace() : this.getStackTrace();
    }
}
