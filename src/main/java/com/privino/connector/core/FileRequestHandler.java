/*
 * Serves file requests over a Bluetooth socket using a binary protocol. run reads a command code
 * and its string arguments, then dispatches to get, put, list, rename, delete, mkdir or lstat,
 * working on filesystem paths or content URIs. Numbers are sent as little-endian base-128 varints,
 * and strings as a varint byte length followed by the bytes. Downloads go out as DATA frames
 * (code, length, bytes) followed by an OK frame of length 0. Uploads are acknowledged with OK and
 * then read in the same framing. Failures reply with an ERROR frame holding an error kind and a
 * message.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.net.Uri;

import com.privino.connector.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

@TargetApi(5)
class FileRequestHandler implements Runnable {
    // request codes
    private static final int FILE_CODE_GET = 16;
    private static final int FILE_CODE_PUT = 17;
    private static final int FILE_CODE_GET_URI = 18;
    private static final int FILE_CODE_PUT_URI = 19;
    private static final int FILE_CODE_LIST = 20;
    private static final int FILE_CODE_RENAME = 21;
    private static final int FILE_CODE_DELETE = 22;
    private static final int FILE_CODE_MKDIR = 23;
    private static final int FILE_CODE_LSTAT = 24;

    // response codes
    private static final int FILE_CODE_ERROR = 65;
    private static final int FILE_CODE_DATA = 68;
    private static final int FILE_CODE_OK = 70;

    /**
     * This is the only error kind sent. sendError counts it as one byte of payload, which holds
     * because 5 fits in a single varint byte.
     */
    private static final int FILE_ERROR_IO_EXCEPTION = 5;

    BluetoothSocket socket;
    ContentResolver resolver;
    /**
     * Formats one entry's stat record as XML, for both folder listings and lstat replies.
     */
    FileStatWriter listingWriter;

    public FileRequestHandler(BluetoothSocket bluetoothSocket, ContentResolver contentResolver) {
        socket = bluetoothSocket;
        resolver = contentResolver;
        listingWriter = FileStatWriter.create();
    }

    /**
     * Emits the low seven bits of data per byte and sets the high bit while more bits remain,
     * returning the byte count; a null target only counts. Example: 300 is written as 0xAC then
     * 0x02, and 2 is returned.
     */
    private int writeVarint(OutputStream target, int data) throws IOException {
        int len = 0;

        // The do-while makes zero still produce one byte, 0x00.
        do {
            int val = data & 0x7f;
            data = (data >> 7);
            if (data != 0) {
                val |= 0x80;
            }
            len++;
            if (target != null) {
                target.write(val);
            }
        } while (data != 0);

        return len;
    }

    /**
     * Builds the whole listing in memory as a folder-listing element with one stat record per
     * entry, and returns it as a stream for sendFile. If the path is not a listable directory,
     * list returns null and the element is empty. A write failure leaves whatever bytes were
     * written so far.
     */
    private InputStream buildFolderListing(String folderPath) {
        File dir = new File(folderPath + "/");
        String[] entryNames = dir.list();
        
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        try {
            XmlWriter writer = new XmlWriter(target);
            writer.startTag("folder-listing");
            writer.writeAttribute("version", "1.0");
            if (entryNames != null) {
                for (String entry : entryNames) {
                    listingWriter.writeStat(writer, dir.getPath() + "/" + entry);
                }
            }
            writer.endTag();
        } catch (IOException e) {
            // ignore
        }
        return new ByteArrayInputStream(target.toByteArray());
    }

    /**
     * Reads the path, then opens it for writing, which creates or truncates the file. If opening
     * fails, an error frame is sent instead of OK and none of the client's data frames are read
     * here.
     */
    private void receiveFile(InputStream source, OutputStream target) throws IOException {
        String path = readString(source);
        FileOutputStream output;
        try {
            output = new FileOutputStream(path);
        } catch (IOException e) {
            sendError(target, e.getMessage());
            return;
        }
        pumpData(source, target, output);
    }

    /**
     * First acknowledges with OK and length 0. It then copies frames into output, each frame being
     * a varint code, a varint length and that many bytes, until a frame whose code is not DATA has
     * been consumed. The output is closed on every path.
     */
    private void pumpData(InputStream source, OutputStream target, OutputStream output) throws IOException {
        try {
            // send OK
            target.write(FILE_CODE_OK);
            target.write(0);
            target.flush();

            byte[] buffer = new byte[64*1024];
            for (;;) {
                // At end of stream both reads return -1, so the copy loop is skipped and the
                // non-DATA code ends the transfer.
                int code = readVarint(source);
                int count = readVarint(source);
                // Reads the declared byte count in chunks of at most 64 KiB, because a single read
                // may return fewer bytes.
                while (count > 0) {
                    try {
                        int cur = source.read(buffer, 0, Math.min(count, buffer.length));
                        count -= cur;
                        output.write(buffer, 0, cur);
                    } catch (Exception e) {
                        sendError(target, e.getMessage());
                        while (count > 0) {
                            int skipped = source.read(buffer, 0, Math.min(count, buffer.length));
                            if (skipped < 0) {
                                break;
                            }
                            count -= skipped;
                        }
                        break;
                    }
                }
                if (code != FILE_CODE_DATA) {
                    break;
                }
            }
        } finally {
            output.close();
        }
    }

    /**
     * Streams input as DATA frames of up to 64 KiB, then sends OK with length 0. For example, a
     * 100,000-byte file read in full chunks goes out as 65,536 and then 34,464 bytes. A read
     * failure sends an error frame in place of the closing OK. A null input, such as lstat of a
     * missing path, gets an error frame. A non-null input is always closed.
     */
    private void sendFile(OutputStream target, InputStream input) throws IOException {
        if (input != null) {
            try {
                byte[] buffer = new byte[64*1024];
                for (;;) {
                    int count;
                    try {
                        count = input.read(buffer);
                    } catch (Exception e) {
                        sendError(target, e.getMessage());
                        return;
                    }
                    if (count == -1) {
                        break;
                    }
                    writeVarint(target, FILE_CODE_DATA);
                    writeVarint(target, count);
                    target.write(buffer, 0, count);
                }
                writeVarint(target, FILE_CODE_OK);
                writeVarint(target, 0);
            } finally {
                input.close();
            }
        } else {
            sendError(target, "is null");
        }
    }

    /**
     * Decodes the form written by writeVarint, adding seven bits per byte until a byte below 0x80
     * arrives. Example: 0xAC, 0x02 gives 44 + (2 << 7) = 300. End of stream or an I/O error
     * returns -1, which run treats as a hang-up and readString reports as closed.
     */
    private int readVarint(InputStream in) {
        int value = 0;
        int bits = 0;
        int byt;

        do {
            try {
                byt = in.read();
                if (byt < 0) {
                    return -1;
                }
            } catch (IOException e) {
                return -1;
            }
            value += (byt & 0x7f) << bits;
            bits += 7;
        } while (byt >= 0x80);

        return value;
    }

    /**
     * Returns one stat record wrapped in an lstat element. For a path that does not exist it
     * returns null, so sendFile replies with an error frame.
     */
    private InputStream lstatEntry(String path) {
        InputStream result = null;
        File entry = new File(path);
        if (entry.exists()) {
            ByteArrayOutputStream target = new ByteArrayOutputStream();
            try {
                XmlWriter writer = new XmlWriter(target);
                writer.startTag("lstat");
                writer.writeAttribute("version", "1.0");
                listingWriter.writeStat(writer, entry.getPath());
                writer.endTag();
            } catch (IOException e) {
                // ignore
            }
            result = new ByteArrayInputStream(target.toByteArray());
        }
        return result;
    }

    /**
     * Same flow as receiveFile, but the target is a content URI opened through the resolver.
     */
    private void receiveUriFile(InputStream source, OutputStream target) throws IOException {
        String url = readString(source);
        OutputStream output;
        try {
            output = resolver.openOutputStream(Uri.parse(url));
        } catch (IOException e) {
            sendError(target, e.getMessage());
            return;
        }
        pumpData(source, target, output);
    }

    /**
     * Frames an error as the ERROR code, the payload length, the error kind, and then the message
     * as a length-prefixed string. The string is measured first by writing it to a null target.
     * Example: a 3-byte message encodes to 1 + 3 = 4 bytes, so the length sent is 5.
     */
    private void sendError(OutputStream target, String message) throws IOException {
        // Exceptions without a message are reported with an empty string.
        if (message == null) {
            message = "";
        }
        writeVarint(target, FILE_CODE_ERROR);
        int len = writeString(null, message);
        writeVarint(target, len + 1);
        writeVarint(target, FILE_ERROR_IO_EXCEPTION);
        writeString(target, message);
    }

    /**
     * Replies OK with length 0 on success. On failure it sends ERROR with a one-byte payload
     * holding only the error kind and no message. File.delete also removes empty directories but
     * fails on non-empty ones.
     */
    private void deleteFile(InputStream source, OutputStream target) throws IOException {
        String path = readString(source);
        boolean index = new File(path).delete();
        if (index) {
            writeVarint(target, FILE_CODE_OK);
            writeVarint(target, 0);
        } else {
            writeVarint(target, FILE_CODE_ERROR);
            writeVarint(target, 1);
            writeVarint(target, FILE_ERROR_IO_EXCEPTION);
        }
    }

    /**
     * mkdir creates only the last path element, so a missing parent or an existing entry gives the
     * error reply.
     */
    private void makeDirectory(InputStream source, OutputStream target) throws IOException {
        String path= readString(source);
        boolean index = new File(path).mkdir();
        if (index) {
            writeVarint(target, FILE_CODE_OK);
            writeVarint(target, 0);
        } else {
            sendError(target, "Unable to create driectory");
        }
    }

    /**
     * The old path is read before the new one. The reply has the same shape as deleteFile's.
     */
    private void renameFile(InputStream source, OutputStream target) throws IOException {
        String oldPath = readString(source);
        String newPath = readString(source);
        File object = new File(oldPath);
        boolean index = object.renameTo(new File(newPath));
        if (index) {
            writeVarint(target, FILE_CODE_OK);
            writeVarint(target, 0);
        } else {
            writeVarint(target, FILE_CODE_ERROR);
            writeVarint(target, 1);
            writeVarint(target, FILE_ERROR_IO_EXCEPTION);
        }
    }

    /**
     * Writes a varint byte length and then the bytes, encoded with the platform default charset.
     * It returns the total byte count; with a null output it only measures.
     */
    int writeString(OutputStream output, String text) throws IOException {
        byte[] data = text.getBytes();
        int varintLen = writeVarint(output, data.length);
        if (output != null) {
            output.write(data);
        }
        return varintLen + data.length;
    }

    /**
     * Reads a varint length, then loops until exactly that many bytes have arrived. End of stream
     * at either point throws, and run turns that into closing the socket. The bytes are decoded as
     * UTF-8.
     */
    String readString(InputStream in) throws IOException {
        int len = readVarint(in);
        if (len < 0) {
            throw new IOException("closed");
        }
        byte[] data = new byte[len];
        int off = 0;
        while (off < len) {
            int cur = in.read(data, off, len - off);
            if (cur < 0) {
                throw new IOException("closed");
            }
            off += cur;
        }
        String result = null;
        try {
            result = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return result;
    }

    @Override
    public void run() {
        try {
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();

            for (;;) {
                int cmd = readVarint(input);
                // Codes not listed get no reply, and the next varint is read as a new command.
                switch (cmd) {
                case FILE_CODE_GET:
                {
                    FileInputStream ss;
                    String path = readString(input);
                    // If the file cannot be opened, an error frame is the whole reply; otherwise
                    // sendFile streams the file and closes it.
                    try {
                        ss = new FileInputStream(path);
                    } catch (IOException e) {
                        sendError(output, e.getMessage());
                        ss = null;
                    }
                    if (ss != null) {
                        sendFile(output, ss);
                    }
                }
                break;
                case FILE_CODE_PUT:
                    receiveFile(input, output);
                    break;
                case FILE_CODE_GET_URI:
                {
                    String url = readString(input);
                    InputStream ss;
                    try {
                        ss = resolver.openInputStream(Uri.parse(url));
                    } catch (FileNotFoundException e) {
                        sendError(output, e.getMessage());
                        ss = null;
                    }
                    if (ss != null) {
                        sendFile(output, ss);
                    }
                }
                break;
                case FILE_CODE_PUT_URI:
                    receiveUriFile(input, output);
                    break;
                case FILE_CODE_LIST: // get folder listing
                    String path = readString(input);
                    sendFile(output, buildFolderListing(path));
                    break;
                case FILE_CODE_RENAME:
                    renameFile(input, output);
                    break;
                case FILE_CODE_DELETE:
                    deleteFile(input, output);
                    break;
                case FILE_CODE_MKDIR:
                    makeDirectory(input, output);
                    break;
                case FILE_CODE_LSTAT:
                    sendFile(output, lstatEntry(readString(input)));
                    break;
                case -1: // the peer hung up: end the session
                    throw new IOException("closed");
                }
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e1) {
                // ignore
            }
        }
    }
}
