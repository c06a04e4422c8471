package com.renravel.zbim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.renravel.snowreport.AppRun;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import timber.log.Timber;

/**
 * The SDK's public log lines reach the app's logging handler (ZBiMSDKLogger, set by SnowReportApplication)
 * through the public logging tree, which ZBiMInternal plants in release builds (BuildConfig.DEBUG is true in this
 * tree, so the test plants it as a release build would); quickReconfig loads a new config and key from the
 * stand-in and checks for content again.
 */
@RunWith(RobolectricTestRunner.class)
public class ZbimLoggingAndReconfigTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass(null);

	@Test
	public void publicLogLinesAndQuickReconfig() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(AppRun.waitFor(ZBiM::isReady, 60000));
		Timber.plant(new ZBiMPublicLoggingTree(ZBiMInternal.getInstance(app)));

		String user = ZBiM.getActiveUser();
		ZBiM.setActiveUser(user);
		ShadowLog.LogItem line = ShadowLog.getLogsForTag("ZBiM SDK").get(0);
		assertEquals(Log.WARN, line.type);
		assertEquals("Active user already set to " + user, line.msg);

		int asked = ZbimService.metadataRequests();
		ZbimService.quickReconfig(app);
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "zbimconfig.properties").toPath())).contains("testMetricsIntervalTime=2"));
		assertEquals("2", ZBiMInternal.getInstance(app).getConfigManager().getStringProperty("testMetricsIntervalTime", null));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Quick Config Successful!"));
		assertTrue(AppRun.waitFor(() -> ZbimService.metadataRequests() > asked, 20000));
		assertTrue(AppRun.waitFor(ZBiM::isReady, 20000));

		// a key address the service does not have (404) leaves the stored key as it was
		File key = new File(app.getFilesDir(), "pubkey.der");
		byte[] storedKey = Files.readAllBytes(key.toPath());
		ZBiM.quickReconfig(ZbimService.CONFIG_URL, "https://localhost:" + ZbimService.PORT + "/zbim/v1/config/missing.der");
		assertTrue(ShadowToast.getTextOfLatestToast(), AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Quick Config aborted"), 20000));
		assertArrayEquals(storedKey, Files.readAllBytes(key.toPath()));
	}
}
