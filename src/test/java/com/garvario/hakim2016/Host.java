package com.garvario.hakim2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

/**
 * The host's part, which a device does for the app and Robolectric does not: mounted storage,
 * a player that plays every source (for two seconds), the app's services created and bound when
 * asked, and the intents started for them delivered.
 */
final class Host {

	static AudioService audioService;
	static AudioCacheService cacheService;

	private Host() {
	}

	static void start() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 100));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/**
	 * Delivers the intents started for the app's services, until none is left. Robolectric also
	 * lists the intents the services were bound with (no action, or AudioService's START): those
	 * are not delivered.
	 */
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				if (intent.getAction() == null && !IntentService.class.isAssignableFrom(type)
						|| "com.garvario.hakim2016.audio.action.START".equals(intent.getAction())) {
					continue;
				} else if (type == AudioService.class) {
					audioService.onStartCommand(intent, 0, 1);
				} else if (type == AudioCacheService.class) {
					cacheService.onStartCommand(intent, 0, 1);
				} else {
					Service service = Robolectric.buildService(type).create().get();
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Idles the main looper until the condition holds, for work on other threads. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}


	/** Lets the player and the main looper run for a while. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		runStartedServices();
	}
}
