package com.lanvaro.updown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbConstant;
import com.lanvaro.activity.LocalMusicActivity;
import com.lanvaro.activity.PlayRadioEditActivity;
import com.lanvaro.service.DownloadService2;
import com.lanvaro.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** A song downloaded from a channel's song list lands in the app's storage and is listed as downloaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class DownloadJobTest {

	@Test
	public void aSongDownloadedFromTheSongListIsStoredAndListedAsDownloaded() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			// the song list of a channel, with the Intent the home page builds for its target 8
			app.current().startActivity(new Intent(app.current(), PlayRadioEditActivity.class).putExtra("radioId", 2002));
			app.settle(3000);
			app.click("ivMoreImg");
			app.click("rl_list_download");
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			app.settle(500);
			assertTrue(ShadowToast.showedToast("已经加入下载队列"));
			app.runServices(DownloadService2.class);
			app.settle(4000);
			assertTrue(ShadowToast.showedToast("《午夜公路》下载完毕!"));
			File song = new File(LhbConstant.BASE_PATH + "Download/午夜公路-铁轨乐队.mp3");
			byte[] served;
			try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/song/30011.mp3").openStream()) {
				served = in.readAllBytes();
			}
			assertArrayEquals(served, Files.readAllBytes(song.toPath()));
			assertTrue(app.texts().contains("已下载"));

			app.back();
			app.click("btn_more");
			app.tap("本地音乐");
			List<String> texts = app.texts();
			assertTrue(texts.toString(), texts.contains("已下载音乐(共1首)"));
			app.click("tvDownloadedDesc");
			assertTrue(app.current() instanceof LocalMusicActivity);
			assertTrue(app.texts().toString(), app.texts().contains("午夜公路"));
			app.screenshot("downloaded");
		} finally {
			server.stop();
		}
	}
}
