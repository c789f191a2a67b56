package com.lanvaro.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.ChannelAddMusicActivity;
import com.lanvaro.activity.ChannelEditActivity;
import com.lanvaro.activity.ChannelEditImageActivity;
import com.lanvaro.activity.ChannelPickMusicActivity;
import com.lanvaro.activity.ChannelPublishConfirmActivity;
import com.lanvaro.activity.ChannelPublishSuccessActivity;
import com.lanvaro.activity.LoginActivity;
import com.lanvaro.activity.SimpleRadioListActivity;
import com.lanvaro.api.IPersonalRadioApi;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.User;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.standin.FamilyOwnerJobTest;
import com.lanvaro.util.JsonPaser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** What own channels rest on: the radio API's answers, the edit and publish screens' checks, the edit list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelRulesTest {

	private ApiServer server;

	private LhbApplication app() {
		return LhbApplication.getInstance();
	}

	/** Properties and a QQ sign-in, as WelcomeActivity does at the start. */
	private IPersonalRadioApi signIn(String qqId) throws Exception {
		server = AppDriver.serve();
		app().setProperties(app().getSystemApi().querySystemProperties(0));
		app().getDatabaseInterface().addSetting("otherCountId", qqId);
		app().getDatabaseInterface().addSetting("otherCountType", "3");
		app().setUser(app().getUserApi().login2(qqId, "3", app().getImsi(), 1));
		return app().getPersonalRadioApi();
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private static PlayListItem track(int id, String title) {
		PlayListItem i = new PlayListItem();
		i.setTrackId(id);
		i.setTitle(title);
		return i;
	}

	private static RadioInfo radio(String title, int... trackIds) {
		RadioInfo r = new RadioInfo();
		r.setTitle(title);
		PlayList pl = new PlayList();
		for (int id : trackIds) {
			pl.addItem(track(id, ""));
		}
		r.setPlayList(pl);
		return r;
	}

	/** Runs the main looper and the app's threads until the condition holds (at most 10 s). */
	private static void until(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	@Test
	public void publishedRadioComesBackThroughTheApiAndAnEditKeepsItsId() throws Exception {
		IPersonalRadioApi api = signIn("qq-rules-api");
		int me = app().getUserId();
		RadioInfo r = radio("夜航电台", 30033, 30011);
		r.setInfo("睡前听");
		r.setPermission(9);
		r.setPlaymode(2);
		int id = api.PublishRadio(me, r);
		assertTrue(id > 0);

		ArrayList<RadioInfo> mine = api.queryRadioListByUser(me, me, 1, 50);
		assertEquals(1, mine.size());
		assertEquals(id, mine.get(0).getRadioId());
		assertEquals("夜航电台", mine.get(0).getTitle());
		assertEquals("private radio", 9, mine.get(0).getPermission());
		assertEquals(2, mine.get(0).getRadioTotalSize());

		RadioInfo got = api.queryRadioInfo(me, id, 1, 1, 50);
		assertEquals(2, got.getPlaymode());
		assertEquals("睡前听", got.getInfo());
		assertEquals("夜航", got.getPlayList().getTrack(0).getTitle());
		assertEquals("午夜公路", got.getPlayList().getTrack(1).getTitle());
		assertEquals(2, got.getOldPlayListSize());

		got.getPlayList().getItems().remove(0);
		got.setTitle("夜航电台二");
		assertEquals(id, api.PublishRadio(me, got));
		assertEquals("夜航电台二", api.queryRadioListByUser(me, me, 1, 50).get(0).getTitle());

		assertEquals(0, api.removeRadio(me, id));
		assertEquals(0, api.queryRadioListByUser(me, me, 1, 50).size());
	}

	@Test
	public void publishScreenReloadsTheSizesOfAStaleChannelSoTheNextTapPublishes() throws Exception {
		IPersonalRadioApi api = signIn("qq-rules-confirm");
		int me = app().getUserId();
		int id = api.PublishRadio(me, radio("清晨", 30001, 30002));
		RadioInfo editing = api.queryRadioInfo(me, id, 1, 1, 50);
		RadioInfo other = api.queryRadioInfo(me, id, 1, 1, 50);
		other.getPlayList().addItem(track(30003, ""));
		api.PublishRadio(me, other); // changed elsewhere: now 3 songs
		editing.setTitle("清晨小站");
		app().setTempRadioInfo(editing);

		Activity confirm = Robolectric.buildActivity(ChannelPublishConfirmActivity.class,
				new Intent(app(), ChannelPublishConfirmActivity.class)).setup().get();
		confirm.findViewById(R.id.tv_save).performClick();
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("发送不成功，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals("sizes reloaded", 3, app().getTempRadioInfo().getOldPlayListSize());
		assertEquals("清晨", api.queryRadioInfo(me, id, 1, 1, 50).getTitle());

		confirm.findViewById(R.id.tv_save).performClick();
		until(() -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(ChannelPublishSuccessActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		RadioInfo published = api.queryRadioInfo(me, id, 1, 1, 50);
		assertEquals("清晨小站", published.getTitle());
		assertEquals(2, published.getPlayList().getSize());
	}

	@Test
	public void editScreenWantsSongsAndAnOwnTitleAndSendsGuestsToLogin() throws Exception {
		app().getDatabaseInterface().addSetting("otherCountType", "");
		Activity edit = Robolectric.buildActivity(ChannelEditActivity.class,
				new Intent(app(), ChannelEditActivity.class)).setup().get();
		edit.findViewById(R.id.ll_publish).performClick();
		assertEquals("您的歌单还没有歌曲哦，可以点击'歌单'按钮添加", ShadowToast.getTextOfLatestToast());

		RadioInfo temp = app().getTempRadioInfo();
		PlayList pl = new PlayList();
		pl.addItem(track(30001, "晨光"));
		temp.setPlayList(pl);
		temp.setTitle("默认频道3");
		edit.findViewById(R.id.ll_publish).performClick();
		assertEquals("频道名不能以‘默认频道’开头，请换个名字吧", ShadowToast.getTextOfLatestToast());

		temp.setPermission(9); // a private channel may keep the default name
		edit.findViewById(R.id.ll_publish).performClick();
		until(() -> ShadowToast.showedToast("请先登录"));
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		temp.setTitle("晨光");
		temp.setPermission(0);
		app().getDatabaseInterface().addSetting("otherCountType", "3");
		edit.findViewById(R.id.ll_publish).performClick();
		assertEquals(ChannelPublishConfirmActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	/** The shown row k of the song list screen, after the layout has run. */
	private static View row(Activity pick, int k) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) pick.findViewById(R.id.lv_addedcontent)).getChildAt(k);
	}

	/** The song list screen of two songs, opened from the edit screen's 歌单 button. */
	private Activity songListOfTwo() {
		app().addToEditChannelPlayList(track(30001, "晨光"));
		app().addToEditChannelPlayList(track(30002, "热拿铁"));
		Activity edit = Robolectric.buildActivity(ChannelEditActivity.class,
				new Intent(app(), ChannelEditActivity.class)).setup().get();
		edit.findViewById(R.id.ll_addSong).performClick();
		return Robolectric.buildActivity(ChannelPickMusicActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
	}

	@Test
	public void backAfterDeletingASongAsksToSaveAndKeepsTheSongList() {
		Activity pick = songListOfTwo();
		row(pick, 1).findViewById(R.id.ibToOperate).performClick();
		row(pick, 1).findViewById(R.id.ibDeleteMusic).performClick();

		long t = SystemClock.uptimeMillis();
		pick.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		assertEquals("是否保存已做的修改？", shadowOf(ask).getMessage());
		assertTrue(ask.isShowing());
		assertFalse("the song list stays under the prompt", pick.isFinishing());
	}

	@Test
	public void firstSongsAddButtonAddsAfterIt() {
		Activity pick = songListOfTwo();
		row(pick, 0).findViewById(R.id.ibToOperate).performClick();
		row(pick, 0).findViewById(R.id.ibToSearchAddMusic).performClick();
		Intent add = shadowOf(app()).getNextStartedActivity();
		assertEquals(ChannelAddMusicActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("inserted after song 01", 1, add.getIntExtra("insertPosition", -1));
	}

	@Test
	public void otherChannelsListLeavesByTheBackViewWhenNothingWasEdited() throws Exception {
		server = AppDriver.serve();
		Activity add = Robolectric.buildActivity(ChannelAddMusicActivity.class,
				new Intent(app(), ChannelAddMusicActivity.class)).setup().get();
		add.findViewById(R.id.rl_otherRadio).performClick();
		Activity list = Robolectric.buildActivity(SimpleRadioListActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		until(() -> list.findViewById(R.id.loadDataProgressBar).getVisibility() == View.GONE);
		list.findViewById(R.id.iv_back).performClick();
		assertTrue("the list closes", list.isFinishing());
	}

	@Test
	public void imageSavedWithItsUploadUnfinishedLeavesTheChannelEditedSoBackAsksToDropIt() throws Exception {
		signIn("qq-rules-images");
		CountDownLatch uploaded = new CountDownLatch(1);
		FamilyOwnerJobTest.holdBack(server, "UpFile3", new CountDownLatch(1), uploaded);
		try {
			Activity edit = Robolectric.buildActivity(ChannelEditActivity.class,
					new Intent(app(), ChannelEditActivity.class)).setup().get();
			edit.findViewById(R.id.ll_addImage).performClick();
			Activity images = Robolectric.buildActivity(ChannelEditImageActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			((GridView) images.findViewById(R.id.gv_selectedimages)).getChildAt(0).performClick(); // the add tile
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
			// The system's gallery hands back a picture, and its crop writes it where the app asks.
			IntentForResult pick = shadowOf(images).getNextStartedActivityForResult();
			shadowOf(images).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
			IntentForResult crop = shadowOf(images).getNextStartedActivityForResult();
			try (FileOutputStream out = new FileOutputStream(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
				Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			shadowOf(images).receiveResult(crop.intent, Activity.RESULT_OK, null);

			images.findViewById(R.id.tv_rightOperation).performClick(); // 保存, the upload still going
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("您还有图片没有上传完毕，确定要现在回到频道预览吗？(未上传完毕的图片将不作保存)", shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 是
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(images.isFinishing());

			long t = SystemClock.uptimeMillis();
			edit.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
			assertEquals("放弃正在编辑的的频道？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(edit.isFinishing());
		} finally {
			uploaded.countDown();
		}
	}

	@Test
	public void favouritesListShowsTheRadioTheSignedInUserKeeps() throws Exception {
		IPersonalRadioApi api = signIn("qq-rules-favs");
		api.addRadioFav(app().getUserId(), 2003); // 民谣小酒馆, kept from the player as its 收藏 does
		Activity list = Robolectric.buildActivity(SimpleRadioListActivity.class, new Intent(app(), SimpleRadioListActivity.class)
				.putExtra("title", "收藏的频道").putExtra("type", 2)).setup().get();
		until(() -> list.findViewById(R.id.loadDataProgressBar).getVisibility() == View.GONE);
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) list.findViewById(R.id.lv_radio);
		assertEquals(1, rows.getCount());
		assertEquals("民谣小酒馆", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void editListInsertsWithinBoundsSavesRestoresAndClears() {
		LhbApplication a = app();
		PlayListItem x = track(1, "x"), y = track(2, "y"), z = track(3, "z"), w = track(4, "w");
		a.addToEditChannelPlayList(x);
		a.addToEditChannelPlayList(y, -2);
		a.addToEditChannelPlayList(z, 7);
		a.addToEditChannelPlayList(w, 1);
		assertEquals(List.of(y, w, x, z), a.getEditChannelPlayList());

		a.getTempRadioInfo().setTitle("自选");
		a.copyPlayListToTempRadioInfo(); // 保存
		a.removeFromEditChannelPlayList(0);
		a.removeFromEditChannelPlayList(x);
		assertEquals(List.of(w, z), a.getEditChannelPlayList());
		a.copyTempRadioToEditChannelPlayList(); // 返回 without saving: the saved list comes back
		assertEquals(List.of(y, w, x, z), a.getEditChannelPlayList());
		assertEquals(4, a.getTempRadioInfo().getPlayList().getSize());

		a.clearTempEditRadioData();
		assertNull(a.getEditChannelPlayList());
		assertNull(a.getTempRadioInfo().getTitle());

		User u = new User();
		a.setUser(u);
		int[][] levelToLimit = {{3, 30}, {15, 30}, {16, 35}, {19, 50}, {25, 50}};
		for (int[] l : levelToLimit) {
			u.setLevel(l[0]);
			assertEquals("level " + l[0], l[1], a.getRadioAddMusicLimit());
		}
	}

	@Test
	public void radioIsSentByTrackIds() throws Exception {
		RadioInfo r = radio("两首", 30001, 30002);
		r.getPlayList().getTrack(0).setTitle("晨光");
		JSONObject sent = new JSONObject(JsonPaser.toJSONString(r));
		assertEquals("[{\"TrackId\":30001},{\"TrackId\":30002}]", sent.getJSONArray("PlayList").toString());
		assertEquals(0, sent.getJSONArray("ImageList").length());
		assertEquals("两首", sent.getString("Title"));
	}
}
