package com.privino.connector.core;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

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

/**
 * Handler for the file transfer protocol.
 */
public class FileCommandHandler {
	
	FileStatWriter infoWriter;
	
	/**
	 * ContentResolver is used e.g. for reading the /content/ URIs.
	 */
	ContentResolver contentResolver;
	
	InputStream input;
	
	OutputStream output;
	
	public FileCommandHandler(ContentResolver resolver)
	{
		this.contentResolver = resolver;
		infoWriter = FileStatWriter.create();
	}
	
	/**
	 * Writes an integer in "varint" format to the output stream,
	 * encoding 7 bits at a time, with the most significant bit indicating that more digits follow.
	 * The endianity is thus the opposite of the conventional: least significant byte first.   
	 * @param output The output stream; can be null if we only want to calculate the encoded length (e.g. for predicting the string encoded length) 
	 * @param value
	 * @return The number of bytes written.
	 */
	private int writeVarint(OutputStream output, int value) throws IOException
	{
		int result = 0;
		do {
			int digit = value & 127;
			value >>= 7;
			
			if (value != 0)
				digit |= 128;
			
			result++;
			if (output != null)
				output.write(digit);
			
		} while (value != 0);
		return result;
	}
	
	/**
	 * Copies the input to the connection output, using the network protocol framing.
	 * @param input
	 * @param bufferTargetSize
	 * @throws IOException
	 */
	private void pipeStream(InputStream input, int bufferTargetSize) throws IOException
	{
		if (input == null)
		{
			sendError("is null");
			return;
		}
		
		// Define the maximum block size, and allocate the required buffers.
		int bufferSize = Math.max(bufferTargetSize, 1024);
		byte[] buffer = new byte[bufferSize <= 65500 ? bufferSize : 65500];
		ByteArrayOutputStream output = new ByteArrayOutputStream(65536);
		int received = 0;
		long startTime = System.currentTimeMillis();
		for (;;)
		{
			// Read from the input as much data as fits in a single packet.
			try
			{
				received = input.read(buffer);
			}
			catch (Exception e)
			{
				sendError(e.getMessage());
				input.close();
				return;
			}
			if (received == -1)
			{
				// Send the final "OK" frame.
				writeVarint(this.output, 0x46);
				writeVarint(this.output, 0);
				this.output.flush();
				break;
			}

			// Send the data chunk with a "data" frame.
			writeVarint(output, 0x44);
			writeVarint(output, received);
			output.write(buffer, 0, received);
			output.writeTo(this.output);
			output.reset();
			
			// At regular time intervals, interrupt and see whether an abort command has been received.
			long currentTime = System.currentTimeMillis(); 
			if (currentTime - startTime > 2000)
			{
				if (this.input.available() > 0)
				{
					Log.i("SFS2", "Canceled!!!");
					int receivedType = readVarint();
					int receivedSize = readVarint();
					if (receivedType == 0x41)
					{
						writeVarint(this.output, 0x46);
						writeVarint(this.output, 0);
						this.output.flush();
						break;
					}
				}
				startTime = currentTime;
			}
		}
		Log.i("SFS2", "xCanceled!!!");
		
		input.close();
	}
	
	private void sendRemoteData(OutputStream output) throws IOException
	{
		// Send OK from the function header.
		this.output.write(0x46);
		this.output.write(0);
		this.output.flush();
		
		// Process incoming data packets.
		int type;
		byte[] buffer = new byte[65536];
		for (;;)
		{
			// Read the packet type and size field. If the size is non-zero, then subsequent data follows.
			type = readVarint();
			int size = readVarint();
			
			while (size > 0)
			{
				try
				{
					int count = this.input.read(buffer, 0, Math.min(size, buffer.length));
					output.write(buffer, 0, count);
					size -= count;
				}
				catch (Exception e)
				{
					sendError(e.getMessage());
					break;
				}
			}
			// Continue only while data packets arrive.
			if (type != 0x44)
				break;
		}
		output.close();
	}
	
	/**
	 * Sends a NACK/error packet.
	 * @param msg
	 * @throws IOException
	 */
	private void sendError(String msg) throws IOException
	{
		if (msg == null)
			msg = "";
		writeVarint(output, 0x41);
		writeVarint(output, 1 + writeString(null, msg));
		writeVarint(output, 5);
		writeString(output, msg);
		output.flush();
	}
	
	private  InputStream openFolderListing(String path)
	{
		return new FolderListingStream(path);
	}
	
	private int readVarint()
	{
		int result = 0;
		int bitPosition = 0;
		int digit;
		try
		{
			do
			{
				digit = input.read();
				if (digit < 0) return -1;
				result += (digit & 127) << bitPosition;
				bitPosition += 7;
			}
			while (digit >= 128);
		}
		catch (IOException e)
		{
			return -1;
		}
		return result;
	}
	
	/**
	 * Stats the given file and returns its XML description as a stream,
	 * or null if the file doesn't exist.
	 */
	private InputStream statFile(String fileName)
	{
		InputStream input;

		File file = new File(fileName);
		if (!file.exists())
		{
			input = null;
		}
		else
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try
			{		
				XmlWriter writer = new XmlWriter(data);
				{
					writer.startTag("lstat");
					writer.writeAttribute("version", "1.0");
					infoWriter.writeStat(writer, file.getPath());
					writer.endTag();
				}
			} catch (IOException e) {;}
			
			input = new ByteArrayInputStream(data.toByteArray());
		}
		
		return input;
	}
	
	private InputStream statFs(String path)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		XmlWriter xml = new XmlWriter(data);
		try
		{
			xml.startTag("getstatfs");
			xml.endTag();
		}
		catch (IOException e)
		{
		}
		
		return new ByteArrayInputStream(data.toByteArray());
	}
	
	private void receiveFile() throws IOException
	{
		// Read the local path.
		String localPath = readString();
		OutputStream output;
		try
		{
			output = new FileOutputStream(localPath);
		}
		catch (FileNotFoundException e)
		{
			sendError(e.getMessage());
			return;
		}
		
		sendRemoteData(output);
	}
	
	private InputStream getBlockSize(String path)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		XmlWriter xml = new XmlWriter(data);
		try
		{
			xml.startTag("getblksize");
			xml.endTag();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return new ByteArrayInputStream(data.toByteArray());
	}
	
	private void writeToUri() throws IOException
	{
		// Read the URI.		
		String uri = readString();
		OutputStream output;
		try
		{
			output = contentResolver.openOutputStream(Uri.parse(uri));
		}
		catch (FileNotFoundException e)
		{
			sendError(e.getMessage());
			return;
		}
		if (output == null)
		{
			sendError("is null");
			return;
		}
		
		sendRemoteData(output);
	}
	
	private void deleteFile() throws IOException
	{
		// Read the path.
		String path = readString();
		File file = new File(path); 
		if (file.delete())
		{
			writeVarint(output, 0x46);
			writeVarint(output, 0);
		}
		else
		{
			writeVarint(output, 0x41);
			writeVarint(output, 1);
			writeVarint(output, 5);
		}
		output.flush();
	}
	
	private void makeDirectory() throws IOException
	{
		String path = readString();
		File file = new File(path);
		if (file.mkdir())
		{
			writeVarint(output, 0x46);
			writeVarint(output, 0);
			output.flush();
		}
		else
		{
			sendError("Unable to create driectory");
		}
	}
	
	private void renameFile() throws IOException
	{
		String source = readString();
		String destination = readString();
		File sourceFile = new File(source);
		File targetFile = new File(destination);
		
		if (sourceFile.renameTo(targetFile))
		{
			writeVarint(output, 0x46);
			writeVarint(output, 0);
		}
		else
		{
			writeVarint(output, 0x41);
			writeVarint(output, 1);
			writeVarint(output, 5);
		}
		output.flush();
	}
	
	int writeString(OutputStream output, String value) throws IOException
	{
		byte[] bytes = value.getBytes();
		int total = bytes.length;
		total += writeVarint(output, bytes.length);
		if (output != null)
			output.write(bytes);
		
		return total;
	}
	
	String readString() throws IOException
	{
		String result = null;
		int length = readVarint();
		if (length < 0)
			throw new IOException("closed");
		if (length <= 65536) // Sanity check for malformed packages.
		{
			byte[] buffer = new byte[length];
			int read = 0;
			while (read < length)
			{
				int n = input.read(buffer, read, length - read);
				if (n < 0)
					break;
				read += n;
			}
			try
			{
				result = new String(buffer, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// Should never happen.
			}
		}
		return result;
	}
	
	public void processCommands() throws IOException
	{
		for (;;)
		{
			int commandId = readVarint();
			switch (commandId)
			{
				case -1:
					// End of stream.
					return;
				
				case 0x10: // get
					{
						// Read the file name.
						String fileName = readString();
						FileInputStream fileStream;
						try
						{
							fileStream = new FileInputStream(fileName);
						}
						catch (IOException e)
						{
							sendError(e.getMessage());
							fileStream = null;
						}
						if (fileStream != null)
						{
							pipeStream(fileStream, 65536);
						}
					}
					break;
					
				case 0x11:
					receiveFile();
					break;
					
				case 0x12:
					{
						// Read the content URI.
						String uri = readString();
						InputStream uriStream = null;
						try
						{
							uriStream = contentResolver.openInputStream(Uri.parse(uri));
						}
						catch (FileNotFoundException e)
						{
							sendError(e.getMessage());
						}
						if (uriStream != null)
						{
							pipeStream(uriStream, 65536);
						}
					}
					break;
					
				case 0x13:
					writeToUri();
					break;
					
				case 0x14:
				case 0x19:
					pipeStream(openFolderListing(readString()), 2048);
					break;
					
				case 0x15:
					renameFile();
					break;
					
				case 0x16:
					deleteFile();
					break;
					
				case 0x17:
					makeDirectory();
					break;
					
				case 0x18:
					pipeStream(statFile(readString()), 65536);
					break;
					
				case 0x1a:
					pipeStream(statFs(readString()), 2048);
					break;
				
				case 0x1b:
					pipeStream(getBlockSize(readString()), 2048);
					break;
					
				default:
					sendError("ic:" + commandId);
					break;
			}
		}
	}
	
	class FolderListingStream extends InputStream
	{
		String path;
		String[] entries;
		int index;
		ByteQueueStream buffer;
		XmlWriter writer;
		
		public FolderListingStream(String path)
		{
			this.path = path;
			entries = new File(path + "/").list();
			index = 0;
			
			buffer = new ByteQueueStream();
			writer = new XmlWriter(buffer);
			try
			{
				writer.startTag("folder-listing");
				writer.writeAttribute("version", "1.0");
			}
			catch (IOException e)
			{
				index = -1;
				Log.e("FolderListing", "init", e);
			}
		}
		
		/**
		 * Writes the next entry to the buffer, if any. Returns true if an entry was queued.
		 */
		boolean queueNextEntry() throws IOException
		{
			if (index == -1)
				return false;
			
			if (entries == null || index == entries.length)
			{
				// Close the "folder-listing" tag.
				writer.endTag(); 
				// Mark the listing as finished.
				index = -1;
				return false;				
			}

			// Write the next folder entry.
			infoWriter.writeStat(writer, path + "/" + entries[index]);
			
			index ++;
			return true;
		}
		
		@Override
		public int read() throws IOException 
		{
			while (buffer.size() < 1 && queueNextEntry())
				;
			
			return buffer.readByte();
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException 
		{
			while (this.buffer.size() < length && queueNextEntry())
				;
			
			return this.buffer.readBytes(buffer, offset, length);
		}
	}
	
	/**
	 * A simple byte queue backed by a ByteArrayOutputStream.
	 */
	static class ByteQueueStream extends ByteArrayOutputStream
	{		
		int readByte()
		{
			int result;
			if (count == 0)
			{
				result = -1;
			}
			else
			{
				result = buf[0] & 0xFF;
				System.arraycopy(buf, 1, buf, 0, count - 1);
				count--;
			}
			return result;
		}
		
		/**
		 * Removes up to length bytes from the front of the queue into the given array.
		 * Returns the number of bytes copied, or -1 if the queue is empty.
		 * @param buffer
		 * @param offset
		 * @param length
		 */
		int readBytes(byte[] buffer, int offset, int length)
		{
			if (length < count)
			{
				// Fill in the buffer with the data.
				System.arraycopy(this.buf, 0, buffer, offset, length);
				// Move the remaining data.
				System.arraycopy(this.buf, length, this.buf, 0, count - length);
				count-= length;
				return length;
			}
			else
			{
				// Fill in the buffer with the data.
				int bytesWritten = count;
				System.arraycopy(this.buf, 0, buffer, offset, bytesWritten);
				reset();
				return bytesWritten != 0? bytesWritten : -1;
			}
		}
	}
}
