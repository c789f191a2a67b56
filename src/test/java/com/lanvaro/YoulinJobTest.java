package com.lanvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;

import android.view.View;
import android.widget.AdapterView;

import com.lanvaro.activity.BumpActivity;
import com.lanvaro.activity.FriendDetailActivity;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.LhbTabActivity;
import com.lanvaro.activity.YoulinFriendActivity;
import com.lanvaro.activity.PersoninfoDynamicActivity;
import com.lanvaro.activity.SettingActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.SimpleFriendListActivity;
import com.lanvaro.mediaplayer.IPlayerEngine;
import com.lanvaro.standin.ApiServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** The 朋友 tab's other users: the follow state on a user's page, 有邻's lists, dynamics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class YoulinJobTest {
	/** The phone's position (the location stand-in's), known from the application's start. */
	@BeforeClass
	public static void locate() {
		System.setProperty("baidu.location", "39.9,116.4");
	}
	private ApiServer server;
	private AppDriver app;

	private void start() throws Exception {
		server = AppDriver.serve();
		app = new AppDriver();
		app.launch(true);
		((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
		app.settle(1500);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aFollowedUsersPageSaysSoAndATapUnfollows() throws Exception {
		start();
		app.click("myFriendtab");
		app.pick("lv_friend", 1);
		app.expect("我关注的人", "DJ阿木");
		app.pick("lv_dynamic", 0);
		assertTrue(app.current() instanceof PersonInfoActivity_new);
		app.expect("DJ阿木", "已关注", "关心", "拉黑");

		app.click("tv_focus");
		app.expect("+关注");
		app.until("unfollowed", () -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse("not followed any more", FriendsChatTest.asOtherClient(server, "FriendPart&UserId=10001&Sort=16").contains("DJ阿木"));
	}

	/** Opens row k of 有邻's list and waits for the list it opens to show the texts. */
	private List<String> youlin(int k, String... texts) throws Exception {
		app.pick("lv_youlin", k);
		assertTrue(app.current() instanceof SimpleFriendListActivity);
		app.expect(texts);
		List<String> t = app.texts();
		app.back();
		return t;
	}

	@Test
	public void neighboursByPlaceAgeAndInterestsAndRecentVisitors() throws Exception {
		start();
		app.click("youlintab");
		app.expect("附近的人", "同城的人", "同龄的人", "同好的人", "最近来访", "碰一碰");

		List<String> near = youlin(0, "附近的人", "DJ阿木", "(1km)", "DJ小鱼", "(1067km)");
		assertTrue("nearest first: " + near, near.indexOf("DJ阿木") < near.indexOf("DJ小鱼"));
		assertFalse(youlin(2, "同龄的人", "DJ小鱼", "签名：节拍停不下来").contains("DJ阿木"));
		assertFalse(youlin(3, "同好的人", "DJ阿木", "签名：夜里的摇滚").contains("DJ小鱼"));
		List<String> visitors = youlin(4, "最近来访", "DJ阿木", "DJ小鱼");
		assertTrue("latest first: " + visitors, visitors.indexOf("DJ小鱼") < visitors.indexOf("DJ阿木"));
	}

	/** Taps the view idName of the list row that shows text. */
	private void tapInRow(String text, String idName) throws Exception {
		View v;
		List<View> found = new ArrayList<>();
		app.current().getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		for (v = found.get(0); !(v.getParent() instanceof AdapterView); ) v = (View) v.getParent();
		v.findViewById(app.app().getResources().getIdentifier(idName, "id", app.app().getPackageName())).performClick();
		app.settle(1500);
	}

	@Test
	public void dynamicsOfFollowedUsersOfEveryoneAndOfOneUser() throws Exception {
		start();
		app.click("dynamictab");
		app.expect("【上传】", "上传了野火的《不熄的灯》", "DJ阿木(1km)", "摇滚不眠夜");
		assertFalse("only the followed users'", app.texts().contains("DJ小鱼(1067km)"));

		app.click("tv_rightOperation");
		assertTrue(app.current() instanceof PersoninfoDynamicActivity);
		app.expect("【关注】", "关注了小岚", "DJ小鱼(1067km)", "【上传】", "DJ阿木(1km)");
		tapInRow("DJ小鱼(1067km)", "tv_focus");
		app.until("followed", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		tapInRow("DJ小鱼(1067km)", "iv_person");
		assertTrue(app.current() instanceof PersonInfoActivity_new);
		app.expect("DJ小鱼", "已关注", "1", "动态");

		app.click("ll_myDynamic");
		assertTrue(app.current() instanceof PersoninfoDynamicActivity);
		app.expect("动态", "关注了小岚", "DJ小鱼(1067km)");
		assertFalse("hers alone", app.texts().contains("DJ阿木(1km)"));
	}

	@Test
	public void aFailedRefreshOfTheDynamicsKeepsTheirRows() throws Exception {
		start();
		app.click("dynamictab");
		app.expect("上传了野火的《不熄的灯》", "DJ阿木(1km)");

		server.stop();
		// a pull down from the top of the list
		app.pull("pull_list_dynamic", 100, 300, 600);
		app.until("refused", () -> "你的网络不给力，请稍后再试！".equals(ShadowToast.getTextOfLatestToast())
				&& app.texts().stream().noneMatch(t -> t.startsWith("正在刷新")));
		app.expect("上传了野火的《不熄的灯》", "DJ阿木(1km)");
		assertTrue("the list can be pulled again", app.find("pull_list_dynamic").isShown());
	}

	/** Opens 和我有缘 from the third advert. */
	private void youlinFriends() throws Exception {
		app = new AppDriver();
		app.launch(true);
		app.until("the adverts", () -> ((AdapterView<?>) app.find("gallery")).getCount() == 3);
		app.pick("gallery", 2);
		assertTrue(app.current() instanceof YoulinFriendActivity);
	}

	@Test
	public void aFriendsDetailsFromTheAdvert() throws Exception {
		server = AppDriver.serve();
		server.user(10002).put("UserPhoneNum", "13900001234");
		youlinFriends();
		app.expect("和我有缘", "DJ阿木", "都听过《午夜公路》", "1km", "DJ小鱼", "都分享过《南方的雨》", "1067km");
		List<String> t = app.texts();
		assertTrue("most in common first: " + t, t.indexOf("DJ阿木") < t.indexOf("DJ小鱼"));

		tapInRow("DJ阿木", "llFriendTextLayout");
		assertTrue(app.current() instanceof FriendDetailActivity);
		assertEquals("the friend's number goes on with her details", "13900001234", app.current().getIntent().getStringExtra("FriendMobileNumber"));
		app.expect("缘分解码", "小岚", "DJ阿木", "都听过《午夜公路》", "您和TA收听了2首相同的歌曲");
		// each count beside its hearts, and again as a line of its own when above 0
		assertEquals(2, Collections.frequency(app.texts(), "您和TA收听了2首相同的歌曲"));
		assertEquals(1, Collections.frequency(app.texts(), "您和TA分享了0首相同的歌曲"));
	}

	@Test
	public void aFriendsDetailsWithoutTheServerShowWhatTheListGave() throws Exception {
		server = AppDriver.serve();
		youlinFriends();
		app.expect("DJ阿木", "都听过《午夜公路》");

		server.stop();
		tapInRow("DJ阿木", "llFriendTextLayout");
		assertTrue(app.current() instanceof FriendDetailActivity);
		app.until("refused", () -> "失败:你的网络不给力，请稍后再试!".equals(ShadowToast.getTextOfLatestToast()));
		app.expect("缘分解码", "小岚", "DJ阿木", "都听过《午夜公路》");
	}

	@Test
	public void aBumpWithASecondPhoneSharesItsSong() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		start();
		app.runServices();
		app.click("youlintab");
		app.pick("lv_youlin", 5);
		assertTrue(app.current() instanceof BumpActivity);

		// the second phone: DJ阿木's, beside this one and playing 午夜公路, bumps once this phone's bump reached the server
		String[] second = new String[1];
		Thread other = new Thread(() -> {
			try {
				second[0] = FriendsChatTest.asOtherClient(server, "bumpReq&UserId=10002&Y=39.9002&X=116.4002&cellId=0&wifiApMac=&clientIp=&radioId=2002"
						+ "&musicId=30011&musicName=" + URLEncoder.encode("午夜公路", "UTF-8") + "&singer=" + URLEncoder.encode("铁轨乐队", "UTF-8")
						+ "&imageUrl=&endTime=" + System.currentTimeMillis());
			} catch (Exception e) {
				second[0] = e.toString();
			}
		});
		Map<String, Function<Object, Object>> cmds = ReflectionHelpers.getField(server, "cmds");
		Function<Object, Object> bump = cmds.get("bumpReq");
		cmds.put("bumpReq", r -> {
			if (other.getState() == Thread.State.NEW) {
				other.start();
			}
			return bump.apply(r);
		});
		// the knock of two phones on the device's accelerometer: the x axis jumps by 20 m/s2 and back, 20 ms apart
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf(manager);
		for (int t = 0; t < 3; t++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
					.setTimestamp(t * 20_000_000L).setValues(new float[] {t == 1 ? 20 : 0, 0, 9.8f}).build());
		}
		app.expect("DJ阿木", "正在听: 午夜公路", "距离你:<1km");
		other.join();
		assertTrue(second[0], new JSONObject(second[0]).getJSONArray("cand").getJSONObject(0).getString("nick").equals("小岚"));

		app.click("ivPeople1Play");
		app.until("the shared song plays", () -> {
			IPlayerEngine e = LhbApplication.getInstance().getPlayerEngineInterface();
			return app.current() instanceof LhbPlayerActivity && e.isPlaying() && "午夜公路".equals(e.getPlayList().getSelectedTrack().getTitle());
		});
	}

	@Test
	public void hidingMyLocationLeavesMeOutOfOthersNearbyList() throws Exception {
		server = AppDriver.serve();
		app = new AppDriver();
		app.launch(true);
		String near = "FriendPart&UserId=10002&Sort=1";
		assertTrue(FriendsChatTest.asOtherClient(server, near).contains("\"NickName\":\"小岚\""));
		app.click("btn_more");
		app.tap("设置");
		assertTrue(app.current() instanceof SettingActivity);
		CheckBoxPreference box = (CheckBoxPreference) ((SettingActivity) app.current()).findPreference("location_setting");
		assertFalse(box.isChecked());

		app.tap("隐藏我的位置");
		app.until("saved", () -> "设置成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(box.isChecked());
		assertFalse("left out of the nearby list", FriendsChatTest.asOtherClient(server, near).contains("\"NickName\":\"小岚\""));

		// without the server the change fails, and the box goes back
		server.stop();
		app.tap("隐藏我的位置");
		app.until("refused", () -> "网络不给力，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
		app.until("the box back", box::isChecked);
	}
}
