package com.privino.migrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.privino.stubs.billing.BillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProUpgradeManagerTest {

  private static Activity hubWithStore() {
    Activity hub = Robolectric.buildActivity(Activity.class).setup().get();
    ProUpgradeManager.getInstance().setUpBilling(hub);
    shadowOf(Looper.getMainLooper()).idle();
    return hub;
  }

  @Test
  public void aboutPageShowsNameAndVersionAndSkipStoresTheVersion() {
    Context ctx = RuntimeEnvironment.getApplication();
    Intent intent = AboutActivity.newIntent(ctx, AboutActivity.class, true, "about/", "1.0", "Next");
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    String html = shadowOf((WebView) about.findViewById(R.id.main_welcome_html)).getLastLoadDataWithBaseURL().data;
    assertTrue(html.contains("Migrator 1.0"));
    assertFalse(html.contains("@APP"));
    Button next = (Button) about.findViewById(R.id.tlNext);
    assertEquals("Next", next.getText().toString());
    ((CheckBox) about.findViewById(R.id.checkSkip)).setChecked(true);
    next.performClick();
    assertEquals("1.0", ctx.getSharedPreferences("com.privino.migrator", 0).getString("skipWelcomeVersion", null));
    assertTrue(about.isFinishing());
  }

  @Test
  public void unpaidFeatureOpensTheBuyScreenWhichCannotBuyAndCloses() {
    BillingStore.install();
    Activity hub = hubWithStore();
    ProUpgradeManager.getInstance().openFeature(hub, AboutActivity.class);
    Intent buy = shadowOf(hub).getNextStartedActivity();
    assertEquals(ProInfoActivity.class.getName(), buy.getComponent().getClassName());
    ProInfoActivity pro = Robolectric.buildActivity(ProInfoActivity.class, buy).setup().get();
    pro.findViewById(R.id.tlNext).performClick();
    assertEquals("Unable to buy pro version.", ShadowToast.getTextOfLatestToast());
    assertTrue(pro.isFinishing());
  }

  @Test
  public void aStoredProSettingIsNoPurchaseWithoutTheStore() {
    Activity hub = hubWithStore();
    hub.getSharedPreferences("com.privino.migrator", 0).edit().putInt("PRO", 1).commit();
    assertFalse(ProUpgradeManager.getInstance().isPro());
  }

  @Test
  public void purchaseSetInTheStoreMakesProAndOpensTheFeature() {
    BillingStore.install().setPurchased(ProUpgradeManager.SKU);
    Activity hub = hubWithStore();
    assertTrue(ProUpgradeManager.getInstance().isPro());
    assertEquals(1, hub.getSharedPreferences("com.privino.migrator", 0).getInt("PRO", 0));
    ProUpgradeManager.getInstance().openFeature(hub, AboutActivity.class);
    assertEquals(AboutActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
  }
}
