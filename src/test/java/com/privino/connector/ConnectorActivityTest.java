package com.privino.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.privino.migrator.ConnectorSelectorActivity;
import com.privino.migrator.R;
import com.privino.stubs.billing.BillingStore;
import com.privino.stubs.pc.PcClient;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectorActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	ServiceController<ConnectorService> controller;
	PcClient pc;

	@Before
	public void startService() {
		BillingStore.install();
		controller = Robolectric.buildService(ConnectorService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectorService.class),
				controller.get().onBind(null));
	}

	@After
	public void stopService() throws Exception {
		if (pc != null)
			pc.close();
		controller.get().connector.stopServer();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a connection type on the selector and opens the screen it starts. */
	static ActivityController<ConnectorActivity> open(int button) {
		ConnectorSelectorActivity selector = Robolectric.setupActivity(ConnectorSelectorActivity.class);
		selector.findViewById(button).performClick();
		ActivityController<ConnectorActivity> screen = Robolectric.buildActivity(ConnectorActivity.class,
				shadowOf(selector).getNextStartedActivity()).setup();
		idle();
		return screen;
	}

	/** Waits for the screen to start an activity for a result, skipping the other starts. */
	static Intent startedForResult(Activity screen, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
			if (started == null)
				Thread.sleep(20);
			else if (what.equals(started.intent.getAction()) || started.intent.getComponent() != null
					&& what.equals(started.intent.getComponent().getClassName()))
				return started.intent;
		}
		throw new AssertionError(what + " not started");
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int port() {
		return controller.get().connector.getPort();
	}

	static List<Object> reply(Object... items) {
		return Arrays.asList(items);
	}

	/** Runs the main looper until the condition holds (the service reports a new state within seconds). */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Shows the PIN dialog of the PC's request and answers it with the given button. */
	static void answerPin(String pin, int button) {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("PIN: " + pin));
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void wifiListensAndLetsThePcInOnlyWithItsPin() throws Exception {
		InetAddress own = ConnectorServiceTest.ownAddress();
		InetAddress address = own != null ? own : InetAddress.getLoopbackAddress();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(address);
		shadowOf(wifi).setConnectionInfo(info);
		ConnectorActivity screen = open(R.id.connectorWifi).get();
		assertEquals(address.getHostAddress(), screen.userMessageView.getText().toString());
		String listening = "Listening on " + address.getHostAddress() + ":" + port();
		await(() -> listening.equals(text(screen, R.id.MainTextViewStatusMessage)));

		pc = new PcClient(address, port());
		if (own == null) { // only loopback here: its standing authorization is taken back first
			pc.request(9, "connected");
			screen.setAuthorized(false);
			idle();
		}
		assertEquals(reply("0"), pc.request(8, "guid-1", "Office PC", "1234"));
		answerPin("1234", DialogInterface.BUTTON_POSITIVE);
		assertEquals(reply("0"), pc.request(8, "guid-1", "Office PC"));
		idle();
		assertEquals("Connected to Office PC", text(screen, R.id.MainTextViewUserMessage));

		// the PC copies two texts: the history button shows and opens both
		View history = screen.findViewById(R.id.con_clipboard);
		assertEquals(View.INVISIBLE, history.getVisibility());
		pc.request(68, 2, "first");
		pc.request(68, 2, "second");
		await(() -> history.getVisibility() == View.VISIBLE);
		history.performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		android.widget.ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals(reply("first", "second"), reply(items.getItem(0), items.getItem(1)));
		assertEquals(2, items.getCount());

		assertEquals(reply("0"), pc.request(8, "guid-2", "Other PC", "5678"));
		answerPin("5678", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(reply("5"), pc.request(8, "guid-2", "Other PC"));
	}

	@Test
	public void usbAsksForDebuggingThenShowsTheConnectedPc() throws Exception {
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
		ActivityController<ConnectorActivity> off = open(R.id.connectorUsb);
		assertEquals(app.getString(R.string.con_phoneAdbEnable), off.get().hintView.getText().toString());
		off.pause().stop().destroy();

		Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
		ConnectorActivity screen = open(R.id.connectorUsb).get();
		assertEquals(app.getString(R.string.strUsbConnect), screen.hintView.getText().toString());
		pc = new PcClient(InetAddress.getLoopbackAddress(), port());
		assertEquals(reply("0", "hello"), pc.request(9, "hello"));
		idle();
		assertEquals("Connected", text(screen, R.id.MainTextViewStatusMessage));
		assertEquals(View.INVISIBLE, screen.hintView.getVisibility());
	}

	@Test
	public void bluetoothAsksToTurnTheAdapterOnThenListens() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		ConnectorActivity screen = open(R.id.connectorBt).get();
		Intent ask = startedForResult(screen, BluetoothAdapter.ACTION_REQUEST_ENABLE);

		shadowOf(adapter).setEnabled(true);
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
		idle();
		long end = System.currentTimeMillis() + 5000;
		while (!listening("BluetoothServerThread") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(listening("BluetoothServerThread"));
	}

	/** Whether a thread waits in the named class's accept loop. */
	static boolean listening(String runnable) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().endsWith(runnable))
					return true;
		return false;
	}

	@Test
	public void pcGetsAPhotoFromTheCameraItAsked() throws Exception {
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
		ConnectorActivity screen = open(R.id.connectorUsb).get();
		pc = new PcClient(InetAddress.getLoopbackAddress(), port());
		ExecutorService background = Executors.newSingleThreadExecutor();
		Future<List<Object>> photo = background.submit(() -> pc.request(69, 2, 1));
		Intent asked = startedForResult(screen, CameraActivity.class.getName());
		assertEquals(1, asked.getIntExtra("CAMERA", 0));
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, asked).setup().get();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// the camera device hands over its JPEG
		camera.onPictureTaken(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 }, camera.camera);
		assertTrue(camera.isFinishing());
		shadowOf(screen).receiveResult(asked, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		idle();
		assertEquals(reply("0", "/9j/2Q=="), photo.get(10, TimeUnit.SECONDS));
		background.shutdown();
	}
}
