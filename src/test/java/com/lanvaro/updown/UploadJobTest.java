package com.lanvaro.updown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TabHost;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.UploadInfoActivity;
import com.lanvaro.activity.UploadManagerActivity;
import com.lanvaro.service.UploadService;
import com.lanvaro.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** A registered user uploads a song of the device's music; it is then listed among the uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class UploadJobTest {

	@Test
	public void aLocalSongIsUploadedInBlocksAndListedAsUploaded() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			// a song of the device's music, tagged (ID3v2.3: TIT2 雨后, TPE1 小岚, in UTF-16)
			File song = new File(Environment.getExternalStorageDirectory(), "Music/雨后-小岚.mp3");
			song.getParentFile().mkdirs();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 34});
			for (String[] f : new String[][] {{"TIT2", "雨后"}, {"TPE1", "小岚"}}) {
				out.writeBytes(f[0].getBytes(StandardCharsets.ISO_8859_1));
				out.writeBytes(new byte[] {0, 0, 0, 7, 0, 0, 1});
				out.writeBytes(f[1].getBytes(StandardCharsets.UTF_16));
			}
			byte[] audio = new byte[40000];
			new Random(7).nextBytes(audio);
			out.writeBytes(audio);
			byte[] bytes = out.toByteArray();
			Files.write(song.toPath(), bytes);
			// a user who signed in with a QQ account before
			LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "qq-2024");
			LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", "1");
			AppDriver app = new AppDriver();
			app.media(List.of(song));
			app.launch(true);
			((TabHost) app.current().findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
			app.settle(3000);
			app.click("ll_upload");
			app.settle(2000);
			assertTrue(app.current() instanceof UploadManagerActivity);
			app.click("tv_rightOperation");
			app.pick("localMusicListView", 0);
			assertTrue(app.current() instanceof UploadInfoActivity);
			app.click("tv_send");
			app.settle(2000);
			assertTrue(ShadowToast.showedToast("<雨后>已加到上传队列"));
			app.runServices(UploadService.class);
			app.settle(4000);
			assertTrue(ShadowToast.showedToast("<雨后>上传成功"));
			try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/song/40001.mp3").openStream()) {
				assertArrayEquals(bytes, in.readAllBytes());
			}

			app.back();
			app.back();
			app.click("ll_upload");
			app.settle(2000);
			List<String> texts = app.texts();
			assertTrue(texts.toString(), texts.contains("雨后") && texts.contains("小岚"));
			app.screenshot("uploaded");
		} finally {
			server.stop();
		}
	}
}
