/*
 * Base for a server tied to a ConnectorWorker; subclasses supply starting and stopping, OBEX on
 * and off control, and the file service port.
 */
package com.privino.connector.core;

abstract class ServerBase {
    ConnectorWorker mConnectorWorker;
    ServerBase(ConnectorWorker connectorWorker){
        mConnectorWorker=connectorWorker;
    }
    ConnectorWorker getConnectorWorker(){return mConnectorWorker;}
    abstract void start();
    abstract int getFileServicePort();
    abstract void startObex();
    abstract void stopObex();
    abstract void stop();
}
