package com.privino.migrator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.privino.billing.IabHelper;

/**
 * Knows whether the Pro upgrade was bought. The app store's answer is kept in the preferences
 * "com.privino.migrator" under "PRO" (1 = bought), which ServiceBase.isProVersion() reads too;
 * while the store is not bound the last answer it gave stands.
 */
public class ProUpgradeManager {
  static final String SKU = "pro_upgrade";
  static final int REQUEST_PURCHASE = 10001;

  private static ProUpgradeManager instance;
  private Context context;
  private IabHelper helper;
  private BaseDownloadActivity buyer;

  public static synchronized ProUpgradeManager getInstance() {
    if (instance == null) {
      instance = new ProUpgradeManager();
    }
    return instance;
  }

  public void setUpBilling(Activity activity) {
    Context app = activity.getApplicationContext();
    if (app != context) {
      context = app;
      helper = new IabHelper(app);
      helper.startSetup();
    }
  }

  public boolean isPro() {
    if (context == null) {
      return false;
    }
    SharedPreferences prefs = context.getSharedPreferences("com.privino.migrator", Context.MODE_PRIVATE);
    int response = helper.queryPurchase(SKU).getResponse();
    if (response == IabHelper.BILLING_RESPONSE_RESULT_OK
        || response == IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
      prefs.edit().putInt("PRO", response == IabHelper.BILLING_RESPONSE_RESULT_OK ? 1 : 0).commit();
    }
    return prefs.getInt("PRO", 0) == 1;
  }

  /** The store's answer to purchase(); once bought, the screen openPro named opens. */
  public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_PURCHASE) {
      return false;
    }
    String next = activity.getIntent().getStringExtra("next");
    if (isPro() && next != null) {
      activity.startActivity(new Intent().setClassName(activity, next));
    }
    if (buyer != null) {
      buyer.onProUpgradeChanged(isPro());
      buyer = null;
    }
    return true;
  }

  public void openFeature(Activity activity, Class<?> cls) {
    activity.startActivity(isPro() ? new Intent(activity, cls) : buildBuyIntent(activity));
  }

  public void openPro(Activity activity, Class<?> cls) {
    activity.startActivity(buildBuyIntent(activity).putExtra("next", cls.getName()));
  }

  /** A cloud screen that asks is told of the purchase's end (handleActivityResult). */
  public Intent buildBuyIntent(Context ctx) {
    buyer = ctx instanceof BaseDownloadActivity ? (BaseDownloadActivity) ctx : null;
    return AboutActivity.newIntent(ctx, ProInfoActivity.class, false, "about/", null,
                                   ctx.getString(R.string.buy_pro));
  }

  /** Whether the store's buy screen was started. */
  public boolean purchase(Activity activity) {
    return helper != null && helper.launchPurchaseFlow(activity, SKU, REQUEST_PURCHASE).isSuccess();
  }
}
