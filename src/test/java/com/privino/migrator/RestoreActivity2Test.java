package com.privino.migrator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.privino.restore.RestoreActivity3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RestoreActivity2Test {
	@Test
	public void listsTheBackupFilesAndHandsTheChosenOneOn() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		root.mkdirs();
		for (String name : new String[] { "a.mea", "b.mea", "c.meb", "notes.txt" })
			new File(root, name).createNewFile();
		RestoreActivity2 activity = Robolectric.buildActivity(RestoreActivity2.class).setup().get();
		ListView list = activity.getListView();
		assertEquals(3, list.getAdapter().getCount());

		shadowOf(list).performItemClick(2);
		Intent meb = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.privino.migratorlib.DownloadActivity", meb.getComponent().getClassName());
		assertEquals(new File(root, "c.meb").getPath(), meb.getStringExtra("backup_file"));
		shadowOf(list).performItemClick(0);
		Intent mea = shadowOf(activity).getNextStartedActivity();
		assertEquals(RestoreActivity3.class.getName(), mea.getComponent().getClassName());
		assertEquals(new File(root, "a.mea").getPath(), mea.getStringExtra("backup_file"));
	}
}
