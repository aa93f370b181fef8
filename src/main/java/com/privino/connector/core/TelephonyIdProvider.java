package com.privino.connector.core;

import android.annotation.TargetApi;
import android.telephony.TelephonyManager;

@TargetApi(26)
class TelephonyIdProvider extends CellInfoSerializer {
    
    TelephonyIdProvider(ConnectorCommandHandler host) {
        super(host);
    }

	@Override
	public String getDeviceId() {
    	TelephonyManager tm = host.getTelephony();
		String result = null;
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				result = tm.getMeid();
			} else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
				result = tm.getImei();
			}
		}
		return result;
	}

	@Override
	public String getDeviceIdGsm() {
		TelephonyManager tm = host.getTelephony();
		StringBuilder result = new StringBuilder();
		if (tm != null) {
			for(int i=0; i<tm.getPhoneCount(); i++) {
				String imei = tm.getImei(i);
				if (imei != null && imei.length() > 0) {
					if (result.length() > 0)  {
						result.append(',');
					}
					result.append(imei);
				}
			} 
		}
		return result.toString();
	}

	@Override
	public String getDeviceIdCdma() {
		TelephonyManager tm = host.getTelephony();
		StringBuilder result = new StringBuilder();
		if (tm != null) {
			for(int i=0; i<tm.getPhoneCount(); i++) {
				String meid = tm.getMeid(i);
				// skip empty and all-zero MEIDs
				if (meid != null && meid.length() > 0 && !meid.equals("00000000000000") && !meid.substring(0, 5).equals("00000")) {
					if (result.length() > 0)  {
						result.append(',');
					}
					result.append(meid);
				}
			} 
		}
		return result.toString();
	}
}
