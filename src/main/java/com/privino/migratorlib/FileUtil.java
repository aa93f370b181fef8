package com.privino.migratorlib;

import android.net.Uri;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for choosing media file paths and copying stream data in BUFFER_SIZE chunks.
 */
public final class FileUtil {
	public static final int BUFFER_SIZE = 4096;

	
	/** Mime type to extension mapping. */
	private static Map<String, String> mimeTypes = new HashMap<String, String>();
	static {
		
		mimeTypes.put("image/jpeg", "jpg");
		mimeTypes.put("image/png", "png");
		mimeTypes.put("image/gif", "gif");
		mimeTypes.put("image/bmp", "bmp");

		mimeTypes.put("video/3gpp", "3gp");
		mimeTypes.put("video/x-h263", "3gp");
		mimeTypes.put("video/h264", "3gp");
		mimeTypes.put("video/mpeg", "3gp");

		mimeTypes.put("video/MP4V-ES", "mp4");
		mimeTypes.put("video/x-mpeg-avc", "mp4");

		mimeTypes.put("audio/x-m4a", "m4a");
		mimeTypes.put("audio/mp4", "mp4");

		mimeTypes.put("audio/amr", "3gp");
		mimeTypes.put("audio/x-amr-nb-sh", "3gp");
		mimeTypes.put("audio/x-amr-wb-sh", "3gp");
		mimeTypes.put("audio/x-rn-3gpp-amr-wb-encrypted", "3gp");
		mimeTypes.put("audio/amr-wb", "3gp");
		mimeTypes.put("audio/amr-nb", "3gp");

		mimeTypes.put("audio/mpeg3", "mp3");
		mimeTypes.put("audio/x-mpeg-3", "mp3");
		mimeTypes.put("audio/x-mp3", "mp3");
		mimeTypes.put("audio/mpeg", "mp3");
		mimeTypes.put("audio/x-mpeg", "mp3");

		mimeTypes.put("audio/ogg", "ogg");
		mimeTypes.put("audio/vorbis", "ogg");
		mimeTypes.put("application/ogg", "ogg");

		mimeTypes.put("audio/x-wav", "wav");

		mimeTypes.put("audio/x-midi", "mid");
		mimeTypes.put("audio/x-mid", "mid");
		mimeTypes.put("audio/mid", "mid");
		mimeTypes.put("audio/midi", "mid");
		mimeTypes.put("audio/mobile-xmf", "xmf");
	}

	/*
	 * Builds a local path "<dir>/<id>.<ext>" for a source given as a plain
	 * file path. Returns null when the source is empty, has a URI scheme or
	 * no extension can be determined.
	 */
	public static String getMediaLocalPath(String iDestDir, long iId,
			String iSrc, String iMimeType) {
		String res = null;
		// A source with a URI scheme (content:, http:, ...) is not treated as a local file and
		// yields null.
		if (iSrc != null && !TextUtils.isEmpty(iSrc)) {

			Uri uri = Uri.parse(iSrc);
			if (uri == null || TextUtils.isEmpty(uri.getScheme())) {
				String ext = getExtension(iSrc, iMimeType);
				if (ext != null)
					res = iDestDir + "/" + iId + "." + ext;
			}
		}
		return res;
	}
	
 /**
  * The text after the last dot in the file name wins, so "a.b/c" has none; only an empty suffix falls back to
  * the MIME table, which returns null for unknown types.
  */
 private static String getExtension(String path, String iMimeType) {
		 String extension = "";
		int sep = path.lastIndexOf(".");
		if (sep > path.lastIndexOf('/')) {
			extension = path.substring(sep + 1);
		}
		if (TextUtils.isEmpty(extension)) {
			extension = mimeTypes.get(iMimeType);
		}

		return extension;
	}

 	/**
 	 * Copies the whole file at iSrc into outputStream; the input is always closed, the output is
 	 * left open for the caller.
 	 */
 	public static void bufferedFileWrite(OutputStream outputStream, String iSrc) throws Exception {

 		InputStream inputStream = new FileInputStream(iSrc);
 		if (inputStream != null) {
 			try {
 				byte[] buffer = new byte[BUFFER_SIZE];
 				int length = -1;
 				while ((length = inputStream.read(buffer)) > 0) {
 					outputStream.write(buffer, 0, length);
 				}
 			} finally {
				inputStream.close();
 			}
 		}
 	}

 	/**
 	 * Reads iStream to its end and returns every byte; an empty stream gives a zero-length array.
 	 * Each chunk reallocates the result, so cost grows quadratically with size.
 	 */
 	public static byte[] bufferedFileRead(InputStream iStream) throws Exception {
 		
 		byte[] res = new byte[0];
 		byte[] buffer = new byte[BUFFER_SIZE]; 				
		int length = -1;
		
		while ((length = iStream.read(buffer)) > 0) {
			
			//@TODO: rewrite to avoid redundant memory allocations
			byte[] tmp = res;
			res = new byte[tmp.length + length];
			System.arraycopy(tmp, 0, res, 0, tmp.length);
			System.arraycopy(buffer, 0, res, tmp.length, length);
		}  	
 	
 		return res;
 	}
}
