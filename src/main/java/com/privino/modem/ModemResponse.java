/*
 * Per-command state shared by both threads: the sent command, up to two reply lines, and whether
 * an empty line arrived.
 */
package com.privino.modem;

class ModemResponse {
    String requerst;
    String response1;
    String response2;
    boolean emptyLine;
    
    void clear(String request)
    {
        requerst = request;
        response1 = null;
        response2 = null;
        emptyLine = false;
    }
}
