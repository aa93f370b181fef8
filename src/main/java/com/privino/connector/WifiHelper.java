/*
 * Returns the device's Wi-Fi IPv4 address as dotted text, or a readable message instead when there
 * is no Wi-Fi service, no connection info, or no address.
 */
package com.privino.connector;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiHelper
{
    static public String getLocalIpAddress( Context ctx )
    {
        WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        if( wifiMgr == null )
            return "No Wi-Fi service";

        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        if( wifiInfo == null )
            return "Unable to get Wi-Fi info";

        int ip = wifiInfo.getIpAddress();

        if( ip == 0 )
            return "No Wi-Fi address";

        return String.format( "%d.%d.%d.%d", 0xff & (ip>>0), 0xff & (ip>>8), 0xff & (ip>>16), 0xff & (ip>>24) );
    }

}
