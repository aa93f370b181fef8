package com.privino.migratorlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.privino.stubs.cloud.CloudServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the vendor-cloud jobs rest on: status letters, SLOTS and the multipart body, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudSessionTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	CloudServer server;
	CloudSession session;

	static class Task extends CancelableAsyncTask<String, Void> {
		int max;
		public void setMax(int max) { this.max = max; }
		public void addProgress(int progress) { }
		protected MigResult doInBackground(String... params) { return null; }
	}

	@Before
	public void setUp() throws Exception {
		server = CloudTestSupport.startServer(tmp.newFolder(), 2);
		session = new CloudSession(new Task());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void statusLettersMapToStatuses() throws Exception {
		assertEquals(1, session.listFiles("a@b.c", "pw").status);
		assertEquals(3, session.createAccount("a@b.c", "pw").status);
		assertEquals(4, session.listFiles("a@b.c", "wrong").status);
		AccountXmlHandler ok = session.listFiles("a@b.c", "pw");
		assertEquals(3, ok.status);
		assertEquals(2, ok.slots);
		assertEquals(0, session.download("a@b.c", "pw", "7", tmp.newFile()).status);
	}

	@Test
	public void uploadPartsComeBackAndSlotsLimitUploads() throws Exception {
		session.createAccount("a@b.c", "pw");
		File zip = tmp.newFile();
		byte[] bytes = { 'P', 'K', 0, 1, '\r', '\n', '-', '-', 2 };
		Files.write(zip.toPath(), bytes);
		String info = "<ACCOUNTS><ACCOUNT id=\"x\" name=\"me\" type=\"g\" items=\"4\">Me</ACCOUNT></ACCOUNTS>";
		assertEquals(3, session.uploadFile("a@b.c", "pw", "Phone \u00e9", zip, true, true, info).status);
		AccountXmlHandler list = session.listFiles("a@b.c", "pw");
		ServerFile f = list.files.get(0);
		assertEquals("Phone \u00e9", f.label);
		assertEquals(bytes.length, f.size);
		assertEquals(true, f.hasMessages);
		assertEquals(4, f.accounts.get(0).getContactCount());
		File out = tmp.newFile();
		assertEquals(3, session.download("a@b.c", "pw", f.id, out).status);
		assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
		session.uploadFile("a@b.c", "pw", "second", zip, false, false, null);
		assertEquals(5, session.uploadFile("a@b.c", "pw", "third", zip, false, false, null).status);
		assertEquals(2, session.listFiles("a@b.c", "pw").files.size());
		session.transfer("a@b.c", "pw", f.id);
		assertEquals("H:" + f.id, server.requests.get(server.requests.size() - 1));
	}
}
