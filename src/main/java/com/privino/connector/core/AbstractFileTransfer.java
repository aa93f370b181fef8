package com.privino.connector.core;

import com.privino.c.ObexPacketWriter;
import com.privino.c.ObexReader;
import com.privino.connector.XmlWriter;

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
import java.util.Arrays;

/**
 * Serves file requests over a packet stream. Response codes and header ids
 * are written as raw byte values.
 */
public abstract class AbstractFileTransfer implements Runnable {

  static final byte[] ROOT_CMD_PREFIX = new byte[] {'x', '-', 'o', 'b', 'e', 'x',
    '/', 'f', 'o', 'l', 'd', 'e', 'r', '-', 'l', 'i', 's', 't', 'i', 'n', 'g',
    0};
  static final byte[] STAT_CMD_PREFIX = new byte[] {'x', '-', 'o', 'b', 'e',
    'x', '/', 'l', 's', 't', 'a', 't', 0};

  ObexReader commandParser;
  ObexPacketWriter packetWriter;
  InputStream input;
  long fileSize;
  long bytesRead;
  OutputStream output;
  boolean running;
  FileStatWriter fileEntryWriter = null;
  int bufferSize = 4 * 1024;
  ServiceBase context;
  String currentDir;
  byte[] readBuffer;
  byte[] spareBuffer;
  int readCount;
  boolean allowWrite;

  public AbstractFileTransfer(ServiceBase context, boolean allowWrite) {
    this.context = context;
    currentDir = "";
    readBuffer = new byte[bufferSize];
    spareBuffer = new byte[bufferSize];
    readCount = 0;
    this.allowWrite = allowWrite;
    fileEntryWriter = FileStatWriter.create();
  }

  String resolvePath(CharSequence path) {
    if (path.length() > 0 && path.charAt(0) == '/') {
      return path.toString();
    }
    return currentDir + "/" + path;
  }

  void sendFolderListing() {
    File folder = new File(currentDir + "/");
    String[] listing = folder.list();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      XmlWriter xmlWriter = new XmlWriter(buffer);
      xmlWriter.startTag("folder-listing");
      xmlWriter.writeAttribute("version", "1.0");
      if (listing != null) {
        for (String name : listing) {
          fileEntryWriter.writeStat(xmlWriter, folder.getPath() + "/" + name);
        }
      }
      xmlWriter.endTag();
    } catch (IOException e) {
    }
    input = new ByteArrayInputStream(buffer.toByteArray());
  }

  void renameFile(CharSequence name, CharSequence oldName) {
    if (new File(resolvePath(oldName)).renameTo(new File(resolvePath(name)))) {
      packetWriter.setOpcode((byte) -96);
    } else {
      packetWriter.setOpcode((byte) -63);
    }
  }
  void changeDirectory(CharSequence name, boolean createIfNotExist) {
    String previousDir = currentDir;
    if (name == null || name.length() == 0) {
      currentDir = "";
    } else if (name.charAt(0) == '/') {
      currentDir = name.toString();
    } else {
      currentDir = currentDir + "/" + name;
    }
    File checkReadDir = new File(currentDir.length() == 0 ? "/" : currentDir);
    if (!checkReadDir.isDirectory() &&
        (!createIfNotExist || !checkReadDir.mkdir())) {
      currentDir = previousDir;
      packetWriter.setOpcode((byte) -63);
    } else {
      packetWriter.setOpcode((byte) -96);
    }
  }
  void writeFile(CharSequence newFilename, byte[] data) {
    try {
      byte[] fileData = commandParser.getBytes((byte) 72);
      if (newFilename != null) {
        if (fileData == null) {
          // no body: either a rename request carried in the parameters, or a delete
          if (data != null && data.length >= 2 && data[0] == 0x01 &&
              data[1] == data.length - 2) {
            renameFile(newFilename, new String(data, 2, data[1]));
          } else {
            deleteFile(newFilename);
          }
          return;
        }
        output = new FileOutputStream(resolvePath(newFilename));
      }
      if (fileData != null) {
        try {
          output.write(fileData);
          if (commandParser.isBodyPending()) {
            output.close();
            output = null;
            packetWriter.setOpcode((byte) -96);
          } else {
            packetWriter.setOpcode((byte) -112);
          }
        } catch (IOException ex) {
          try {
            output.close();
          } catch (IOException ce) {
          }
          output = null;
          packetWriter.setOpcode((byte) -51);
        }
      }
    } catch (SecurityException e) {
      packetWriter.setOpcode((byte) -63);
    } catch (IOException e) {
      packetWriter.setOpcode((byte) -60);
    }
  }
  void readChunk() throws IOException {
    int bytesRead;
    try {
      bytesRead = input.read(spareBuffer);
    } catch (IOException e) {
      packetWriter.setOpcode((byte) -63);
      input.close(); input = null; fileSize = 0;
      context.getState().reportTransfer(0, 0, null);
      return;
    }
    if (bytesRead == -1) {
      packetWriter.setOpcode((byte) -96);
      packetWriter.writeBytesRange((byte) 73, readBuffer, 0, readCount);
      readCount = 0;
      input.close(); input = null; fileSize = 0;
      context.getState().reportTransfer(0, 0, null);
    } else {
      packetWriter.setOpcode((byte) -112);
      packetWriter.writeBytesRange((byte) 72, readBuffer, 0, readCount);
      // the chunk just read is sent with the next packet
      byte[] t = readBuffer; readBuffer = spareBuffer; spareBuffer = t;
      readCount = bytesRead;
      this.bytesRead += bytesRead;
      context.getState().reportTransfer(this.bytesRead, fileSize, "Reading file");
    }
  }
  void deleteFile(CharSequence newFilename) {
    String filename = resolvePath(newFilename);
    if (new File(filename).delete()) {
      packetWriter.setOpcode((byte) -96);
    } else {
      packetWriter.setOpcode((byte) -63);
    }
  }
  void dispatchWrite(CharSequence newFilename, byte[] data) throws IOException {
    switch(commandParser.getResponseCode()) {
      case 2:
        writeFile(newFilename, data);
        break;
      case 3:
        openForRead(newFilename);
        break;
      case 5:
        changeDirectory(newFilename, (commandParser.getConnectFlags() & 2) == 0);
        break;
      default:
        break;
    }
  }
  void listCurrentFolder() throws IOException {
    sendFolderListing();
    openForRead(null);
  }
  void sendFileStat(CharSequence name) throws IOException {
    File file = new File(name.toString());
    if (file.exists()) {
      ByteArrayOutputStream infoData = new ByteArrayOutputStream();
      try {
        XmlWriter xmlWriter = new XmlWriter(infoData);
        xmlWriter.startTag("lstat");
        xmlWriter.writeAttribute("version", "1.0");
        fileEntryWriter.writeStat(xmlWriter, file.getPath());
        xmlWriter.endTag();
      } catch (IOException e) {
      }
      input = new ByteArrayInputStream(infoData.toByteArray());
      openForRead(null);
    } else {
      packetWriter.setOpcode((byte) -60);
    }
  }
  void handleCommand() throws IOException {
    if (!allowWrite) {
      packetWriter.setOpcode((byte) -63);
      return;
    }
    byte[] cmd = commandParser.getBytes((byte) 66);

    if (cmd != null && Arrays.equals(cmd, ROOT_CMD_PREFIX)) {
      listCurrentFolder();
    } else if (cmd != null && Arrays.equals(cmd, STAT_CMD_PREFIX)) {
      sendFileStat(commandParser.getText((byte) 1));
    } else {
      dispatchWrite(commandParser.getText((byte) 1),
                    commandParser.getBytes((byte) 76));
    }
  }
  void openForRead(CharSequence name) throws IOException {
    if (name != null) {
      try {
        fileSize = (new File(resolvePath(name))).length();
        bytesRead = 0;
        input = new FileInputStream(resolvePath(name));
      } catch (SecurityException e) {
        packetWriter.setOpcode((byte) -63);
        return;
      } catch (FileNotFoundException e) {
        packetWriter.setOpcode((byte) -60);
        return;
      }
    }
    try {
      readChunk();
    } catch (SecurityException e) {
      packetWriter.setOpcode((byte) -63);
    } catch (FileNotFoundException e) {
      packetWriter.setOpcode((byte) -60);
    }
  }

  protected abstract InputStream openInput() throws IOException;
  protected abstract OutputStream openOutput() throws IOException;
  protected abstract void closeTransfer() throws IOException;

  @Override
  public void run() {
    try {
      running = true;
      InputStream readPipe = openInput();
      packetWriter = new ObexPacketWriter(new BufferedOutputStream(openOutput()));
      byte[] buffer = new byte[64 * 1024];
      int used = 0;
      int avail = buffer.length;
      commandParser = new ObexReader();
      while (running) {
        int readCount = readPipe.read(buffer, used, avail);
        if (readCount == -1) {
          break;
        }
        boolean prepare = commandParser.feed(buffer, used + readCount);
        if (prepare) {
          context.getState().setBatteryLevel(12);
          handleCommand();

          packetWriter.sendPacket();

          used = 0;
          avail = buffer.length;
        } else {
          used += readCount;
          avail -= readCount;
        }
      }

      closeTransfer();
    } catch (IOException e) {
      try {
        closeTransfer();
      } catch (IOException ce) {
      }
    }
  }

}
