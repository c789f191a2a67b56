package com.lanvaro.standin;

import static com.lanvaro.standin.FamilyGiftRulesTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.model.HotRadio;
import com.lanvaro.model.Label;
import com.lanvaro.model.SyncOperationRecord;
import com.lanvaro.model.TopRadio;
import com.lanvaro.model.UserRank;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * What the rankings, comments, flowers, the week's rank, song reports and play lists rest on: the
 * app's radio and user APIs and JsonPaser's readers against the stand-in's rules.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ListenerRulesTest {

	private ApiServer server;
	private LhbApplication lhb;

	/** The stand-in, with the app signed in as 小岚 (the first device to log in takes her). */
	@Before
	public void serve() throws Exception {
		server = AppDriver.serve();
		lhb = LhbApplication.getInstance();
		lhb.setProperties(lhb.getSystemApi().querySystemProperties(0));
		lhb.getUserApi().login("imsi-rules");
	}

	@After
	public void stop() {
		server.stop();
	}

	private static List<String> titles(List<TopRadio> l) {
		List<String> out = new ArrayList<>();
		for (TopRadio t : l) out.add(t.getValue3() + " " + t.getValue1());
		return out;
	}

	@Test
	public void rankingsFollowFlowersAndTopListRowsAreReadLeniently() throws Exception {
		ArrayList<HotRadio> menu = lhb.getRadioApi().queryHotRadioMenu(10001);
		assertEquals(4, menu.size());
		assertEquals("鲜花榜 3 2", menu.get(2).getRadioTitle() + " " + menu.get(2).getTypeId() + " " + menu.get(2).getTargetType());
		assertEquals("DJs", 1, menu.get(3).getTargetType());

		String[] sent = lhb.getPersonalRadioApi().actionFeedback(10001, 2004, 1, 0, 0);
		assertEquals("Top, Down, AddExp, SendMsg, UserScore, Flowers, Eggs", Arrays.asList("1", "0", "1", "送花成功", "200", "4", "0"), Arrays.asList(sent));
		lhb.getPersonalRadioApi().actionFeedback(10001, 2003, 1, 0, 0);
		lhb.getPersonalRadioApi().actionFeedback(10001, 2004, 1, 0, 0);
		assertEquals(Arrays.asList("电子节拍 2", "民谣小酒馆 1", "清晨咖啡馆 0"), titles(lhb.getRadioApi().queryRadioTopList(10001, 3, 1, 17)).subList(0, 3));
		assertEquals("a second page past the five radios", 0, lhb.getRadioApi().queryRadioTopList(10001, 3, 2, 17).size());
		ArrayList<TopRadio> djs = lhb.getRadioApi().queryRadioTopList(10001, 4, 1, 17);
		assertEquals("the DJs by their radios' listeners", Arrays.asList("DJ阿木 2140", "DJ小鱼 1610", "小岚 36"), titles(djs));
		assertEquals(10002, djs.get(0).getUserId());
		refused("榜单不存在", () -> lhb.getRadioApi().queryRadioTopList(10001, 9, 1, 17));

		// a row with a bad VIP stays, and only IsOnline 1 is online
		ArrayList<TopRadio> rows = JsonPaser.parseTopRadio(new JSONArray("[{\"RadioId\":\"7\",\"Val3\":\"a\",\"VIP\":\"x\",\"IsOnline\":2},{\"RadioId\":\"x\"},{\"UserId\":\"8\",\"IsOnline\":1,\"VIP\":\"3\"}]"));
		assertEquals(2, rows.size());
		assertEquals("7 a 0 0", rows.get(0).getRadioId() + " " + rows.get(0).getValue3() + " " + rows.get(0).getVip() + " " + rows.get(0).getOnline());
		assertEquals("8 3 1", rows.get(1).getUserId() + " " + rows.get(1).getVip() + " " + rows.get(1).getOnline());
	}

	private String comment(int radio, String content) throws Exception {
		return HttpRequest.HttpRequest4String("share.do?cmd=Comment&", "Type=1&Id=" + radio + "&Content=" + URLEncoder.encode(content), false);
	}

	@Test
	public void commentsKeepTheirMentionAndOnlyTheWriterDeletesThem() throws Exception {
		assertEquals(0, new JSONObject(comment(2002, "{\"msg\":\"@DJ阿木 再来一首\",\"at\":[{\"userid\":10002,\"nickname\":\"DJ阿木\"}]}")).getInt("result"));

		ArrayList<HashMap<String, Object>> list = lhb.getRadioApi().getCommentsById(10001, 2002, 1, 1, 20);
		assertEquals(2, list.size());
		HashMap<String, Object> mine = list.get(0);
		assertEquals("latest first", "@DJ阿木 再来一首", mine.get("Content"));
		assertEquals("10001 10002 DJ阿木", mine.get("commentuserid") + " " + mine.get("atUserId") + " " + mine.get("atNickname"));
		assertEquals("gone", mine.get("propImg"));
		assertFalse("no mention", list.get(1).containsKey("atUserId"));

		refused("只能删除自己的评论", () -> lhb.getRadioApi().deleteComment((Integer) list.get(1).get("commentid")));
		assertTrue(lhb.getRadioApi().deleteComment((Integer) mine.get("commentid")));
		assertEquals(1, lhb.getRadioApi().getCommentsById(10001, 2002, 1, 1, 20).size());
	}

	private static String rank(UserRank u) {
		return u.getNickName() + " " + u.getRank() + " " + u.getRankScore();
	}

	@Test
	public void theWeeksRankHoldsTheUserFirstThenWhomSheFollowsBestFirst() throws Exception {
		ArrayList<UserRank> ranks = lhb.getUserApi().queryGameRank(10001, 1);
		assertEquals(Arrays.asList("小岚 2 150", "DJ阿木 1 320", "小岚 2 150"), Arrays.asList(rank(ranks.get(0)), rank(ranks.get(1)), rank(ranks.get(2))));
		assertEquals(3, ranks.size());

		server.rows("follows").add(ApiServer.map("From", 10001, "To", 10003, "Special", 0));
		server.rows("rockScores").clear();
		ranks = lhb.getUserApi().queryGameRank(10001, 1);
		assertEquals("without a score this week she has no place", "小岚 0 0", rank(ranks.get(0)));
		assertEquals(4, ranks.size());
	}

	@Test
	public void aSongReportNeedsItsNameAndAFailedTagRemovalIsKeptToRetry() throws Exception {
		assertFalse(lhb.getPersonalRadioApi().feedbackNoSongsSearch(10001, "星环", " ", "搜不到"));
		assertTrue(lhb.getPersonalRadioApi().feedbackNoSongsSearch(10001, "星环", "夜航", ""));
		assertEquals(1, server.rows("songReports").size());

		assertTrue(lhb.getUserApi().removeMusicTag(new int[] {-3, 30011}, new String[] {"跑步", "跑步"}, new int[] {1, 1}));
		assertTrue(lhb.getDatabaseInterface().queryClientLabelFailOperations().isEmpty());
		assertFalse(lhb.getUserApi().removeMusicTag(new int[] {30011}, new String[] {""}, new int[] {2}));
		List<SyncOperationRecord<Label>> retry = lhb.getDatabaseInterface().queryClientLabelFailOperations();
		assertEquals(1, retry.size());
		assertEquals("delete", retry.get(0).getOperation());
	}
}
