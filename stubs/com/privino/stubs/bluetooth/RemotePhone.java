package com.privino.stubs.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the remote phone that the Bluetooth import reads (a device, not rebuilt). Under
 * Robolectric each RFCOMM socket that the app opens to a phone added here gets its own pipes and a
 * thread that plays the phone's service for the socket's UUID: on 0x112F a PBAP server that answers
 * OBEX CONNECT and the phonebook GETs (size, then ListStartOffset/MaxListCount slices of the
 * vCards, split into packets no bigger than the client's maximum), on 0x1103 an AT modem that
 * echoes each command and answers +CMGR with the messages' PDUs, ERROR for an empty slot.
 * Closing the app's socket ends both sides' reads. Tests run with
 * {@code @Config(shadows = {RemotePhone.DeviceShadow.class, RemotePhone.SocketShadow.class})}.
 */
public class RemotePhone {
	static final UUID PHONEBOOK = UUID.fromString("0000112F-0000-1000-8000-00805F9B34FB");
	static final UUID MODEM = UUID.fromString("00001103-0000-1000-8000-00805F9B34FB");
	static final Map<String, RemotePhone> phones = new HashMap<String, RemotePhone>();

	public BluetoothDevice device;
	/** Phonebook entries, each a whole vCard with CRLF line ends. */
	public final List<String> vCards = new ArrayList<String>();
	/** Message storage from index 1: "stat,PDU in hex" each, null for an empty slot. */
	public final List<String> messages = new ArrayList<String>();
	public boolean phonebook = true, modem = true;
	/** The next this many connections fail, as when the phone drops them. */
	public int connectionsToDrop;
	/** Each phonebook slice asked for, as "offset+count". */
	public final List<String> slices = new ArrayList<String>();

	/** A phone the adapter can find, of the given major device class (BluetoothClass.Device.Major). */
	public static RemotePhone add(String address, String name, int majorClass, boolean paired) {
		RemotePhone phone = new RemotePhone();
		phone.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		DeviceShadow shadow = Shadow.extract(phone.device);
		shadow.setName(name);
		shadow.setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, majorClass)));
		phones.put(address, phone);
		return phone;
	}

	void serve(final UUID uuid, final SocketShadow socket) {
		new Thread(new Runnable() {
			public void run() {
				OutputStream out = socket.getInputStreamFeeder();
				try {
					if (uuid.equals(PHONEBOOK))
						servePhonebook(new DataInputStream(socket.getOutputStreamSink()), out);
					else
						serveModem(socket.getOutputStreamSink(), out);
				} catch (IOException e) {
					// the app closed the socket
				}
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}).start();
	}

	/** One OBEX packet: opcode, then the bytes after the length field; null at the end. */
	static byte[] readPacket(DataInputStream in) throws IOException {
		int opcode = in.read();
		if (opcode < 0)
			return null;
		byte[] packet = new byte[in.readUnsignedShort() - 2];
		packet[0] = (byte) opcode;
		in.readFully(packet, 1, packet.length - 1);
		return packet;
	}

	static void send(OutputStream out, int code, byte[] headers) throws IOException {
		out.write(new byte[] { (byte) code, (byte) ((headers.length + 3) >> 8), (byte) (headers.length + 3) });
		out.write(headers);
		out.flush();
	}

	void servePhonebook(DataInputStream in, OutputStream out) throws IOException {
		int maxPacket = 255;
		for (byte[] packet; (packet = readPacket(in)) != null;) {
			if (packet[0] == (byte) 0x80) { // CONNECT: version, flags, maximum packet length
				maxPacket = ((packet[3] & 0xff) << 8) | (packet[4] & 0xff);
				send(out, 0xA0, new byte[] { 0x10, 0, 0x10, 0, (byte) 0xCB, 0, 0, 0, 1 });
				continue;
			}
			if (packet[0] != (byte) 0x83) { // DISCONNECT and the rest
				send(out, 0xA0, new byte[0]);
				continue;
			}
			int offset = 0, count = 0xffff;
			for (int i = 1; i < packet.length;) {
				int id = packet[i] & 0xff;
				int length = id >= 0xC0 ? 5 : id >= 0x80 ? 2 : ((packet[i + 1] & 0xff) << 8) | (packet[i + 2] & 0xff);
				for (int p = i + 3; id == 0x4C && p < i + length; p += 2 + packet[p + 1]) {
					int value = ((packet[p + 2] & 0xff) << 8) | (packet[p + 3] & 0xff);
					if (packet[p] == 4)
						count = value; // MaxListCount
					else if (packet[p] == 5)
						offset = value; // ListStartOffset
				}
				i += length;
			}
			if (count == 0) { // PhonebookSize
				send(out, 0xA0, new byte[] { 0x4C, 0, 7, 8, 2, (byte) (vCards.size() >> 8), (byte) vCards.size() });
				continue;
			}
			slices.add(offset + "+" + count);
			StringBuilder body = new StringBuilder();
			for (int k = offset; k < Math.min(offset + count, vCards.size()); k++)
				body.append(vCards.get(k));
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			int room = maxPacket - 6;
			for (int pos = 0;; pos += room) {
				boolean last = pos + room >= bytes.length;
				int n = Math.min(room, bytes.length - pos);
				byte[] header = new byte[n + 3];
				header[0] = (byte) (last ? 0x49 : 0x48); // end of body : body
				header[1] = (byte) ((n + 3) >> 8);
				header[2] = (byte) (n + 3);
				System.arraycopy(bytes, pos, header, 3, n);
				send(out, last ? 0xA0 : 0x90, header); // success : continue
				if (last || readPacket(in) == null)
					break;
			}
		}
	}

	void serveModem(InputStream in, OutputStream out) throws IOException {
		StringBuilder received = new StringBuilder();
		for (int ch; (ch = in.read()) >= 0;) {
			received.append((char) ch);
			if (ch != '\r')
				continue;
			String command = received.toString().trim();
			String reply = "\r\nERROR\r\n";
			if (command.equals("AT+CMGF=0"))
				reply = "\r\nOK\r\n";
			else if (command.startsWith("AT+CPMS="))
				reply = "\r\n+CPMS: " + messages.size() + ",100," + messages.size() + ",100," + messages.size() + ",100\r\n\r\nOK\r\n";
			else if (command.startsWith("AT+CMGR=")) {
				int index = Integer.parseInt(command.substring(8));
				String message = index >= 1 && index <= messages.size() ? messages.get(index - 1) : null;
				if (message != null) {
					String pdu = message.substring(message.indexOf(',') + 1);
					int tpdu = pdu.length() / 2 - 1 - Integer.parseInt(pdu.substring(0, 2), 16);
					reply = "\r\n+CMGR: " + message.substring(0, message.indexOf(',')) + ",," + tpdu + "\r\n" + pdu + "\r\n\r\nOK\r\n";
				}
			}
			out.write((received + reply).getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			received.setLength(0);
		}
	}

	/** Gives each RFCOMM socket its own pipes, served by the phone at the device's address. */
	@Implements(BluetoothDevice.class)
	public static class DeviceShadow extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice self;

		@Resetter
		public static void reset() {
			ShadowBluetoothDevice.reset();
			phones.clear();
		}

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			SocketShadow shadow = Shadow.extract(socket);
			RemotePhone phone = phones.get(self.getAddress());
			boolean offered = phone != null && (uuid.equals(PHONEBOOK) ? phone.phonebook : uuid.equals(MODEM) && phone.modem);
			if (offered && phone.connectionsToDrop > 0) {
				phone.connectionsToDrop--;
				offered = false;
			}
			if (offered) {
				phone.serve(uuid, shadow);
			} else {
				shadow.setConnectException(new IOException("Service discovery failed"));
				socket.close();
			}
			return socket;
		}
	}

	/**
	 * As a real socket does: what the app writes reaches the phone at once (a pipe wakes its reader
	 * only on flush), and closing the socket ends the reads on both sides.
	 */
	@Implements(BluetoothSocket.class)
	public static class SocketShadow extends ShadowBluetoothSocket {
		@Implementation
		protected OutputStream getOutputStream() {
			return new FilterOutputStream(super.getOutputStream()) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					out.flush();
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					out.flush();
				}
			};
		}

		@Implementation
		protected void close() throws IOException {
			super.close();
			getInputStreamFeeder().close();
			super.getOutputStream().close();
		}
	}
}
