/*
 * Holds one static status value that ServiceBase reads and writes as a set of bit flags.
 */
package com.privino.connector.core;

class ConnectorState {
    public static int state = 0;
}
