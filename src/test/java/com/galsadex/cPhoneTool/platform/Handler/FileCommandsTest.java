/*
 * Exercises cPhoneService's file, media and app commands over its Wi-Fi listener, using a PcClient
 * connected to a local port. setUp mounts external storage, registers SystemProvider for the media
 * tables and starts the service for each test. Helpers write files, insert MediaStore rows and
 * install packages to set up state. cmd builds requests from a compact name:type projection, and
 * call sends them one by one on a single connection. Picture listings arrive as batches ending in
 * an empty one, and one test steps the paused main looper by hand to control when batches and a
 * stop command are dispatched.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.galsadex.cPhoneTool.Activity.cPhoneActivity;
import com.galsadex.cPhoneTool.Phone;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.service.Dispatcher;
import com.galsadex.cPhoneTool.service.ServiceBroadcastReceiver;
import com.galsadex.cPhoneTool.service.cPhoneService;

import host.PcClient;
import host.SystemProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** PC commands on files, media and apps, sent by PcClient to cPhoneService over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileCommandsTest {
	/**
	 * Projection for picture listings in the name:type form that cmd parses.
	 */
	private static final String PIC_PROJECTION = "size:3,name:4,path:4,date:4,thumb:1";
	private ServiceController<cPhoneService> service;
	private Application app;
	private File sd;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SystemProvider.register();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		// A static flag, so each test sets it before the service starts instead of relying on what
		// an earlier test left.
		Dispatcher.continueSendPic = false;
		Intent intent = new Intent(app, cPhoneService.class)
				.putExtra(ServiceBroadcastReceiver.CONNECTION_TYPE, ServiceBroadcastReceiver.CONNECTION_WIFI);
		service = Robolectric.buildService(cPhoneService.class, intent).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	@Test
	public void pictureSentWithPictureSubCommandGetsMediaRow() throws Exception {
		File pic = new File(sd, "p.jpg");
		File plain = new File(sd, "q.jpg");
		// Both files go out on one connection; the first one's type value is answered under cmdId
		// 5 and its file gets a media row, while the plain type 6 file gets none.
		PcClient.Reply[] replies = call(PcClient.fileToPhone(0x7FFFF105, true, pic.getPath(), jpeg()),
				PcClient.fileToPhone(6, true, plain.getPath(), jpeg()));
		assertEquals(5, replies[0].cmdId);
		assertEquals(0, replies[0].error);
		assertEquals(6, replies[1].cmdId);
		// datetaken holds the file's modified time in ms, and date_added and date_modified the
		// same time in seconds: 1700000000123 would give 1700000000.
		long time = pic.lastModified();
		assertEquals(1, Phone.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=? AND bucket_display_name=?"
				+ " AND datetaken=" + time + " AND date_added=" + time / 1000 + " AND date_modified=" + time / 1000,
				pic.getPath(), sd.getName()));
		// the next file on the connection is a plain one
		assertEquals(jpeg().length, plain.length());
		assertEquals(0, Phone.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", plain.getPath()));
	}

	@Test
	public void newFolder() throws Exception {
		File dir = new File(sd, "a/b");
		// One command creates both nested folders a and b.
		assertEquals(0, call(cmd(9, "", null, dir.getPath()))[0].error);
		assertTrue(dir.isDirectory());
	}

	@Test
	public void deleteFileAndItsMediaRow() throws Exception {
		File pic = picture("d.jpg");
		PcClient.Reply reply = call(cmd(10, "", null, pic.getPath()))[0];
		assertEquals(0, reply.error);
		assertFalse(pic.exists());
		assertEquals(0, Phone.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", pic.getPath()));
	}

	@Test
	public void moveFileAndItsErrors() throws Exception {
		File src = Phone.write(new File(sd, "m.txt"), "move");
		File dest = new File(sd, "docs/m.txt");
		dest.getParentFile().mkdirs();
		File other = Phone.write(new File(sd, "o.txt"), "other");
		// Four moves on one connection: the first succeeds, the second finds its source gone, the
		// third finds dest taken, and the fourth targets a folder that does not exist.
		PcClient.Reply[] replies = call(cmd(11, "", null, src.getPath(), dest.getPath()),
				cmd(11, "", null, src.getPath(), dest.getPath()),
				cmd(11, "", null, other.getPath(), dest.getPath()),
				cmd(11, "", null, other.getPath(), new File(sd, "none/o.txt").getPath()));
		assertEquals(Constants.SUCCESS, replies[0].error);
		assertEquals(Constants.SRC_FILE_NOT_EXIST, replies[1].error);
		assertEquals(Constants.NOT_OVER_WRITE, replies[2].error);
		assertEquals(Constants.MOVE_FILE_FAILED, replies[3].error);
		assertFalse(src.exists());
		// Neither the moved file at dest nor the unmoved other file is lost.
		assertTrue(dest.exists() && other.exists());
	}

	@Test
	public void renameFile() throws Exception {
		File old = Phone.write(new File(sd, "old.txt"), "x");
		File renamed = new File(sd, "new.txt");
		// The selection holds the handler's own key names for the two paths given as args.
		PcClient.Reply reply = call(cmd(12, "", new String[] { RenameFileHandler.EXIST_FILE_NAME,
				RenameFileHandler.NEW_FILE_NAME }, old.getPath(), renamed.getPath()))[0];
		assertEquals(0, reply.error);
		assertTrue(renamed.exists() && !old.exists());
	}

	@Test
	public void setRingtone() throws Exception {
		File ring = Phone.write(new File(sd, "ring.mp3"), "mp3");
		// the handler drops the first four characters of the path
		PcClient.Reply reply = call(cmd(14, "", null, "/mnt" + ring.getPath(), "ringtones"))[0];
		assertEquals(0, reply.error);
		// The default ringtone must point at a media row for the file that is flagged as a
		// ringtone.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(uri);
		assertEquals(1, Phone.count(uri, "_data=? AND is_ringtone=1", ring.getPath()));
	}

	@Test
	public void setWallpaper() throws Exception {
		File pic = Phone.write(new File(sd, "w.jpg"), jpeg());
		assertEquals(0, call(cmd(15, "", null, pic.getPath()))[0].error);
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(wallpaper);
		// jpeg() is 4 pixels wide, so this width shows the sent picture became the wallpaper.
		assertEquals(4, wallpaper.getWidth());
	}

	@Test
	public void installApkStartsItsViewIntent() throws Exception {
		File apk = Phone.write(new File(sd, "a.apk"), "apk");
		assertEquals(0, call(cmd(17, "", null, apk.getPath()))[0].error);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// A file: URI of the path, with the package-archive type.
		assertEquals(Uri.parse("file://" + apk.getPath()), started.getData());
		assertEquals("application/vnd.android.package-archive", started.getType());
	}

	@Test
	public void uninstallApkAsksAndroidToDeleteThePackage() throws Exception {
		assertEquals(0, call(cmd(18, "", null, "com.example.game"))[0].error);
		Intent started = shadowOf(app).getNextStartedActivity();
		// The handler goes through cPhoneActivity, and creating that activity with the intent
		// starts the delete request.
		assertEquals(cPhoneActivity.class.getName(), started.getComponent().getClassName());
		cPhoneActivity activity = Robolectric.buildActivity(cPhoneActivity.class, started).create().get();
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals(Uri.parse("package:com.example.game"), delete.getData());
	}

	@Test
	public void listInstalledNonSystemApps() throws Exception {
		// A five-byte apk, so the listed size is 5.
		install("com.example.game", 0, Phone.write(new File(sd, "game.apk"), "12345"));
		install("com.example.system", ApplicationInfo.FLAG_SYSTEM, null);
		// Elements are label, package, version, path and size; index 1 is the package and index 4
		// the size.
		PcClient.Reply reply = call(cmd(19, "label:4,package:4,version:4,path:4,size:3", null))[0];
		List<Object> game = null;
		for (List<Object> element : reply.elements) {
			// The package flagged FLAG_SYSTEM must never be listed.
			assertFalse("com.example.system".equals(element.get(1)));
			game = "com.example.game".equals(element.get(1)) ? element : game;
		}
		assertEquals(Arrays.<Object>asList("com.example.game", "1.0"), game.subList(1, 3));
		assertEquals(5L, game.get(4));
	}

	@Test
	public void listPicturesInBatches() throws Exception {
		// Rows go in for p0 to p2, gone.jpg, then p3 to p14, leaving 15 pictures whose files
		// exist.
		pictures(0, 3);
		picture("gone.jpg").delete(); // a row whose file is gone is left out
		pictures(3, 15);
		PcClient client = open();
		try {
			List<PcClient.Reply> replies = listPictures(client);
			// 15 pictures give a batch of 10, a batch of 5, and the empty batch that ends the
			// listing.
			assertEquals(3, replies.size());
			assertEquals(10, replies.get(0).elements.size());
			assertEquals(5, replies.get(1).elements.size());
			File first = new File(sd, "p0.jpg");
			// The first three fields are size, name and path, in _id order.
			assertEquals(Arrays.<Object>asList(first.length(), "p0.jpg", first.getPath()),
					replies.get(0).elements.get(0).subList(0, 3));
			assertEquals(new File(sd, "p14.jpg").getPath(), replies.get(1).elements.get(4).get(2));
		} finally {
			client.close();
		}
	}

	@Test
	public void stopPictureBatchesAfterTheFirst() throws Exception {
		// Serves the media authority from HeldMedia for this test.
		Robolectric.setupContentProvider(HeldMedia.class, "media");
		pictures(0, 15);
		PcClient client = open();
		try {
			Phone.idleUntilDone(() -> client.call(cmd(27, "", null, "1"))); // sets the connection up
			ByteArrayOutputStream both = new ByteArrayOutputStream();
			// 21 and the stop command 27 go out in one write, so both are read before either is
			// dispatched.
			both.write(cmd(21, PIC_PROJECTION, null));
			both.write(cmd(27, "", null, "0"));
			client.send(both.toByteArray());
			// The reader thread has posted 21's work to the paused main looper without running it.
			waitForTasks(1);
			shadowOf(Looper.getMainLooper()).idle(); // dispatches 21; 27 waits in the queue
			// The first batch of 10 arrives before the stop runs.
			assertEquals(10, client.read(false).elements.size());
			waitForTasks(1);
			shadowOf(Looper.getMainLooper()).runOneTask(); // dispatches 27
			assertEquals(27, client.read(false).cmdId);
			waitForTasks(2); // the wakes given after 21's reply and after 27's thread ended
			PcClient.Reply last = Phone.idleUntilDone(() -> client.read(false));
			// After the stop, the listing ends with an empty batch under 21 instead of sending the
			// other 5.
			assertEquals(21, last.cmdId);
			assertEquals(0, last.elements.size());
			// a listing stopped while it builds its second batch sends that batch under its own
			// cmdId; a new listing that comes at once lists every picture once after it
			HeldMedia.queriesUntilHeld.set(2);
			// Reads only 1021's first reply, its batch of 10, which is not counted in replies
			// below.
			Phone.idleUntilDone(() -> {
				client.send(cmd(1021, 21, PIC_PROJECTION, null));
				return client.read(false);
			});
			// Waits until the second query is actually blocked.
			Phone.idleUntil(() -> HeldMedia.holding.getCount() == 0);
			List<PcClient.Reply> replies = Phone.idleUntilDone(() -> {
				// Stops 1021 and at once starts 2021; reading goes on until 2021's empty batch.
				client.send(cmd(27, "", null, "0"));
				client.send(cmd(2021, 21, PIC_PROJECTION, null));
				List<PcClient.Reply> got = new ArrayList<PcClient.Reply>();
				do {
					got.add(client.read(false));
				} while (got.get(got.size() - 1).cmdId != 2021 || !got.get(got.size() - 1).elements.isEmpty());
				return got;
			});
			List<Object> cmdIds = new ArrayList<Object>();
			List<Object> sizes = new ArrayList<Object>();
			Set<Object> listed = new HashSet<Object>();
			for (PcClient.Reply reply : replies) {
				cmdIds.add(reply.cmdId);
				sizes.add(reply.elements.size());
				for (List<Object> element : reply.elements) {
					listed.add(reply.cmdId + " " + element.get(2));
				}
			}
			// The stop's reply comes first, then 1021's held batch of 5, then 2021's 10, 5 and the
			// empty end.
			assertEquals(Arrays.<Object>asList(27, 1021, 2021, 2021, 2021), cmdIds);
			assertEquals(Arrays.<Object>asList(0, 5, 10, 5, 0), sizes);
			assertEquals(20, listed.size()); // 5 under 1021, and all 15 once under 2021
		} finally {
			// Frees a query still held if the test fails before the interrupt reaches it.
			HeldMedia.released.countDown();
			client.close();
		}
	}

	/**
	 * The media provider; the query that queriesUntilHeld counts down to waits until its thread is
	 * interrupted (or the test ends).
	 */
	public static class HeldMedia extends SystemProvider {
		/**
		 * Starts at 0, so decrementAndGet goes negative and no query is held until a test sets it;
		 * with 2, the second query is the one held.
		 */
		static final AtomicInteger queriesUntilHeld = new AtomicInteger();
		/**
		 * Opened when a query starts waiting, so a test can tell the listing is stuck.
		 */
		static final CountDownLatch holding = new CountDownLatch(1);
		/**
		 * Counted down only in the test's finally; otherwise the held query waits until
		 * interrupted or 20 seconds pass.
		 */
		static final CountDownLatch released = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (queriesUntilHeld.decrementAndGet() == 0) {
				holding.countDown();
				try {
					released.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// a new listing stops this one
				}
			}
			// Held or not, the query still returns the real rows.
			return super.query(uri, projection, selection, args, sortOrder);
		}
	}

	@Test
	public void listSongs() throws Exception {
		// Only the audio/mpeg row is listed; the ogg row is left out.
		song(Phone.write(new File(sd, "Music/s.mp3"), "12345"), "audio/mpeg");
		song(Phone.write(new File(sd, "Music/s.ogg"), "1"), "audio/ogg");
		List<List<Object>> songs = call(cmd(22,
				"size:3,time:4,name:4,path:4,artist:4,album:4,title:4,year:4,mime:4", null))[0].elements;
		assertEquals(1, songs.size());
		// A duration of 61000 ms shows as 01:01, and the size is the file's 5 bytes.
		assertEquals(Arrays.<Object>asList(5L, "01:01", "s.mp3", new File(sd, "Music/s.mp3").getPath(),
				"Artist", "Album", "Title", "2001", "audio/mpeg"), songs.get(0));
	}

	@Test
	public void folderInfoGivesTheTotalSizeEachTime() throws Exception {
		File dir = new File(sd, "info");
		Phone.write(new File(dir, "a.txt"), "hello");
		File sub = Phone.write(new File(dir, "sub/b.txt"), "hi").getParentFile();
		byte[] request = cmd(23, "size:3", null, dir.getPath());
		PcClient.Reply[] replies = call(request, request);
		for (PcClient.Reply reply : replies) {
			// a.txt's 5 bytes plus b.txt's 2 make 7, and the sub folder's own length is added; the
			// same total on both requests shows the sum does not carry over between them.
			assertEquals(Arrays.<Object>asList(7L + sub.length()), reply.elements.get(0));
		}
	}

	@Test
	public void deleteMedia() throws Exception {
		File pic = picture("m.jpg");
		String uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
		assertEquals(0, call(cmd(25, "", null, pic.getPath(), uri))[0].error);
		assertFalse(pic.exists());
		assertEquals(0, Phone.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", pic.getPath()));
	}

	@Test
	public void listVideos() throws Exception {
		File video = Phone.write(new File(sd, "v.mp4"), "123");
		// A video row whose id a thumbnail row refers to.
		Uri uri = Phone.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", video.getPath(),
				"duration", "2000", "_display_name", "v.mp4", "mime_type", "video/mp4");
		Phone.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "video_id", uri.getLastPathSegment(),
				"_data", Phone.write(new File(sd, "v.jpg"), jpeg()).getPath());
		File film = Phone.write(new File(sd, "film.mp4"), "1234"); // over an hour, no thumbnail
		Phone.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", film.getPath(),
				"duration", "3723000", "_display_name", "film.mp4", "mime_type", "video/mp4");
		List<List<Object>> videos = call(cmd(28,
				"size:3,time:4,name:4,path:4,artist:4,album:4,title:4,thumb:1,mime:4", null))[0].elements;
		assertEquals(2, videos.size());
		List<Object> v = videos.get(0);
		// 2000 ms shows as 00:02.
		assertEquals(Arrays.<Object>asList(3L, "00:02", "v.mp4", video.getPath()), v.subList(0, 4));
		// The thumb field holds the thumbnail file's bytes.
		assertTrue(((byte[]) v.get(7)).length > 0);
		assertEquals("video/mp4", v.get(8));
		// 3723000 ms is 1 h 2 min 3 s, shown as 1:02:03.
		assertEquals(Arrays.<Object>asList(4L, "1:02:03", "film.mp4", film.getPath()), videos.get(1).subList(0, 4));
	}

	@Test
	public void listEbooksEachTime() throws Exception {
		// Files in two searched folders, one in a subfolder; the empty file is not listed.
		File book = Phone.write(new File(sd, "cPhoneDownload/ebooks/tale.txt"), "once");
		Phone.write(new File(sd, "QQReader/books/sub/novel.epub"), "epub!");
		Phone.write(new File(sd, "cPhoneDownload/ebooks/empty.txt"), "");
		byte[] request = cmd(34, "name:4,format:4,path:4,size:4,date:4", null);
		PcClient.Reply[] replies = call(request, request);
		for (PcClient.Reply reply : replies) {
			assertEquals(2, reply.elements.size());
			// novel comes before tale; format is the extension, the path field is the folder, and
			// size is text.
			assertEquals(Arrays.<Object>asList("novel", "epub"), reply.elements.get(0).subList(0, 2));
			assertEquals(Arrays.<Object>asList("tale", "txt", book.getParent(), "4"),
					reply.elements.get(1).subList(0, 4));
		}
	}

	@Test
	public void fileCommandsOnMissingOrExistingFilesFail() throws Exception {
		File missing = new File(sd, "missing.txt");
		// Each must fail with GENERAL_FAILED: creating a folder that exists, and deleting,
		// renaming or deleting the media of a missing file.
		PcClient.Reply[] replies = call(cmd(9, "", null, sd.getPath()),
				cmd(10, "", null, missing.getPath()),
				cmd(12, "", new String[] { RenameFileHandler.EXIST_FILE_NAME, RenameFileHandler.NEW_FILE_NAME },
						missing.getPath(), new File(sd, "x.txt").getPath()),
				cmd(25, "", null, missing.getPath(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		for (PcClient.Reply reply : replies) {
			assertEquals(Constants.GENERAL_FAILED, reply.error);
		}
		// a file for a folder that is not there cannot be written
		File lost = new File(sd, "none/f.txt");
		assertEquals(Constants.SDCARD_NOT_FOUND, call(PcClient.fileToPhone(5, true, lost.getPath(), jpeg()))[0].error);
		assertFalse(lost.exists());
	}

	/**
	 * Reads until the empty batch that ends a listing.
	 */
	private List<PcClient.Reply> listPictures(PcClient client) throws Exception {
		return Phone.idleUntilDone(() -> {
			client.send(cmd(21, PIC_PROJECTION, null));
			List<PcClient.Reply> replies = new ArrayList<PcClient.Reply>();
			do {
				replies.add(client.read(false));
			} while (!replies.get(replies.size() - 1).elements.isEmpty());
			return replies;
		});
	}

	/** Waits until threads have posted count tasks to the main looper, without running them. */
	private static void waitForTasks(int count) throws Exception {
		// Gives up after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
		// Counts the messages waiting in the paused main queue without running them.
		while (queue.internalGetSize() < count) {
			assertTrue("nothing posted", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	/**
	 * Uses type as the cmdId too.
	 */
	private static byte[] cmd(int type, String projection, String[] selection, String... args) {
		return cmd(type, type, projection, selection, args);
	}

	private static byte[] cmd(int cmdId, int type, String projection, String[] selection, String... args) {
		// An empty projection gives no fields; "size:3,name:4" gives the names size and name with
		// the type bytes 3 and 4.
		String[] fields = projection.isEmpty() ? new String[0] : projection.split(",");
		String[] names = new String[fields.length];
		byte[] types = new byte[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].split(":")[0];
			types[i] = Byte.parseByte(fields[i].split(":")[1]);
		}
		// The uri is always empty for these commands.
		return PcClient.command(cmdId, type, "", names, types, selection, args);
	}

	/** Sends the requests one after another on one connection; returns their replies. */
	private PcClient.Reply[] call(byte[]... requests) throws Exception {
		// The connection is closed in finally even if a call throws.
		PcClient client = open();
		try {
			return Phone.idleUntilDone(() -> {
				PcClient.Reply[] replies = new PcClient.Reply[requests.length];
				for (int i = 0; i < requests.length; i++) {
					replies[i] = client.call(requests[i]);
				}
				return replies;
			});
		} finally {
			client.close();
		}
	}

	private static PcClient open() throws Exception {
		// Connects to the Wi-Fi listener's port while the main looper idles.
		return Phone.idleUntilDone(() -> Phone.connectPc(12581));
	}

	private void song(File file, String mime) {
		// Each song is 61000 ms long, which listSongs expects shown as 01:01.
		Phone.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file.getPath(), "_display_name",
				file.getName(), "duration", "61000", "artist", "Artist", "album", "Album", "title", "Title",
				"year", "2001", "mime_type", mime);
	}

	private void pictures(int from, int to) throws Exception {
		for (int i = from; i < to; i++) {
			picture("p" + i + ".jpg");
		}
	}

	private File picture(String name) throws Exception {
		File pic = Phone.write(new File(sd, name), jpeg());
		// Every picture gets a media row with its path and name, the rows that the listing and
		// delete commands read.
		Phone.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", pic.getPath(), "_display_name", name,
				"datetaken", "0");
		return pic;
	}

	private void install(String name, int flags, File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.flags = flags;
		// A null apk leaves sourceDir null; here only the system package is installed that way,
		// and the listing drops it.
		info.applicationInfo.sourceDir = apk == null ? null : apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 4x3 JPEG at quality 90; its width of 4 is what setWallpaper checks.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
