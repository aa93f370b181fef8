package com.privino.connector;

/**
 * Holds no state or behavior.
 */
class ConnectorLibHandler {

}
