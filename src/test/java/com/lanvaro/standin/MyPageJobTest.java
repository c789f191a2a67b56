package com.lanvaro.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.AdapterView;

import com.lanvaro.AppDriver;
import com.lanvaro.FriendsChatTest;
import com.lanvaro.LhbApplication;
import com.lanvaro.activity.ChannelEditActivity;
import com.lanvaro.activity.ChannelEditImageActivity;
import com.lanvaro.activity.ChannelPublishSuccessActivity;
import com.lanvaro.activity.InviterUserListActivity;
import com.lanvaro.activity.LhbTabActivity;
import com.lanvaro.activity.MoreActivity;
import com.lanvaro.activity.MyInvitationListActivity;
import com.lanvaro.activity.MyLedouActivity;
import com.lanvaro.activity.MyTastActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.PersonalAddPhoto;
import com.lanvaro.activity.PersonalInfoEditor;
import com.lanvaro.model.ImageItem;
import com.lanvaro.activity.PrivilegeActivity;
import com.lanvaro.activity.ReportIdeaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** 我的 and 更多: 嗨币 details, tasks, one's inviter, feedback and the privilege page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyPageJobTest {

	/**
	 * This phone signed in as user id before (a QQ account), as the app keeps it: the launch signs
	 * in as him again, and the 我的 tab opens his own page.
	 */
	static AppDriver myPage(ApiServer server, int id) throws Exception {
		server.user(id).put("ThirdPartyId", "qq-" + id);
		AppDriver app = new AppDriver();
		account("qq-" + id, "4");
		app.launch(true);
		((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
		app.expect("我的主页", (String) server.user(id).get("NickName"));
		return app;
	}

	/** The account the app keeps for the next launch; none for a guest. */
	static void account(String id, String type) {
		LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountId", id);
		LhbApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", type);
	}

	/** A picture of one colour, as the phone's gallery holds. */
	static File photo(String name, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File("target/photos/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	/** The picture the stand-in serves at url. */
	static Bitmap served(String url) throws Exception {
		try (InputStream in = new URL(url).openConnection(Proxy.NO_PROXY).getInputStream()) {
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void editOnesProfileWithANewPortrait() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = myPage(server, 10003);
			app.media(List.of(photo("me.jpg", Color.RED)));
			app.tap("编辑");
			assertTrue(app.current() instanceof PersonalInfoEditor);
			app.expect("个人资料设置", "DJ小鱼", "节拍停不下来", "上海");
			app.click("rl_setPortrait");
			app.tap("从相册选择");
			app.choose("me.jpg");
			app.click("rl_nickname");
			ProfileJobTest.answer(app, "小鱼%");
			assertEquals("昵称不允许包含字符'%',并且不能超过15个汉字！", ShadowToast.getTextOfLatestToast());
			app.click("rl_nickname");
			ProfileJobTest.answer(app, "小鱼儿");
			app.click("rl_city");
			ProfileJobTest.answer(app, "杭州");
			app.tap("保存");
			app.until("saved", () -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
			app.until("back on 我的", () -> app.shown() instanceof PersonInfoActivity_new);
			app.expect("我的主页", "小鱼儿", "杭州");
			Map<String, Object> me = server.user(10003);
			assertEquals("小鱼儿 杭州 节拍停不下来", me.get("NickName") + " " + me.get("City") + " " + me.get("Signing"));
			Bitmap portrait = served((String) me.get("HeadPortrait"));
			int px = portrait.getPixel(100, 100);
			assertEquals("the photo, cropped to 200x200", "200x200 red", portrait.getWidth() + "x" + portrait.getHeight() + (Color.red(px) > 200 && Color.green(px) < 60 ? " red" : " " + Integer.toHexString(px)));
		} finally {
			server.stop();
		}
	}

	/** Adds the device's picture name to the album screen through its last cell, and waits until it is uploaded. */
	private static void addPhoto(AppDriver app, String name) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) app.find("photosetgridview");
		int k = grid.getCount() - 1;
		app.pick("photosetgridview", k);
		app.tap("从相册选择");
		app.choose(name);
		app.until(name + " uploaded", () -> ((ImageItem) ((AdapterView<?>) app.find("photosetgridview")).getItemAtPosition(k)).isUploaded());
	}

	@Test
	public void addTwoPhotos() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = myPage(server, 10003);
			app.media(List.of(photo("海边.jpg", Color.BLUE), photo("草地.jpg", Color.GREEN)));
			app.pick("gv_protrail", 0);
			assertTrue(app.current() instanceof PersonalAddPhoto);
			addPhoto(app, "海边.jpg");
			addPhoto(app, "草地.jpg");
			// Back before saving asks first; the user stays.
			app.back();
			assertEquals("您修改的内容尚未保存，是否确认退出？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			app.tap("取消");
			app.tap("保存");
			app.until("saved", () -> "更新图片成功了".equals(ShadowToast.getTextOfLatestToast()));
			app.until("back on 我的", () -> app.shown() instanceof PersonInfoActivity_new);
			List<?> album = (List<?>) server.user(10003).get("UserAlbumList");
			assertEquals(2, album.size());
			Map<String, Object> second = FamilyGiftCommands.cast(album.get(1));
			assertEquals("2", second.get("SN"));
			int px = served((String) second.get("BigImage")).getPixel(50, 50);
			assertTrue(Integer.toHexString(px), Color.green(px) > 200 && Color.red(px) < 60);
			app.until("the page shows them and the add tile", () -> ((AdapterView<?>) app.find("gv_protrail")).getCount() == 3);
		} finally {
			server.stop();
		}
	}

	@Test
	public void saveRefusedWhileTheLastPhotoUploads() throws Exception {
		ApiServer server = AppDriver.serve();
		CountDownLatch held = new CountDownLatch(1);
		try {
			FamilyOwnerJobTest.holdBack(server, "UpFile3", new CountDownLatch(1), held);
			AppDriver app = myPage(server, 10003);
			app.media(List.of(photo("海边.jpg", Color.BLUE)));
			app.pick("gv_protrail", 0);
			app.pick("photosetgridview", 0);
			app.tap("从相册选择");
			app.choose("海边.jpg");
			app.tap("保存");
			assertEquals("图片还未上传完毕，无法保存", ShadowToast.getTextOfLatestToast());
			held.countDown();
			app.until("uploaded", () -> ((ImageItem) ((AdapterView<?>) app.find("photosetgridview")).getItemAtPosition(0)).isUploaded());
			app.settle(1000);
			assertTrue(app.current() instanceof PersonalAddPhoto);
			assertNull(server.user(10003).get("UserAlbumList"));
		} finally {
			held.countDown();
			server.stop();
		}
	}

	@Test
	public void anAlbumHoldingSavedPhotosTakesOneMore() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = myPage(server, 10003);
			app.media(List.of(photo("海边.jpg", Color.BLUE), photo("草地.jpg", Color.GREEN), photo("夕阳.jpg", Color.RED)));
			app.pick("gv_protrail", 0);
			addPhoto(app, "海边.jpg");
			addPhoto(app, "草地.jpg");
			app.tap("保存");
			app.until("saved", () -> "更新图片成功了".equals(ShadowToast.getTextOfLatestToast()));
			app.until("the page shows them and the add tile", () -> app.shown() instanceof PersonInfoActivity_new && ((AdapterView<?>) app.find("gv_protrail")).getCount() == 3);
			ShadowToast.reset();
			// Pulled down, his page reloads from the server; the album screen then opens on the two photos kept there.
			app.pull("pull_refresh_scrollview", 100, 300, 600);
			app.until("reloaded", () -> ((AdapterView<?>) app.find("gv_protrail")).getCount() == 3);
			app.pick("gv_protrail", 2);
			assertTrue(app.current() instanceof PersonalAddPhoto);
			app.until("the saved photos shown", () -> ((AdapterView<?>) app.find("photosetgridview")).getCount() == 3);
			addPhoto(app, "夕阳.jpg");
			app.tap("保存");
			app.until("saved again", () -> "更新图片成功了".equals(ShadowToast.getTextOfLatestToast()));
			app.until("back on 我的", () -> app.shown() instanceof PersonInfoActivity_new);
			List<?> album = (List<?>) server.user(10003).get("UserAlbumList");
			assertEquals(3, album.size());
			int px = served((String) FamilyGiftCommands.cast(album.get(2)).get("BigImage")).getPixel(50, 50);
			assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) < 60);
		} finally {
			server.stop();
		}
	}

	/** User 10003, whose album takes two photos, fills it on the album screen: its last tile becomes the "full" one. */
	private static AppDriver fullAlbum(ApiServer server) throws Exception {
		server.user(10003).put("UserAlbumLimitCount", 2);
		AppDriver app = myPage(server, 10003);
		app.media(List.of(photo("海边.jpg", Color.BLUE), photo("草地.jpg", Color.GREEN)));
		app.pick("gv_protrail", 0);
		addPhoto(app, "海边.jpg");
		addPhoto(app, "草地.jpg");
		return app;
	}

	@Test
	public void savingAFullAlbumKeepsJustItsPhotos() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = fullAlbum(server);
			app.tap("保存");
			app.until("saved", () -> "更新图片成功了".equals(ShadowToast.getTextOfLatestToast()));
			app.until("back on 我的", () -> app.shown() instanceof PersonInfoActivity_new);
			List<Object> kept = new ArrayList<>(), mine = new ArrayList<>();
			for (Object o : (List<?>) server.user(10003).get("UserAlbumList")) {
				kept.add(FamilyGiftCommands.cast(o).get("BigImage"));
			}
			for (ImageItem i : LhbApplication.getInstance().getCurrentUser().getImages()) {
				mine.add(i.getBigImageUrl());
			}
			assertEquals(2, kept.size());
			assertEquals("the app's album: the two photos, no full tile", kept, mine);
		} finally {
			server.stop();
		}
	}

	@Test
	public void anAlbumTheServerRefusesClosesWithItsReason() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = fullAlbum(server);
			// Meanwhile his album limit went down to one photo: the stand-in refuses the two.
			server.user(10003).put("UserAlbumLimitCount", 1);
			app.tap("保存");
			app.until("back on 我的", () -> app.shown() instanceof PersonInfoActivity_new);
			assertEquals("生活照最多1张", ShadowToast.getTextOfLatestToast());
			assertNull(server.user(10003).get("UserAlbumList"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aNewCoverForOnesChannel() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = myPage(server, 10003);
			app.media(List.of(photo("封面.jpg", Color.rgb(255, 140, 0))));
			app.click("ll_myRadio");
			app.expect("我的频道", "电子节拍");
			app.tap("编辑");
			assertTrue(app.current() instanceof ChannelEditActivity);
			app.click("ll_addImage");
			assertTrue(app.current() instanceof ChannelEditImageActivity);
			app.expect("频道图");
			app.click("iv_back");
			assertEquals("你确定要放弃正在编辑的的频道吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			app.tap("取消");
			app.pick("gv_selectedimages", 1);
			app.tap("从相册选择");
			app.choose("封面.jpg");
			app.until("uploaded", () -> ((ImageItem) ((AdapterView<?>) app.find("gv_selectedimages")).getItemAtPosition(1)).isUploaded());
			app.click("ib_deleteimage");
			app.tap("确定");
			assertEquals(2, ((AdapterView<?>) app.find("gv_selectedimages")).getCount());
			app.tap("保存");
			assertTrue(app.current() instanceof ChannelEditActivity);
			app.click("ll_publish");
			app.click("tv_save");
			app.until("published", () -> app.current() instanceof ChannelPublishSuccessActivity);
			List<?> images = (List<?>) server.radio(2004).get("Images");
			assertEquals(1, images.size());
			int px = served((String) FamilyGiftCommands.cast(images.get(0)).get("BigImage")).getPixel(200, 200);
			assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.blue(px) < 60);
			app.tap("查看我的频道");
			app.until("the list shows the new cover", () -> LhbApplication.getInstance().getPersonalRadioList().get(0).getSmallImageUrl().contains("/pic/10003_2_"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void coinDetailsShowTheDailySignIn() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = myPage(server, 10003);
			app.tap("签到");
			SignInJobTest.toast(app, "签到成功！");
			app.tap("嗨币");
			assertTrue(app.current() instanceof MyLedouActivity);
			app.expect("我的嗨币", "每日签到", "+10 嗨币", "送出礼物：玫瑰", "-10 嗨币", "新用户奖励", "+200 嗨币");
			assertTrue("newest first", app.texts().indexOf("每日签到") < app.texts().indexOf("送出礼物：玫瑰"));
			ShadowToast.reset();
			// a pull past the end of the list
			app.pull("mPullToRefreshListView", 600, 400, 100);
			SignInJobTest.toast(app, "没有更多的数据");
		} finally {
			server.stop();
		}
	}

	@Test
	public void tasksShowWhatTheUserDid() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = myPage(server, 10003);
			app.expect("完善资料", "每日签到");
			app.tap("我的任务");
			assertTrue(app.current() instanceof MyTastActivity);
			app.expect("晋升", "关注一位DJ", "送出礼物", "完善资料", "每日签到", "上传生活照");
			assertEquals(2, ((AdapterView<?>) app.find("lv_finish")).getCount());
			assertEquals(3, ((AdapterView<?>) app.find("lv_unFinish")).getCount());
			app.tap("每日签到");
			assertEquals("每天签到得10嗨币", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			server.stop();
		}
	}

	/** Taps 设为邀请 on the first user found for name. */
	private static void invite(AppDriver app, String name) throws Exception {
		app.type("et_search", name);
		app.click("ib_search");
		app.expect(name);
		((AdapterView<?>) app.find("lv_dynamic")).getChildAt(0).findViewById(com.lanvaro.R.id.tv_focus).performClick();
		app.settle(1500);
	}

	@Test
	public void setOnesInviter() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = myPage(server, 10003);
			app.tap("我的邀请");
			assertTrue(app.current() instanceof MyInvitationListActivity);
			app.expect("我邀请的人", "(1)", "小岚", "设置我的邀请人");
			app.tap("设置我的邀请人");
			assertTrue(app.current() instanceof InviterUserListActivity);
			app.click("ib_search");
			assertEquals("请输入要搜索的昵称", ShadowToast.getTextOfLatestToast());
			invite(app, "小岚");
			app.until("refused", () -> "设置失败：不能设置你邀请的人为邀请人".equals(ShadowToast.getTextOfLatestToast()));
			invite(app, "DJ阿木");
			app.until("back on 我的邀请", () -> app.current() instanceof MyInvitationListActivity);
			assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
			app.expect("我的邀请人", "DJ阿木", "小岚");
			assertTrue(!app.find("tvSetInviter").isShown());
		} finally {
			server.stop();
		}
	}

	@Test
	public void sendFeedback() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			app.click("btn_more");
			assertTrue(app.current() instanceof MoreActivity);
			app.tap("意见反馈");
			assertTrue(app.current() instanceof ReportIdeaActivity);
			app.click("tv_rightOperation");
			assertEquals("提示：请输入内容！", ShadowToast.getTextOfLatestToast());
			app.type("etReport", "希望能按歌手搜索");
			app.type("report_contact", "xiaolan@example.com");
			app.click("tv_rightOperation");
			assertEquals("感谢您的反馈！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			app.until("kept", () -> server.data.containsKey("feedback"));
			Map<String, Object> kept = FamilyGiftCommands.cast(((List<?>) server.data.get("feedback")).get(0));
			String content = (String) kept.get("Content");
			assertTrue(content, content.startsWith("BUG报告： 希望能按歌手搜索\r param: ") && content.endsWith(";contact:xiaolan@example.com"));
			assertEquals(10001L, kept.get("UserId"));
			app.tap("确定");
			assertTrue(app.current() instanceof MoreActivity);
		} finally {
			server.stop();
		}
	}

	@Test
	public void privilegedUserTalksToHisFans() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = myPage(server, 10002);
			app.tap("特权");
			assertTrue(app.current() instanceof PrivilegeActivity);
			app.expect("特权", "您的级别是12，开启了以下特权，提高级别可以获得更多的特权");
			app.tap("对粉丝说句话");
			ProfileJobTest.answer(app, " ");
			assertEquals("请输入要说的话！", ShadowToast.getTextOfLatestToast());
			ProfileJobTest.answer(app, "今晚十点直播，不见不散");
			app.until("sent", () -> "消息发送成功！".equals(ShadowToast.getTextOfLatestToast()));
			String got = FriendsChatTest.asOtherClient(server, "fetchMessage&UserId=10001&GId=0&ID=");
			assertTrue(got, got.contains("今晚十点直播，不见不散") && got.contains("\"FromUserId\":\"10002\""));
		} finally {
			server.stop();
		}
	}
}
