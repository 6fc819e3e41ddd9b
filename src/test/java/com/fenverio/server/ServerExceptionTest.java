/*
 * Checks that an IOServerException's text is its code, a colon, the cause's message, a line
 * separator and the cause's stack trace from ErrorUtils. It also checks that getTargetTrace
 * returns the cause's trace.
 */
package com.fenverio.server;

import com.fenverio.server.exceptions.ErrorUtils;
import com.fenverio.server.exceptions.IOServerException;
import com.fenverio.server.exceptions.ServerException;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ServerExceptionTest {

    @Test
    public void describesAndTracesTheWrappedException() {
        IOException cause = new IOException("Connection reset");
        ServerException wrapping = new IOServerException(cause);

        assertEquals("10001: Connection reset" + System.lineSeparator() + ErrorUtils.getStackTrace(cause),
                wrapping.toString());
        assertArrayEquals(cause.getStackTrace(), wrapping.getTargetTrace());

        // With no cause, getTargetTrace falls back to the exception's own trace.
        ServerException bare = new IOServerException(null);
        assertArrayEquals(bare.getStackTrace(), bare.getTargetTrace());
    }
}
