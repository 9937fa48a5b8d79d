/*
 * Uses Robolectric to check three things. A START intent creates and starts the service. onBind
 * hands back a ServiceBinder wrapping that same instance. A status set through the binder creates
 * the item and, once the main looper runs, is broadcast as STATUS_CHANGE with the URI under FILE
 * and the enum name under STATUS.
 */
package com.teldelor.aghanirayah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceStartTest {

	@Test
	public void startedAndBoundServiceAnswersAndBroadcastsStatusChanges() {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent("com.teldelor.aghanirayah.AudioCache.action.START");
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, start)
				.create().startCommand(0, 1);

		// onBind is called directly with the start intent, and the binder must wrap the
		// controller's own instance.
		ServiceBinder binder = (ServiceBinder) controller.get().onBind(start);
		AudioCacheService service = binder.getService();
		assertSame(controller.get(), service);

		String uri = "http://localhost/audio/song.mp3";
		assertFalse(service.hasItem(uri));
		service.setStatus(uri, DownloadStatus.QUEUED);
		assertTrue(service.hasItem(uri));
		assertEquals(DownloadStatus.QUEUED, service.getStatus(uri));

		// Broadcasts are read only after the main looper has run its queued work. The last one
		// sent is taken as the status change.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent change = sent.get(sent.size() - 1);
		assertEquals("com.teldelor.aghanirayah.AudioCache.broadcast.STATUS_CHANGE", change.getAction());
		assertEquals(uri, change.getStringExtra("com.teldelor.aghanirayah.extra.FILE"));
		assertEquals("QUEUED", change.getStringExtra("com.teldelor.aghanirayah.extra.STATUS"));
	}
}
