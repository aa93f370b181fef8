/*
 * Reads SMS messages one at a time from the SMS content provider through a cursor kept on the next
 * row to return. The constructor opens all messages and records their column indexes and total
 * count; switchToFolder swaps in a cursor limited to one message type; loadNext builds a BaseSms
 * from the current row, advances, and closes the cursor on the call after the last row.
 */
package com.privino.migratorlib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.privino.restore.item.BaseSms;

public class SmsLoader
	{
	private Cursor			mCursor;
	private static final Uri		mUri = Uri.parse("content://sms");
	private int mTotalCount;
	private boolean mIsFinished;
	
	private int mIdxID;
	private int mIdxThreadId;
	private int mIdxAddress;
	private int mIdxPerson;
	private int mIdxDate;
	private int mIdxProtocol;
	private int mIdxRead;
	private int mIdxStatus;
	private int mIdxType;
	private int mIdxSubject;
	private int mIdxBody;
	private int mIdxServiceCenter;
	
	public SmsLoader(ContentResolver cr)
		{
		mCursor = cr.query(mUri, new String[] {}, "", null, "");
				
		if (mCursor == null || mCursor.moveToFirst() == false)
			{
			mIsFinished = true;
			}
		else
			{
			// Column indexes are looked up only here and reused with the cursor from
			// switchToFolder, which queries the same URI.
			mIdxID = mCursor.getColumnIndex("_id");
			mIdxThreadId = mCursor.getColumnIndex("thread_id");
			mIdxAddress = mCursor.getColumnIndex("address");
			mIdxPerson = mCursor.getColumnIndex("person");
			mIdxDate = mCursor.getColumnIndex("date");
			mIdxProtocol = mCursor.getColumnIndex("protocol");
			mIdxRead = mCursor.getColumnIndex("read");
			mIdxStatus = mCursor.getColumnIndex("status");
			mIdxType = mCursor.getColumnIndex("type");
			mIdxSubject = mCursor.getColumnIndex("subject");
			mIdxBody = mCursor.getColumnIndex("body");
			mIdxServiceCenter = mCursor.getColumnIndex("service_center");
			
			// mTotalCount comes from this unfiltered query and is not changed by switchToFolder,
			// unlike getCount.
			mTotalCount = mCursor.getCount();
			}
		}
	
	public SmsLoader switchToFolder(ContentResolver cr, String iFolder)
		{
		if (mCursor != null)
			mCursor.close();
		
		// The folder name is turned into a numeric type value by BaseSms.getTypeInt and bound as
		// the selection argument.
		String folderType = Integer.toString(BaseSms.getTypeInt(iFolder));
		mCursor = cr.query(mUri, new String[] {}, "type=?", new String[] {folderType}, ""); // SMS Content Provider
						
		if (mCursor == null || mCursor.moveToFirst() == false)
			mIsFinished = true;
		else
			mIsFinished = false;
		return this;		
		}
	
	
	public BaseSms loadNext() throws Exception
		{
		if (mCursor != null && mIsFinished)
			{
			mCursor.close();
			mCursor = null;
			}
		if (mCursor == null)
			return null;
		
		try
			{
			BaseSms sms = new BaseSms();
			
			sms.id = mCursor.getLong(mIdxID);
			sms.threadId = mCursor.getLong(mIdxThreadId);
			sms.address = mCursor.getString(mIdxAddress);
			sms.person = mCursor.getLong(mIdxPerson);
			sms.date = ContentUtil.getDate(mCursor.getLong(mIdxDate));
			sms.protocol = mCursor.getInt(mIdxProtocol);
			sms.read = ContentUtil.getBool(mCursor.getInt(mIdxRead));
			sms.mStatus = mCursor.getInt(mIdxStatus);
			sms.mType = mCursor.getInt(mIdxType);
			sms.subject = mCursor.getString(mIdxSubject);
			sms.body = mCursor.getString(mIdxBody);
			sms.serviceCenter = mCursor.getString(mIdxServiceCenter);
			
			return sms;
			}
		finally
			{
			// Advancing in finally means, for two rows: the first call returns row 1, the second
			// returns row 2 and sets mIsFinished, the third closes the cursor and returns null.
			mIsFinished = !mCursor.moveToNext();
			}
		}

	/**
	 * Celkový počet zpráv, bez ohledu na složku zpráv
	 */
	public int getTotalCount() throws Exception
		{
		return mTotalCount;
		}

	/**
	 * Počet zpráv v aktuální složce
	 */
	public int getCount() 
		{
		return mCursor==null ? 0 : mCursor.getCount();
		}
	}
