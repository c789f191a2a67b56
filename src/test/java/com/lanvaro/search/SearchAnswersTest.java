package com.lanvaro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.User;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.util.JsonPaser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;

/** How api/UserApiImpl and util/JsonPaser read the search answers (no app launch). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchAnswersTest {

	private ApiServer server;

	@Before
	public void server() throws Exception {
		server = AppDriver.serve();
		SystemProperties p = new SystemProperties();
		p.setApiUrl("http://127.0.0.1:" + server.getPort() + "/api/");
		LhbApplication.getInstance().setProperties(p);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void userSearchReadsEachUserAndThrowsTheServersError() throws Exception {
		ArrayList<User> users = LhbApplication.getInstance().getUserApi().queryUser(10001, "DJ", 1, 20);
		assertEquals(2, users.size());
		User amu = users.get(0), yu = users.get(1);
		assertEquals("DJ阿木", amu.getNickName());
		assertEquals(10002, amu.getUserId());
		assertEquals(1, amu.getSex());
		assertEquals(2, amu.getRadioCount());
		assertEquals("夜里的摇滚", amu.getSigning());
		assertTrue(amu.isOnline());
		assertTrue("10001 follows 10002 in the seed", amu.isFollowed());
		assertEquals(0, yu.getSex());
		assertFalse(yu.isFollowed());
		assertEquals(1, LhbApplication.getInstance().getUserApi().queryUser(10001, "DJ", 2, 1).size());
		assertTrue(LhbApplication.getInstance().getUserApi().queryUser(10001, "没有这人", 1, 20).isEmpty());
		try {
			LhbApplication.getInstance().getUserApi().queryUser(10001, "", 1, 20);
			fail("an exId answer must throw");
		} catch (LhbException e) {
			assertEquals("请输入关键词", e.getDesc());
		}
	}

	@Test
	public void aRadioMissingAFieldIsSkippedAndTheRestRead() throws Exception {
		String ok = "\"Title\":\"T\",\"SmallImage\":\"s\",\"BigImage\":\"b\",\"Creator\":7,\"CreatorImage\":\"c\",\"CreatorName\":\"n\","
				+ "\"Top\":0,\"Down\":0,\"Playtimes\":5,\"Updatetime\":\"u\",\"Favortimes\":1,\"Permission\":0,\"Playmode\":0,"
				+ "\"State\":1,\"CommentCount\":0,\"Info\":\"i\",\"Annotation\":\"\"";
		ArrayList<RadioInfo> list = JsonPaser.parsePersonalRadioInfoList(new JSONArray("["
				+ "{\"RadioId\":\"1\"," + ok + "},"
				+ "{\"RadioId\":\"2\",\"Score\":3," + ok + ",\"CreatorGender\":\"\",\"IsOnline\":\"0\",\"MusicCount\":4},"
				+ "{\"RadioId\":\"3\",\"Score\":3," + ok + ",\"CreatorGender\":\"0\",\"IsOnline\":\"1\"}]"));
		assertEquals(2, list.size());
		assertEquals(2, list.get(0).getRadioId());
		assertEquals(1, list.get(0).getCreatorGender());
		assertFalse(list.get(0).isOnline());
		assertEquals(4, list.get(0).getRadioTotalSize());
		assertEquals(3, list.get(1).getRadioId());
		assertEquals(0, list.get(1).getCreatorGender());
		assertTrue(list.get(1).isOnline());
	}
}
