package com.lanvaro.updown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** A registered user uploads a song of the device's music; it is then listed among the uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class UploadJobTest {

	static File song;

	/** The device's media store, holding one song (the host's part, as MediaPlayer's data sources are). */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			if (!uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
				return null;
			}
			MatrixCursor c = new MatrixCursor(cols);
			Object[] row = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				String k = cols[i];
				row[i] = k.equals("_id") ? 7 : k.equals("_display_name") ? song.getName() : k.equals("title") ? "雨后"
						: k.equals("artist") ? "小岚" : k.equals("_data") ? song.getAbsolutePath() : k.equals("album") ? "" : 0;
			}
			c.addRow(row);
			return c;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override
		public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void aLocalSongIsUploadedInBlocksAndListedAsUploaded() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			song = new File(Environment.getExternalStorageDirectory(), "Music/雨后-小岚.mp3");
			song.getParentFile().mkdirs();
			byte[] bytes = new byte[40000];
			new Random(7).nextBytes(bytes);
			Files.write(song.toPath(), bytes);
			Robolectric.buildContentProvider(Media.class).create("media");
			// a user who signed in with a QQ account before
			LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", "qq-2024");
			LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", "1");
			AppDriver app = new AppDriver();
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
