package com.privino.migrator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.privino.billing.IabHelper;

/**
 * Knows whether the Pro upgrade was bought: only the app store's answer counts (unbound, unpaid).
 * That answer is copied to the preferences "com.privino.migrator" under "PRO" (1 = bought),
 * which ServiceBase.isProVersion() reads.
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
    boolean pro = helper.queryPurchase(SKU).isSuccess();
    context.getSharedPreferences("com.privino.migrator", Context.MODE_PRIVATE).edit().putInt("PRO", pro ? 1 : 0).commit();
    return pro;
  }

  /** The store's answer to purchase(); once bought, the screen openPro named opens. */
  public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_PURCHASE) {
      return false;
    }
    boolean pro = isPro();
    String next = activity.getIntent().getStringExtra("next");
    if (pro && next != null) {
      activity.startActivity(new Intent().setClassName(activity, next));
    }
    if (buyer != null) {
      buyer.onProUpgradeChanged(pro);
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
