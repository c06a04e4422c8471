/*
 * Listens for the ready-state broadcast and waits for it to report true, then confirms that the
 * downloaded content database matches the checksum the SDK stored and that it holds the expected
 * row. The checksum is kept in shared preferences and also names the database file, so hashing
 * that file with sha1 must give back the same string.
 */
package com.renravel.zbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.renravel.snowreport.AppRun;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/** ZBiM.start from SnowReportApplication fetches the signed metadata, downloads the DB and becomes Ready. */
@RunWith(RobolectricTestRunner.class)
public class ZbimStartTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass(null);

	@Test
	public void startDownloadsVerifiesAndSwapsInTheContentDatabase() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous receiver write a value the test thread can read.
		// It stays null until the first broadcast.
		final Boolean[] ready = {null};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ready[0] = intent.getBooleanExtra(ZBiM.READY_STATE_SET_ACTION_EXTRA, false);
			}
		}, new IntentFilter(ZBiM.READY_STATE_CHANGED_ACTION));

		// Boolean.TRUE.equals is false while the holder is still null, so the wait keeps polling
		// until a true value is broadcast.
		assertTrue("readyStateChanged(true) broadcast", AppRun.waitFor(() -> Boolean.TRUE.equals(ready[0]), 60000));
		assertTrue(ZBiM.isReady());

		String checksum = app.getSharedPreferences("com.renravel.zbim", Context.MODE_PRIVATE).getString("dbChecksum", null);
		File db = new File(app.getFilesDir(), checksum + ".db");
		// The database file is named after its own SHA-1, so recomputing the hash checks that the
		// stored file is the verified download.
		assertEquals(checksum, sha1(db));
		try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		     Cursor c = sql.rawQuery("SELECT title FROM resources WHERE id = ?", new String[] {"a1"})) {
			assertTrue(c.moveToFirst());
			assertEquals("Powder day at Alta", c.getString(0));
		}
	}

	/**
	 * Reads the whole file into memory and returns the SHA-1 as lowercase hex, two digits per
	 * byte. For example, byte 0x0a becomes "0a", and the 20-byte digest becomes 40 characters.
	 */
	static String sha1(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		try (FileInputStream in = new FileInputStream(file)) {
			md.update(in.readAllBytes());
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
