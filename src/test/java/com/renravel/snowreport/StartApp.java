package com.renravel.snowreport;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the app from its launcher under Robolectric with the stand-in content
 * server up, follows it to the main screen, and prints each screen reached with a screenshot in target/screens.
 * Not a test: surefire runs it only when asked for by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppRun.startServer();
		try {
			Activity screen = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
			show(screen);
			Intent next;
			while (!(screen instanceof MainActivity) && (next = AppRun.waitForStartedActivity(screen, 30000)) != null) {
				screen = AppRun.launch(next);
				show(screen);
			}
			if (!(screen instanceof MainActivity)) {
				throw new AssertionError("the main screen was not reached");
			}
		} finally {
			AppRun.stopServer();
		}
	}

	private static void show(Activity screen) throws Exception {
		AppRun.waitFor(() -> false, 500);
		File png = AppRun.screenshot(screen, new File("target/screens/" + screen.getClass().getSimpleName() + ".png"));
		System.out.println("Screen reached: " + screen.getClass().getName() + " (screenshot " + png.getPath() + ")");
	}
}
