/*
 * Runs UploadService against a local stub UploadServer that writes the files it receives into
 * mReceived. setUp queues a swing .bin and a .log under files/golf/files and points the upload URL
 * at the server, and start() runs the service until it stops itself. The tests check that both
 * files arrive byte-for-byte and leave the queue. They also check that a disabled condition or a
 * status of false sends nothing, and that a refused upload keeps the files queued.
 */
package com.pd.golfapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pd.golfapp.setting.SystemSettings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.upload.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
	private UploadServer mServer;
	private File mReceived;
	private File mSwing;
	private File mLog;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File queue = new File(app.getFilesDir(), "golf/files");
		queue.mkdirs();
		mSwing = new File(queue, "AABBCCDDEEFF_01v00_20240101120000_Dri.bin");
		mLog = new File(queue, "AABBCCDDEEFF_20240101120000.log");
		// The 0xFF byte checks that bytes above 127 arrive unchanged.
		Files.write(mSwing.toPath(), new byte[] {1, 2, 3, (byte)0xFF});
		Files.write(mLog.toPath(), "log line\n".getBytes("UTF-8"));
		mReceived = new File(app.getCacheDir(), "server");
		mServer = new UploadServer(mReceived);
		// The URL is set between two reloads, so the service starts from settings loaded with it.
		SystemSettings.clearSharedPreferences();
		SystemSettings.loadSettings(app);
		SystemSettings.setPrefUploadURL(mServer.getUrl());
		SystemSettings.clearSharedPreferences();
		SystemSettings.loadSettings(app);
	}

	@After
	public void tearDown() {
		// Closes the server so each test starts its own.
		mServer.close();
		SystemSettings.clearSharedPreferences();
	}

	/** Starts the service as the host would and waits until it has stopped itself. */
	private void start(Intent intent) throws InterruptedException {
		// Start id 1; a null intent is what the first test passes.
		UploadService service = Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1).get();
		// Waits up to 200 × 50 ms for the service to finish on its own.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void queuedFilesReachServerAndLeaveQueue() throws Exception {
		start(null);
		assertArrayEquals(new byte[] {1, 2, 3, (byte)0xFF}, Files.readAllBytes(new File(mReceived, mSwing.getName()).toPath()));
		assertEquals("log line\n", new String(Files.readAllBytes(new File(mReceived, mLog.getName()).toPath()), "UTF-8"));
		assertFalse(mSwing.exists() || mLog.exists());
	}

	@Test
	public void nothingSentWhenConditionNeverOrStatusFalse() throws Exception {
		SystemSettings.setUploadCondition(SystemSettings.UPLOAD_CONDITION_DISABLED);
		start(null);
		SystemSettings.setUploadCondition(SystemSettings.UPLOAD_CONDITION_ALWAYS);
		// A status of false stops sending even when uploads are always allowed.
		start(new Intent().putExtra("status", false));
		assertEquals(0, mReceived.list().length);
		// Both runs leave the two files in the queue.
		assertTrue(mSwing.exists() && mLog.exists());
	}

	@Test
	public void refusedFileStaysQueued() throws Exception {
		// The server refuses uploads, and the queue must keep both files.
		mServer.setRefuse(true);
		start(null);
		assertEquals(0, mReceived.list().length);
		assertTrue(mSwing.exists() && mLog.exists());
	}
}
