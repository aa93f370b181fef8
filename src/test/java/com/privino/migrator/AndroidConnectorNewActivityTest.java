package com.privino.migrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privino.connector.ConnectorActivity;
import com.privino.migratorlib.BackupActivity2;
import com.privino.pbapclient.PbapInfoActivity;
import com.privino.stubs.billing.BillingStore;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidConnectorNewActivityTest {

  static final Context app = RuntimeEnvironment.getApplication();

  /** The hub as the system starts it for this intent, after the manifest resolved the intent to it. */
  static ActivityController<AndroidConnectorNewActivity> launch(Intent intent) {
    intent.setPackage(app.getPackageName());
    assertEquals(AndroidConnectorNewActivity.class.getName(),
                 app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    ActivityController<AndroidConnectorNewActivity> hub =
        Robolectric.buildActivity(AndroidConnectorNewActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return hub;
  }

  static AndroidConnectorNewActivity launcher() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
  }

  /** The launcher's hub with the news page it opens dismissed. */
  static AndroidConnectorNewActivity hub() {
    AndroidConnectorNewActivity hub = launcher();
    assertEquals(AboutActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    return hub;
  }

  /** Taps the tab, then the panel's button; returns the screen it started. */
  static Intent open(Activity hub, int tab, int button) {
    hub.findViewById(tab).performClick();
    hub.findViewById(button).performClick();
    return shadowOf(hub).getNextStartedActivity();
  }

  static String screen(Intent intent) {
    return intent.getComponent().getClassName();
  }

  @Before
  public void unpaid() {
    BillingStore.install();
  }

  @Test
  public void firstStartShowsTheNewsPageOnceTheNextStartDoesNot() {
    Intent news = shadowOf(launcher()).getNextStartedActivity();
    assertEquals(AboutActivity.class.getName(), screen(news));
    assertEquals("news/", news.getStringExtra("pf"));
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class, news).setup().get();
    ((CheckBox) about.findViewById(R.id.checkSkip)).setChecked(true);
    about.findViewById(R.id.tlNext).performClick();
    assertNull(shadowOf(launcher()).getNextStartedActivity());
  }

  @Test
  public void eachTabShowsItsPanelAndLabel() {
    AndroidConnectorNewActivity hub = hub();
    int[] tabs = { R.id.masterButtonCloud, R.id.masterButtonPc, R.id.masterButtonStorage,
                   R.id.masterButtonOptimizer, R.id.masterButtonMessages, R.id.masterButtonPbap };
    int[] buttons = { R.id.cloudDownload, R.id.connectorStart, R.id.storageBackup,
                      R.id.optimizerStart, R.id.messageArchiveStart, R.id.pbapStart };
    String[] labels = { "Cloud Storage", "PC Connection", "Local Storage", "Contacts Optimizer",
                        "Message Archive", "Bluetooth" };
    TextView label = (TextView) hub.findViewById(R.id.masterLabel);
    for (int i = 0; i < tabs.length; i++) {
      hub.findViewById(tabs[i]).performClick();
      assertTrue(label.isShown());
      assertEquals(labels[i], label.getText().toString());
      for (int j = 0; j < buttons.length; j++) {
        assertEquals(i == j, hub.findViewById(buttons[j]).isShown());
      }
    }
  }

  @Test
  public void eachPanelButtonOpensItsScreen() {
    AndroidConnectorNewActivity hub = hub();
    assertEquals(DownloadActivity.class.getName(), screen(open(hub, R.id.masterButtonCloud, R.id.cloudDownload)));
    assertEquals(UploadActivity.class.getName(), screen(open(hub, R.id.masterButtonCloud, R.id.cloudUpload)));
    assertTrue(open(hub, R.id.masterButtonCloud, R.id.cloudSettings).getBooleanExtra("settings", false));
    assertEquals(ConnectorSelectorActivity.class.getName(), screen(open(hub, R.id.masterButtonPc, R.id.connectorStart)));
    assertEquals(BackupActivity2.class.getName(), screen(open(hub, R.id.masterButtonStorage, R.id.storageBackup)));
    Intent imports = open(hub, R.id.masterButtonStorage, R.id.storageImport);
    assertEquals(DownloadActivity.class.getName(), screen(imports));
    assertTrue(imports.getBooleanExtra("import", false));
    assertEquals("market://details?id=com.privino.optimizer",
                 open(hub, R.id.masterButtonOptimizer, R.id.optimizerStart).getDataString());
    assertEquals(ProInfoActivity.class.getName(), screen(open(hub, R.id.masterButtonMessages, R.id.messageArchiveStart)));
    Intent pbap = open(hub, R.id.masterButtonPbap, R.id.pbapStart);
    assertEquals(PbapInfoActivity.class.getName(), screen(pbap));
    PbapInfoActivity info = Robolectric.buildActivity(PbapInfoActivity.class, pbap).setup().get();
    info.findViewById(R.id.tlClose).performClick();
    assertEquals(ProInfoActivity.class.getName(), screen(shadowOf(info).getNextStartedActivity()));
    hub.findViewById(R.id.masterButtonInfo).performClick();
    assertEquals("about/", shadowOf(hub).getNextStartedActivity().getStringExtra("pf"));
  }

  @Test
  public void restoreShowsOnlyWhenABackupFileLiesInStorage() throws Exception {
    AndroidConnectorNewActivity hub = hub();
    hub.findViewById(R.id.masterButtonStorage).performClick();
    assertFalse(hub.findViewById(R.id.storageRestore).isShown());
    assertTrue(new File(Environment.getExternalStorageDirectory(), "phone.mea").createNewFile());
    assertEquals(RestoreActivity2.class.getName(), screen(open(hub, R.id.masterButtonStorage, R.id.storageRestore)));
  }

  @Test
  public void theConnectorActionOpensTheUsbConnector() {
    ActivityController<AndroidConnectorNewActivity> hub = launch(new Intent("com.privino.connector"));
    Intent usb = shadowOf(hub.get()).getNextStartedActivity();
    assertEquals(ConnectorActivity.class.getName(), screen(usb));
    assertEquals(1, usb.getIntExtra("connection_type", 0));
    assertNull(shadowOf(hub.get()).getNextStartedActivity());
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().resolveActivity(
        new Intent("com.privino.connector").setPackage(app.getPackageName()), 0).activityInfo.launchMode);
    hub.newIntent(new Intent("com.privino.connector"));
    assertEquals(ConnectorActivity.class.getName(), screen(shadowOf(hub.get()).getNextStartedActivity()));
  }

  @Test
  public void backFromAPanelShowsTheEmptyPanelThenLeaves() {
    AndroidConnectorNewActivity hub = hub();
    hub.findViewById(R.id.masterButtonCloud).performClick();
    hub.onBackPressed();
    assertTrue(hub.emptyView.isShown());
    assertFalse(hub.findViewById(R.id.cloudDownload).isShown());
    assertFalse(hub.findViewById(R.id.masterLabel).isShown());
    assertFalse(hub.isFinishing());
    hub.onBackPressed();
    assertTrue(hub.isFinishing());
  }
}
