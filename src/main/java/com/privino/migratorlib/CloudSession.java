package com.privino.migratorlib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Komunikátor se serverem pro komunikaci o souborech
 *
 */
public class CloudSession 
	{
	private HttpClient mHttpClient;
	static final String SERVER_URL = "https://server.example/air/";
	private CancelableAsyncTask<?, ?> mTask;
	private HttpPost mPost;
	
	public CloudSession(CancelableAsyncTask<?, ?> task)
		{
		HttpParams params = new BasicHttpParams();
		// Both the connect timeout and the read timeout are 10 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);

		mHttpClient = new DefaultHttpClient(params);
		
		mTask = task;
		}
	
	public void close()
		{
		mTask = null;
		mPost = null;
		mHttpClient = null;
		}

	public void abort()
		{
		// Read into a local once, so a concurrent close() or a new doPost cannot change it between
		// the null check and the call.
		HttpPost post = mPost;
		if (post != null)
			{
			// abort() may block on network I/O, so it runs in a background task rather than on the
			// calling thread.
			AsyncTask<HttpPost, Void, Void> aborttask = new AsyncTask<HttpPost, Void, Void>()
				{
				@Override
				protected Void doInBackground(HttpPost... params) 
					{
					params[0].abort();
					return null;
					}
				};
			aborttask.execute(post);
			}
		}
	
	/**
	 * Provede požadavek na server
	 * 
	 * @param iEmail E-mail zákazníka
	 * @param iPassword Heslo zákazníka
	 * @param iType Typ požadavku (S - Status Ëctu, U - nahrávání, D - stahování, C - vytvoĜení Ëctu)
	 * @param iLabel Jmenovka pro nahrávaný soubor (nepovinná)
	 * @param iFileName Název stahovaného souboru
	 * @param iFileIn Nahrávaný soubor
	 * @param iFileOut Stahovaný soubor
	 * @param iHasPhB true, pokud v nahrávaném souboru jsou kontakty
	 * @param iHasSMS true, pokud v nahrávaném souboru jsou zprávy 
	 * @return Odpovìĉ serveru  
	 * @throws Exception
	 */
	private AccountXmlHandler doPost(String iEmail, String iPassword, String iType, String iLabel, String iFileName, File iFileIn, File iFileOut, boolean iHasPhB, boolean iHasSMS, String accountsXml) throws Exception
		{
		// Each call replaces mPost, so abort only reaches the request currently in flight; one
		// communicator runs one request at a time.
		// The address is a preference (server_url) of the app, the placeholder address by default.
		mPost = new HttpPost(ResourcesBase.ctx.getSharedPreferences("com.privino.migrator", Context.MODE_PRIVATE).getString("server_url", SERVER_URL));

		//Vytvoĉíme si soubor, kam se zapíše celý PostContents
		File PostContentsFile = File.createTempFile("Mig", ".tmp");
				
		FileOutputStream fos = new FileOutputStream(PostContentsFile);
		writePostToStream(iEmail, iPassword, iType, iLabel, iFileName, iFileIn, iHasPhB, iHasSMS, accountsXml, fos);
		fos.close();
		
		// The boundary string here must match the one written by writePostToStream, or the server
		// cannot split the parts.
		FileEntity entity = new FileEntity(PostContentsFile,"multipart/form-data; boundary=MULTIPART-BOUNDARY-LINE");
		 
		// Not chunked, so the whole body is sent with a fixed Content-Length taken from the temp
		// file's size.
		entity.setChunked(false);
		
		mPost.setEntity(entity);

		HttpResponse response = mHttpClient.execute(mPost);
		// The temp file holds the full request, including the password and any uploaded data, so
		// it is removed as soon as the request has been sent.
		if (!PostContentsFile.delete())
			{
			try
				{
				PostContentsFile.deleteOnExit();
				}
			catch (Exception e)
				{
				}
			}
		
		HttpEntity respEntity = response.getEntity();
		
		Header hdrContentType = respEntity.getContentType(); 
		if (hdrContentType == null)
			throw new Exception();
		
		AccountXmlHandler res = new AccountXmlHandler();
		// Content length is -1 when the server does not send it, and a value over 2 GB wraps when
		// cast to int.
		mTask.setMax((int)respEntity.getContentLength());
		if (hdrContentType.getValue().toLowerCase().startsWith("text/xml"))
			{
			res.parse(respEntity.getContent());
			// An account status reply to a download request means no file came back, so it is
			// reported as unknown.
			if (res.status == 3 && iFileOut != null)
				res.status = 0;
			}
		else if (hdrContentType.getValue().toLowerCase().startsWith("application/octet-stream"))
			{
			// Binary data is accepted only when a download target was given; otherwise the reply
			// counts as unknown.
			if (iFileOut == null)
				res.status = 0;
			else
				{
				OutputStream os = new FileOutputStream(iFileOut);
				try
					{
					byte[] Buffer = new byte[1024];
					// ProgressInputStream wraps the response with the task, so progress can be reported
					// while the file downloads.
					InputStream Input = new ProgressInputStream(respEntity.getContent(), mTask);
					try
						{
						int BytesRead;
						while ((BytesRead = Input.read(Buffer)) > 0)
							{
							os.write(Buffer, 0, BytesRead);
							}
						}
					finally
						{
						Input.close();
						}
					}
				finally
					{
					os.close();
					}

				// A completed binary download is reported with the same status as a ready account.
				res.status = 3;
				}
			}

		// Any other content type returns STATUS_UNKNOWN, the default status of a new response.
		return res;
		}

	/**
	 * Požadavek na stav úĉtu
	 * 
	 * @param iEmail
	 * @param iPassword
	 * @return
	 * @throws Exception
	 */
	public AccountXmlHandler listFiles(String iEmail, String iPassword) throws Exception
		{
		return doPost(iEmail, iPassword, "S", null, null, null, null, false, false, null);
		}

	/**
	 * Nahrání souboru
	 * 
	 * @param iEmail
	 * @param iPassword
	 * @param iLabel
	 * @param iFile
	 * @param iHasPhB
	 * @param iHasSMS
	 * @return
	 * @throws Exception
	 */
	public AccountXmlHandler uploadFile(String iEmail, String iPassword, String iLabel, File iFile, boolean iHasPhB, boolean iHasSMS, String accountsXml) throws Exception
		{
		return doPost(iEmail, iPassword, "U", iLabel, null, iFile, null, iHasPhB, iHasSMS, accountsXml);
		}

	/**
	 * Stažení souboru
	 * 
	 * @param iEmail
	 * @param iPassword
	 * @param iFileName
	 * @param iFile
	 * @return
	 * @throws Exception
	 */
	public AccountXmlHandler download(String iEmail, String iPassword, String iFileName, File iFile) throws Exception
		{
		return doPost(iEmail, iPassword, "D", null, iFileName, null, iFile, false, false, null);
		}
	
	/**
	 * Vytvoĉení úĉtu
	 * 
	 * @param iEmail
	 * @param iPassword
	 * @return
	 * @throws Exception
	 */
	public AccountXmlHandler createAccount(String iEmail, String iPassword) throws Exception
		{
		return doPost(iEmail, iPassword, "C", null, null, null, null, false, false, null);
		}

	/**
	 * Smazání souboru
	 * 
	 * @param iEmail
	 * @param iPassword
	 * @param iFileName
	 * @return
	 * @throws Exception
	 */
	public AccountXmlHandler deleteFile(String iEmail, String iPassword, String iFileName) throws Exception
		{
		// Type "E" asks the server to delete the named file.
		return doPost(iEmail, iPassword, "E", null, iFileName, null, null, false, false, null);
		}
	
	/**
	 * Informace o dokonĉení obnovy
	 * 
	 * @param iEmail
	 * @param iPassword
	 * @param iFileName
	 * @throws Exception
	 */
	public void transfer(String iEmail, String iPassword, String iFileName) throws Exception
		{
		// Type "H" reports a finished restore; the server's reply is ignored.
		doPost(iEmail, iPassword, "H", null, iFileName, null, null, false, false, null);
		}

	/**
	 * Vygeneruje POST požadavek podle zadaných parametrĤ do zadaného streamu
	 * 	 
	 * @param iEmail Email
	 * @param iPassword Heslo
	 * @param iType Typ požadavku
	 * @param iLabel Jmenovka (pro uložení)
	 * @param iFileName název souboru k obnovĕ
	 * @param iFileIn vstupní soubor k uložení na server
	 * @param iHasPhB true, pokud se ukládá nĕjaký ph-book
	 * @param iHasSMS true, pokud se ukládá nĕjaký SMS book
	 * @param iOutStream Stream, do kterého se zapíše poĜadavek
	 * @throws IOException Jakákoli IO chyba
	 */
	private void writePostToStream(String iEmail, String iPassword, String iType, String iLabel, String iFileName, File iFileIn, boolean iHasPhB, boolean iHasSMS, String accountsXml, OutputStream iOutStream) throws IOException
		{
		// Every text part is written as UTF-8; file bytes are written to the raw stream.
		OutputStreamWriter out = new OutputStreamWriter(iOutStream, "UTF-8");
		// Aktuální protokol:
		// MAIL
		// PASS
		// TYPE = <U - Upload, D - Download, C - vytvoĜení úĉtu>
		// FILENAME - Název souboru (na serveru)
		// FILE - Soubor k uložení (při POSTU)
		// DEVICE = <vendor>|<model ID>
		// SRCNAME = <model ID>
		// SRCAPP = Název a verze aplikace
		// HASPHB = <0|1>
		// HASSMS = <0|1>
		// LABEL = <text>
		// VERSION = 2

		out.write("--MULTIPART-BOUNDARY-LINE\r\n");
		out.write("Content-Disposition: form-data; name=\"MAIL\"\r\n\r\n");
		out.write(iEmail);

		out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
		out.write("Content-Disposition: form-data; name=\"PASS\"\r\n\r\n");
		out.write(iPassword);
		
		out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
		// SRCAPP is the fixed name and the app version, separated by a tab.
		out.write("Content-Disposition: form-data; name=\"SRCAPP\"\r\n\r\nAndroid Migrator\t");
		out.write(ResourcesBase.getAppVer());

		out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
		out.write("Content-Disposition: form-data; name=\"SRCNAME\"\r\n\r\n");
		out.write(Build.PRODUCT);
		
		out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
		out.write("Content-Disposition: form-data; name=\"DEVICE\"\r\n\r\n");
		out.write(Build.BRAND + "|" + Build.PRODUCT);
		
		out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
		out.write("Content-Disposition: form-data; name=\"TYPE\"\r\n\r\n");
		out.write(iType);

		out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
		out.write("Content-Disposition: form-data; name=\"VERSION\"\r\n\r\n");
		out.write("2");

		if (iFileName != null)
			{
			out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
			out.write("Content-Disposition: form-data; name=\"FILENAME\"\r\n\r\n");
			out.write(iFileName);
			}
		
		if (iType.equals("U"))
			{
			if (accountsXml != null)
				{
				out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
				out.write("Content-Disposition: form-data; name=\"INFO\"\r\n\r\n");
				out.write(accountsXml);
				}
			
			out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
			out.write("Content-Disposition: form-data; name=\"HASPHB\"\r\n\r\n");
			out.write(iHasPhB ? "1" : "0");

			out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
			out.write("Content-Disposition: form-data; name=\"HASSMS\"\r\n\r\n");
			out.write(iHasSMS ? "1" : "0");

			out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
			out.write("Content-Disposition: form-data; name=\"LABEL\"\r\n\r\n");
			// iLabel must not be null here, because OutputStreamWriter.write(String) throws on
			// null.
			out.write(iLabel);
			
			out.write("\r\n--MULTIPART-BOUNDARY-LINE\r\n");
			out.write("Content-Disposition: form-data; name=\"FILE\"; filename=\"file.dat\"\r\n");
			// iFileIn is required whenever iType is "U".
			out.write("Content-Length: " + Long.toString(iFileIn.length()) + "\r\n");			
			out.write("Content-Type: application/octet-stream\r\n\r\n");

			// The writer is flushed before raw bytes go to iOutStream, so the headers stay in
			// front of the file data; out is cleared to mark that it must be recreated.
			out.flush();
			out = null;
			FileInputStream fis = new FileInputStream(iFileIn);
			try
				{
				byte[] Buffer = new byte[8192];
				int BytesRead;
				while ((BytesRead = fis.read(Buffer)) > 0)
					{
					iOutStream.write(Buffer, 0, BytesRead);
					}
				}
			finally
				{
				fis.close();
				}
			}
		// This is only true after an upload; the new writer continues on the same stream.
		if (out == null)
			out = new OutputStreamWriter(iOutStream, "UTF-8");
		// The closing boundary carries a trailing "--", which ends the multipart body.
		out.write("\r\n--MULTIPART-BOUNDARY-LINE--\r\n");
		
		out.flush();
		// Closing the writer also closes iOutStream, the caller's FileOutputStream.
		out.close();
		}		
	}
