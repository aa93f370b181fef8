package com.privino.connector.core;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.text.ClipboardManager;
import android.text.format.Time;
import android.util.Log;

import com.privino.connector.CameraActivity;
import com.privino.connector.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * Serves one PC over one stream: reads SSE requests, runs each command, writes one SSE reply.
 */
public abstract class ConnectorCommandHandler implements Runnable {
	static final String TAG = "ConnectorCommandHandler"; 
	
	public final static int CONNECTION_TYPE_ADB = 1;
	public final static int CONNECTION_TYPE_WIFI = 2;
	public final static int CONNECTION_TYPE_BT = 4;

	private String imei = null;
	ConnectionBase mServerBase;
	Random mGenerator;
	
	int blobIdx;
	Cursor cursor;
	boolean cursorAtEnd;
	String mGuidToSave;
	int mSmsResult;
	int mCameraResult;
	String mCameraFilename;
	boolean mAuthorized;
	boolean mRunning;
	long mProgressCur;
	long mProgressMax;
	String mUserMessage;
	HashMap<String, String> mSessionStore = new HashMap<String, String>();
	private static final String INSTALLATION = "IMEI";
	public static final String SMS_SENT = "com.privino.connector.SMS_SENT";
	public static final String SMS_SENT_MSG = "com.privino.connector.SMS_SENT_MSG";
	public static final String SMS_SENT_ADDR = "com.privino.connector.SMS_SENT_ADDR";
	
	public ConnectorCommandHandler(ConnectionBase serverBase)
	{
		mServerBase = serverBase; 
		mGenerator = new Random();
	}

    
	@SuppressWarnings("deprecation")
	Context getContext() {
        return getWorker().getContext();
    }
    
    ServiceBase getWorker()
    {
    	return mServerBase.getHost();
    }
    
	StatusCallback getListener()
	{
		return getWorker().getState();
	}
	
	TelephonyManager getTelephony()
	{
		return getTelephonyManager();
	}

	ContentResolver getResolver()
	{
		return getContentResolver();
	}

	HashMap<String, String> getSessionStore()
	{
		return mSessionStore;
	}

	TelephonyManager getTelephonyManager()
	{
		return (TelephonyManager)getContext().getSystemService(
                Context.TELEPHONY_SERVICE);
	}
	
    synchronized ContentResolver getContentResolver() {
        return getWorker().getContentResolver();
    }

	public boolean isRunning()
	{
		return mRunning;
	}
	
    void setSmsResult(int result) {
    	synchronized (this) {
			mSmsResult = result;
			notify();
		}
    }

    void reauthorizeIfPending()
    {
		if(mGuidToSave != null){
        	writeAuthorizedGuid(mGuidToSave);
        }
    }

    void setAuthorized(boolean authorized)
    {
   		mGuidToSave = null;
   		mAuthorized = authorized;
		if (authorized && mServerBase != null)
			mServerBase.reset();
        notifyStatus(authorized ? 4 : 2);
    }

    synchronized void setMediaResult(int result,  String fn) {
		mCameraResult = result;
		mCameraFilename = fn;
		notify();
    }

	void notifyStatus(int status)
	{
		getListener().setBatteryLevel(status);
	}

    
    void authorize(SSE input, SSE output)
    {
		String guid = input.get(1).value;
    	String authorizedGuid = readAuthorizedGuid();
    	if(input.size() == 3){
	        if(guid.equals(authorizedGuid)){
	        	output.addInt(MEConnector.ERROR_SUCCESS);
	            setAuthorized(true);
	            getListener().showStatus(input.get(2).value);
	        } else if(guid.equals(mGuidToSave)){
	        	output.addInt(MEConnector.ERROR_NOT_READY);
	        } else {
	        	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
	        }
    	} else if(input.size() == 4) {
    		getListener().logEvent(input.get(3).value, input.get(2).value);
    		mGuidToSave = guid;
    		output.addInt(MEConnector.ERROR_SUCCESS);
    	} else {
    		output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
    	}
    }
    
    void getVersion(SSE input, SSE output)
    {
		String ver = "0";
		int intVer = -1;
		if(input.size() > 1){
			ver = input.get(1).value;
			intVer = Integer.parseInt(ver);
		}
		if( (intVer < getWorker().protocolVersionMin) || ( intVer > getWorker().protocolVersionMax) )
		{
			output.addInt(MEConnector.ERROR_ACCESS_DENIED);
		} else {
			output.addInt(MEConnector.ERROR_SUCCESS);
		}
		output.addInt(getWorker().protocolVersion);
		output.addString(getWorker().getPackageName()+"|"+getWorker().getVersionName());
		output.addInt(getWorker().hasNoFlag(getSessionId()) ? 1 : 0);
		output.addInt(getWorker().isProVersion());
    }

    void getInfo(SSE output)
    {
    	output.addInt(MEConnector.ERROR_SUCCESS);
        output.addString(Build.MODEL);
        output.addString(Build.BRAND);
        output.addString(Build.DEVICE);
        output.addString(Build.PRODUCT);
        output.addString(Build.VERSION.RELEASE);
        try {
        	output.addInt(Build.VERSION.class.getField("SDK_INT").getInt(null));
        } catch (IllegalAccessException e) {
        	output.addString(Build.VERSION.SDK);
        } catch (NoSuchFieldException e) {
        	output.addString(Build.VERSION.SDK);
        }
        try {
        	Class<?> buildclass = Build.class;
        	Field manufacturer = buildclass.getField("MANUFACTURER");
        	String manstring = (String)manufacturer.get(buildclass);
        	output.addString(manstring);
          } catch (IllegalAccessException e) {
            output.addString(Build.BRAND);
          } catch (NoSuchFieldException e) {
            output.addString(Build.BRAND);
          }   	
    }
    
    void getTime(SSE output)
    {
    	output.addInt(MEConnector.ERROR_SUCCESS);
    	Time time = new Time();
    	time.setToNow();
        output.addString(Long.toString(time.toMillis(true)));
        output.addString(Long.toString(time.gmtoff));
        output.addInt(time.isDst);
    }
    
	String[] getStrings(SSE sse)
	{
		String ret[] = new String[sse.size()];
		for (int i = 0; i < sse.size(); i++) {
			ret[i] = sse.get(i).value;
		}
		return ret;
	}

    ContentValues getValues(SSE sse)
    {
    	ContentValues values;
       if (sse.size() == 0) {
    	   values = null;
       } else {
       		values = new ContentValues();
        	for (int i = 0; i < sse.size() - 1; i += 2) {
        		String key = sse.get(i).value;
        		String value = sse.get(i + 1).value;
        		if ((key.length() > 0) && (key.charAt(0) == '*')) {
        			values.put(key.substring(1), Base64Codec.decode(value));
        		} else {
        			values.put(key, value);
        		}
        	}
       }
       return values;
    }

    void openDatabase(SSE input, SSE output)
    {
    	if (input.size() < 2 ||
    			input.get(1).value == null) {  
            output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
    	} else {
    		Uri uri = Uri.parse(input.get(1).value);
    		Log.i(TAG, "Open URI: " + uri);
    		String projection[];
    		if (input.size() > 2) {
    			projection = getStrings(input.get(2));
    		} else {
    			projection = new String[0];
    		}
    		blobIdx = -1;
    		for (int i = 0; i < projection.length; i++) {
    			if ((projection[i].length() > 1) && (projection[i].charAt(0) == '*')) {
    				projection[i] = projection[i].substring(1);
    				blobIdx = i;
    			}
    		}
    		String selection = null;
    		if (input.size() > 3) {
    			selection = input.get(3).value;
    		}
    		String selectionArgs[] = null;
    		if (input.size() > 4) {
    			selectionArgs = getStrings(input.get(4));
    		}
    		String order = "";
    		if (input.size() > 5) {
    			order = input.get(5).value;
    		}
        	if (cursor != null) {
        		cursor.close();
        	}
        	ContentResolver contentResolver = getContentResolver();
        	cursor = contentResolver.query(uri, projection, selection, selectionArgs, order);
        	if (cursor == null) {
    			output.addInt(MEConnector.ERROR_INVALID_HANDLE);
        	} else {
               	output.addInt(MEConnector.ERROR_SUCCESS);
               	cursorAtEnd = !cursor.moveToFirst();
        	}
                
    	}
    }
    
    void getCursorColumns(SSE output)
    {
    	if (cursor == null) {
			output.addInt(MEConnector.ERROR_INVALID_HANDLE);
    	} else {
    		int c = cursor.getColumnCount();
           	output.addInt(MEConnector.ERROR_SUCCESS);
    		for (int i = 0; i < c; i++) {
               	output.addString(cursor.getColumnName(i));
    		}
    	}
    }
    
    void setProgress(SSE input, SSE output)
    {
        if (input.size() > 2) {
            notifyProgress(Integer.parseInt(input.get(1).value), Integer.parseInt(input.get(2).value));
    	} else {
            notifyProgress(0, 0);
    	}
       	output.addInt(MEConnector.ERROR_SUCCESS);
    }
    
    /** Progress and the PC's message reach the screen as one transfer report. */
    void notifyProgress(long cur, long max)
    {
    	mProgressCur = cur;
    	mProgressMax = max;
    	getListener().reportTransfer(cur, max, mUserMessage);
    }

    void notifyUserMessage(String message)
    {
    	mUserMessage = message;
    	getListener().reportTransfer(mProgressCur, mProgressMax, message);
    }

    void getNextRow(SSE input, SSE output)
    {
    	if (input.size() > 2) {
            notifyProgress(Integer.parseInt(input.get(1).value), Integer.parseInt(input.get(2).value));
    	}
    	
    	if (cursor == null && !cursorAtEnd) {
			output.addInt(MEConnector.ERROR_INVALID_HANDLE);
    	} else if (cursorAtEnd) {
			output.addInt(MEConnector.ERROR_NO_MORE_FILES);
    	} else {
    		int c = cursor.getColumnCount(); 
           	output.addInt(MEConnector.ERROR_SUCCESS);
    
    		for (int i = 0; i < c; i++) {
    			if (i == blobIdx) {
    				try {
	                	output.addString(Base64Codec.encode(cursor.getBlob(i)));
    				} catch (OutOfMemoryError er) {
	                	output.addString(er.toString());
                    } catch (Throwable e) {
                        output.addString(e.toString());
                    }
    			} else {
	               	output.addString(cursor.getString(i));
    			}
    		}
          	cursorAtEnd = !cursor.moveToNext();
          	if (cursorAtEnd) {
            	cursor.close();
            	cursor = null;      		
          	}
    	}
    }
    
    void getRowCount(SSE output)
    {
    	if (cursor == null) {
			output.addInt(MEConnector.ERROR_INVALID_HANDLE);
    	} else {
           	output.addInt(MEConnector.ERROR_SUCCESS);
           	output.addInt(cursor.getCount());
    	}
    }
    void getRowCount2(SSE input, SSE output)
    {
    	if (input.size() < 2 ||
    			input.get(1).value == null) {  
            output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
    	} else {
    		Uri uri = Uri.parse(input.get(1).value);
    		Log.e(TAG, "Get row count URI: " + uri);
            ContentResolver contentResolver = getContentResolver();
    		String projection[] = new String[]{"COUNT(_id)"}; 
    		String selection = null;
    		if (input.size() > 2) {
    			selection = input.get(2).value;
    		}
    		String selectionArgs[] = null;
    		if (input.size() > 3) {
    			selectionArgs = getStrings(input.get(3));
    		}
    		Cursor tcursor;
    		try {
    			tcursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
    		} catch (IllegalArgumentException e) {
    			output.addInt(MEConnector.ERROR_INVALID_HANDLE);
    			return;
    		}
        	if (tcursor == null) {
    			output.addInt(MEConnector.ERROR_INVALID_HANDLE);
        	} else {
               	output.addInt(MEConnector.ERROR_SUCCESS);
               	if (tcursor.getCount() > 0) {
               		tcursor.moveToFirst();
               		Log.e(TAG, "Get row count for URI: " + uri + " value: " + tcursor.getInt(0));
               		output.addInt(tcursor.getInt(0));
               	} else {
                   	output.addInt(tcursor.getInt(0));
               	}
               	tcursor.close();
        	}
    	}
    }
    
    void closeDatabase(SSE input, SSE output)
    {
    	if (input.size() > 2) {
            notifyProgress(Integer.parseInt(input.get(1).value), Integer.parseInt(input.get(2).value));
    	}
    	
    	if (cursor == null) {
			output.addInt(MEConnector.ERROR_INVALID_HANDLE);
    	} else {
    		cursor.close();
    		cursor = null;
           	output.addInt(MEConnector.ERROR_SUCCESS);
    	}
    }
    
    public String getImei() {
        if (imei == null) {
            File installation = new File(getContext().getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                	writeImeiFile(installation);
                imei = readImeiFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return imei;
    }

    private String readImeiFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private void writeImeiFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String imei = getTelephonyManager().getDeviceId();
        if (imei == null) {
	        Random random = new Random();        
	        out.write('3');
	        out.write('5');
	        for (int i = 0; i < 10; i++) {
	        	out.write( 0x30 /* '0' */ + random.nextInt(10));
	        }
        } else {
        	out.write(imei.getBytes());
        }
        out.close();
    }
    public String readAuthorizedGuid()
    {
        SharedPreferences settings;
        settings = getContext().getSharedPreferences("com.privino.connector", Context.MODE_PRIVATE);
        return settings.getString("mAuthorizedGuid", "");
    }
    
    private void  writeAuthorizedGuid(String guid)
    {
        SharedPreferences settings;
        settings = getContext().getSharedPreferences("com.privino.connector", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
		editor.putString("mAuthorizedGuid", guid);
		editor.commit();
    }
    
    void getImei(SSE output)
    {
    	String imei = getImei();
    	String serialnum = null;
        try {
            Class<?> c        = Class.forName("android.os.SystemProperties");
            Method get        = c.getMethod("get", new Class[] { String.class, String.class } );

            serialnum = (String)get.invoke(c, "ro.serialno", "unknown" );
        }catch (Exception ignored){
            try {
                Class c        = Class.forName("android.os.Build");
                Method get     = c.getMethod("get", new Class[] { String.class, String.class } );

                serialnum = (String)get.invoke(c, "SERIAL", "unknown" );
            }catch(Exception e){};
        }

        if (imei == null && serialnum == null) {
        	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
        } else {
        	output.addInt(MEConnector.ERROR_SUCCESS);
        	if (imei == null) {
        		imei = "";
        	}
        	output.addString(imei);
        	if (serialnum == null) {
        		serialnum = "";
        	}
        	output.addString(serialnum);
        }
    }
    
    void getImsi(SSE output)
    {
    	TelephonyManager tm = getTelephonyManager();
    	String imsi = tm.getSubscriberId();
    	String iccid = tm.getSimSerialNumber();
    	if (imsi == null && iccid == null) {
        	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
        } else {
        	output.addInt(MEConnector.ERROR_SUCCESS);
        	if (imsi == null) {
        		imsi = "";
        	}
        	output.addString(imsi);
        	if (iccid == null) {
        		iccid = "";
        	}
        	output.addString(iccid);
        }
    }
    
    void getNetworkInfo(SSE output)
    {
    	TelephonyManager tm = getTelephonyManager();
    	output.addInt(MEConnector.ERROR_SUCCESS);
    	output.addInt(tm.getNetworkType());
    	output.addString(tm.getNetworkOperator());
    	output.addString(tm.getNetworkOperatorName());
    }
    
    void getBatteryInfo(SSE output)
    {
    	output.addInt(MEConnector.ERROR_SUCCESS);
    	output.addInt(getWorker().batteryLevel);
    	output.addInt(getWorker().batteryScale); 
    	output.addInt(getWorker().batteryPlugged);
    }

    void getSignalStrength(SSE output)
    {
    	output.addInt(MEConnector.ERROR_SUCCESS);
    	output.addInt(getWorker().signalStrength);
    	output.addInt(getWorker().signalBase);
    }

    void getStatInfo(SSE input, SSE output)
    {
        if(input.size() < 2){
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        } else {
        	try {
        		StatFs statFs = new StatFs(input.get(1).value);
            	output.addInt(MEConnector.ERROR_SUCCESS);
            	output.addInt(statFs.getBlockSize());
            	output.addInt(statFs.getBlockCount());
            	output.addInt(statFs.getAvailableBlocks());
            	output.addInt(statFs.getFreeBlocks());
            } catch (Exception e) {
            	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
            	output.addString(e.toString());
			}
        }
    }
    
    void insertIntoDatabase(SSE input, SSE output)
    {
        if(input.size() < 3 ){
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        } else {
        	Uri uri = Uri.parse(input.get(1).value);
         	ContentValues values = getValues(input.get(2));
            ContentResolver contentResolver = getContentResolver();
            Uri newUri = contentResolver.insert(uri, values);
            if (newUri != null) {
            	output.addInt(MEConnector.ERROR_SUCCESS);
            	output.addString(newUri.toString());
            } else {
            	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
            }
        }
    }
    
    void updateDatabase(SSE input, SSE output)
    {
        if(input.size() < 3 ){
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        } else {
         	Uri uri = Uri.parse(input.get(1).value);
            ContentValues values = getValues(input.get(2));
            String where = null;
        	if (input.size() > 3) {
        		where = input.get(3).value;
        	}
        	String whereArgs[] = null;
        	if (input.size() > 4) {
        		whereArgs = getStrings(input.get(4));
        	}
        	ContentResolver contentResolver = getContentResolver();
        	int updatedRows = contentResolver.update(uri, values, where, whereArgs);
           	output.addInt(MEConnector.ERROR_SUCCESS);
           	output.addInt(updatedRows);
        }
    }

    void deleteDatabase(SSE input, SSE output)
    {
        if(input.size() < 2 ){
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        } else {
        	Uri uri = Uri.parse(input.get(1).value);
        	String where = null;
        	if (input.size() > 2) {
        		where = input.get(2).value;
        	}
        	String whereArgs[] = null;
        	if (input.size() > 3) {
        		whereArgs = getStrings(input.get(3));
        	}
        	ContentResolver contentResolver = getContentResolver();
        	int updatedRows = contentResolver.delete(uri, where, whereArgs);
           	output.addInt(MEConnector.ERROR_SUCCESS);
           	output.addInt(updatedRows);
        }
    }
    
    void getRawData(SSE input, SSE output) throws IOException 
    {
        if(input.size() < 2 ){
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        } else {
        	Uri uri = Uri.parse(input.get(1).value);
        	String ret = null;
        	ContentResolver contentResolver = getContentResolver();
        	if (input.size() > 2) {
        		String projection[] = getStrings(input.get(2));
        		Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        		byte data[] = null; 
            	try {
            		if (cursor.moveToFirst()) {
            			data = cursor.getBlob(0);
            		}
            	} catch (Exception e) {
                	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
                	output.addString(e.toString());
                	return;
            	} finally {
            		cursor.close();
            	}
            	ret = Base64Codec.encode(data);
        	} else{
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	InputStream is = contentResolver.openInputStream(uri);
            	byte[] buffer = new byte[256];
            	
                for (;;) {
                    int len;
                	try {
                		len = is.read(buffer);
                	} catch (IOException e) {
                    	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
                    	output.addString(e.toString());
                    	return;
                	}
                    if (len < 0) {
                        break;
                    }
                    baos.write(buffer, 0, len);
                }
                is.close();
            	ret = Base64Codec.encode(baos.toByteArray());
            }
        	
        	output.addInt(MEConnector.ERROR_SUCCESS);
        	if (ret == null) {
        		ret = "";
        	}
        	output.addString(ret);
        
        }
     }
    
    
    void sendSmsMessage(SSE input, SSE output)
    {
        if(input.size() < 3 ){
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        } else {
        	@SuppressWarnings("deprecation")
			SmsManager smsManager = SmsManager.getDefault() ;
        	String message = input.get(2).value;
        	String addr = input.get(1).value;
        	mSmsResult = 1000;
        	int random = mGenerator.nextInt();

            if (message.length() < 70) {
                Intent intent = new Intent(SMS_SENT);
                intent.putExtra(SMS_SENT_MSG, message);
                intent.putExtra(SMS_SENT_ADDR, addr);
                PendingIntent sentIntent = PendingIntent.getBroadcast(getContext(),
                											 random, intent, 0);
                smsManager.sendTextMessage(addr, null, message, sentIntent, null);
            } else {
                ArrayList<String> parts = smsManager.divideMessage(message); 
                ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>(parts.size());
                for (int i = 0; i < parts.size(); i++) {
                    if (i == parts.size() - 1) {
                        Intent intent = new Intent(SMS_SENT);
                        intent.putExtra(SMS_SENT_MSG, message);
                        intent.putExtra(SMS_SENT_ADDR, addr);
                        intents.add(PendingIntent.getBroadcast(getContext(), 
                            random, intent, 0));    
                    } else {
                        // another request code, or the last part would get this intent back without its extras
                        intents.add(PendingIntent.getBroadcast(getContext(), 
                        	random + 1, new Intent(SMS_SENT), 0));
                    }
                }
                smsManager.sendMultipartTextMessage(input.get(1).value, null, parts, intents, null);
            }
           	synchronized (this) {
            	if (mSmsResult == 1000) {
            		try {
            			wait(9000);
					} catch (InterruptedException e) {
					}
            	}
            }       
            if(mSmsResult != 1000 && mSmsResult != -1)
            {
            	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
                output.addInt(mSmsResult);
            } else {
            	output.addInt(MEConnector.ERROR_SUCCESS);
            }
        

        }
    }

    void dial(SSE input, SSE output)
    {
        if(input.size() < 2){
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        } else {
        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(input.get(1).value));
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		getContext().startActivity(intent);
        	output.addInt(MEConnector.ERROR_SUCCESS);
        }
    }
    
    void call(SSE input, SSE output)
    {
        if(input.size() < 2){
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        } else {
        	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(input.get(1).value));
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		getContext().startActivity(intent);
        	output.addInt(MEConnector.ERROR_SUCCESS);
        }
    }
    
    static class MEConnector {
        static final int ERROR_SUCCESS = 0;
        static final int ERROR_FILE_NOT_FOUND = 2;
        static final int ERROR_ACCESS_DENIED = 5;
        static final int ERROR_INVALID_PARAMETER = 87;
        static final int ERROR_CANNOT_MAKE = 82;
        static final int ERROR_NOT_READY = 21;
        static final int ERROR_INVALID_HANDLE = 6;
        static final int ERROR_NO_MORE_FILES = 18;
        static final int ERROR_INSTALL_SOURCE_ABSENT = 1612;
        static final int ERROR_INSTALL_PACKAGE_REJECTED = 1625;
        static final int ERROR_INSTALLATION_ALLOWED = 50;
        static final int ERROR_INSTALLATION_LIMITED = 51;
    }

    void getAccounts(SSE input, SSE output)
    {
        try {
        	Class.forName( "com.privino.connector.core.Accounts");
        	output.reset();
        	output.addInt(0);
        	Accounts.getAccounts(input, output, getContext());
        } catch (Throwable e1) {
           	output.reset();
           	output.addInt(2);
        }
    }

    void getRawAccounts(SSE output)
    {
        try {
        	Class.forName( "com.privino.connector.core.Accounts");
        	output.reset();
        	output.addInt(0);
        	Accounts.getRawAccounts(output, getContext());
        } catch (Throwable e1) {
           	output.reset();
           	output.addInt(2);
        }
    }

    void getAuthenticatorTypes(SSE input, SSE output)
    {
        try {
        	Class.forName( "com.privino.connector.core.Accounts");
        	output.reset();
        	output.addInt(0);
        	Accounts.getAuthenticatorTypes(input, output, getContext());
        } catch (Throwable e1) {
           	output.reset();
           	output.addInt(2);
        }
    }

    void getSyncAdapterTypes(SSE output)
    {
        try {
        	Class.forName( "com.privino.connector.core.Accounts");
        	output.reset();
        	output.addInt(0);
        	Accounts.getSyncAdapterTypes(output, getContext());
        } catch (Throwable e1) {
           	output.reset();
           	output.addInt(2);
        }
    }

    void getInstalledPackageList(SSE input, SSE output)
    {
        try {
        	Class.forName( "com.privino.connector.core.PackageMgr");
        	output.reset();
        	output.addInt(0);
        	PackageMgr.getInstance().ProcessPackageList(input, output, getContext());
        } catch (Throwable e1) {
           	output.reset();
           	output.addInt(2);
        }
    }
     
    void ping(SSE input, SSE output)
    {
    	if(input.size() < 2){
    		output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
    	} else {
    		output.addInt(MEConnector.ERROR_SUCCESS);
    		output.addString(input.get(1).value);
    	}
    }
     
    void getCellInfo(SSE output)
    {
    	TelephonyManager tm = getTelephonyManager();
    	int cid = 0xFFFF;
    	int lac = 0xFFFF;
    	List<NeighboringCellInfo> CellList = tm.getNeighboringCellInfo();
    	
    	if(tm == null || CellList==null ||CellList.isEmpty()) {
    		output.addInt(MEConnector.ERROR_ACCESS_DENIED);
    	} else{
            ListIterator<NeighboringCellInfo> li = CellList.listIterator();
            NeighboringCellInfo CellInfo = li.next();
            
            if(CellInfo == null) {
        		output.addInt(MEConnector.ERROR_ACCESS_DENIED);
            } else {
        		output.addInt(MEConnector.ERROR_SUCCESS);
        		int ntype = tm.getNetworkType();
        	    if(ntype == TelephonyManager.NETWORK_TYPE_GPRS || 
        	       ntype == TelephonyManager.NETWORK_TYPE_EDGE ) {

        		    cid = CellInfo.getCid();
        	    }
                try {
                    Class.forName( "com.privino.connector.core.CellInfoProvider");
                    if(ntype == TelephonyManager.NETWORK_TYPE_GPRS || 
                    	ntype == TelephonyManager.NETWORK_TYPE_EDGE ) {
                        lac = CellInfoProvider.create().getLac(CellInfo);
                    }
                    if(ntype == TelephonyManager.NETWORK_TYPE_UMTS && cid==0xFFFF) {
                        cid = CellInfoProvider.create().getPsc(CellInfo);
                    }
                } catch (java.lang.ClassNotFoundException e1) {
                }

                if(cid == 0x1FFF) {
            		cid = 0xFFFF;
            	}
        		
        		output.addInt(cid);
        		output.addInt(lac);
        		output.addInt(ntype);
            }
    	}
    }
    
    @SuppressWarnings("deprecation")
	void getExternalInfo(SSE input, SSE output)
    {
        File f = Environment.getExternalStorageDirectory();
    	if (input.size() > 1) {
    		String prm = input.get(1).value;
            try {
            	Class.forName( "com.privino.connector.core.Storage2");
            	f = Storage2.getExternalStoragePublicDirectory(prm);
            } catch (ClassNotFoundException e) {
	        	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
	        	output.addString(getContext().getString(R.string.con_method_not_supported) + Build.VERSION.SDK);
	        	return;
            } catch (Throwable ex) {
	        	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
	        	output.addString(ex.toString());
            	return;
            }
    	}

    	output.addInt(MEConnector.ERROR_SUCCESS);
    	output.addString(f.getAbsolutePath());
    	output.addString(Environment.getExternalStorageState());
    }
    
    @SuppressWarnings("deprecation")
    void clipboard(SSE input, SSE output)
    {
        if (input.size() > 1) {
	        ClipboardManager manager = getWorker().getClipboardManager();
    		String str = input.get(1).value;
    		int cmd = Integer.parseInt(str);
	    	if (cmd == 1) {
	    		CharSequence cs = manager.getText();
	    		if (cs == null) {
	    			output.addInt(MEConnector.ERROR_FILE_NOT_FOUND);
	    		} else {
	    			output.addInt(MEConnector.ERROR_SUCCESS);
		    		output.addString(cs.toString());
	    		}
	    		return;
	    	} else if (cmd == 2 && input.size() > 2) {
	    		manager.setText(input.get(2).value);
	    		getWorker().getClipboardHelper().addItem(input.get(2).value);
	            getListener().notifyClipboardChanged(getWorker().getClipboardHelper().size());
	            output.addInt(MEConnector.ERROR_SUCCESS);
	    		return;
	    	} 
        }
        output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
    }

    void camera(SSE input, SSE output)
    {
        if (input.size() > 1) {
    		String str = input.get(1).value;
    		int cmd = Integer.parseInt(str);
	    	if (cmd == 1) {
	    		output.addInt(MEConnector.ERROR_SUCCESS);
	    		output.addInt(CameraActivity.getNumberOfCameras());
	    		return;
	    	} else if (cmd == 2 && input.size() > 2) {
	    		mCameraResult = 1000;
	            getListener().setProgressPercent(Integer.parseInt(input.get(2).value));
	           	synchronized (this) {
	            	if (mCameraResult == 1000) {
	            		try {
	            			wait(15000);
						} catch (InterruptedException e) {
						}
	            	}
	            }       
	            if(mCameraResult == -1)
	            {
	            	byte[] buffer = new byte[3000];
	            	StringBuilder sb = new StringBuilder(); 
	            	try {
						FileInputStream fis = new FileInputStream(mCameraFilename);
						int cnt = 0;
			            do {
							sb.append(Base64Codec.encodeBytes(buffer, 0, cnt, true));
							cnt = fis.read(buffer);
			            }while (cnt > 0);
			            fis.close();
				    	output.addInt(MEConnector.ERROR_SUCCESS);
			        	output.addString(sb.toString());
					} catch (IOException ex) {
						output.addInt(MEConnector.ERROR_ACCESS_DENIED);
		                output.addString(ex.toString());                                                                                
					}
	             } else {
	            	output.addInt(MEConnector.ERROR_ACCESS_DENIED);
	                output.addInt(mCameraResult);                                                                                
	             }
	    		return;
	    	} 
        }
        output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
    }

    void smsApp(SSE input, SSE output)
    {
        if (input.size() > 1) {
    		String str = input.get(1).value;
    		int cmd = Integer.parseInt(str);
	    	if (cmd == 1) {
	    		output.addInt(MEConnector.ERROR_SUCCESS);
	    		output.addString(SmsAppHelper.create().getSmsApp(getContext()));
	    		return;
	    	} else if (cmd == 2 && input.size() > 2) {
	            
	           	SmsAppHelper.create().setSmsApp(getContext(), input.get(2).value);
	           	output.addInt(MEConnector.ERROR_SUCCESS);
	    		return;

	    	} 
        }
        output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
    }
    
	void rescanMediaFile(SSE input, SSE output) {
		int cnt = input.size();
		output.addInt(MEConnector.ERROR_SUCCESS);
		if (cnt > 1) {

			String prm = input.get(1).value;
			if (prm == null) {
				output.addInt(0);
			} else {
				int waitTimeout = 0;
				
			    if( cnt > 2) {// '1' asks for the default wait
			    	String swait = input.get(2).value;
			    	if(swait != null && swait.charAt(0) == '1') {
						waitTimeout = 2000;
					}
			    }
			    
				if(cnt > 3) {// explicit wait timeout
					waitTimeout = Integer.parseInt(input.get(3).value);
				}
				
				File f = new File(prm);
				if (!f.exists() || !f.isFile()) {
					output.addInt(0);
				} else {
					MediaFileScanner scanner = new MediaFileScanner(getContext(), f.getAbsolutePath());
					output.addInt(1);
					if (waitTimeout > 0) {
						Uri uri = scanner.waitForUri(waitTimeout);
						if( uri != null) {
							output.addString(uri.toString());
						}
					}
				}
			}
		}
	}
    
    void installPackage(SSE input, SSE output)
    {
        if (input.size() > 1) {
            try {
            	Class.forName( "com.privino.connector.core.PackageMgr");
            	output.reset();
            	PackageMgr.getInstance().InstallPackage(input, output, getContext(), false);
            } catch (Throwable e1) {
            	output.reset();
            	output.addInt(2);
            }
        } else {
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        }
    }
    
    void removePackage(SSE input, SSE output)
    {
        if (input.size() > 1) {
            try {
            	Class.forName( "com.privino.connector.core.PackageMgr");
            	output.reset();
            	PackageMgr.RemovePackage(input, output, getContext(), false);
            } catch (Throwable e1) {
            	output.reset();
            	output.addInt(2);
            }
        } else {
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        }
    }

    boolean installConnector(SSE input, SSE output)
    {
    	boolean rv = true;
        int cnt = input.size();
    	if (cnt > 1) {
            try {
            	Class.forName( "com.privino.connector.core.PackageMgr");
            	output.reset();
            	notifyStatus(3);
            	
				if(cnt < 3){
					if (getBaseServer() == null) {
		            	output.reset();
		            	output.addInt(2);
		            	return rv;
					}
					getBaseServer().reset(); 
				} else {
					getBaseServer().shutdown();  				
				}
            	rv = PackageMgr.getInstance().InstallPackage(input, output, getContext(), true);
            } catch (Throwable e1) {
            	output.reset();
             	output.addInt(2);
            }
        } else {
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        }        
    	return rv;
    }
    
	ConnectionBase getBaseServer() {
		return mServerBase;
	}  
    void getPackageDetails(SSE input, SSE output)
    {
        if (input.size() > 1) {
            try {
            	Class.forName( "com.privino.connector.core.PackageMgr");
            	output.reset();
            	PackageMgr.getInstance().GetPackageDetails(input, output, getContext());
            } catch (Throwable e1) {
            	output.reset();
            	output.addInt(2);
            }
        } else {
        	output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
        }
    }
    
    void getFileServicePort(SSE input, SSE output)
    {
		try {
	        SharedPreferences settings = getContext().getSharedPreferences("com.privino.connector", Context.MODE_PRIVATE);
	        
	        File dir = getContext().getDir("cmd", Context.MODE_PRIVATE);
	        File f = new File(dir, "obexserver");
	        int nativeVersion = settings.getInt("mNativeObex", 0);
	        if(nativeVersion < 2) {
				AssetManager mgr = getContext().getAssets();
				String serverName = "obexserver";
 
				if(Platform.getPlatform().getVersion() > 16) {
					serverName += "-pie";
				}
					
				switch(Platform.getPlatform().getCpu())
				{
					case Platform.MIPS:
						serverName += "-mips";
						break;
					case Platform.X86:
						serverName += "-x86";
						break;
					default:
						serverName += "-arm";
						break;
				}
	        	InputStream is = mgr.open(serverName);
	        	FileOutputStream os = new FileOutputStream(f);
	        	byte[] buffer = new byte[4096];
	        	int readed;
	        	while ( (readed = is.read(buffer)) > 0) {
	        		os.write(buffer, 0, readed);
	        	}
	        	os.close();
	         	java.lang.Runtime rt;
            	rt = java.lang.Runtime.getRuntime();
            	Process process = rt.exec("/system/bin/chmod 755 " + f.getAbsolutePath());
            	process.waitFor();
            	
    	        SharedPreferences.Editor editor = settings.edit();
    			editor.putInt("mNativeObex", 2);
    			editor.commit();
	        }
	        java.lang.Runtime rt;
        	rt = java.lang.Runtime.getRuntime();    
        	Process procSu = rt.exec("su -c " + f.getCanonicalPath());            	
            output.addInt(MEConnector.ERROR_SUCCESS);
            output.addInt(getBaseServer().getStatus());

            // Output starting with "Ok" or "Er" means the superuser prompt came up.
            InputStream is = procSu.getInputStream();
            int first = is.read();
            if (first == 'O' || first == 'E') {
                int second = is.read();
                if (second == 'k' || second == 'r') {
                	// set big timeout
                    output.addInt(5000);
                }
            }

            is.close();
            return;
        } catch (IOException e) { 
        	Log.e(TAG, "getFileServicePort", e);
        } catch (InterruptedException e) {
        	Log.e(TAG, "getFileServicePort", e);
        }  catch (Exception e) {
        	Log.e(TAG, "getFileServicePort", e);
        } 

        output.addInt(MEConnector.ERROR_SUCCESS);
        output.addInt(getBaseServer().getStatus());
    }
    
    void setUserMessage(SSE input, SSE output)
    {
        int cnt = input.size();
         if (cnt > 2) {
    		String mtype = input.get(1).value;      	
        	if( "0".equals(mtype))
        	{
        		notifyUserMessage("");
        	} else if( mtype.equals("2") ){
        		getListener().showError(input.get(2).value);
        	} else {
        		notifyUserMessage(input.get(2).value);
        	}
        }
        output.addInt(MEConnector.ERROR_SUCCESS);
        output.addString("1");
    }
    
    boolean processCommand(SSE input, SSE output) throws IOException
    { 
    	boolean rv = true;
    	int cmdId = -1;
    	if (input.size() >= 1) { 
    		cmdId = Integer.parseInt(input.get(0).value);
    	}

    	if(!mAuthorized )
    	{
    		// Commands allowed before authorization
    		switch(cmdId) {  		
    			case AndroidConnectorCommand.ACCMD_AUTHORIZE:    			
    			case AndroidConnectorCommand.ACCMD_PING:
    			case AndroidConnectorCommand.ACCMD_GETVERSION:  		
    			case AndroidConnectorCommand.ACCMD_GETINFO:  		
    			case AndroidConnectorCommand.ACCMD_GETIMEI:
    			case AndroidConnectorCommand.ACCMD_GETIMSI:
    			case AndroidConnectorCommand.ACCMD_GET_FTP_PORT:
			    	rv = processCommandEnabled(input, output);
    				break;
    			default:
    				output.addInt(MEConnector.ERROR_ACCESS_DENIED);
    				break;
    		}    
    	}else {
    		rv = processCommandEnabled(input, output);
    	}
    	return rv;
    }

    boolean processCommandEnabled(SSE input, SSE output) throws IOException
    { 
    	boolean rv = true;		// result of the connector installation; true when none was done
    	int cmdId = -1;
    	if (input.size() >= 1) { 
    		cmdId = Integer.parseInt(input.get(0).value);
    	}
		switch (cmdId) {
		case AndroidConnectorCommand.ACCMD_GETVERSION:
			 getVersion(input, output);
			 break;
		
		case AndroidConnectorCommand.ACCMD_GETINFO:
			 getInfo(output);
			 break;
			 
		case AndroidConnectorCommand.ACCMD_GETIMEI:
			 getImei(output);
			 break;
			 
		case AndroidConnectorCommand.ACCMD_GETIMSI:
			 getImsi(output);
			 break;
			 
		case AndroidConnectorCommand.ACCMD_GETNETWORKINFO:
			 getNetworkInfo(output);
			 break;
			 
		case AndroidConnectorCommand.ACCMD_GETBATTERYSTATUS:
			 getBatteryInfo(output);
			 break;
		
		case AndroidConnectorCommand.ACCMD_GETSIGNALQUALITY:
			 getSignalStrength(output);
			 break;
			 
		case AndroidConnectorCommand.ACCMD_AUTHORIZE:
			authorize(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_OPENDATABASE:
			openDatabase(input, output);
			break;
		 
		case AndroidConnectorCommand.ACCMD_GETCURSORCOLUMNS:
			getCursorColumns(output);
			break;
		
		case AndroidConnectorCommand.ACCMD_GETROWCOUNT:
			getRowCount(output);
			break;
			
		case AndroidConnectorCommand.ACCMD_GETROWCOUNT2:
			getRowCount2(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_GETNEXTROW:
			getNextRow(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_CLOSEDATABASE:
			closeDatabase(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_INSERT:
			insertIntoDatabase(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_UPDATE:
			updateDatabase(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_DELETE:
			deleteDatabase(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_GETRAWDATA:
			getRawData(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_SENDSMS:
			sendSmsMessage(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_DIAL:
			dial(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_CALL:
			call(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_GETACCOUNTS:
			getAccounts(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_LISTPACKAGES:
			getInstalledPackageList(input, output);
			break;
		
		case AndroidConnectorCommand.ACCMD_PING:
			ping(input, output);
			break;
			
		case AndroidConnectorCommand.ACCMD_GETCELLINFO:
				getCellInfo(output);
				break;
				
		case AndroidConnectorCommand.ACCMD_GETEXTERNALSTORAGE:
				getExternalInfo(input, output);
				break;
				
		case AndroidConnectorCommand.ACCMD_CAMERA:
				camera(input, output);
				break;
				
		case AndroidConnectorCommand.ACCMD_GETRAWACCOUNTS:
				getRawAccounts(output);
				break;
				
		case AndroidConnectorCommand.ACCMD_GETAUTHENTICATORTYPES:
				getAuthenticatorTypes(input, output);
				break;
				
			case AndroidConnectorCommand.ACCMD_GETSYNCADAPTERTYPES:
					getSyncAdapterTypes(output);
					break;

		case AndroidConnectorCommand.ACCMD_CLIPBOARD:
				clipboard(input, output);
				break;

		case AndroidConnectorCommand.ACCMD_GETPACKAGEINFO:
				getPackageDetails(input, output);
				break;
				
		case AndroidConnectorCommand.ACCMD_INSTALLPACKAGE:
				installPackage(input, output);
				break;
					
		case AndroidConnectorCommand.ACCMD_REMOVEPACKAGE:
				removePackage(input, output);
				break;

		case AndroidConnectorCommand.ACCMD_INSTALLCONNECTOR:
				rv = installConnector(input, output);
				break;
				
		case AndroidConnectorCommand.ACCMD_STATINFO:
				getStatInfo(input, output);
				break;
			 
		case AndroidConnectorCommand.ACCMD_GETCLOCK:
				getTime(output);
				break;
				
		case AndroidConnectorCommand.ACCMD_SETPROGRESS:
				setProgress(input, output);
				break;

		case AndroidConnectorCommand.ACCMD_GET_FTP_PORT:
				getFileServicePort(input, output);
				break;

		case AndroidConnectorCommand.ACCMD_SETMESSAGE:
				setUserMessage(input, output);
				break;			

		case AndroidConnectorCommand.ACCMD_RESCANMEDIAFILE:
				rescanMediaFile(input, output);
				break;

		case AndroidConnectorCommand.ACCMD_SMSAPP:
			smsApp(input, output);
			break;
			 
		 default:
		    output.addInt(MEConnector.ERROR_INVALID_PARAMETER);
	        break;
	    }
		return rv;
    }
    
    public void stop()
    {
    	mRunning = false; 
    }

    public void run()
    {
		try {
	    	mRunning = true;
	    	InputStream is = openInput();
	    	OutputStream os = new BufferedOutputStream(openOutput());
	    	SSE output = new SSE((SSE)null);
	    	SSE input = new SSE((SSE)null);
	    	ByteStreamParser parser = new ByteStreamParser(input);
	    	byte[] one = new byte[1];
            boolean keepRunning = true;

			notifyStatus(mAuthorized ? 
					(parser.current != null ? 
							12 : 
							8) :
					2);			

	    	while (mRunning && keepRunning) {
	    		while (mRunning) {
	    			int i = is.read();
	    			if (i == -1) {
	    	    		notifyStatus(1);
	    				os.close();
	    				is.close();
	    				onStreamClosed();
	    				return;
	    			}
	    			one[0] = (byte) i;
	    			if (parser.parseBytes(one, 1)) {
	    				break;
	    			}
	    			
	    			notifyStatus(mAuthorized ? 
	    					(parser.current != null ? 
	    							12 : 
	    							8) :
	    					2);			
	    			
	    		}
    			try {
                    keepRunning = processCommand(input, output);
                } catch (OutOfMemoryError er) {
                    output.reset();
                    output.addInt(MEConnector.ERROR_ACCESS_DENIED);
                    output.addString(er.toString());
                    
                } catch (IOException e) { 
                    output.reset();
                    output.addInt(MEConnector.ERROR_ACCESS_DENIED);
                    output.addString(e.toString());
    			} catch (Exception e) { 
    				output.reset();
                    output.addInt(MEConnector.ERROR_ACCESS_DENIED);
                    output.addString(e.toString());
    			} 

    			output.writeTo(os);
    			os.flush();
    			output.reset();
    			input.reset();
        	}
	    	onStreamClosed();
		} catch (Exception e1) {
			// connection errors end the session
		}
		notifyStatus(1);
    }
    
	protected abstract InputStream openInput() throws IOException;
	protected abstract OutputStream openOutput() throws IOException;
	protected abstract void onStreamClosed() throws IOException;
	protected abstract int getSessionId();

	static class AndroidConnectorCommand {
	    static final int ACCMD_GETVERSION = 1;  
	    static final int ACCMD_GETINFO         = 2;  // works before authorization
	    static final int ACCMD_GETIMEI         = 3;
	    static final int ACCMD_GETIMSI         = 4;	    
	    static final int ACCMD_GETNETWORKINFO  = 5;
	    static final int ACCMD_GETBATTERYSTATUS  = 6;
	    static final int ACCMD_GETSIGNALQUALITY  = 7;  
	    static final int ACCMD_AUTHORIZE  = 8;	    
	    static final int ACCMD_PING  = 9;	     	    
	    static final int ACCMD_OPENDATABASE     = 11;
	    static final int ACCMD_CLOSEDATABASE    = 12;
	    static final int ACCMD_GETCURSORCOLUMNS = 13;
	    static final int ACCMD_GETROWCOUNT      = 14;
	    static final int ACCMD_GETNEXTROW       = 15;
	    static final int ACCMD_INSERT           = 16;
	    static final int ACCMD_UPDATE           = 17;
	    static final int ACCMD_DELETE           = 18;
	    static final int ACCMD_GETRAWDATA       = 19;
	    static final int ACCMD_GETROWCOUNT2     = 20;
	    
	    static final int ACCMD_GETCELLINFO      = 31;
	    static final int ACCMD_GETACCOUNTS      = 60;
	    static final int ACCMD_LISTPACKAGES     = 40;
	    static final int ACCMD_GETPACKAGEINFO   = 41;
	    static final int ACCMD_GETPACKAGE       = 42;
	    static final int ACCMD_INSTALLPACKAGE   = 43;
	    static final int ACCMD_REMOVEPACKAGE    = 44;
	    static final int ACCMD_INSTALLCONNECTOR = 45;
	    static final int ACCMD_STATINFO   = 50;
	    static final int ACCMD_GETCLOCK   = 51;
	    static final int ACCMD_GETEXTERNALSTORAGE        = 52;
	    static final int ACCMD_RESCANMEDIAFILE = 53;
	    
	    static final int ACCMD_SENDSMS   = 80;
	    static final int ACCMD_DIAL   = 90;
	    static final int ACCMD_CALL   = 91;
	    static final int ACCMD_CAMERA   = 69;
		static final int ACCMD_CLIPBOARD = 68;
	    static final int ACCMD_GET_FTP_PORT   = 92;
	    static final int ACCMD_SETPROGRESS = 99;
	    static final int ACCMD_SETMESSAGE = 93;
	    static final int ACCMD_DEVICEWIPE = 98;
	    static final int ACCMD_GETRAWACCOUNTS = 65;
	    static final int ACCMD_GETAUTHENTICATORTYPES = 66;
	    static final int ACCMD_GETSYNCADAPTERTYPES = 67;
	    static final int ACCMD_SMSAPP = 94;

	}

}
