package com.renravel.snowreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helper: runs the stand-in content server (stubs/content-server) on the port the bundled config names, and
 * drives the app's activities under Robolectric the way Android would: it idles the main looper while the
 * app's background work runs, and starts the activity that the current one asked for.
 */
public final class AppRun {
	public static final int SERVER_PORT = 8765;
	private static Process server;
	private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();

	private AppRun() {
	}

	public static synchronized void startServer() throws Exception {
		if (server != null || portOpen()) {
			return;
		}
		ProcessBuilder pb = new ProcessBuilder("python3", "stubs/content-server/server.py", "--port", String.valueOf(SERVER_PORT));
		File log = new File("target/content-server.log");
		log.getParentFile().mkdirs();
		pb.redirectErrorStream(true).redirectOutput(log);
		server = pb.start();
		long end = System.currentTimeMillis() + 20000;
		while (!portOpen()) {
			if (System.currentTimeMillis() > end || !server.isAlive()) {
				throw new IllegalStateException("content server did not start, see target/content-server.log");
			}
			Thread.sleep(100);
		}
	}

	public static synchronized void stopServer() throws InterruptedException {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	private static boolean portOpen() {
		try (Socket s = new Socket("127.0.0.1", SERVER_PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Idles the main looper until the condition holds or the time runs out; returns whether it held. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.call();
	}

	/**
	 * Waits until the activity starts another activity and returns that intent (null on time-out). If the activity
	 * has finished by then, it is paused, stopped and destroyed, as Android does after finish().
	 */
	public static Intent waitForStartedActivity(Activity from, long timeoutMs) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
		if (next[0] != null && from.isFinishing() && controllers.containsKey(from)) {
			controllers.remove(from).pause().stop().destroy();
		}
		return next[0];
	}

	/** Creates, starts, resumes and shows the activity the intent names, with window focus. */
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		return AppRun.<T>start(intent).get();
	}

	/** As launch, returning the activity's controller, so a test can take it further through its life. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
		if (System.getenv("APP_LOG") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		prepareActivityThread();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controller.windowFocusChanged(true);
		controllers.put(controller.get(), controller);
		return controller;
	}

	/**
	 * Gives Robolectric's ActivityThread what ActivityThread.startActivityNow needs, so a LocalActivityManager
	 * (MainActivity's TabHost) can start its embedded activities as on a device. Robolectric leaves
	 * mSystemContext null; performLaunchActivity passes it to SdkSandboxActivityAuthority.isSdkSandboxActivityIntent,
	 * which asks its package manager for the SDK sandbox package, a call Robolectric's IPackageManager stand-in
	 * does not answer. So the system context is a ContextImpl of its own whose package manager answers it.
	 */
	static void prepareActivityThread() {
		Object thread = RuntimeEnvironment.getActivityThread();
		if (ReflectionHelpers.getField(thread, "mSystemContext") != null) {
			return;
		}
		Application app = RuntimeEnvironment.getApplication();
		Context system = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
		PackageManager pm = system.getPackageManager();
		Object binder = ReflectionHelpers.getField(pm, "mPM");
		ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(AppRun.class.getClassLoader(), new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
			if (method.getName().equals("getSdkSandboxPackageName")) {
				return "com.android.sdksandbox"; // the name on devices
			}
			try {
				return method.invoke(binder, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
		ReflectionHelpers.setField(thread, "mSystemContext", system);
	}

	/** Saves what the activity's window shows as a PNG. */
	public static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
