package com.privino.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client of the app store's billing service, bound through the store's intent. Each call sends
 * the package name and the item; the store answers a Bundle with RESPONSE_CODE (and BUY_INTENT).
 */
public class IabHelper implements ServiceConnection {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int GET_PURCHASE = IBinder.FIRST_CALL_TRANSACTION;
    public static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    private static final String[] DESCRIPTIONS = { "OK", "User canceled", "Unknown", "Billing unavailable",
        "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };

    private final Context mContext;
    private IBinder mStore;

    public IabHelper(Context context) {
        mContext = context;
    }

    public static String getResponseDesc(int code) {
        return code + ":" + (code >= 0 && code < DESCRIPTIONS.length ? DESCRIPTIONS[code] : "Unknown");
    }

    public void startSetup() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        mContext.bindService(intent.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) { mStore = service; }

    @Override
    public void onServiceDisconnected(ComponentName name) { mStore = null; }

    /** Success when the store holds a purchase of sku; a failure (item not owned) when it holds none. */
    public IabResult queryPurchase(String sku) {
        return new IabResult(call(GET_PURCHASE, sku).getInt(RESPONSE_CODE), null);
    }

    /** Starts the store's buy screen for sku; its answer comes to act's onActivityResult(requestCode). */
    public IabResult launchPurchaseFlow(Activity act, String sku, int requestCode) {
        Bundle answer = call(GET_BUY_INTENT, sku);
        IabResult result = new IabResult(answer.getInt(RESPONSE_CODE), null);
        if (result.isSuccess()) {
            PendingIntent buyIntent = answer.getParcelable(BUY_INTENT);
            try {
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                return new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage());
            }
        }
        return result;
    }

    private Bundle call(int code, String sku) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        if (mStore == null) return answer;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeString(mContext.getPackageName());
            data.writeString(sku);
            if (mStore.transact(code, data, reply, 0)) answer = reply.readBundle(getClass().getClassLoader());
        } catch (RemoteException e) {
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
        } finally {
            data.recycle();
            reply.recycle();
        }
        return answer;
    }
}
