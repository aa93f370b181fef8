/*
 * For SDK 23 and up, reads device ids per SIM slot through getDeviceId(int). The GSM and CDMA
 * variants sort ids by length and join matches with commas, returning an empty string when there
 * is no manager or nothing matches.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Vector;

@TargetApi(23)
class CellReaderApi23 extends CellReaderApi22 {
    CellReaderApi23(ConnectorCommandHandler srv)
	{
		super(srv);
	}

	@Override
    public Vector<String> getDeviceIds()
    {
    	Vector<String> res = null;
		try { 
			TelephonyManager manager = host.getTelephony();
			res = new Vector<String>();
			final int steps = 2;
	        // Only slots 0 and 1 are tried, and a slot that throws is logged and skipped, so the
	        // vector holds zero to two entries.
	        for (int i = 0; i < steps; i++) {
		    	try {
		    		res.add(manager.getDeviceId(i));
		    	}
		    	catch (Throwable ex){
		    		Log.e("ServerImpl", "getImeiEx", ex);
		    	}
	        }
	    } catch (Throwable ex){
	    	Log.e("ServerImpl", "getImeiEx", ex);
	    	res = null;
	    }
    	return res;
    }

	@Override
	public String getDeviceIdGsm()
	{
		TelephonyManager manager =
				host.getTelephony();
		StringBuilder res = new StringBuilder();

		if (manager != null) {
			for (int i = 0; i < manager.getPhoneCount(); i++) {
				String id = manager.getDeviceId(i);
				// Ids longer than 14 characters count as GSM: a 15-character id lands here, while
				// a 14-character one goes to the CDMA list.
				if (id != null && id.length() > 14) {
					if (res.length() > 0)
						res.append(',');
					res.append(id);
				}
			}
		}
		return res.toString();
	}

	@Override
	public String getDeviceIdCdma()
	{
		TelephonyManager manager =
				host.getTelephony();
		StringBuilder res = new StringBuilder();

		if (manager != null) {
			for (int i = 0; i < manager.getPhoneCount(); i++) {
				String id = manager.getDeviceId(i);
				if (id != null && (id.length() == 14 || id.length() == 11
				|| id.length() == 8)) {
					if (res.length() > 0)
						res.append(',');
					res.append(id);
				}
			}
		}
		return res.toString();
	}

}
