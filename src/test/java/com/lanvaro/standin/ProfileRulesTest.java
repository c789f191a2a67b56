package com.lanvaro.standin;

import static com.lanvaro.standin.FamilyGiftRulesTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvaro.LhbApplication;
import com.lanvaro.api.IUserApi;
import com.lanvaro.model.InviterList;
import com.lanvaro.model.MyTast;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the profile jobs rest on: UserApiImpl's reading of a user, praise, remark names, the blacklist, reports, tasks, 嗨币 and invitations. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

	private ApiServer server;
	private IUserApi api;

	/** Points the app's API calls at a fresh stand-in, as user 10001. */
	@Before
	public void serve() throws Exception {
		server = ApiServer.start(0);
		SystemProperties p = new SystemProperties();
		p.setApiUrl("http://127.0.0.1:" + server.getPort() + "/api/");
		LhbApplication.getInstance().setProperties(p);
		as(10001);
		api = LhbApplication.getInstance().getUserApi();
	}

	private static void as(int id) {
		User me = new User();
		me.setUserId(id);
		LhbApplication.getInstance().setUser(me);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The stand-in answers cmd with the given JSON from now on. */
	private void answer(String cmd, String json) {
		server.cmds.put(cmd, r -> new ApiServer.P(json).v());
	}

	@Test
	public void aUserIsReadWithWhatTheAskerDidToHim() throws Exception {
		assertEquals(0, api.setMarkName(10001, 10002, "阿木 & 老师"));
		assertEquals(1, api.praising(10001, 10002, 1));
		refused("您已经赞过了", () -> api.praising(10001, 10002, 1));
		assertTrue(api.setIntoBlackList(10001, 10002, 0));
		User amu = api.queryUserInfoById(10002);
		assertEquals("阿木 & 老师 1 true true true 0", amu.getMarkName() + " " + amu.getPraiseCount() + " " + amu.isPraise() + " "
				+ amu.isBlackStatus() + " " + amu.isPrivGrade() + " " + amu.getImages().size());
		assertTrue(api.setIntoBlackList(10001, 10002, 1));
		assertFalse(api.queryUserInfoById(10002).isBlackStatus());
		refused("用户不存在", () -> api.setMarkName(10001, 99999, "谁"));

		User me = api.queryUserInfoById(10001);
		assertFalse(me.isPrivGrade());
		assertTrue("invited by DJ小鱼", me.isInvited());

		// Only 1 counts for IsPraise and PrivGrade and "1" for IsBlacklist; an album entry that can't be read is left out.
		answer("queryUserInfo", "{\"NickName\":\"A\",\"UserPhoneNum\":\"\",\"Interest\":\"\",\"Birthday\":\"\",\"City\":\"\",\"Signing\":\"\",\"HeadPortrait\":\"\","
				+ "\"IsPraise\":2,\"PraiseCount\":3,\"PrivGrade\":2,\"IsBlacklist\":\"yes\",\"InvitingUser\":0,\"MName\":\"\","
				+ "\"UserAlbumList\":[{\"BigImage\":\"b1\",\"SmallImage\":\"s1\",\"ImageState\":\"1\"},{\"BigImage\":\"b2\"}]}");
		User odd = api.queryUserInfoById(10002);
		assertEquals("3 false false false false 1 s1", odd.getPraiseCount() + " " + odd.isPraise() + " " + odd.isPrivGrade() + " " + odd.isBlackStatus()
				+ " " + odd.isInvited() + " " + odd.getImages().size() + " " + odd.getImages().get(0).getSmallImageUrl());
		// A refused praise reads as -1, a refused remark name as its Result.
		answer("Praise", "{\"Result\":-1}");
		answer("SetMarkName", "{\"Result\":-4}");
		assertEquals(-1, api.praising(10001, 10003, 1));
		assertEquals(-4, api.setMarkName(10001, 10003, "鱼"));
	}

	@Test
	public void aReportNamesTheRadioOrTheUser() throws Exception {
		assertTrue(api.reportBadMessage(2002, 10001, 0, 2, "歌单里有广告"));
		assertTrue(api.reportBadMessage(0, 10001, 10002, 1, "头像不雅"));
		List<?> kept = (List<?>) server.data.get("reports");
		Map<String, Object> radio = FamilyGiftCommands.cast(kept.get(0)), user = FamilyGiftCommands.cast(kept.get(1));
		assertEquals("2 2002 歌单里有广告 | 1 10002 头像不雅", radio.get("Type") + " " + radio.get("RadioId") + " " + radio.get("Content") + " | "
				+ user.get("Type") + " " + user.get("TUId") + " " + user.get("Content"));
		refused("电台不存在", () -> api.reportBadMessage(99999, 10001, 0, 2, "x"));
		refused("举报内容为空", () -> api.reportBadMessage(0, 10001, 10002, 1, " "));

		LhbApplication.getInstance().getSystemApi().reportBug("BUG报告： a&b=c +d\r param: x");
		assertEquals("BUG报告： a&b=c +d\r param: x", FamilyGiftCommands.cast(((List<?>) server.data.get("feedback")).get(0)).get("Content"));
	}

	@Test
	public void tasksAndCoinsAreReadAsTheScreensShowThem() throws Exception {
		as(10003);
		ArrayList<MyTast> tasks = api.queryMyTast(10003);
		StringBuilder b = new StringBuilder();
		for (MyTast t : tasks) b.append(t.getTitle()).append(t.isStatus() ? "+" : "-").append(t.getImage()).append(' ');
		assertEquals("完善资料-1 每日签到-2 关注一位DJ+3 上传生活照-4 送出礼物+5 ", b.toString());
		// The app keeps the list; another user's sign-in drops it.
		LhbApplication.getInstance().setMyTastList(tasks);
		LhbApplication.getInstance().afterLogin(new User(), "", "99");
		assertNull(LhbApplication.getInstance().getMyTastList());
		// A task without IsFinish counts as finished; a ledger row without a field ends the list.
		answer("QueryTasks", "{\"ListItems\":[{\"Icon\":\"1\",\"Title\":\"T\",\"Description\":\"\",\"Content\":\"\",\"FinishTime\":\"\"}]}");
		assertTrue(api.queryMyTast(10003).get(0).isStatus());
		answer("QueryUserScoreDetails", "{\"List\":[{\"Title\":\"a\",\"Icon\":\"\",\"Desc\":\"\",\"UpdateTime\":\"\"},{\"Title\":\"b\"}]}");
		assertEquals(1, api.queryUserScoreDetails(10003, 1, 20).size());
	}

	@Test
	public void invitationsAreReadBothWays() throws Exception {
		as(10003);
		InviterList mine = api.queryUserInviter(10003, 10003, 1, 20);
		assertNull(mine.getInviter());
		assertEquals("1 10 小岚 10001", mine.getSize() + " " + mine.getMaxLevel() + " " + mine.getInvitedList().get(0).getNickName() + " " + mine.getInvitedList().get(0).getUserId());
		// DJ阿木 invited her (MyPageJobTest.setOnesInviter names him through the app).
		server.rows("invites").add(ApiServer.map("UserId", 10003, "Inviter", 10002, "JoinTime", ApiServer.now()));
		User inviter = api.queryUserInviter(10003, 10003, 1, 20).getInviter();
		assertEquals("DJ阿木 1 12 true", inviter.getNickName() + " " + inviter.getSex() + " " + inviter.getLevel() + " " + inviter.isOnline());
		as(10002);
		assertEquals("[10003]", api.queryUserInviter(10002, 10002, 1, 20).getInvitedList().stream().map(User::getUserId).toList().toString());
		// An inviter entry that can't be read leaves the list with its size and level only.
		answer("QueryUserInviter", "{\"TotalSize\":2,\"InviteMaxLevel\":5,\"InvitedUser\":{\"UserId\":1,\"NickName\":\"x\",\"HeadPortrait\":\"\"},\"UserList\":[]}");
		InviterList odd = api.queryUserInviter(10002, 10002, 1, 20);
		assertEquals("2 5 true true", odd.getSize() + " " + odd.getMaxLevel() + " " + (odd.getInviter() == null) + " " + (odd.getInvitedList() == null));
	}
}
