package com.privino.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.privino.stubs.pc.PcClient;
import com.privino.stubs.pc.PcFiles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectorFilesTest.ListeningAdapter.class)
public class ConnectorFilesTest {
	/** The shadow Bluetooth adapter, which keeps each RFCOMM server socket the app listens on by its UUID. */
	@Implements(BluetoothAdapter.class)
	public static class ListeningAdapter extends ShadowBluetoothAdapter {
		static final Map<UUID, BluetoothServerSocket> servers = new ConcurrentHashMap<UUID, BluetoothServerSocket>();

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
			servers.put(uuid, server);
			return server;
		}
	}

	ServiceController<ConnectorService> controller;
	ConnectorService service;
	File folder;
	PcClient pc;
	Socket obex;

	@Before
	public void startService() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder = new File(Environment.getExternalStorageDirectory(), "pc");
		folder.mkdirs();
		write(new File(folder, "a.txt"), "first file");
		write(new File(folder, "b.txt"), "second");
		controller = Robolectric.buildService(ConnectorService.class).create();
		service = controller.get();
	}

	@After
	public void stopService() throws Exception {
		if (obex != null)
			obex.close();
		if (pc != null)
			pc.close();
		send(7);
		controller.destroy();
	}

	static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	void send(int what, int... arg1) throws Exception {
		new Messenger(service.onBind(null)).send(Message.obtain(null, what, arg1.length > 0 ? arg1[0] : 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Over USB: the PC asks the command channel for the file port (92) and connects to it. */
	PcFiles connectFiles() throws Exception {
		send(5, 1);
		pc = new PcClient(InetAddress.getLoopbackAddress(), service.connector.getPort());
		List<Object> reply = pc.request(92);
		assertEquals("0", reply.get(0));
		obex = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt((String) reply.get(1)));
		obex.setSoTimeout(20000);
		return new PcFiles(obex.getInputStream(), obex.getOutputStream());
	}

	/** The names of the entries of a folder listing, which must be well-formed XML. */
	static List<String> names(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		assertEquals("folder-listing", root.getTagName());
		List<String> names = new ArrayList<String>();
		NodeList files = root.getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++)
			names.add(((Element) files.item(i)).getAttribute("name"));
		Collections.sort(names);
		return names;
	}

	static Thread thread(String name) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().equals(name) && thread.isAlive())
					return thread;
			Thread.sleep(50);
		}
		throw new AssertionError("no thread " + name);
	}

	static void assertEnds(Thread thread) throws Exception {
		thread.join(5000);
		assertFalse(thread.getName(), thread.isAlive());
	}

	@Test
	public void movesFilesOverTcp() throws Exception {
		PcFiles files = connectFiles();
		assertEquals(0xA0, files.setPath(folder.getPath(), false));
		assertEquals(Arrays.asList("a.txt", "b.txt"), names(files.listing()));
		assertEquals("first file", new String(files.get(PcFiles.name("a.txt")), StandardCharsets.UTF_8));

		assertEquals(0xA0, files.put("c.txt", "new file".getBytes(StandardCharsets.UTF_8)));
		assertEquals("new file", read(new File(folder, "c.txt")));
		assertEquals(0xA0, files.rename("c.txt", "d.txt"));
		assertFalse(new File(folder, "c.txt").exists());
		assertEquals("new file", read(new File(folder, "d.txt")));
		assertEquals(0xA0, files.put("d.txt", null));
		assertFalse(new File(folder, "d.txt").exists());

		assertNull(files.get(PcFiles.name("missing.txt")));
		assertEquals(0xC4, files.code);

		Thread session = thread("IP connection /127.0.0.1:" + obex.getLocalPort());
		obex.close();
		assertEnds(session);
	}

	@Test
	public void installConnectorStartsAndStopsTheFileServer() throws Exception {
		send(5, 1);
		pc = new PcClient(InetAddress.getLoopbackAddress(), service.connector.getPort());
		int obexPort = Integer.parseInt(service.getString(com.privino.migrator.R.string.service_port_obex));
		assertEquals("0", pc.request(45, "status").get(0));
		new Socket(InetAddress.getLoopbackAddress(), obexPort).close();
		assertEquals("0", pc.request(45, "status", "stop").get(0));
		try {
			new Socket(InetAddress.getLoopbackAddress(), obexPort).close();
			throw new AssertionError("the file server still listens");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void putAndGetGoOnWhileThePhoneAnswersContinue() throws Exception {
		PcFiles files = connectFiles();
		files.setPath(folder.getPath(), false);
		files.send(0x02, PcFiles.name("e.txt"), PcFiles.header(0x48, "part one, ".getBytes(StandardCharsets.UTF_8)));
		assertEquals(0x90, files.code);
		files.send(0x82, PcFiles.header(0x49, "part two".getBytes(StandardCharsets.UTF_8)));
		assertEquals(0xA0, files.code);
		assertEquals("part one, part two", read(new File(folder, "e.txt")));

		byte[] big = new byte[10000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		Files.write(new File(folder, "big.bin").toPath(), big);
		assertEquals(0, files.send(0x83, PcFiles.name("big.bin")).length);
		assertEquals(0x90, files.code);
		assertArrayEquals(big, files.get());
	}

	@Test
	public void setPathCreatesAFolderUnlessItsFlagSaysNot() throws Exception {
		PcFiles files = connectFiles();
		assertEquals(0xC1, files.setPath(folder.getPath() + "/new", false));
		assertFalse(new File(folder, "new").exists());
		assertEquals(0xA0, files.setPath(folder.getPath() + "/new", true));
		assertTrue(new File(folder, "new").isDirectory());
		assertEquals(0xA0, files.setPath("", false));
	}

	@Test
	public void headersPickTheLstatTypeAndTheirOwnLengths() throws Exception {
		PcFiles files = connectFiles();
		byte[] connectionId = {(byte) 0xCB, 0, 0, 0, 1};
		byte[] single = {(byte) 0x97, 1};
		String lstat = new String(files.get(connectionId, single, PcFiles.name(folder.getPath() + "/b.txt"),
				PcFiles.header(0x42, "x-obex/lstat\0".getBytes(StandardCharsets.US_ASCII))), StandardCharsets.UTF_8);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(lstat.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		assertEquals("lstat", root.getTagName());
		Element file = (Element) root.getElementsByTagName("file").item(0);
		assertEquals("b.txt", file.getAttribute("name"));
		assertEquals("6", file.getAttribute("size"));
	}

	/** Over Bluetooth: message 5 with the Bluetooth flag opens both RFCOMM channels; a peer connects to one. */
	BluetoothSocket connectBluetooth(String uuid) throws Exception {
		ListeningAdapter.servers.clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		send(5, 4);
		for (int i = 0; i < 100 && !ListeningAdapter.servers.containsKey(UUID.fromString(uuid)); i++)
			Thread.sleep(50);
		BluetoothServerSocket server = ListeningAdapter.servers.get(UUID.fromString(uuid));
		return shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
	}

	@Test
	public void aBluetoothPeerTalksOnTheCommandChannel() throws Exception {
		ShadowBluetoothSocket peer = shadowOf(connectBluetooth("42f75319-27ae-4113-94c5-e251070a0eac"));
		PcClient bt = new PcClient(peer.getOutputStreamSink(), peer.getInputStreamFeeder());
		assertEquals("0", bt.request(1, 3).get(0));
		assertEquals(android.os.Build.MODEL, bt.request(2).get(1));
		Thread session = thread("MEConnector BT SSE server");
		peer.getInputStreamFeeder().close();
		assertEnds(session);
	}

	@Test
	public void aBluetoothPeerListsAndReadsOnTheFastChannel() throws Exception {
		ShadowBluetoothSocket peer = shadowOf(connectBluetooth("42f75319-27b2-4113-94c5-e251070a0eac"));
		PcFiles bt = new PcFiles(peer.getOutputStreamSink(), peer.getInputStreamFeeder());
		assertEquals(Arrays.asList("a.txt", "b.txt"), names(new String(bt.fast(20, folder.getPath()), StandardCharsets.UTF_8)));
		assertEquals("second", new String(bt.fast(16, folder.getPath() + "/b.txt"), StandardCharsets.UTF_8));
		assertNull(bt.fast(16, folder.getPath() + "/missing.txt"));
		Thread session = thread("MEConnector BT FAST server");
		peer.getInputStreamFeeder().close();
		assertEnds(session);
	}
}
