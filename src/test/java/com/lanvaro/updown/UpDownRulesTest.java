package com.lanvaro.updown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.activity.UploadInfoActivity;
import com.lanvaro.api.download.IDownloader;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.UploadListMode;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.service.DownloadService2;
import com.lanvaro.service.UploadService;
import com.lanvaro.standin.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

/** The rules downloads and uploads rest on: a failed download, the upload checks, the upload queue. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpDownRulesTest {

	private ApiServer server;
	private LhbApplication lhb;
	private final AppDriver app = new AppDriver();

	@Before
	public void signIn() throws Exception {
		server = AppDriver.serve();
		lhb = LhbApplication.getInstance();
		lhb.setProperties(lhb.getSystemApi().querySystemProperties(0));
		lhb.setUser(lhb.getUserApi().login(lhb.getImsi()));
	}

	@After
	public void stop() {
		server.stop();
	}

	private PlayListItem item(int trackId, String title, String creator, String location) {
		PlayListItem pi = new PlayListItem();
		pi.setTrackId(trackId);
		pi.setTitle(title);
		pi.setCreator(creator);
		if (location.startsWith("song/")) {
			pi.setFullLocation("http://127.0.0.1:" + server.getPort() + "/" + location);
		} else {
			pi.setLocalUrl(location);
		}
		return pi;
	}

	private File file(String name, int seed) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
		f.getParentFile().mkdirs();
		byte[] b = new byte[30000];
		new Random(seed).nextBytes(b);
		Files.write(f.toPath(), b);
		return f;
	}

	/** Sends the item from the upload screen, opened as the local music list opens it; returns the screen. */
	private Activity send(PlayListItem pi, String djSec, String toast) throws Exception {
		Intent i = new Intent(lhb, UploadInfoActivity.class).putExtra("sizeLimit", 15728640).putExtra("limit", 10)
				.putExtra("totalNum", 0).putExtra("djSec", djSec).putExtra("playListItem", pi);
		Activity a = Robolectric.buildActivity(UploadInfoActivity.class, i).setup().get();
		a.findViewById(R.id.tv_send).performClick();
		app.settle(2000);
		assertTrue(toast, ShadowToast.showedToast(toast));
		return a;
	}

	@Test
	public void aFailedDownloadIsFlaggedAndToldAndTheQueueGoesOn() throws Exception {
		PlayListItem lost = item(39999, "失传", "无名", "song/39999.mp3");
		PlayListItem rain = item(30021, "南方的雨", "陈舟", "song/30021.mp3");
		IDownloader d = lhb.getDownloadInterface();
		d.addToInstantDownloadQueue(lost);
		d.addToInstantDownloadQueue(lost);
		d.addToInstantDownloadQueue(rain);
		assertEquals("the same item is queued once", 2, d.getInstantDownloadQueue().size());
		app.runServices(DownloadService2.class);
		app.settle(3000);
		assertTrue(ShadowToast.showedToast("《失传》下载失败!"));
		assertTrue(lost.isDownloadFailed());
		assertFalse(new File(LhbConstant.BASE_PATH + "Download/失传-无名.mp3").exists());
		assertTrue(ShadowToast.showedToast("《南方的雨》下载完毕!"));
		assertTrue(rain.isDownloaded() && rain.isFileExists() && rain.getLocalUrl().endsWith("Download/南方的雨-陈舟.mp3"));
		assertTrue(d.getInstantDownloadQueue().isEmpty());
	}

	@Test
	public void theUploadCheckDecidesWhatTheUploadScreenDoes() throws Exception {
		String key = lhb.getFileUpdateApi().queryUploadList(lhb.getUserId(), 1, 20).getdJSec();
		File f = file("晨光.mp3", 1);
		send(item(-1, "晨光", "林木", f.getPath()), key, "上传成功,已经有相同歌名的歌曲了");
		send(item(-2, "新歌", "小岚", file("新歌.txt", 2).getPath()), key, "不支持此格式的文件上传");
		send(item(-3, "新歌", "小岚", f.getPath()), "old-key", "鉴权失败");
		Activity gone = send(item(-4, "新歌", "小岚", f.getPath() + ".gone"), key, "获取文件校验码失败，文件可能不存在了或不可读取");
		assertTrue(gone.isFinishing());
		assertTrue(lhb.getUploadInterface().getInstantUploadQueue().isEmpty());
	}

	/** A checked upload as the upload screen queues it: mp3, cover (rights type 2), not done. */
	private static UploadRecord record(PlayListItem pi, String djSec) {
		UploadRecord ur = new UploadRecord();
		ur.setFilePostfix("mp3");
		ur.setdJSec(djSec);
		ur.setTotalSize(30000);
		ur.setRightsType(2);
		ur.setPlayListItem(pi);
		ur.setIsDone(0);
		return ur;
	}

	@Test
	public void aFailedUploadIsDroppedAStaleKeyIsRenewedAndAFileIsTakenOnce() throws Exception {
		File f = file("夜曲-小岚.mp3", 3);
		PlayListItem old = item(-5, "旧歌", "小岚", f.getPath() + ".gone"), night = item(-6, "夜曲", "小岚", f.getPath());
		UploadRecord missing = record(old, ""), stale = record(night, "old-key");
		assertTrue(lhb.getUploadInterface().addToInstantUploadQueue(old, missing, true));
		assertTrue(lhb.getUploadInterface().addToInstantUploadQueue(night, stale, false));
		app.runServices(UploadService.class);
		app.settle(4000);
		assertTrue(ShadowToast.showedToast("文件不存在或者文件不能读取"));
		assertTrue(ShadowToast.showedToast("<夜曲>上传成功"));
		assertEquals(-1, missing.getIsDone());
		assertEquals(1, stale.getIsDone());
		assertTrue(lhb.getUploadInterface().getInstantUploadQueue().isEmpty());

		UploadListMode mine = lhb.getFileUpdateApi().queryUploadList(lhb.getUserId(), 1, 20);
		assertEquals(1, mine.getTotalNum());
		PlayListItem up = mine.getPlaylist().getTrack(0);
		assertEquals("夜曲", up.getTitle());
		assertEquals(2, up.getRightType());
		try (InputStream in = new URL(up.getPlayableLocation()).openStream()) {
			assertArrayEquals(Files.readAllBytes(f.toPath()), in.readAllBytes());
		}
		send(item(-7, "夜曲（重录）", "小岚", f.getPath()), mine.getdJSec(), "上传成功,已经有相同歌手的歌曲了");
	}
}
