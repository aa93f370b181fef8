/*
 * Holds the connector's device-side state and owns its IpServer. start registers listeners for
 * signal strength, battery changes and sent-SMS results, then builds the server from the port
 * range and OBEX port in string resources. The listeners write into fields that other code reads,
 * and the SMS receiver also forwards each result code to the server. Authorization results, events
 * and mode changes are passed to the server when one exists. The status value is stored in
 * ConnectorState's static field, so every instance shares it.
 */
package com.privino.connector.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;

import com.privino.connector.AuthorizationListener;
import com.privino.migrator.R;

public abstract class ServiceBase implements AuthorizationListener {
    BroadcastReceiver batteryReceiver;
    Context context;

    int batteryLevel;
    int batteryScale;
    int batteryPlugged;

    int signalStrength = 99;
    int signalBase = 32;

    public int networkState;
    public int networkLevel;
    public int networkType;

    public int protocolVersion;
    public int protocolVersionMin;
    public int protocolVersionMax;

    PhoneStateListener signalListener;
    IpServer server;
    BroadcastReceiver smsReceiver;

    protected ClipboardHelper clipboard = new ClipboardHelper();

    public abstract StatusCallback getState();

    /**
     * True when none of the given bits are set. IpSocketAcceptor refuses non-loopback clients
     * while bit 2 is clear.
     */
    boolean hasNoFlag(int flag) {
        return (getStatus() & flag) == 0;
    }

    public void forwardEvent(int result, String uri) {
        if (server != null) {
            server.onEvent(result, uri);
        }
    }

    /**
     * A repeat call first unregisters the receivers on the old context, so the null checks below
     * register fresh ones on the new context. A new IpServer is built on every call.
     */
    public synchronized void start(Context context) {
        if (this.context != null) {
            unregisterReceivers();
        }
        this.context = context;

        if (signalListener == null) {
            // the richer listener is used only where its class can be loaded
            try {
                Class.forName("com.privino.connector.core.SignalListener7");
                signalListener = new SignalListener7(this);
            } catch (Exception e) {
                signalListener = new SignalListener(this);
            }
            TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Registers for both the newer and the older signal-strength callbacks.
            mgr.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
        }

        if (batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Missing extras fall back to level 0, scale 100 and plugged 0.
                    batteryLevel = intent.getIntExtra("level", 0);
                    batteryScale = intent.getIntExtra("scale", 100);
                    batteryPlugged = intent.getIntExtra("plugged", 0);
                }
            };
            context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        if (smsReceiver == null) {
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // On a successful send, the message is inserted into the sent box using the
                    // address and body carried as extras. Broadcasts without a body extra are not
                    // recorded.
                    if (getResultCode() == Activity.RESULT_OK) {
                        String body = intent.getStringExtra("com.privino.connector.SMS_SENT_MSG");
                        if (body != null) {
                            ContentValues values = new ContentValues();
                            values.put("address", intent.getStringExtra("com.privino.connector.SMS_SENT_ADDR"));
                            values.put("body", body);
                            ServiceBase.this.context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
                        }
                    }
                    // The result code is forwarded whatever it is, ending in setSmsResult on the
                    // running connection, if there is one.
                    if (server != null) {
                        server.setSignal(getResultCode());
                    }
                }
            };
            // only this app (the sender of its own sent-message PendingIntents) holds the permission
            context.registerReceiver(smsReceiver, new IntentFilter("com.privino.connector.SMS_SENT"), "com.privino.migrator.permission.SMS_SENT", null);
        }
        
        // Integer.decode accepts decimal, 0x-prefixed hex or 0-prefixed octal resource strings.
        // The IpServer constructor binds and starts its acceptor immediately.
        server = new IpServer(this,
                Integer.decode(context.getString(R.string.service_port_low)),
                Integer.decode(context.getString(R.string.service_port_high)),
                Integer.decode(context.getString(R.string.service_port_obex)));

    }

    @Override
    public void onAuthorizationResult(boolean flag) {
        if (server != null) {
            server.setEnabled(flag);
        }
    }

    public void setStatus(int newState) {
        ConnectorState.state = newState;
    }

    void setServerMode(int mode) {
        if (server != null) {
            server.setMode(mode);
        }
    }

    /**
     * Gives 0 if no port in the range could be bound, and -1 before start.
     */
    public int getPort() {
        return server != null ? server.boundPort : -1;
    }

    public Context getContext() {
        return context;
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    public ClipboardHelper getClipboardHelper() {
        return clipboard;
    }

    public ClipboardManager getClipboardManager() {
        return (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Does nothing before start. Each listener is nulled after removal so that start registers it
     * again.
     */
    public void unregisterReceivers() {
        if (context != null) {
            if (batteryReceiver != null) {
                context.unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }
            if (smsReceiver != null) {
                context.unregisterReceiver(smsReceiver);
                smsReceiver = null;
            }
            if (signalListener != null) {
                TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                mgr.listen(signalListener, PhoneStateListener.LISTEN_NONE);
                signalListener = null;
            }
        }
    }

    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    public void startServer() {
        if (server != null) {
            // After stopServer, open rebinds a port and starts a new acceptor thread.
            server.open();
        } else {
            Log.e("CW", "mServer == null");
        }
    }

    public int getStatus() {
        return ConnectorState.state;
    }

    public String getPackageName() {
        return getContext().getPackageName();
    }

    public String getVersionName() {
        String packageName = getPackageName();
        // This fallback is returned when the package lookup fails.
        String version = "0.0.1";
        try {
            version = getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            // ignore
        }
        return version;
    }

    /**
     * Returns 1 only when the stored PRO preference is exactly 1; a missing or different value
     * gives 0.
     */
    public int isProVersion() {
        return context.getApplicationContext().getSharedPreferences("com.privino.migrator",
                Context.MODE_PRIVATE).getInt("PRO", 0) == 1 ? 1 : 0;
    }
}
