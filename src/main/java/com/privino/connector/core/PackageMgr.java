/*
 * Answers package-management requests: each public operation reads its arguments by position from
 * a request node and appends a status code and its results to a response node. It lists installed
 * packages and reports one package's details with sizes and an encoded icon. It also opens the
 * system install and uninstall screens through intents rather than acting directly. create picks
 * an implementation by SDK level and getInstance caches it. Size lookups go through a hidden
 * PackageManager method and an asynchronous observer, guarded by a static failure counter that
 * GetPackageList resets.
 */
package com.privino.connector.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class PackageMgr {
    static final String TAG = "PackageMgr";

    static final int FLAG_ALLOW_BACKUP = 8;
    
    /**
     * InstallPackage accepts SIGNATURE_OK, and for plain file paths also
     * SIGNATURE_PACKAGE_NOT_INSTALLED.
     */
    static final int SIGNATURE_OK = 0;
	static final int SIGNATURE_NOT_MATCHING = 1;
	static final int SIGNATURE_SOURCE_MISSING = 2;
    static final int SIGNATURE_EXISTING_MISSING = 3;
    static final int SIGNATURE_PACKAGE_NOT_INSTALLED = 4;
    
    static PackageStats sizeStats = null;
	/**
	 * Counts consecutive size-lookup failures. Once it passes 10, getPackageStats stops trying
	 * until GetPackageList resets it.
	 */
	static int mStatObserverErrCnt = 0;

	
	protected PackageMgr() {
		
	}
	
    public static List<ApplicationInfo> GetPackageList(Context context) {
    	
		PackageManager manager = context.getPackageManager();
        List<ApplicationInfo> lstAI = manager.getInstalledApplications(PackageManager.GET_META_DATA);
		// Listing resets the counter so that size queries which follow get a fresh chance.
		mStatObserverErrCnt = 0;
		
		return lstAI;
    }
    
    public static boolean RemovePackage(SSE req, SSE rsp, Context context, boolean wait) {
    	try {
	        // Request value 1 is the package name. Status 0 only means the uninstall screen was
	        // started, not that the package was removed; any failure writes 87 plus the exception
	        // text.
	        Uri packageUri = Uri.fromParts("package", req.get(1).value, null);
	        Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
    		rsp.addInt(0);
    	} catch(Throwable e) {
    		rsp.addInt(87);
    		rsp.addString(e.toString());
    	}
        return true;
    }

    // Signature comparison is not performed; every package is reported as SIGNATURE_OK.
    static int checkSignature(String srcFile, Context context) {
    	return SIGNATURE_OK;
    }
    
    static PackageMgr mInstance = null;
    
    /**
     * Checks from the newest SDK level down, so the result covers levels 22 and up, 17 to 21, 5 to
     * 16, or falls back to this base class.
     */
    public static PackageMgr create() {
    	if(AndroidCompat.getSdkVersion()>=22) {
    		return new UnbadgedPackageMgr();
    	}
    	else if(AndroidCompat.getSdkVersion()>=17)
    		return new PackageStatsFetcher();
    	else if(AndroidCompat.getSdkVersion()>=5)
    		return new PackageMgrV5();
    	else
    		return new PackageMgr();
    	
    	
    }
   
    public static PackageMgr getInstance() {
    	if(mInstance == null)
    		mInstance = create();
    	return mInstance;
    }
    
    public void GetPackageDetails(SSE node, SSE rsp, Context context) {
    	
        // Request values are 1, the package name, then optional 2 and 3, the size and icon flags.
        // Each flag is on only for the string "1" and defaults to on when absent. Fewer than two
        // values gives 87.
        if( node.size() > 1) {
            try {
                String packageName = node.get(1).value;
                boolean needSize = true;
                if( node.size() > 2) {
                	needSize = node.get(2).value.equals("1");
                }
                boolean returnIcon = true;
                if( node.size() > 3) {
                	returnIcon = node.get(3).value.equals("1");
                }
                PackageManager packageManager = context.getPackageManager();
                
                // Signatures are requested only when sizes are.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, needSize ? PackageManager.GET_SIGNATURES
                        : 0);
                
                PackageStats stats = null;
                if(needSize) {
                    stats = getPackageStats(packageManager, packageName);
                }
                
                rsp.addInt(0);
                // Child order: name; code, data and cache sizes (0 without stats); icon; label;
                // flags; source dir; APK length; then the PackageInfoWriter fields.
                SSE resp = rsp.newChild();
                String iconString = "";
                ApplicationInfo ai = packageInfo.applicationInfo;
                resp.addString(packageName);
                resp.addLong(stats != null ? stats.codeSize : 0);
                resp.addLong(stats != null ? stats.dataSize : 0);
                resp.addLong(stats != null ? stats.cacheSize : 0);
                if(ai != null) {
                	try {
	                	Drawable iconDrw = null;
	                	// With icons on, the icon is a Base64 PNG, or empty when none loads. With
	                	// icons off, the resource id is sent as a decimal string instead. Icon
	                	// errors are swallowed so the rest of the record is still written.
	                	if( returnIcon ) {
	                		if( ai.icon != 0 ) { 
	                			iconDrw = ai.loadIcon(packageManager);
	                		} else {
	                			iconDrw = null;
	                		}
	                		if(iconDrw != null) {
		                		Bitmap b = AndroidCompat.toBitmap(iconDrw);
		                		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		                		// PNG is lossless, so the quality argument 0 has no effect.
		                		b.compress(Bitmap.CompressFormat.PNG, 0, bos);
		                		iconString = Base64Codec.encode(bos.toByteArray());
	                		}
	                	} else {
	                		iconString = Integer.toString(ai.icon);
	                	}
                	} catch (Throwable e1) {
                		
                	}
                }
                resp.addString(iconString);
                
                resp.addString( ai != null ? packageManager.getApplicationLabel(ai).toString() : packageInfo.packageName );
                resp.addInt( ai != null ? ai.flags : 0 );
                resp.addString( ai != null ? ai.publicSourceDir : "" );
                final long fileSize;
                if(ai != null) {
                	if(ai.publicSourceDir.length() >0) {
                		try {
                			final File codePath = new File (ai.publicSourceDir);
                			// File.length returns 0 for a missing file rather than throwing.
                			fileSize = codePath.length();
                			resp.addLong(fileSize);
                		} catch (Exception e1) {
                			resp.addInt(0);
                		}
                	} else
               			resp.addInt(0);
                } else
                	resp.addInt(0);
                PackageInfoWriter.getInstance().writePackageInfo(resp, packageInfo);
            } catch (Throwable e) {
                rsp.addInt( 5);
                rsp.addString( e.toString() );
            }
            
        }
        else {
            rsp.addInt( 87 );
        }
    }

    public boolean InstallPackage(SSE node, SSE rsp, Context context, boolean wait) {
        try {
        	boolean retCode = false;
            // Value 1 selects the mode: "status", "connector", or a package file path. External
            // storage must be mounted, or 82 is written before any mode runs.
            String pkgFile = node.get( 1 ).value;
            
            // Reads the unknown-sources setting, defaulting to 0 when unset. A value of 0 blocks
            // both install modes with 51.
            int install_non_market_apps = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
    		if(!Environment.getExternalStorageState().equals(
    				Environment.MEDIA_MOUNTED)) {
    			rsp.addInt( 82 );
    		} else {
		        if(pkgFile.equals("status")) {
		        	rsp.addInt(0);
		        	rsp.addInt(install_non_market_apps);
		        } else if(pkgFile.equals("connector")) {
		        	if(install_non_market_apps== 0)
		        		rsp.addInt(51);
		        	else if(node.size() < 2)
		        		rsp.addInt( 87 );
		        	else if(node.size() < 3) {
		        		// Without a file argument, "connector" deletes any old temp file and
		        		// returns its path for the caller to fill. The path is on external storage
		        		// because mounting was already checked.
		        		rsp.addInt(0);
	        			final String tmpPkg = (Environment.getExternalStorageState().equals(
	        					Environment.MEDIA_MOUNTED)? 
	        					Environment.getExternalStorageDirectory(): context.getFilesDir()) 
	        				+ "/tmpinstall.pkg";
	        			new File(tmpPkg).delete();
	        			rsp.addString(tmpPkg);
		        	} else try {
	        			final File pkgFile2 = new File(node.get( 2 ).value);
	        			// The installer starts only for an existing, non-empty file that passes
	        			// checkSignature.
	        			if(pkgFile2.exists() == false || pkgFile2.length() <= 0 || checkSignature( node.get( 2 ).value, context) != SIGNATURE_OK)
	        				rsp.addInt(87);
	        			else {
	        				final Intent intent = new Intent(Intent.ACTION_VIEW);
	        				intent.setDataAndType(Uri.fromFile(pkgFile2), "application/vnd.android.package-archive");
	        				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        				context.startActivity(intent);
	        				rsp.addInt(0);
	        				// This path returns false; every other path returns true.
	        				return retCode;
	        			}
		        	} catch(Exception e) {
		        		rsp.addInt(87);
		        		rsp.addString(e.toString());
		        	};
		        } else if(install_non_market_apps== 0)
		        	rsp.addInt(51);
		        else {    
			        final File pkgFile2 = new File(pkgFile);
			        // A missing or empty file gives 1612. A signature result other than the two
			        // accepted ones gives 1625.
			        if(pkgFile2.exists() == false || pkgFile2.length() <= 0)
		        		rsp.addInt( 1612 );
		        	else {
		        		int sigComparison = checkSignature(pkgFile, context);
		        		if(sigComparison != SIGNATURE_OK && sigComparison != SIGNATURE_PACKAGE_NOT_INSTALLED)
		        			rsp.addInt(1625);
		        		else {    				
		                	final Intent intent = new Intent(Intent.ACTION_VIEW);
		                	intent.setDataAndType(Uri.fromFile(pkgFile2), "application/vnd.android.package-archive");
		                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	context.startActivity(intent);
		                	rsp.addInt(0);
		        		}
		        	}
		    	}
    		}
        } catch( Throwable e ) {
            rsp.addInt( 87 );
            rsp.addString( e.toString() );
        }
       
        return true;
    }
    
    public void ProcessPackageList(SSE node, SSE rsp, Context context) {
    	
		PackageManager manager = context.getPackageManager();
		
		// Each package becomes one child of seven values. Without ApplicationInfo, placeholders
		// keep the same count and order so a reader can parse by position.
		for (PackageInfo pi : manager.getInstalledPackages(0)) {
			SSE resp = rsp.newChild();

			resp.addString(pi.packageName);
			resp.addString(pi.versionName);
	        ApplicationInfo ai = pi.applicationInfo;
	        if( ai != null ) {
	        	resp.addInt(ai.icon);
	        	resp.addString(ai.publicSourceDir);
	        	resp.addInt(0);
	        	
	        	// Uses the raw label when set, skipping the resource lookup.
	        	if(ai.nonLocalizedLabel != null) 
	        		resp.addString(ai.nonLocalizedLabel.toString());
	        	else {
	        		CharSequence str = ai.loadLabel(manager);
	        		resp.addString(str == null ? "" : str.toString());				
	        	}
	        	
	        	resp.addInt( ai.flags );
	        	
	        } else {
	        	resp.addInt(0);
	        	resp.addString("");
	        	resp.addInt(0);
	        	resp.addString("");      	
	        	resp.addInt(0);
	        }
		}
    }
    
    
    /**
     * Returns null on timeout, on error, or when more than 10 consecutive failures have been
     * counted.
     */
    PackageStats getPackageStats(PackageManager packageManager, String packageName) {
		For:
		if(mStatObserverErrCnt <= 10)
			try 
			{
				StatsObserver observer = new StatsObserver();
				// The caller holds the observer's monitor during the call, so a binder callback
				// blocks until wait releases it and cannot notify before waiting starts. A
				// callback on the same thread re-enters the lock and sets completed before the
				// loop.
				synchronized (observer) {
					// getPackageSizeInfo is hidden API, so it is looked up by reflection. It
					// reports asynchronously through the observer.
					Method pkgSizeRet= packageManager.getClass().getMethod("getPackageSizeInfo",new Class[]{String.class,IPackageStatsObserver.class} );
					System.currentTimeMillis();
					pkgSizeRet.invoke(packageManager,packageName, observer);
					final long msToWait = 1000, limitMs = 15000;
					// Waits in one-second steps for at most 15 seconds, rechecking completion
					// after each wake-up.
					for(long i = 0; observer.isCompleted() == false && i<limitMs; i+=msToWait) {
						observer.wait(msToWait);
					}
					if(!observer.isCompleted()) {
						mStatObserverErrCnt++;
						// Leaves the labelled if block and falls through to return null.
						break For;
					}  else
						mStatObserverErrCnt = 0;
				}
				
				if(observer.isCompleted())
					return observer.stats;
			}
			catch (InterruptedException e) {
				Log.w(TAG, "InterruptedException :"+e);
				mStatObserverErrCnt++;
			}
			catch (Exception e) 
			{
				e.printStackTrace(System.err);
				mStatObserverErrCnt++;
			}        
		return null;
	}
	/**
	 * Callback target. It sets its fields under its own lock, and notifyAll wakes the waiting
	 * getPackageStats.
	 */
	class StatsObserver extends IPackageStatsObserver.Stub{
		public PackageStats stats; 
		public boolean succeeded=false;
		private boolean completed = false;
		public boolean isCompleted() {          	
			return completed;
		}
		@Override
		public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
			synchronized (this) {
				this.succeeded = succeeded;
				this.stats = stats;                                
				completed = true;
				notifyAll();
			}
		}                
	};    
};
