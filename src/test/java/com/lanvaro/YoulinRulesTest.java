package com.lanvaro;

import static com.lanvaro.standin.FamilyGiftRulesTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaro.api.BumpApiImpl;
import com.lanvaro.api.IFriendApi;
import com.lanvaro.api.IUserApi;
import com.lanvaro.model.Dynamic;
import com.lanvaro.model.Friend;
import com.lanvaro.model.FriendCategory;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.User;
import com.lanvaro.model.bump.BumpReq;
import com.lanvaro.model.bump.BumpRes;
import com.lanvaro.standin.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * What the 朋友 tab's other users rest on: the friend lists the app asks for by LhbConstant's
 * numbers, the nearby lists and their error, dynamics, 和我有缘 and its details, the user page's
 * album, and a bump's request and feedback, read by the app's own API classes.
 */
@RunWith(RobolectricTestRunner.class)
public class YoulinRulesTest {
	private ApiServer server;
	private LhbApplication app;

	@Before
	public void serve() throws Exception {
		server = ApiServer.start(0);
		SystemProperties p = new SystemProperties();
		p.setApiUrl("http://127.0.0.1:" + server.getPort() + "/api/");
		app = LhbApplication.getInstance();
		app.setProperties(p);
		User me = new User();
		me.setUserId(10001);
		app.setUser(me);
	}

	@After
	public void stop() {
		server.stop();
	}

	private String as(String cmd) throws Exception {
		return FriendsChatTest.asOtherClient(server, cmd);
	}

	private static List<String> names(List<User> users) {
		List<String> out = new ArrayList<>();
		for (User u : users) out.add(u.getNickName() + " " + u.getDistanceStr());
		return out;
	}

	/** The app's position, reported as the adverts are asked for. */
	private void locate() throws Exception {
		app.getLocation().setLatitude(39.9);
		app.getLocation().setLongitude(116.4);
		app.getSystemApi().queryAdvs(10001);
	}

	@Test
	public void friendListsByTheAppsNumbersAndTheNearbyLists() throws Exception {
		IFriendApi api = app.getFriendApi();
		as("follow&UserId=10001&FId=10003&action=5");
		// 特别关心, the 朋友 tab's first row, lists the specially cared for, and its count comes as Type 15
		assertEquals(List.of("DJ小鱼 ?km"), names(api.queryFriends(10001, 10001, 0, LhbConstant.FRIEND_TYPE[0], 1, 20)));
		String special = null;
		for (FriendCategory c : api.queryFriendCategory(10001, 2)) special = c.getType() == 15 ? c.getNum() : special;
		assertEquals("1", special);
		// 我的粉丝 (row 2) as PersonInfoActivity_new opens a fan list; 有邻's 15 is the recent visitors
		assertEquals(List.of("DJ小鱼 ?km"), names(api.queryFriends(10001, 10001, 0, LhbConstant.FRIEND_TYPE[2], 1, 20)));
		assertEquals(List.of("DJ小鱼 ?km", "DJ阿木 ?km"), names(api.queryFriends(10001, 10001, 0, 15, 1, 20)));

		refused("还没有获取到你的位置，请稍后再试", () -> api.queryFriends(10001, 10001, 0, 1, 1, 20));
		locate();
		ArrayList<User> near = api.queryFriends(10001, 10001, 0, 1, 1, 20);
		assertEquals(List.of("DJ阿木 1km", "DJ小鱼 1067km"), names(near));
		assertEquals("上传 上传了野火的《不熄的灯》", near.get(0).getUserAction().getTypeName() + " " + near.get(0).getUserAction().getContent());

		as("UserLFSetting&UserId=10003&LF=1");
		assertEquals("a user who hides is not near", List.of("DJ阿木 1km"), names(api.queryFriends(10001, 10001, 0, 1, 1, 20)));
		assertEquals(List.of("DJ小鱼 位置保密"), names(api.queryFriends(10001, 10001, 0, 13, 1, 20)));
		assertTrue(app.getUserApi().settingLocation(1));
		assertEquals("nobody near DJ阿木 shows", List.of(), names(api.queryFriends(10002, 10002, 0, 1, 1, 20)));
	}

	@Test
	public void dynamicsAsUsersActAndWhatTwoUsersShare() throws Exception {
		as("follow&UserId=10001&FId=10003&action=2");
		as("sentMessage&FromUserId=10001&ToUserId=10002&MsgType=1&Content=hi&Extended=" + URLEncoder.encode("30011_~-午夜公路_~-铁轨乐队_~-hi_~-10001_~-小岚_~-2002", "UTF-8"));
		as("UserGroupMgr&UserId=10001&GId=501&TUId=10001&Action=1");
		as("UserGroupMgr&UserId=10002&GId=501&TUId=10001&Action=2");
		IUserApi api = app.getUserApi();
		List<String> mine = new ArrayList<>();
		for (Dynamic d : api.queryDynamicByUserId(10002, 10001, 1, 20))
			mine.add(d.getActionName() + " " + d.getActionDesc() + " " + d.getToTitle() + " " + d.getActionType() + " " + d.getToUserSex() + " " + d.getIsFollowed());
		assertEquals(List.of("家族 加入了家族摇滚部落 DJ阿木 1 1 false", "送歌 送了一首铁轨乐队的《午夜公路》给DJ阿木 DJ阿木 1 1 false", "关注 关注了DJ小鱼 DJ小鱼 1 0 false"), mine);

		// the 动态 tab: the followed users', an action to the asker marked, a radio's by its DJ
		ArrayList<Dynamic> followed = api.queryFriendDynamic(10001, 1, 20);
		assertEquals(2, followed.size());
		assertEquals("DJ小鱼 关注了小岚 1 true", followed.get(0).getUserName() + " " + followed.get(0).getActionDesc() + " " + followed.get(0).getToType() + " " + followed.get(0).getIsFollowed());
		assertEquals("摇滚不眠夜 DJ阿木 2002 2 0", followed.get(1).getToTitle() + " " + followed.get(1).getToSunTitle() + " " + followed.get(1).getToId() + " " + followed.get(1).getActionType() + " " + followed.get(1).getToType());
		assertEquals(5, api.queryAllDynamic(10001, 1, 20).size());

		// 和我有缘 and its details, from what the two listened to, shared and threw away
		as("actionFeedback&UserId=10001&TrackId=30031&Action=1");
		IFriendApi friends = app.getFriendApi();
		ArrayList<Friend> near = friends.queryYoulinFriends(10001, 1, 20);
		assertEquals("DJ阿木 3 都听过《午夜公路》 true", near.get(0).getUser().getNickName() + " " + near.get(0).getStar() + " " + near.get(0).getTitle() + " " + near.get(0).isOnline());
		assertEquals("DJ小鱼 2 都分享过《南方的雨》", near.get(1).getUser().getNickName() + " " + near.get(1).getStar() + " " + near.get(1).getTitle());
		Friend her = friends.queryFriendDetail(10001, 10003);
		assertEquals("0 0 1 1", her.getFavNum() + " " + her.getListenNum() + " " + her.getShareNum() + " " + her.getTrashNum());
		refused("用户不存在", () -> friends.queryFriendDetail(10001, 99999));
	}

	@Test
	public void aUsersPageAndABumpOfTwoPhones() throws Exception {
		User amu = app.getUserApi().queryUserInfoById(10002);
		assertTrue("followed", amu.isFollowed());
		assertEquals("a user without photos has an empty album", 0, amu.getImages().size());
		assertEquals("no position of mine yet", -1, amu.getDistance());

		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/Login?IMSI=bump-test").openConnection(Proxy.NO_PROXY);
		assertEquals(200, c.getResponseCode());
		app.setSessionId(c.getHeaderField("Set-Cookie"));
		app.getLocation().setLatitude(39.9);
		app.getLocation().setLongitude(116.4);
		BumpReq req = new BumpReq();
		req.setCellId(0);
		req.setClientIP("");
		req.setWifiAPMac("");
		// two phones bump (YoulinJobTest shows the match); this one takes the other's song
		Thread other = new Thread(() -> {
			try {
				as("bumpReq&UserId=10002&Y=39.9001&X=116.4001&cellId=0&wifiApMac=&radioId=2002&musicId=30011&musicName=" + URLEncoder.encode("午夜公路", "UTF-8") + "&singer=&imageUrl=");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		other.start();
		BumpRes res = new BumpApiImpl().requestBump(req);
		other.join();
		res.getCandidate()[0].agree();
		new BumpApiImpl().feedback(res);
		assertTrue(as("fetchMessage&UserId=10002&GId=0&ID=").contains("小岚碰一碰收下了你的《午夜公路》"));
	}
}
