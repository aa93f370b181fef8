/*
 * Writes phone contacts, SMS and MMS as XML to an ExportOutput, which can package them with
 * picture files into a zip archive. export() runs the whole process. It writes the full data to a
 * main XmlWriter on the output's temporary file, and a summary of accounts and folder sizes to a
 * second writer on getOutputStream(). Each private write helper emits one kind of element into
 * these writers. Cancellation is polled through output.isCancelled(), errors go into the shared
 * Result, and a true return means the export stopped early. export never calls finish(), where the
 * temporary file is closed and, for a zip output, packaged.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.util.Log;

import com.privino.cloud.Result;
import com.privino.restore.model.AddressEntry;
import com.privino.restore.model.EmailEntry;
import com.privino.restore.model.OrganizationEntry;
import com.privino.restore.model.PhoneEntry;
import com.privino.restore.model.PhotoEntry;
import com.privino.restore.model.RelationEntry;
import com.privino.restore.model.SmsEntry;
import com.privino.restore.model.WebsiteEntry;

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
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MobilEditExporter {

	/**
	 * Receives the temporary main XML, the summary stream, picture files and progress reports, and
	 * holds the picture counter shared by every contact.
	 */
	ExportOutput output;

	public MobilEditExporter(ExportOutput output) {
		this.output = output;
	}

	/**
	 * creates a new file
	 * writes data to it
	 */
	public static class ZipArchive {
		File file;
		ZipOutputStream zipStream;

		public ZipArchive() throws IOException {
			// The temporary archive is deleted when the JVM exits unless it is moved or deleted
			// first.
			file = File.createTempFile("Mig", ".zip");
			file.deleteOnExit();
			zipStream = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(file), 4096));
		}

		public ZipArchive(File f) throws FileNotFoundException {
			file = f;
			zipStream = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(file), 4096));
		}

		/**
		 * Closes the last open entry and then the stream, which finishes the zip structure; the
		 * returned file is complete only after this call.
		 */
		public File closeArchive() throws IOException {
			zipStream.closeEntry();
			zipStream.close();
			return file;
		}

		/**
		 * The FileInputStream opened here is closed before this method returns.
		 */
		public void addFile(String zipFilename, File file) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				addStream(zipFilename, in, -1);
			} finally {
				in.close();
			}
		}

		/**
		 * The size argument is not used; an entry's content runs until the input stream ends.
		 */
		public void addStream(String zipFilename, InputStream in, int size)
				throws IOException {
			// Starting a new entry closes any previous one, so entries can be added one after
			// another without closing each.
			ZipEntry entry = new ZipEntry(zipFilename);
			zipStream.putNextEntry(entry);
			MigUtils.copyStream(in, zipStream);
		}

	}

	/**
	 * Writes the export into a zip at a given path: picture files go in as entries as they arrive,
	 * and finish() adds the main XML last.
	 */
	public static class ZipExportOutput extends ExportOutput {

		ZipArchive zip;
		ByteArrayOutputStream xmlBuffer;

		public ZipExportOutput(File file) throws FileNotFoundException {
			zip = new ZipArchive(file);
		}

		@Override
		public OutputStream getOutputStream() {
			// Only one summary stream may be handed out per output; a second call fails with an
			// Error.
			if (xmlBuffer != null) {
				throw new Error("createOutputStreamMain called twice");
			} else {
				xmlBuffer = new ByteArrayOutputStream();
			}
			return xmlBuffer;
		}

		@Override
		public void writeFile(String filename, InputStream fileStream, int length)
				throws IOException {
			zip.addStream(filename, fileStream, length);
		}

		/**
		 * Needs createTempOutput() to have run first, because super.finish() closes the temporary
		 * file's stream.
		 */
		@Override
		public void finish() throws IOException {
			super.finish();
			
			// the main XML goes into the archive from the temporary file
			xmlBuffer.flush();
			// The temporary file is added under the fixed name export.xml and then deleted, before
			// the archive is closed.
			zip.addFile("export.xml", tempFile);
			tempFile.delete();
			zip.closeArchive();
		}

	}

	/**
	 * Base for export targets. The expected call order is createTempOutput(), then
	 * getOutputStream(), any writeFile() calls, and finally finish().
	 */
	public static abstract class ExportOutput {
		protected File tempFile;
		private FileOutputStream fileStream;
		
		/**
		 * Incremented once for each stored picture and used to give picture files unique names
		 * across all contacts in an export.
		 */
		public int pictureCount = 0;
		
		public abstract OutputStream getOutputStream();
		/**
		 * Adds a file to the export output
		 * 
		 * @param filename
		 *            - name of file to write (full resource name e.g.
		 *            export_Files\file0.jpg)
		 * @param fileStream
		 *            - input stream to be added to file
		 * @throws IOException
		 */
		public abstract void writeFile(String filename, InputStream fileStream, int length) throws IOException;
		public void finish() throws IOException {
			fileStream.close();
		}
		ExportListener listener;

		/**
		 * Receives the estimated item count, or -1 when it is unknown; the base class ignores it.
		 */
		void setTotal(int val) {
		}
		
		/**
		 * Progress is 1-based. With no listener set, nothing is reported.
		 */
		void reportPhonebookProgress(int pos, int max) {
			if (listener != null) 
				listener.onPhonebookProgress(pos, max);
		}
		
		void reportSmsProgress(int pos, int max) {
			if (listener != null) 
				listener.onSmsProgress(pos, max);
		}
		
		/** 
		 * returns true if the operation was cancelled
		 */
		boolean isCancelled() { 
			// The base output never cancels, so exports to it run to the end unless an error
			// occurs.
			return false; 
		}
		public void setListener(ExportListener listener) {
			this.listener = listener;
		}


		/**
		 * Creates the temporary file that holds the main XML and keeps its stream, so that
		 * finish() can close it.
		 */
		public final OutputStream createTempOutput() throws IOException {
			tempFile = File.createTempFile("MigMain", ".xml");
			tempFile.deleteOnExit();

			fileStream = new FileOutputStream(tempFile);
			return fileStream;
		}

	}

	public interface ExportListener {
		void onPhonebookProgress(int pos, int max);
		void onSmsProgress(int pos, int max);
	}

	/**
	 * When checkSelected is true only enabled accounts are written, so each of them gets
	 * writeable="1".
	 */
	private final void writeAccounts(XmlWriter xml, MigAccounts accounts, boolean checkSelected) throws IOException {
		for (MigAccount account : accounts) {
			if (checkSelected && !account.enabled)
				continue;
			
			xml.startElement("ACCOUNT");
			xml.writeAttribute("id", account.getId());
			xml.writeAttribute("type", account.accountType);
			xml.writeAttribute("name", account.accountName);
			xml.writeAttribute("items", Integer.toString(account.getContactCount()));
			xml.writeAttribute("dataSet", account.qualifier == null ? "" : account.qualifier);
			xml.writeAttribute("writeable", account.enabled ? "1" : "0");
			xml.writeText(account.getDisplayName());
			xml.endElement();
		}
	}

	private final void writeNumbers(XmlWriter xml, MigContact contact) throws IOException {
		if (contact.phones != null) {
			for (PhoneEntry entry : contact.phones) {
				xml.startElement("NUMBER");
				xml.writeAttribute("type", entry.type);
				// Every number gets this same fixed value, whatever the entry holds.
				xml.writeAttribute("number", "129");
				xml.writeText(entry.number);
				xml.endElement();
			}
		}
	}

	/**
	 * write phonebooks based on accounts - supports both accounts and local
	 * phonebook
	 * 
	 * checkSelected skips accounts that are not enabled
	 */
	private final void writePhonebooks(XmlWriter xml, ContactSource contacts,
			Result result, MigAccounts accounts, boolean checkSelected) throws IOException {
		xml.startElement("PHONEBOOKS");

		// if accounts list is empty, use local phonebook
		if (accounts == null || accounts.isEmpty()) {
			// A single account with null fields stands for the local phonebook, so the loop below
			// still writes one PHONEBOOK.
			accounts = new MigAccounts();
			accounts.addIfAbsent(new MigAccount(null, null, null));
		}

		for (MigAccount account : accounts) {
			if (checkSelected && !account.enabled)
				continue;
			
			// The contact source is restarted for each account, and filterByAccount then limits
			// next() to that account's contacts.
			contacts.rewind();
			xml.startElement("PHONEBOOK");
			xml.writeAttribute("class", "01008000");
			xml.writeAttribute("type", "main");
			xml.writeAttribute("source", "phone");
			xml.writeAttribute("account", account.getId());

			contacts.filterByAccount(account);

			int total = account.getContactCount();

			// Counts from 1 so that it serves directly as the progress position; after the loop,
			// index - 1 equals the number of contacts written.
			int index = 1;
			while (true) {
				MigContact contact = contacts.next();
				if (contact == null)
					break;
				
				// Polled once per contact, so a cancel takes effect before the next contact is
				// written.
				if (output.isCancelled()) {
					result.abort();
					return;
				}

				try {
					output.reportPhonebookProgress(index, total);

					writeContact(contact, xml);
				} catch (Exception e) {
					Log.e("exportContact",
							"Exception: ", e);
					result.setException(e);
					return;
				}
				index++;
			}

			// For example, if getContactCount() gave 10 but the source returned only 9, index ends
			// at 10 and the message reads "Not all contacts exported:9 expected:10"; the remaining
			// accounts are then skipped.
			if (total != index - 1) {
				result.setMessage("Not all contacts exported:" + (index - 1)
						+ " expected:" + total);
				return;
			}

			xml.endElement();
		}
		xml.endElement();
	}

	private final void writeContact(MigContact contact, XmlWriter xml)
			throws IOException {

		// The child elements always come in the same order: text fields, timestamps, numbers,
		// emails, pictures, organizations, addresses, URLs, then relatives.
		xml.startElement("CONTACT");
		xml.writeAttribute("id", Long.toString(contact.id));

		// Each of these attributes is written only when its value is present.
		xml.writeAttributeIfPresent("firstname", contact.firstName);
		xml.writeAttributeIfPresent("lastname", contact.lastName);
		xml.writeAttributeIfPresent("middlename", contact.middleName);
		xml.writeAttributeIfPresent("nameprefix", contact.prefix);
		xml.writeAttributeIfPresent("namesuffix", contact.suffix);
		xml.writeAttributeIfPresent("label", contact.label);

		if (contact.nickname != null)
			xml.writeElementWithAttribute("TEXT", "type", "nickname",
					contact.nickname.trim());

		if (contact.note != null)
			xml.writeElementWithAttribute("TEXT", "type", "note",
					contact.note.trim());

		// Both TIMESTAMP elements are written for every contact, with the contact's value and an
		// empty final attribute.
		xml.writeElementWithTwoAttributes("TIMESTAMP", "type", "birthdate",
				"time_xsdate", contact.birthday, "");
		xml.writeElementWithTwoAttributes("TIMESTAMP", "type", "anniversary",
				"time_xsdate", contact.anniversary, "");

		writeNumbers(xml, contact);

		writeEmails(xml, contact);

		writePictures(xml, contact);

		writeOrganizations(xml, contact);

		writeAddresses(xml, contact);

		writeUrls(xml, contact);

		writeRelatives(xml, contact);

		xml.endElement();

	}

	private final void writeSms(SmsEntry sms, XmlWriter xml) throws IOException {

		// outgoing message types
		boolean submit = sms.type == 2
				|| sms.type == 3
				|| sms.type == 4;

		// Sent messages carry sent_time_t and all others received_time_t, matching the SUBMIT or
		// DELIVER element chosen below.
		String timetype = submit ? "sent_time_t" : "received_time_t";

		xml.startElement(submit ? "SUBMIT" : "DELIVER");
		xml.writeAttribute("index", Long.toString(sms.id));
		xml.writeAttribute("number", sms.address);
		xml.writeAttribute("servicecenter", sms.serviceCenter);
		xml.writeAttribute("state", sms.getState());
		if (sms.date != null) {
			// time is written in seconds
			long time = SmsEntry.toMillis(sms.date);
			// Milliseconds are divided by 1000 with truncation; for example, 90500 ms is written
			// as "90".
			xml.writeAttribute(timetype, Long.toString(time / 1000));
		}
		xml.writeText(sms.body);
		xml.endElement();
	}

	/**
	 * export one SMS folder to both writers
	 * 
	 * @return true if the export failed or was cancelled
	 */
	private final boolean writeSmsFolder(XmlWriter xmlMain, XmlWriter xml, SmsReader reader, Result result, int classFolder) throws Exception {
		try {
			// Only one folder class is handled. Any other value throws a plain Exception, which
			// the IOException catch does not cover, so it reaches the caller.
			switch (classFolder) {
			case 33587200:
				xmlMain.startElement("SMSFOLDER");
				xmlMain.writeAttribute("class", Integer.toHexString(classFolder));
				xmlMain.writeAttribute("type", "main");
				xmlMain.writeAttribute("source", "phone");

				// The count from the reader's cursor is written as the size, left out when it is
				// zero, and also used as the progress maximum.
				int size = reader.getCursorCount(); 
				if (size > 0)
					xmlMain.writeAttribute("size", Integer.toString(size));
				
				// The summary writer gets only an empty SMSFOLDER element carrying the size; the
				// messages go to the main writer alone.
				xml.startElement("SMSFOLDER");
				xml.writeAttribute("class", Integer.toHexString(classFolder));
				xml.writeAttribute("type", "main");
				xml.writeAttribute("source", "phone");
				if (size > 0)
					xml.writeAttribute("size", Integer.toString(size));
				xml.endElement();

				int index = 1;
				while (true) {
					SmsEntry msg = reader.readMessage();

					if (msg == null)
						break;
					
					// Polled once per message; on cancel the main writer's SMSFOLDER element is
					// left open and true is returned.
					if (output.isCancelled()) {
						result.abort();
						return true;
					}
					
					try {
						output.reportSmsProgress(index, size);

						writeSms(msg, xmlMain);
					} catch (Exception e) {
						Log.e("exportSms",
								"Exception: ", e);
						result.setException(e);
						return true;
					}
					index++;
				}
				xmlMain.endElement();
				break;

			default:
				throw new Exception();
			}
		} catch (IOException e) {
			Log.e("exportAccounts",
					"Exception: ", e);
			result.setException(e);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when writing threw, or when the helpers left the result not OK, for example
	 * after a cancel or a contact count mismatch.
	 */
	private final boolean writeAccountsAndContacts(XmlWriter xml, XmlWriter xmlMain, ContactSource contacts, Result result, MigAccounts accounts) {
		try {
			// Account lists go to both writers, but only the main writer gets a wrapping ACCOUNTS
			// element; the summary's ACCOUNTS element is opened by export.
			if (accounts != null && !accounts.isEmpty()) {
				xmlMain.startElement("ACCOUNTS");
				writeAccounts(xmlMain, accounts, true);
				xmlMain.endElement();

				writeAccounts(xml, accounts, true);
			}

			// Called even when the account list is empty; writePhonebooks then exports the local
			// phonebook.
			writePhonebooks(xmlMain, contacts, result, accounts, true);
		} catch (Exception e) {
			Log.e("exportAccounts",
					"Exception: ", e);
			result.setException(e);
			return true;
		}
		return !result.isOk();
	}
	
	// write MMS from folder
	private final boolean writeMmsFolder(XmlWriter xmlMain, XmlWriter xml, ThreadIdResolver resolver, Result result) throws IOException {
		int count = resolver.getCount();
		// An empty folder writes nothing to either writer.
		if (count == 0)
			return false;
			
		xml.startElement("MMSFOLDER");
		xml.writeAttribute("type", resolver.getType());
		xml.writeAttribute("source", "phone");
		xml.writeAttribute("size", Integer.toString(count));
		xml.endElement();
		
		xmlMain.startElement("MMSFOLDER");
		xmlMain.writeAttribute("type", resolver.getType());
		xmlMain.writeAttribute("source", "phone");
		xmlMain.writeAttribute("size", Integer.toString(count));
		
		
		while (true) {
			ThreadIdResolver.MmsMessage msg = resolver.nextMessage();
			if (msg == null)
				break;
				
			// Each message writes itself to the main XML and passes attachments through the
			// output.
			msg.writeTo(xmlMain, output);
		}
		
		xmlMain.endElement();
		
		return false;		
	}

	/**
	 * Export contacts and messages.
	 * 
	 * @return true if the export failed or was aborted
	 */
	@SuppressWarnings("null")
	public final boolean export(Context context, Result result,
			MigAccounts accounts, boolean exportSms, boolean isZip) {

		// Checked before anything is created, so a cancelled export leaves no temporary file
		// behind.
		if (output.isCancelled()) {
	    	result.abort();
	    	return true;
	    }

		try {
			XmlWriter xml;
			XmlWriter xmlMain;

			// Set to -1 first so the output has a value even if one of the reader constructors
			// below throws.
			output.setTotal(-1);
			ContactSource contacts = ContactSource.create(context);
			SmsReader smsReader = new SmsReader(context.getContentResolver());

			ThreadIdResolver smsPrimary = new ThreadIdResolver.Primary(
					context.getContentResolver());
			ThreadIdResolver smsSecondary = new ThreadIdResolver.Secondary(
					context.getContentResolver());
			ThreadIdResolver smsTertiary = new ThreadIdResolver.Tertiary(
					context.getContentResolver());

			// estimate number of contacts & sms
			try {
				// Adds the contacts, the SMS total and all three MMS folders. If any count fails,
				// the total falls back to -1 and the export still runs.
				int total = contacts.getCount() + smsReader.getTotalCount()
						+ smsPrimary.getCount() + smsSecondary.getCount()
						+ smsTertiary.getCount();
				output.setTotal(total);
			} catch (Exception e) {
				output.setTotal(-1);
			}
			
			
			// Must run before getOutputStream(), because finish() closes the stream created here.
			OutputStream os = output.createTempOutput();
			xmlMain = new XmlWriter(os);
			xmlMain.writeDeclaration();
			xmlMain.startElement("MOBILEDIT");
			xmlMain.writeAttribute("version", "1.2");
			xmlMain.writeTextElement("USERPATH", "export_Files/");
			xmlMain.writeTextElement("LABEL", android.os.Build.MODEL);
			xmlMain.writeTextElement("MANUFACTURER", android.os.Build.MANUFACTURER);
			xmlMain.writeTextElement("PRODUCT", android.os.Build.MODEL);
			xmlMain.writeTextElement("PLATFORM", "Android");
			xmlMain.startElement("SOFTWARE");
			xmlMain.writeAttribute("id", "com.privino.migrator");
			xmlMain.writeAttribute("version", "4.1.9-23795");
			xmlMain.writeAttribute("platform", "Android");
			xmlMain.endElement();
			
			// The summary writer; for zip output this stream is the in-memory buffer.
			OutputStream mainFileStream = output.getOutputStream();
			xml = new XmlWriter(mainFileStream);
			
			// Only zip exports get the FILE and INFO header in the summary; the elements opened
			// here are closed after ACCOUNTS.
			if (isZip) {
				xml.writeDeclaration();
				xml.startElement("FILE");

				boolean hasContacts = accounts != null && !accounts.isEmpty();
				xml.writeAttribute("HasPhB", hasContacts ? "1" : "0");
				xml.writeAttribute("HasSMS", exportSms ? "1" : "0");

				String deviceName = MigUtils.getDeviceName();
				xml.writeAttribute("device", deviceName);
				xml.writeAttribute("label", deviceName);

				// Written in milliseconds since the epoch, unlike the SMS times, which are in
				// seconds.
				xml.writeAttribute("date", Long.toString(new Date().getTime()));

				xml.startElement("INFO");
				xml.startElement("SOFTWARE");
				xml.writeAttribute("id", "com.privino.migrator");
				xml.writeAttribute("version", "4.1.9-23795");
				xml.writeAttribute("platform", "Android");
				xml.endElement();
			}

			xml.startElement("ACCOUNTS");

			// A null account list skips accounts and phonebooks entirely, while an empty list
			// still exports the local phonebook.
			boolean aborted = accounts != null && writeAccountsAndContacts(xml, xmlMain, contacts, result, accounts);
			if (aborted)
				return aborted;
			
			if (exportSms) {
				// Each listed folder class must be one that writeSmsFolder handles; any other
				// value makes it throw.
				int[] folders = new int[] { 33587200 };
				
				xmlMain.startElement("SMSS");
				xml.startElement("SMSS");
				for (int folder : folders) {
					boolean failed = writeSmsFolder(xmlMain, xml, smsReader, result, folder);
					if (failed) 
						return true;
				}
				xml.endElement();
				xmlMain.endElement();
				
				
				xmlMain.startElement("MMSS");
				xml.startElement("MMSS");
				
				boolean cancelled = writeMmsFolder(xmlMain, xml, smsPrimary, result);
				if (cancelled)
					return true;
					
				cancelled = writeMmsFolder(xmlMain, xml, smsSecondary, result);
				if (cancelled)
					return true;
				
				cancelled = writeMmsFolder(xmlMain, xml, smsTertiary, result);
				if (cancelled)
					return true;		
				
				xml.endElement();
				xmlMain.endElement();
				
			}
			
			// endTag ACCOUNTS
			xml.endElement();
			// Only flushes the summary stream; it stays open for the output to use.
			mainFileStream.flush();

			if (isZip) {
				xml.endElement(); // INFO
				xml.endElement(); // FILE
			}
	
			// The count is always written as 0; no errors are listed here.
			xmlMain.startElement("ERRORS");
				xmlMain.writeAttribute("count", "0");
			xmlMain.endElement();
		
			xmlMain.endElement(); // MOBILEDIT
			os.flush();
	
		} catch (final Exception e) {
			Log.e("CreatorTask", "error", e);
			result.setException(e);
			return true;
		}
		return false;
	}

	private void writeOrganizations(XmlWriter xml, MigContact contact)
			throws IOException {

		if (contact.organizations == null)
			return;

		for (OrganizationEntry org : contact.organizations) {
			xml.startElement("ORG");
			// All five TEXT children are written for every organization, in a fixed order.
			xml.writeAttribute("type", org.type);

			xml.writeElementWithAttribute("TEXT", "type", "company",
					org.company);
			xml.writeElementWithAttribute("TEXT", "type", "jobtitle",
					org.title);
			xml.writeElementWithAttribute("TEXT", "type", "person",
					org.jobDescription);
			xml.writeElementWithAttribute("TEXT", "type", "department",
					org.department);
			xml.writeElementWithAttribute("TEXT", "type", "officelocation",
					org.officeLocation);
			xml.endElement();
		}
	}

	private void writeAddresses(XmlWriter xml, MigContact contact)
			throws IOException {
		if (contact.addresses == null)
			return;

		// All seven TEXT children are written for every address, with the neighborhood stored as
		// addressextension.
		for (AddressEntry addr : contact.addresses) {
			xml.startElement("ADDRESS");
			xml.writeAttribute("type", addr.type);

			xml.writeElementWithAttribute("TEXT", "type", "city", addr.city);
			xml.writeElementWithAttribute("TEXT", "type", "state", addr.state);
			xml.writeElementWithAttribute("TEXT", "type", "zip", addr.zip);
			xml.writeElementWithAttribute("TEXT", "type", "country",
					addr.country);
			xml.writeElementWithAttribute("TEXT", "type", "street", addr.street);
			xml.writeElementWithAttribute("TEXT", "type", "pobox", addr.poBox);
			xml.writeElementWithAttribute("TEXT", "type", "addressextension",
					addr.neighborhood);

			xml.endElement();
		}
	}

	private void writeUrls(XmlWriter xml, MigContact contact) throws IOException {

		for (WebsiteEntry url : contact.websites) {
			xml.startElement("TEXT");
			// The type becomes the entry's type followed by "url"; for example, "home" becomes
			// "homeurl".
			xml.writeAttribute("type", url.type + "url");
			xml.writeAttribute("label", url.label);
			xml.writeText(url.url);
			xml.endElement();
		}

	}

	private void writeRelatives(XmlWriter xml, MigContact contact)
			throws IOException {
		if (contact.relations == null)
			return;

		for (RelationEntry rel : contact.relations) {
			xml.startElement("RELATIVE");
			xml.writeAttribute("type", rel.type);
			xml.writeElementWithAttribute("TEXT", "type", "name", rel.name);
			// A label is written only for relations of type "custom".
			if ("custom".equals(rel.type))
				xml.writeElementWithAttribute("TEXT", "type", "label", rel.label);

			xml.endElement();
		}
	}

	private void writeEmails(XmlWriter xml, MigContact contact)
			throws IOException {
		if (contact.contactMethods == null)
			return;

		for (EmailEntry email : contact.contactMethods) {

			// Entries of kind "email" map the work and home types to workemail and homeemail, and
			// any other type to email. Kind "address" becomes a postal TEXT element, and any other
			// kind is skipped.
			if (email.kind.equals("email")) {
				xml.startElement("TEXT");
				if (email.type.equals("work")) {
					xml.writeAttribute("type", "workemail");
				} else if (email.type.equals("home")) {
					xml.writeAttribute("type", "homeemail");
				} else {
					xml.writeAttribute("type", "email");
				}
				xml.writeText(email.address);
				xml.endElement();
			} else if (email.kind.equals("address")) {
				xml.writeElementWithAttribute("TEXT", "type", "postal",
						email.address);
			}
		}
	}

	private void writePictures(XmlWriter xml, MigContact contact)
			throws IOException {
		if (contact.photos == null)
			return;

		for (PhotoEntry photo : contact.photos) {
			// Photos with no data are skipped, so they neither appear in the XML nor use up a file
			// number.
			if (photo.data == null || photo.data.length <= 0)
				continue;

			// For example, if 2 pictures were stored earlier in the export, this one is named
			// file2.jpg; the PICTURE element carries that bare name, while the stored file is
			// export_Files\file2.jpg.
			String fullname = "file" + Integer.toString(output.pictureCount++) + ".jpg";
			xml.writeElementWithAttribute("PICTURE", "type", "picture", fullname);
			ByteArrayInputStream bos = new ByteArrayInputStream(photo.data);
			String filename = "export_Files\\" + fullname;
			output.writeFile(filename, bos, photo.data.length);
		}

	}
}
