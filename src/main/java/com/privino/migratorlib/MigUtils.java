/*
 * Static helpers shared by the migrator: a readable size formatter, a date formatter, stream
 * copying and reading, SAX parsing into a caller's handler, and a device name built from
 * android.os.Build. The date and decimal formats are created on first use and reused after that.
 */
package com.privino.migratorlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Utility functions
 * 
 */
public final class MigUtils {

	/**
	 * Maps MIME types to file extensions, with several types sharing one extension. HashMap
	 * lookups are case-sensitive, so keys such as "video/MP4V-ES" match only with that exact
	 * casing.
	 */
	private static Map<String, String> extensions = new HashMap<String, String>();

	static {
		extensions.put("image/jpeg", "jpg");
		extensions.put("image/png", "png");
		extensions.put("image/gif", "gif");
		extensions.put("image/bmp", "bmp");

		extensions.put("video/3gpp", "3gp");
		extensions.put("video/x-h263", "3gp");
		extensions.put("video/h264", "3gp");
		extensions.put("video/mpeg", "3gp");

		extensions.put("video/MP4V-ES", "mp4");
		extensions.put("video/x-mpeg-avc", "mp4");

		extensions.put("audio/x-m4a", "m4a");
		extensions.put("audio/mp4", "mp4");

		extensions.put("audio/amr", "3gp");
		extensions.put("audio/x-amr-nb-sh", "3gp");
		extensions.put("audio/x-amr-wb-sh", "3gp");
		extensions.put("audio/x-rn-3gpp-amr-wb-encrypted", "3gp");
		extensions.put("audio/amr-wb", "3gp");
		extensions.put("audio/amr-nb", "3gp");
		
		extensions.put("audio/mpeg3", "mp3");
		extensions.put("audio/x-mpeg-3", "mp3");
		extensions.put("audio/x-mp3", "mp3");
		extensions.put("audio/mpeg", "mp3");
		extensions.put("audio/x-mpeg", "mp3");
		
		extensions.put("audio/ogg", "ogg");
		extensions.put("audio/vorbis", "ogg");
		extensions.put("application/ogg", "ogg");
		
		extensions.put("audio/x-wav", "wav");

		extensions.put("audio/x-midi", "mid");
		extensions.put("audio/x-mid", "mid");
		extensions.put("audio/mid", "mid");
		extensions.put("audio/midi", "mid");

		extensions.put("audio/mobile-xmf", "xmf");
	}

	/**
	 * Zero or a negative size gives "". Below 100 KB and 100 MB the value keeps two decimals; from
	 * 100 KB and 100 MB it is truncated to a whole number. For example, 1536 gives "1.50 KB",
	 * 204800 gives "200 KB" and 157286400 gives "150 MB".
	 */
	public static String formatSize(long size) {
		String val = "";

		if (size <= 0) {
			return "";
		} else if (size < 1024) {
			val = Long.toString(size) + " bytes";
		} else {
			DecimalFormat df = new DecimalFormat("#.##");

			// Sizes from 1024 up to 1048575 bytes are shown in KB, larger ones in MB.
			if (size < 1024L * 1024) {
				if (size < 1024L * 100)
					val = getSizeFormat().format(size / 1024.0) + " KB";
				else
					val = Long.toString(size / 1024L) + " KB";
			} else {
				if (size < 100L * 1024L * 1024L)
					val = getSizeFormat().format(size / (1024.0 * 1024.0))
							+ " MB";
				else
					val = Long.toString(size / (1024L * 1024L)) + " MB";
			}
		}
		return val;
	}
	
	private static DateFormat dateFormat = null;

	public static String formatDate(Date date) {
		return getDateFormat().format(date);
	}

	/**
	 * The format is created once on first use, and every later call returns that same instance.
	 */
	public static DateFormat getDateFormat() {
		if (dateFormat == null)
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return dateFormat;
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1. Neither stream is closed here; that is
	 * left to the caller.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];

		while(true) {
			int len = in.read(buffer);
			if (len == -1)
				break;
			out.write(buffer, 0, len);
		}
	}
	
	public static boolean parseXml(InputStream stream,
			ContentHandler handler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			SAXParser sp = factory.newSAXParser();

			XMLReader reader = sp.getXMLReader();
			try {
				// These SAX features keep the parser from loading external entities. A parser that
				// rejects them throws SAXException, which is ignored so that parsing still goes
				// ahead.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support these features
			}
			reader.setContentHandler(handler);
			reader.parse(new InputSource(stream));
			return true;
		} catch (RuntimeException e) {
			// Unchecked exceptions reach the caller. Checked ones, such as a SAXException from
			// malformed XML or an IOException from the stream, turn into a false return.
			throw e;
		} catch (Exception e) {
			return false;
		}
	}
	

	/**
	 * Reads until end of stream and returns every byte read; the stream is left open.
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		int nbyte;
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		while((nbyte=is.read(buffer, 0, buffer.length)) != -1)
			bytes.write(buffer, 0, nbyte);
		return bytes.toByteArray();
	}

	private static DecimalFormat sizeFormat = null;

	public static DecimalFormat getSizeFormat() {
		if (sizeFormat == null)
			sizeFormat = new DecimalFormat("0.00");
		return sizeFormat;
	}

	/**
	 * build a name describing the device
	 */
	public static String getDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String deviceName;
		// The manufacturer is compared in lower case, so any casing matches. Three known names get
		// their own formats, one of them using PRODUCT alone, and any other manufacturer gives
		// MANUFACTURER, a space, then PRODUCT.
		if (manufacturer.toLowerCase().equals("motorola")) {
			deviceName = "Motorola " + android.os.Build.DISPLAY;
		} else if (manufacturer.toLowerCase().equals("samsung")) {
			deviceName = "Samsung " + android.os.Build.PRODUCT;
		} else if (manufacturer.toLowerCase().equals("lg")) {
			deviceName = android.os.Build.PRODUCT;
		} else {
			deviceName = android.os.Build.MANUFACTURER + " "
					+ android.os.Build.PRODUCT;
		}
		return deviceName;
	}

}
