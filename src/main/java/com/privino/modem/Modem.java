/*
 * Talks AT commands to a Bluetooth device over an RFCOMM socket and imports the messages it stores
 * into the SMS content provider. init connects and starts a reader thread (run) that splits
 * incoming bytes into lines and hands them to flushBuffer. AtCommand writes one command and waits
 * on the shared ModemResponse until flushBuffer signals the end of the reply or five seconds pass.
 * init must precede AtCommand and close must follow it; testModem and readSms do both themselves,
 * logging each step to a file in the temporary directory.
 */
package com.privino.modem;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.privino.pbapclient.ProgressHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Modem 
    implements Runnable
{
    BluetoothSocket mSocket;

    BluetoothDevice mDevice;

    ModemResponse mModemResponse;

    Thread mModemThread; 

    OutputStream mOs;

    InputStream mIs;

    StringBuilder mBuff;

    ContentResolver mContentResolver;

    FileOutputStream mDebugStream;

    public Modem(BluetoothDevice device, ContentResolver contentResolver)
    {
        mDevice = device;
        mModemResponse = new ModemResponse();
        mContentResolver = contentResolver;
    }

    public void init() throws IOException
    {
        // The log file is appended to if it already exists; log writes to it only while
        // mDebugStream is set.
        String debugFile = System.getProperty("java.io.tmpdir") + "/me_ws_log.txt";
        File file = new File(debugFile);
        mDebugStream = new FileOutputStream(file, file.exists());
            
        UUID uuid = UUID.fromString("00001103-0000-1000-8000-00805F9B34FB");
        try
        {
            mSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
            mSocket.connect();
        }
        catch (IOException ex)
        {
            // On a failed connect, both the socket and the log file are closed before the
            // exception is rethrown.
            if (mSocket != null)
                mSocket.close();
            mSocket = null;
            mDebugStream.close();
            mDebugStream = null;
            throw ex;
        }

        mOs = mSocket.getOutputStream();
        mIs = mSocket.getInputStream();
        
        // The reader thread must be running before any AtCommand, because only it wakes the
        // waiting caller.
        mModemThread = new Thread(this);
        mModemThread.start();        
    }
    
    public boolean testModem() throws IOException, InterruptedException
    {
    	boolean retVal = false;
    	init();
    	
        try
        {
        	ModemResponse mr = AtCommand("AT","+CPMS=\"ME\"");
        	
        	// Success needs at least one stored reply line; an exception or a timeout leaves
        	// false.
        	if (mr != null && mr.response1 != null)
        	{
        		 retVal = true;
        	}   	
        }
        catch (Exception ex)
        {
        }
        
        close();
        
        return retVal;
    }

    
    public void readSms(ProgressHandler progress) 
        throws IOException, InterruptedException
    {
        
        init();
        
        try
        {
        // +CMGF=0 selects PDU mode, the form Pdu.parse reads, and +CPMS selects the "ME" storage
        // that +CMGR indexes.
        AtCommand("AT","+CMGF=0");
        AtCommand("AT","+CPMS=\"ME\"");
        
        int ndx = 0;
        int insertcount = 0;
        int restartcount = 0;
        while(true)
        {
            // Slots are read from index 1 upward; the loop ends only after more than 100
            // consecutive slots yield no Pdu, or on an I/O failure.
            ModemResponse mr = AtCommand("AT","+CMGR=" + (ndx + 1));
            
            Pdu pdu = null;
            
            try
            {
                pdu = Pdu.parse(mr);
            }
            catch(Exception ex)
            {
                 // A parse failure is logged and then counted like an empty slot.
                 log("ex0:" + ex.toString(), null); 
            }
            
            if (pdu == null)
            {
                // stop after too many consecutive empty slots
                insertcount++;
                if (insertcount > 100)
                {
                    close();
                    return;
                }
            }
            else
            {
                try
                {
                    ContentValues values = new ContentValues();
                    if (pdu.mAddress != null && pdu.mAddress.mAddress != null)
                        values.put("address", pdu.mAddress.mAddress);
                    if (pdu.mText != null)
                        values.put("body", pdu.mText);
                    if (pdu.mServiceCenterAddress != null && pdu.mServiceCenterAddress.mAddress != null)
                        values.put("service_center", pdu.mServiceCenterAddress.mAddress);
                    values.put("type", pdu.mType);
                    if (pdu.mTime != null)
                        values.put("date", pdu.mTime.getTimeInMillis());
                    mContentResolver.insert(Uri.parse("content://sms"), values);
                    // restartcount counts imported messages for the progress text, while resetting
                    // insertcount restarts the run of empty slots.
                    restartcount++;
                    progress.setProgressText("Importing SMS", "Current " + restartcount);
                    insertcount = 0;
                }
                catch(Exception ex)
                {
                    // a message that cannot be saved fails the import instead of being lost unnoticed
                    throw new IOException(ex);
                }
            }
            ndx++;
        } 
        }
        catch (IOException ex)
        {
            // Closing before rethrowing keeps the socket and reader thread from outliving a failed
            // import.
            close();
            throw ex;
        }
    }

    public void close() throws IOException, InterruptedException
    {
        // The socket is closed first because the reader thread ends only when its blocking read
        // returns -1 or throws; joining first would wait forever.
        mSocket.close();
        mModemThread.join();
        mSocket = null;
        mModemThread = null;
        
        mDebugStream.close();
        mDebugStream = null;        
    }

    ModemResponse AtCommand(CharSequence cmd, CharSequence prm) 
        throws IOException 
    {
        ModemResponse retVal = null;
        
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        sb.append(prm);
        sb.append('\r');
        log("write:",sb.toString().getBytes());
        // The lock is held from clear through write to wait, and wait releases it, so flushBuffer
        // on the reader thread cannot record lines for this request before it is registered.
        synchronized (mModemResponse) 
        {
            mModemResponse.clear(sb.toString());
            mOs.write(mModemResponse.requerst.getBytes());
            try 
            {
                // wait returns on notify and after 5000 ms alike, so a timed-out call still
                // returns the object with whatever lines arrived. The caller gets the shared
                // instance, whose fields the next AtCommand clears.
                mModemResponse.wait(5000);
                log("resp:" + mModemResponse.response1 + ":" + mModemResponse.response2, null);
                retVal = mModemResponse;
            } catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
            
        return retVal;
    }

    public static void Test()
    {
        Pdu.Test();    
    }

    void log(String pref, byte[] bytes)
    {
        try {
            // Does nothing before init or after close; write failures are ignored.
            if (mDebugStream != null)
            {
                if (pref != null)
                    mDebugStream.write(pref.getBytes());
                if (bytes != null)
                    mDebugStream.write(bytes);
                mDebugStream.write(13);
                mDebugStream.write(10);
                Log.e(pref, (bytes == null ? "null" : new String(bytes)));
            }
        } catch (IOException e) {
        }
    }

    void flushBuffer(ByteArrayOutputStream baos)
    {
        byte[] bytes = baos.toByteArray();
        log("line:", bytes);
        String line = new String(bytes);
        synchronized (mModemResponse) {
                // requerst ends with '\r', so the echoed command matches only when run kept that
                // CR. Non-empty lines before any empty line fill response1, then response2, with
                // later ones overwriting response2. After an empty line, every non-empty line only
                // wakes the caller, as OK and lines starting with ERROR do.
                if (!line.equals(mModemResponse.requerst))
                {
                    if (line.length() == 0)
                        mModemResponse.emptyLine = true;
                    else if (mModemResponse.emptyLine)
                    {
                         mModemResponse.notify();
                    }
                    else if (line.startsWith("ERROR" ))
                    {
                        mModemResponse.notify();
                    }
                    else if (line.equals("OK"))
                    {
                        mModemResponse.notify();
                    }
                    else if (mModemResponse.response1 == null)
                    {
                        mModemResponse.response1 = line;
                    }
                    else
                    {
                        mModemResponse.response2= line;
                    }
                }

            }
        baos.reset();
    }

    @Override
    public void run() {

        int ch;
        boolean cr0d = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            while ((ch = mIs.read()) != -1)
            {
                if (ch == 0x0D)
                {
                    // A lone CR is dropped, a CR that follows another CR is kept in the line, and
                    // LF ends the line; so text followed by CR CR LF keeps one trailing CR.
                    if (cr0d)
                    {
                        baos.write(ch);
                        continue;
                    }
                    cr0d = true;
                    continue;
                }
                cr0d = false;
                if (ch == 0x0A)
                {
                    flushBuffer(baos);
                    continue;
                }
                baos.write(ch);
            }
        }
        catch (IOException e) 
        {
            // A read failure, such as the one close causes by closing the socket, flushes any
            // partial line and ends the thread.
            flushBuffer(baos);
            e.printStackTrace();
        }
    }
}
