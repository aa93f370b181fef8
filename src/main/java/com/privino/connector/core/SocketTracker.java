/*
 * Receives Closeable sockets to track, and removes them on unregister.
 */
package com.privino.connector.core;

import java.io.Closeable;

interface SocketTracker {
    void register(Closeable source);

    void unregister(Closeable source);
}
