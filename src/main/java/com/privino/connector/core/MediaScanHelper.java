/*
 * Asks the media scanner to scan one path and lets a caller block until the content URI is
 * reported. The constructor connects, the connected callback starts the scan, and the completion
 * callback stores the URI and wakes the waiter. status moves from 1 to 2 on connect and to 3 on
 * completion.
 */
package com.privino.connector.core;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {
     private MediaScannerConnection scanner;
     private String path;

     public Uri uri = null;
     public int status;

     public MediaScanHelper(Context context, String path) {
         this.path = path;
         status = 1;
         scanner = new MediaScannerConnection(context, this);
         scanner.connect();
     }

     /**
      * Returns null if the timeout or an interrupt ends the wait before status reaches 3.
      */
     synchronized Uri waitForUri(int timeout) {
         Uri result = null;
         try {
            wait(timeout);
            if (status == 3) {
                result = uri;
            }
         } catch (InterruptedException e) {
                // ignore
         }
         return result;
     }

     @Override
     public void onMediaScannerConnected() {
         status = 2;
         scanner.scanFile(path, null);
     }

     @Override
     public void onScanCompleted(String path, Uri uri) {
         scanner.disconnect();
         scanner = null;
         synchronized(this) {
             this.uri = uri;
             status = 3;
             notify();
         }
     }
 }
