/*
 * Inserts BaseSms messages into the SMS content provider, reusing one ContentValues cleared before
 * each save; dates and read flags go through ContentUtil's reverse of the conversions SmsLoader
 * applies.
 */
package com.privino.migratorlib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.privino.restore.item.BaseSms;

public class SmsSaver
	{
	private Uri mUri = Uri.parse("content://sms");
	private ContentValues cv = new ContentValues();
    private ContentResolver mCr;
	
    SmsSaver(ContentResolver cr)
    	{
    	mCr = cr;
    	}
    
	public void save(BaseSms iSms) throws Exception
		{
        // Id, thread id and person are not written, so the new row does not take them from the
        // message.
        cv.clear();
        
        cv.put("address", iSms.address);
        cv.put("date", ContentUtil.fromDate(iSms.date));
        cv.put("protocol", iSms.protocol);
        cv.put("read", ContentUtil.fromBool(iSms.read));

        cv.put("status", iSms.mStatus);
        cv.put("type", iSms.mType);        
        cv.put("subject", iSms.subject);
        cv.put("body", iSms.body);
        cv.put("service_center", iSms.serviceCenter);
		
		mCr.insert(mUri, cv);
		}
	}
