package com.galsadex.cPhoneTool;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;

import com.galsadex.cPhoneTool.service.ServiceBroadcastReceiver;
import com.galsadex.cPhoneTool.service.cPhoneService;

import host.PcClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {
	private ServiceController<cPhoneService> service;
	private File sd;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	private void startWifi() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cPhoneService.class)
				.putExtra(ServiceBroadcastReceiver.CONNECTION_TYPE, ServiceBroadcastReceiver.CONNECTION_WIFI);
		service = Robolectric.buildService(cPhoneService.class, intent).create().startCommand(0, 1);
	}

	private PcClient.Reply call(final int port, final byte[] request) throws Exception {
		return Phone.idleUntilDone(new Callable<PcClient.Reply>() {
			public PcClient.Reply call() throws Exception {
				PcClient client = connect(port);
				try {
					return client.call(request);
				} finally {
					client.close();
				}
			}
		});
	}

	private static PcClient connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new PcClient("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i > 200) throw e;
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void listFolderGivesSizesAndNames() throws Exception {
		startWifi();
		File dir = new File(sd, "docs");
		dir.mkdirs();
		write(new File(dir, "a.txt"), "hello");
		write(new File(dir, "b.txt"), "hi");
		PcClient.Reply reply = call(12581, PcClient.command(7, 7, "",
				new String[] { "size", "attr", "time", "name" }, new byte[] { 3, 3, 4, 4 }, null,
				new String[] { dir.getPath() }));
		assertEquals(7, reply.cmdId);
		assertEquals(0, reply.error);
		assertEquals(2, reply.elements.size());
		System.out.println(reply);
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
