package com.privino.migrator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.privino.stubs.billing.BillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectorSelectorActivityTest {

  @Test
  public void buyProOpensTheBuyScreenAndIsHiddenOncePro() {
    BillingStore store = BillingStore.install();
    ConnectorSelectorActivity selector = Robolectric.setupActivity(ConnectorSelectorActivity.class);
    View buyPro = selector.findViewById(R.id.tlBuyPro);
    assertEquals(View.VISIBLE, buyPro.getVisibility());
    buyPro.performClick();
    assertEquals(ProInfoActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());

    store.setPurchased(ProUpgradeManager.SKU);
    selector = Robolectric.setupActivity(ConnectorSelectorActivity.class);
    assertEquals(View.GONE, selector.findViewById(R.id.tlBuyPro).getVisibility());
  }
}
