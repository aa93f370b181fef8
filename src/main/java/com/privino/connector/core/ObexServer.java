/*
 * Serves file-system requests from one client connection. run reads bytes until the parser reports
 * a complete request, then processCommand answers it through ObexResponse and the reply is
 * flushed. Subclasses supply only the streams and close. Unauthorized requests are refused.
 * Otherwise a folder-listing type yields an XML directory listing, while put, get and set-path
 * work on paths relative to mCurrentFolder. A multi-part get or put keeps its open stream in
 * mStreamToSend or mStreamToWrite between requests, so each later part carries on from the
 * previous one.
 */
package com.privino.connector.core;

import com.privino.obex.ObexParser;
import com.privino.obex.ObexResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public abstract class ObexServer implements Runnable {
	ConnectorWorker mWorker;
	ObexParser mObexParser;
	ObexResponse mObexResponse;
	/**
	 * The empty string means the root, so getPath turns name "a" into "/a".
	 */
	String mCurrentFolder;
	
	InputStream mStreamToSend;
	OutputStream mStreamToWrite;
	boolean mRunning;
	/**
	 * Holds the chunk read by the previous get call, which is sent on the next call. Swapping it
	 * with mBufferToSendBackup lets the last chunk go out marked as final.
	 */
	byte[] mBufferToSend;
	byte[] mBufferToSendBackup;
	int mBytesInBuffer;

	boolean mAuthorized;

	/**
	 * Compared byte for byte with the type header, including the trailing NUL.
	 */
	final static byte[] TYPE_X_OBEX_FOLDER_LISTING = { 'x', '-', 'o', 'b',
			'e', 'x', '/', 'f', 'o', 'l', 'd', 'e', 'r', '-', 'l', 'i', 's',
			't', 'i', 'n', 'g', '\0' };

	public void setAuthorized(boolean authorized) {
		mAuthorized = authorized;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public ObexServer(ConnectorWorker worker, boolean authorized) {
		mWorker = worker;
		mCurrentFolder = "";
		mBufferToSend = new byte[8000];
		mBufferToSendBackup = new byte[8000];
		mBytesInBuffer = 0;
		mAuthorized = authorized;
	}

	/**
	 * Only the parent is canonicalized, so a file whose own name resolves elsewhere differs from
	 * its absolute path. For example, a link /a/b pointing to /c gives canonical /c against
	 * absolute /a/b.
	 */
	public static boolean isSymlink(File file) throws IOException {
		File effectiveFile;
	    if (file.getParent() == null) {
	        effectiveFile = file;
	    } else {
	        File canonDir = file.getParentFile().getCanonicalFile();
	        effectiveFile = new File(canonDir, file.getName());
	    }
	    return !effectiveFile.getCanonicalFile().equals(effectiveFile.getAbsoluteFile());
	}

	/**
	 * With mCurrentFolder "/sdcard", name "x.txt" gives "/sdcard/x.txt", while "/tmp/y" is used as
	 * it stands.
	 */
	String getPath(CharSequence name) {
		return name.length() > 0 && name.charAt(0) == '/' ? name.toString()
				: (mCurrentFolder + '/' + name);
	}

	/**
	 * Builds the whole XML listing in memory and leaves it in mStreamToSend. An XML write failure
	 * leaves mStreamToSend null, and processFolderListing answers that with 0xC1. An unreadable
	 * folder gives an empty folder-listing element.
	 */
	void prepareGetFolderListing() {
		File f = new File(mCurrentFolder + "/");
		File[] subFiles = f.listFiles();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			XmlWriter xml = new XmlWriter(baos);
			xml.beginTag("folder-listing");
			xml.addAttr("version", "1.0");
			if (subFiles != null) {
				for (File file : subFiles) {
					// Symbolic links are left out of the listing.
					if (false == isSymlink(file)) {
						if (file.isDirectory()) {
							xml.beginTag("folder");
						} else {
							xml.beginTag("file");
							xml.addAttr("size", Long.toString(file.length()));
							xml.addAttr("modified",
									new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(file.lastModified())));
							file.lastModified();
						}
						xml.addAttr("name", file.getName());
						xml.endTag();
					}
				}
			}
			xml.endTag();
		} catch (IOException e) {
			mStreamToSend = null;
			return;
		}
		mStreamToSend = new ByteArrayInputStream(baos.toByteArray());
	}

	void doDelete(CharSequence name) throws IOException {
		String filename = getPath(name);
		File f = new File(filename);
		if (f.delete()) {
			mObexResponse.setCommand((byte) 0xA0);
		} else {
			mObexResponse
					.setCommand((byte) 0xC1);
		}
	}

	void doRename(CharSequence newName, CharSequence oldName) {
		File oldFile = new File(getPath(oldName));

		if (oldFile.renameTo(new File(getPath(newName)))) {
			mObexResponse.setCommand((byte) 0xA0);
		} else {
			mObexResponse
					.setCommand((byte) 0xC1);
		}
	}

	/**
	 * A named request opens and truncates the target file. Later unnamed parts keep writing
	 * through the open mStreamToWrite. The end-of-body flag closes the file and answers 0xA0,
	 * while earlier parts are answered 0x90.
	 */
	void processFsPut(CharSequence name, byte[] appCommand) throws IOException {
		try {
			byte[] body = mObexParser.getRawValue((byte) 0x48);
			if (null != name) {
				if (null == body) {
					// no body: rename if app command is [1][length][old name], otherwise delete
					if (null != appCommand && appCommand.length >= 2
							&& appCommand[0] == 1
							&& appCommand[1] == appCommand.length - 2) {
						// For example, appCommand {1, 3, 'a', 'b', 'c'} passes the length check (3
						// == 5 - 2) and renames "abc" to name.
						doRename(name, new String(appCommand, 2, appCommand[1]));
						return;
					} else {
						doDelete(name);
						return;
					}
				}
				mStreamToWrite = new FileOutputStream(getPath(name));
			}
			if (null != body) {
				try {
					mStreamToWrite.write(body);
					if (mObexParser.hasEndOfBody()) {
						mStreamToWrite.close();
						mStreamToWrite = null;
						mObexResponse.setCommand((byte) 0xA0);
					} else {
						mObexResponse.setCommand((byte) 0x90);
					}
				} catch (IOException e) {
					try {
						mStreamToWrite.close();
					} catch (IOException ce) {
					}
					mStreamToWrite = null;
					mObexResponse
							.setCommand((byte) 0xCD);
				}
			}
		} catch (SecurityException e) {
			mObexResponse.setCommand((byte) 0xC1);
		} catch (IOException e) {
			mObexResponse.setCommand((byte) 0xC4);
		}
	}

	/**
	 * Each call sends the chunk read on the previous call, not the one just read, so end of stream
	 * can send the remaining data as the final 0x49 part with 0xA0. For example, a 5000-byte file
	 * first gets 0x90 with an empty 0x48 part, then 0xA0 with all 5000 bytes.
	 */
	void processGetFromStream() throws IOException {
		int readed;
		try {
			readed = mStreamToSend.read(mBufferToSendBackup);
		} catch (IOException e) {
			mObexResponse
					.setCommand((byte) 0xC1);
			mStreamToSend.close();
			mStreamToSend = null;
			return;
		}
		if (readed == -1) {
			mObexResponse.setCommand((byte) 0xA0);
			mObexResponse.writeRawParam((byte) 0x49,
					mBufferToSend, 0, mBytesInBuffer);
			mBytesInBuffer = 0;
			mStreamToSend.close();
			mStreamToSend = null;
		} else {
			mObexResponse.setCommand((byte) 0x90);
			mObexResponse.writeRawParam((byte) 0x48,
					mBufferToSend, 0, mBytesInBuffer);
			// Swapping the buffers keeps the data just read for the next reply without copying it.
			byte[] tmp = mBufferToSend;
			mBufferToSend = mBufferToSendBackup;
			mBufferToSendBackup = tmp;
			mBytesInBuffer = readed;
		}
	}

	void processFolderListing() throws IOException {
		prepareGetFolderListing();
		if (null == mStreamToSend) {
			mObexResponse.setCommand((byte) 0xC1);
			return;
		}
		processFsGet(null);
	}

	void processFsGet(CharSequence name) throws IOException {
		try {
			if (null != name) {
				mStreamToSend = new FileInputStream(getPath(name));
			}
			processGetFromStream();
		} catch (SecurityException e) {
			mObexResponse.setCommand((byte) 0xC1);
		} catch (FileNotFoundException e) {
			mObexResponse.setCommand((byte) 0xC4);	
		}
	}

	/**
	 * A null or empty name resets to the root, a leading '/' replaces the folder, and any other
	 * name is appended. The change is rolled back with 0xC1 unless the result is a directory, or
	 * creation is allowed and mkdir succeeds.
	 */
	void processFsSetPath(CharSequence name, boolean createIfNotExists) throws IOException {
		String previousFolder = mCurrentFolder;
		if (null == name || name.length() == 0) {
			mCurrentFolder = "";
		} else if (name.charAt(0) == '/') {
			mCurrentFolder = name.toString();
		} else {
			mCurrentFolder += "/" + (CharSequence) name;
		}
		File f = new File(mCurrentFolder.length() == 0 ? "/" : mCurrentFolder);		
		if (f.isDirectory() || (createIfNotExists && f.mkdir())) {
			mObexResponse.setCommand((byte) 0xA0);
		}
		else {
			mCurrentFolder = previousFolder;
			mObexResponse.setCommand((byte) 0xC1);
		}
	}

	void processFsCommand(CharSequence name, byte[] appCommand)
			throws IOException {
		switch (mObexParser.getOperation()) {
		case 2: // put
			processFsPut(name, appCommand);
			break;
		case 3: // get
			processFsGet(name);
			break;
		case 5: // set path
			// Creation is allowed only when the bit with value 2 in the set-path flags is clear.
			processFsSetPath(name, (mObexParser.getSetPathFlags() & 2) == 0);
			break;
		default:
			break;
		}
	}

	void processCommand() throws IOException {
		// Every request is answered 0xC1 until the constructor flag or setAuthorized(true) allows
		// it.
		if (false == mAuthorized) {
			mObexResponse.setCommand((byte) 0xC1);
			return;
		}
		byte[] type = mObexParser.getRawValue((byte) 0x42);
		if (null != type && Arrays.equals(type, TYPE_X_OBEX_FOLDER_LISTING)) {
			processFolderListing();
		} else {
			CharSequence name = mObexParser
					.getString((byte) 0x01);
			byte[] appCommand = mObexParser
					.getRawValue((byte) 0x4C);
			processFsCommand(name, appCommand);
		}
	}

	public void stop() {
		mRunning = false;
	}

	public void run() {
		try {
			mRunning = true;
			InputStream is = getInputStream();
			mObexResponse = new ObexResponse(new BufferedOutputStream(
					getOutputStream()));
			byte[] buffer = new byte[65536];
			int offset = 0;
			int length = buffer.length;
			mObexParser = new ObexParser();
	
			// A request can span several reads. offset and length track the unfilled part of
			// buffer, and Parse sees everything read so far until it reports a whole request,
			// after which filling restarts at 0. End of stream ends the loop, and the connection
			// is closed.
			while (mRunning) {
				int readed = is.read(buffer, offset, length);
				if (readed == -1) {
					mRunning = false;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else if (mObexParser.Parse(buffer, offset + readed)) {
					mWorker.getListener().notifyStatus(12);
					processCommand();
					mObexResponse.flush();
					offset = 0;
					length = buffer.length;
				}
				else {
					offset += readed;
					length -= readed;
				}
			}
			close();
		}
		catch (IOException e) {
			mRunning = false;
			try {
				close();
			} catch (IOException ce) {
			}
		}
	}

	/**
	 * Returns null; ObexSocketServer overrides it with the peer address.
	 */
	public InetAddress getClientAddress() {
		return null;
	}

	protected abstract void close() throws IOException;

	protected abstract OutputStream getOutputStream() throws IOException;

	protected abstract InputStream getInputStream() throws IOException;
}
