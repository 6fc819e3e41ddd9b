/*
 * Renders a throwable's stack trace as a string by printing it into a StringWriter.
 */
package com.fenverio.server.exceptions;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ErrorUtils {

    public static String getStackTrace(final Throwable aThrowable) {
        final Writer result = new StringWriter();
        try {
            final PrintWriter printWriter = new PrintWriter(result);
            try {
                aThrowable.printStackTrace(printWriter);
                 // The text is taken before the finally blocks close the writers; closing a
                 // StringWriter has no effect, but it declares IOException, hence the inner catch.
                 return result.toString();
            }
            finally {
                printWriter.close();
            }
        } finally {
            try {
                result.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
