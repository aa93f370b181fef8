package com.privino.connector;

/**
 * Has no members.
 */
public class ConnectorWorkerForActivity {
}
