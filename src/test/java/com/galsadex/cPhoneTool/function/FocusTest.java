/*
 * Drives FocusActivity's WebView and DownLoadService under Robolectric against a local HttpServer
 * that serves the fixed apk bytes. A test clicks a link through the page's WebViewClient and takes
 * the service intent the click started. It then runs the service and waits on the broadcasts
 * gathered in sent until one other than the start arrives. setUp starts the server before the
 * activity loads the page, and tearDown destroys any service before it stops the server.
 */
package com.galsadex.cPhoneTool.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.galsadex.cPhoneTool.Phone;
import com.galsadex.cPhoneTool.R;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FocusTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Body served for every path; setUp fills byte i with i*7 cut to a byte, so byte 37 is 259
	 * wrapped to 3, and a shifted or truncated copy fails the array comparison.
	 */
	private final byte[] apk = new byte[3000];
	private HttpServer server;
	private ServiceController<DownLoadService> service;
	private WebView web;
	/**
	 * Read as the download broadcasts of the three actions in the order heard; last() and the
	 * tests look only at its tail.
	 */
	private final List<Intent> sent = Phone.hear("com.alex.downloadstart", "com.alex.downloadcompleted",
			"com.alex.downloaderror");

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 7);
		// Port 0 lets the system pick a free port; link() reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				boolean cut = exchange.getRequestURI().getPath().endsWith("cut.apk"); // the link drops mid-file
				// A length of 0 makes HttpServer send a chunked body with no declared size, so the
				// client cannot tell the 1000 bytes are short until the exchange fails.
				exchange.sendResponseHeaders(200, cut ? 0 : apk.length);
				OutputStream out = exchange.getResponseBody();
				if (cut) {
					out.write(apk, 0, 1000);
					out.flush();
					// Throwing before the stream is closed aborts the exchange, so the client sees
					// the body end mid-file.
					throw new java.io.IOException("cut off");
				}
				out.write(apk);
				out.close();
			}
		});
		server.start();
		// Setting the activity up loads the page and installs the WebViewClient that click()
		// drives.
		FocusActivity focus = Robolectric.buildActivity(FocusActivity.class).setup().get();
		web = (WebView) focus.findViewById(R.id.webView1);
	}

	@After
	public void tearDown() {
		// Null when a test never reached download().
		if (service != null) service.destroy();
		server.stop(0);
	}

	private String link(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
	}

	/** Clicks the link in the page; returns the service intent it recorded, or null. */
	private Intent click(String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		return shadowOf(app).getNextStartedService();
	}

	/** Runs DownLoadService for real with the intent; returns the action of its last broadcast. */
	private String download(Intent intent) throws Exception {
		// Kept in the field so tearDown and a later startCommand reach the same service instance.
		service = Robolectric.buildService(DownLoadService.class, intent).create();
		// Android delivers onCreate and onStart as two main-thread messages; the service's own
		// threads may run in between.
		Thread.sleep(100);
		service.startCommand(0, 1);
		// A last broadcast that is empty or the start means the download has not ended yet.
		Phone.idleUntil(new Phone.Condition() {
			public boolean holds() {
				return !last().endsWith("downloadstart") && !last().isEmpty();
			}
		});
		return last();
	}

	private boolean downloadThreadEnded() {
		// True once no live thread has a DownLoadService frame on its stack; tests wait for this
		// before checking the file or starting the next download.
		return Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(DownLoadService.class.getName())));
	}

	private String last() {
		// Empty when nothing was heard, so the wait condition in download() stays false.
		return sent.isEmpty() ? "" : sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void loadsPageAndApkLinkIsSavedUnderExternalStorage() throws Exception {
		assertEquals(app.getString(R.string.web_address), shadowOf(web).getLastLoadedUrl());
		// The %20 in the link becomes a space in the saved file name.
		Intent intent = click(link("my%20tool.apk"));
		assertEquals(DownLoadService.class.getName(), intent.getComponent().getClassName());
		assertEquals(link("my%20tool.apk"), intent.getStringExtra("url"));
		assertEquals("com.alex.downloadcompleted", download(intent));
		// The broadcast just before the completion must be the start.
		assertEquals("com.alex.downloadstart", sent.get(sent.size() - 2).getAction());
		File saved = new File(Environment.getExternalStorageDirectory(), "my tool.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void linkTappedAfterADownloadEndedIsSavedToo() throws Exception {
		download(click(link("one.apk")));
		Phone.idleUntil(this::downloadThreadEnded);
		// Reuses the same service instance with a second start id.
		service.withIntent(click(link("two.apk"))).startCommand(0, 2);
		int heard = sent.size();
		// Two more broadcasts are expected: the second download's start and its end.
		Phone.idleUntil(() -> sent.size() == heard + 2);
		assertEquals("com.alex.downloadcompleted", last());
		assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "two.apk").toPath()));
	}

	@Test
	public void otherLinksStartNothingAndNamesOutsideStorageAreRefused() throws Exception {
		// A link that is not an apk starts no service.
		assertNull(click(link("page.html")));
		// The encoded slash is decoded into the name the service is given.
		Intent intent = click(link("..%2Fescape.apk"));
		assertEquals("../escape.apk", intent.getStringExtra("musicName"));
		assertEquals("com.alex.downloaderror", download(intent));
		assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "escape.apk").exists());
	}

	@Test
	public void downloadThatFailsLeavesNoStreamOpenOnTheFile() throws Exception {
		assertEquals("com.alex.downloaderror", download(click(link("cut.apk"))));
		Phone.idleUntil(this::downloadThreadEnded);
		// Compared in canonical form so a linked storage path still matches the open descriptor's
		// target.
		String saved = new File(Environment.getExternalStorageDirectory(), "cut.apk").getCanonicalPath();
		for (File fd : new File("/proc/self/fd").listFiles()) // the process's open files, Linux's list
			assertNotEquals(saved, fd.getCanonicalPath());
	}
}
