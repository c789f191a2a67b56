package com.lanvaro.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.FamilyActivity;
import com.lanvaro.activity.FamilyAlbumActivity;
import com.lanvaro.activity.FamilyEditActivity;
import com.lanvaro.activity.FamilySelImgGroupActivity;
import com.lanvaro.activity.FamilySendImageActivity;
import com.lanvaro.activity.LhbTabActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.model.ImageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A family's owner, from the 家族 tab: edits its name and introduction, and puts two pictures in its
 * album; a VIP of level 40 creates a family.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FamilyOwnerJobTest {

	/** Gives the user a family of her own, made earlier, with one picture in its album. */
	private static void ownFamily(ApiServer server) {
		ApiServer.Req make = new ApiServer.Req(), photo = new ApiServer.Req();
		make.q.putAll(Map.of("UserId", "10001", "Action", "1", "Title", "小岚的家", "Introduce", "一起听歌"));
		server.cmds.get("GroupMgr").apply(make);
		photo.q.putAll(Map.of("UserId", "10001", "GId", "503"));
		server.cmds.get("AddGroupAlbum").apply(photo);
	}

	@Test
	public void ownerSendsTwoPicturesToTheAlbum() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			ownFamily(server);
			List<File> pictures = new ArrayList<>();
			for (String name : new String[] {"聚会.png", "合影.png"}) {
				File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
				Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
				b.eraseColor(name.startsWith("聚") ? Color.RED : Color.BLUE);
				try (FileOutputStream out = new FileOutputStream(f)) {
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				pictures.add(f);
			}
			AppDriver app = new AppDriver();
			app.media(pictures);
			openAlbum(app);
			app.expect("家族相册(1/20)");
			app.tap("添加");
			assertTrue(app.current() instanceof FamilySelImgGroupActivity);
			app.expect("Pictures (2张)");
			app.tap("Pictures (2张)");
			app.click("tvSend");
			assertEquals("没有选择任何图片", ShadowToast.getTextOfLatestToast());
			// each tile takes its own touch (ChildAdapter's click listener), not the grid's item click
			GridView grid = (GridView) app.find("child_grid");
			grid.getChildAt(0).performClick();
			grid.getChildAt(1).performClick();
			app.expect("上传(2)");
			app.click("tvSend");
			assertTrue(app.current() instanceof FamilySendImageActivity);
			app.type("etImageDesc", "周末聚会");
			app.click("tv_rightOperation");
			app.until("back on the album", () -> app.current() instanceof FamilyAlbumActivity);
			app.until("uploaded", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
			app.expect("家族相册(3/20)");
			assertEquals(3, ((GridView) app.find("gvImages")).getCount());
			List<?> album = (List<?>) FamilyGiftCommands.cast(((List<?>) server.data.get("families")).get(2)).get("Album");
			for (int k = 0; k < 2; k++) {
				Map<String, Object> a = FamilyGiftCommands.cast(album.get(k + 1));
				assertEquals("周末聚会", a.get("Desc"));
				try (InputStream in = new URL(String.valueOf(a.get("BImg"))).openStream()) {
					assertArrayEquals(Files.readAllBytes(pictures.get(k).toPath()), in.readAllBytes());
				}
			}
		} finally {
			server.stop();
		}
	}

	/** Starts as the family's owner and opens its album from the family screen's menu. */
	private static void openAlbum(AppDriver app) throws Exception {
		app.launch(true);
		((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
		app.expect("小岚的家");
		app.tap("小岚的家");
		app.click("tv_rightOperation");
		app.tap("家族相册");
	}

	/** The stand-in's answer to cmd waits for answer; asked counts down once it is asked. */
	public static void holdBack(ApiServer server, String cmd, CountDownLatch asked, CountDownLatch answer) {
		Function<ApiServer.Req, Object> real = server.cmds.get(cmd);
		server.cmds.put(cmd, r -> {
			asked.countDown();
			try {
				answer.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return real.apply(r);
		});
	}

	/** The owner picks two pictures for the album and taps 上传; the stand-in holds the first one's answer back for answer. */
	private static AppDriver uploadTwoPictures(ApiServer server, CountDownLatch answer) throws Exception {
		CountDownLatch asked = new CountDownLatch(1);
		holdBack(server, "AddGroupAlbum", asked, answer);
		AppDriver app = new AppDriver();
		app.media(List.of(MyPageJobTest.photo("聚会.jpg", Color.RED), MyPageJobTest.photo("合影.jpg", Color.BLUE)));
		openAlbum(app);
		app.expect("家族相册(1/20)");
		app.tap("添加");
		app.tap("Pictures (2张)");
		GridView grid = (GridView) app.find("child_grid");
		grid.getChildAt(0).performClick();
		grid.getChildAt(1).performClick();
		app.click("tvSend");
		app.click("tv_rightOperation");
		app.until("the first picture sent", () -> asked.getCount() == 0);
		return app;
	}

	@Test
	public void ownerStopsTheUploadWhileTheFirstOfTwoPicturesGoes() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			ownFamily(server);
			// The stand-in takes the first picture into the album only once the user has stopped.
			CountDownLatch answer = new CountDownLatch(1);
			AppDriver app = uploadTwoPictures(server, answer);
			app.back();
			app.tap("确定");
			answer.countDown();
			app.until("back on the album", () -> app.current() instanceof FamilyAlbumActivity);
			app.until("the end of the upload told", () -> ShadowToast.showedToast("部分相片上传失败，请返回相册查看"));
			assertFalse(ShadowToast.showedToast("上传成功"));
			assertEquals(2, ((List<?>) FamilyGiftCommands.cast(((List<?>) server.data.get("families")).get(2)).get("Album")).size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void ownerTapsUploadTwiceAndEachPictureGoesOnce() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			ownFamily(server);
			// The stand-in takes the first picture into the album only once the user has tapped again.
			CountDownLatch answer = new CountDownLatch(1);
			AppDriver app = uploadTwoPictures(server, answer);
			app.click("tv_rightOperation");
			answer.countDown();
			app.until("back on the album", () -> app.current() instanceof FamilyAlbumActivity);
			app.until("uploaded", () -> ShadowToast.showedToast("上传成功"));
			// time enough for a second upload of the same pictures to reach the stand-in
			app.settle(3000);
			app.expect("家族相册(3/20)");
			assertEquals(3, ((List<?>) FamilyGiftCommands.cast(((List<?>) server.data.get("families")).get(2)).get("Album")).size());
		} finally {
			server.stop();
		}
	}

	/** The family's album takes two more pictures, 海边 and 合影; the owner opens 海边, the second of three, in the gallery. */
	private static AppDriver openSecondOfThree(ApiServer server) throws Exception {
		for (String desc : new String[] {"海边", "合影"}) {
			ApiServer.Req photo = new ApiServer.Req();
			photo.q.putAll(Map.of("UserId", "10001", "GId", "503", "Desc", desc));
			server.cmds.get("AddGroupAlbum").apply(photo);
		}
		AppDriver app = new AppDriver();
		openAlbum(app);
		app.expect("家族相册(3/20)");
		((GridView) app.find("gvImages")).getChildAt(1).findViewById(R.id.iv_selectedimage).performClick();
		app.settle(1500);
		app.expect("2/3", "海边");
		return app;
	}

	@Test
	public void ownerDeletesThePictureShownAtTheTapThoughSheSwipedOn() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			ownFamily(server);
			// The stand-in answers the delete only once the user has swiped to the next picture.
			CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
			holdBack(server, "DeleteGroupAlbum", asked, answer);
			AppDriver app = openSecondOfThree(server);
			app.click("iv_delete");
			app.tap("确定");
			app.until("the delete asked", () -> asked.getCount() == 0);
			app.swipe();
			app.expect("3/3", "合影");
			answer.countDown();
			// The gallery pages through the album's pictures as the album screen handed them over.
			List<ImageItem> paged = LhbApplication.getInstance().getFamilyImageItems();
			app.until("the picture deleted", () -> paged.size() == 2);
			assertEquals(List.of("", "合影"), paged.stream().map(ImageItem::getImageDesc).toList());
			List<?> album = (List<?>) FamilyGiftCommands.cast(((List<?>) server.data.get("families")).get(2)).get("Album");
			assertEquals(List.of("", "合影"), album.stream().map(a -> FamilyGiftCommands.cast(a).get("Desc")).toList());
		} finally {
			server.stop();
		}
	}

	@Test
	public void ownerDeletesTheSecondToLastPictureAndTheLastOneShows() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			ownFamily(server);
			AppDriver app = openSecondOfThree(server);
			app.click("iv_delete");
			app.tap("确定");
			List<ImageItem> paged = LhbApplication.getInstance().getFamilyImageItems();
			app.until("the picture deleted", () -> paged.size() == 2);
			// The picture that followed the deleted one takes its place, as the last of two.
			assertEquals("2/2", ((TextView) app.find("tv_gallerypage")).getText().toString());
			assertEquals("合影", ((TextView) app.find("tv_gallerycontent")).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void ownerDeletesTheOnlyPictureAndTheEmptyAlbumShows() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			ownFamily(server);
			AppDriver app = new AppDriver();
			openAlbum(app);
			app.expect("家族相册(1/20)");
			((GridView) app.find("gvImages")).getChildAt(0).findViewById(R.id.iv_selectedimage).performClick();
			app.settle(1500);
			app.expect("1/1");
			app.click("iv_delete");
			app.tap("确定");
			// The gallery closes on the album, loaded again without the picture.
			app.until("back on the album", () -> app.current() instanceof FamilyAlbumActivity);
			app.expect("家族相册(0)", "相册里还没有照片");
			assertFalse(app.find("gvImages").isShown());
			assertEquals(0, ((List<?>) FamilyGiftCommands.cast(((List<?>) server.data.get("families")).get(2)).get("Album")).size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void ownerEditsTheFamily() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			ownFamily(server);
			AppDriver app = new AppDriver();
			app.launch(true);
			((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
			app.expect("小岚的家");
			app.tap("小岚的家");
			app.expect("我的家族", "小岚的家", "上传了照片");
			app.click("tv_rightOperation");
			app.tap("编辑家族资料");
			assertTrue(app.current() instanceof FamilyEditActivity);
			app.expect("家族设置", "小岚的家", "一起听歌");
			app.type("etFamilyName", "小岚%的家");
			app.click("tvSave");
			assertEquals("家族名称不允许包含字符'%',并且不能超过8个汉字！", ShadowToast.getTextOfLatestToast());
			app.type("etFamilyName", "小岚的歌迷会");
			app.type("etFamilyDesc", "每晚十点一起听歌");
			app.click("tvSave");
			SignInJobTest.toast(app, "家族信息已保存！");
			// The family screen opens again on the edited family, its dynamics loaded by its id.
			app.until("the family screen again", () -> app.current() instanceof FamilyActivity);
			app.expect("我的家族", "小岚的歌迷会", "家族动态", "上传了照片");
			Map<String, Object> mine = FamilyGiftCommands.cast(((List<?>) server.data.get("families")).get(2));
			assertEquals("小岚的歌迷会 每晚十点一起听歌", mine.get("Title") + " " + mine.get("Introduce"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRefreshShowsTheAnnouncementUnderItsTab() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			ownFamily(server);
			FamilyGiftCommands.cast(((List<?>) server.data.get("families")).get(2)).put("Notice", "周六晚上见");
			AppDriver app = new AppDriver();
			app.launch(true);
			((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
			app.expect("小岚的家");
			app.tap("小岚的家");
			app.expect("我的家族", "周六晚上见");
			app.click("tvFamilyDesc");
			app.expect("一起听歌");
			// A refresh puts the screen back on the announcement tab, with the announcement's text.
			app.app().sendBroadcast(new Intent("refreshFamilyInfo"));
			app.settle(2000);
			app.click("tvFamilyAnnounce");
			assertEquals("周六晚上见", ((TextView) app.find("tvFamilyText")).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aVipOfLevelFortyCreatesAFamily() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = SignInJobTest.toLogin();
			SignInJobTest.signIn(app, "laozhou", "zhou4040");
			app.until("我的主页", () -> app.shown() instanceof PersonInfoActivity_new);
			app.tap("家族");
			app.click("tv_rightOperation");
			assertTrue(app.current() instanceof FamilyEditActivity);
			app.click("tvSave");
			assertEquals("请输入家族名称", ShadowToast.getTextOfLatestToast());
			app.type("etFamilyName", "爵士同好会");
			app.type("etFamilyDesc", "一起听爵士");
			app.click("tvSave");
			SignInJobTest.toast(app, "家族创建成功！");
			app.until("the new family's screen", () -> app.current() instanceof FamilyActivity);
			app.expect("我的家族", "爵士同好会", "老周", "1/50");
		} finally {
			server.stop();
		}
	}
}
