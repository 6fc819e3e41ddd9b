/*
 * Entry point that starts the master server on port 8888 and blocks there.
 */
package com.fenverio.server;

import com.fenverio.server.exceptions.ServerException;

public class Main {

    public static void main(String[] args) throws ServerException {
        MasterServer.start(8888);
    }
}
