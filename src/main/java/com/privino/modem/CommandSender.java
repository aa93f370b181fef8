/*
 * Runnable that sends AT+CGSN once through the given Modem when run, printing the stack trace of
 * any I/O failure.
 */
package com.privino.modem;

import java.io.IOException;

class CommandSender 
    implements Runnable
{
    Modem mModem;
    public CommandSender(Modem modem)
    {
        mModem = modem;
    }

    
    @Override
    public void run() 
    {
        try {
            mModem.AtCommand("AT", "+CGSN");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
