/*
 * Answers package-detail and install requests through PackageManager, writing a status code and
 * results into SSE replies. GetPackageDetails reads package info, optional size statistics from
 * getPackageStats, and the icon. It writes one child with sizes, icon, label, flags, APK path and
 * APK size, then passes the rest to PackageInfoWriter. InstallPackage checks storage, the
 * unknown-sources setting and the file, then hands the APK to the system installer through an
 * ACTION_VIEW intent. loadIcon is the hook that subclasses override.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;

class PackageMgrV5 extends PackageMgr {

    /**
     * Request elements: [1] is the package name; [2] is "1" for stats and signatures; [3] is "1"
     * for a Base64 PNG icon instead of the icon resource id. Both flags default to on; any other
     * value turns them off. The reply is status 0 before the data, 5 plus the exception text on
     * failure, and 87 when no package name is given.
     */
    @TargetApi(22)
    @Override
    public void GetPackageDetails(SSE request, SSE reply, Context context) {
        if (request.size() > 1) {
            try {
                String packageName = request.get(1).value;
                boolean getStats = true;
                boolean iconAsData = true;

                if (request.size() > 2)
                    getStats = request.get(2).value.equals("1");

                if (request.size() > 3)
                    iconAsData = request.get(3).value.equals("1");

                PackageManager pMan = context.getPackageManager();
                // For an unknown package, getPackageInfo throws NameNotFoundException, which ends
                // in status 5.
                PackageInfo info = pMan.getPackageInfo(packageName, getStats ? PackageManager.GET_SIGNATURES : 0);
                PackageStats stats = getStats ? getPackageStats(pMan, packageName) : null;

                reply.addInt(0);
                SSE rPkg = reply.newChild();
                
                String iconData = "";

                ApplicationInfo app;

                app = info.applicationInfo;

                rPkg.addString(packageName);
                
                long cSize = 0;
                long dSize = 0;
                long clSize = 0;

                if (stats != null) {
                    cSize = stats.codeSize;
                    dSize = stats.dataSize;
                    clSize = stats.cacheSize;

                    // External sizes are added only where those fields exist. Above API 10 that
                    // covers external data, media, OBB and cache; above API 13 it also covers
                    // external code.
                    if (AndroidCompat.getSdkVersion() > 10) {
                        dSize += stats.externalDataSize + stats.externalMediaSize + stats.externalObbSize;
                        clSize += stats.externalCacheSize;
                        
                        if (AndroidCompat.getSdkVersion() > 13)
                        	cSize += stats.externalCodeSize;
                    }
                }

                rPkg.addLong(cSize);
                rPkg.addLong(dSize);
                rPkg.addLong(clSize);

                Drawable icon = null;

                // Icon errors are swallowed so the rest of the reply is still written, and
                // iconData then stays empty.
                if (app != null) {
					try {
						if (iconAsData == true) {
							if (app.icon != 0)
								icon = loadIcon(app, pMan);

							if (icon != null) {
								Bitmap bmp = AndroidCompat.toBitmap(icon);

								ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
								bmp.compress(Bitmap.CompressFormat.PNG, 0, bmpStream);

								byte[] bitMapData = bmpStream.toByteArray();

								iconData = Base64Codec.encode(bitMapData);
							}

						} else {
							// Without icon data, the icon resource id is sent as text.
							iconData = Integer.toString(app != null ? app.icon : 0);
						}
					} catch (Throwable ext) {

					}

				}

                rPkg.addString(iconData);

                rPkg.addString(app != null ? pMan.getApplicationLabel(app).toString() : info.packageName);

                rPkg.addInt(app != null ? app.flags : 0);
                rPkg.addString(app != null ? app.publicSourceDir : "");

                // APK size in bytes, or 0 when there is no path or reading the length throws.
                if (app != null && app.publicSourceDir.length() > 0) {
                    try {
                        rPkg.addLong((new File(app.publicSourceDir)).length());
                    } catch (Exception e) {
                        rPkg.addInt(0);
                    }
                } else
                    rPkg.addInt(0);

                PackageInfoWriter.getInstance().writePackageInfo(rPkg, info);

            } catch (Throwable e) {
                reply.addInt(5);
                reply.addString(e.toString());
            }
        } else
            reply.addInt(87);
    }

    /**
     * Request element 1 is "status", "connector" or an APK path. The reply is 82 when external
     * storage is not mounted, 51 when unknown sources are disallowed, and 87 on bad input or
     * errors. Returns false only after launching the installer for a connector package; every
     * other path returns true.
     */
    @TargetApi(17)
    @Override
    public boolean InstallPackage(SSE request, SSE reply, Context context, boolean checkFileSignature) {
        try {
            String fileName = request.get(1).value;

            int install_non_market_apps = 0;

            // The unknown-sources flag is in Secure settings before API 17 and in Global settings
            // from API 17 on, so the table is chosen by the running version.
            if (AndroidCompat.getSdkVersion() < 17)
                install_non_market_apps = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            else
                install_non_market_apps = Settings.Global.getInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
                reply.addInt(82);
            else if (fileName.equals("status")) {
                reply.addInt(0);
                reply.addInt(install_non_market_apps);
            } else if (fileName.equals("connector")) {
                if (install_non_market_apps == 0)
                    reply.addInt(51);
                else if (request.size() < 2)
                    reply.addInt(87);
                else if (request.size() < 3) {
                    // Without a file argument, the reply is status 0 plus a temp path. Any old
                    // file at that path is deleted first.
                    reply.addInt(0);
                    /* Seek an unambigous filename for the return value */
                    String fileName2 = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory()
                            : context.getFilesDir())
                            + "/tmpinstall.pkg";
                    (new File(fileName2)).delete();
                    reply.addString(fileName2);
                } else {
                    try {
                        File f = new File(request.get(2).value);
                        // The supplied file must exist, be non-empty and pass checkSignature with
                        // SIGNATURE_MATCH.
                        if (!f.exists() || f.length() <= 0 || checkSignature(request.get(2).value, context) != PackageManager.SIGNATURE_MATCH)
                            reply.addInt(87);
                        else {
                            // fileName != "status"
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                            // NEW_TASK is needed to start an activity from a context that may not
                            // be an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            reply.addInt(0);
                            return false;
                        }
                    } catch (Exception e) {
                        reply.addInt(87);
                        reply.addString(e.toString());
                    }
                }
            } else {
                if (install_non_market_apps == 0)
                    reply.addInt(51);
                else {
                    File f = new File(fileName);
                    if (!f.exists() || f.length() <= 0)
                        reply.addInt(1612);
                    else {
                        // fileName != "status"
                        int signResult = checkSignature(fileName, context);
                        // The install is accepted when checkSignature returns SIGNATURE_MATCH or
                        // 4. Other results give 1625; a missing or empty file gives 1612 above.
                        if (signResult == PackageManager.SIGNATURE_MATCH || signResult == 4) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            reply.addInt(0);
                        } else
                            reply.addInt(1625);
                    }                    
                }
            }
        } catch (Throwable e) {
            reply.addInt(87);
            reply.addString(e.toString());
        }
        return true;
    }

    /**
     * Overridable so subclasses can choose how the application icon is loaded; this version uses
     * the standard icon.
     */
    Drawable loadIcon(ApplicationInfo app, PackageManager pMan) {
        return app.loadIcon(pMan);
    }
}
