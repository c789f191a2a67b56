package com.lanvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvaro.db.DatabaseImpl;
import com.lanvaro.db.IDatabase;
import com.lanvaro.model.Friend;
import com.lanvaro.model.FriendCategory;
import com.lanvaro.model.FriendsList;
import com.lanvaro.model.Message;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.User;
import com.lanvaro.util.JsonPaser;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What chat and the friend lists rest on: parsing the server's answers, and the local message store with its unread counts. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FriendsChatRulesTest {

	private static LhbApplication signedIn(int userId) {
		User u = new User();
		u.setUserId(userId);
		LhbApplication.getInstance().setUser(u);
		return LhbApplication.getInstance();
	}

	private static Message msg(int from, int to, String time, String content, int type, boolean read) {
		Message m = new Message();
		m.setSender(from);
		m.setReceiver(to);
		m.setSenderNick(from == 10001 ? "我" : "用户" + from);
		m.setSendTime(time);
		m.setContent(content);
		m.setMsgType(type);
		m.setSenderSex("1");
		m.setRead(read);
		return m;
	}

	private static ArrayList<Message> list(Message... m) {
		return new ArrayList<>(Arrays.asList(m));
	}

	private static List<String> contents(List<Message> l) {
		List<String> out = new ArrayList<>();
		for (Message m : l) out.add(m.getContent());
		return out;
	}

	@Test
	public void imListKeepsWhatItCanReadAndDropsEntriesWithoutTheRequiredFields() throws Exception {
		ArrayList<Message> l = JsonPaser.parseIMList(new JSONArray("["
				+ "{'FromUserId':'10003','ToUserId':'10001','Nick':'DJ小鱼','SendTime':'2024-05-01 20:15:00','Content':'晚上见','MsgType':0,'GId':'0','Sex':'0'},"
				+ "{'FromUserId':'','ToUserId':'','Nick':'','SendTime':'2024-05-01 20:16:00','Content':'家族通知','MsgType':'16','GId':'55'},"
				+ "{'FromUserId':'10002','SendTime':'2024-05-01 20:17:00','MsgType':0},"
				+ "{'FromUserId':'10002','SendTime':'2024-05-01 20:18:00','Content':'c','MsgType':'chat'},"
				+ "{'FromUserId':'u10','SendTime':'2024-05-01 20:19:00','Content':'c','MsgType':0},"
				+ "{'FromUserId':'10002','Content':'c','MsgType':0}]"));
		assertEquals("no Content, a bad MsgType, a bad id or no SendTime drops the entry", Arrays.asList("晚上见", "家族通知"), contents(l));
		Message a = l.get(0), b = l.get(1);
		assertEquals(10003, a.getSender());
		assertEquals(10001, a.getReceiver());
		assertEquals("DJ小鱼", a.getSenderNick());
		assertEquals("0", a.getSenderSex());
		assertEquals(0, a.getMsgType());
		assertEquals("empty ids and nick stay unset", 0, b.getSender());
		assertNull(b.getSenderNick());
		assertEquals(16, b.getMsgType());
		assertEquals(55, b.getFamilyId());
		assertFalse("every fetched message starts unread", a.isRead() || b.isRead());
	}

	@Test
	public void messagesAreStoredPerConversationAndCountedUntilTheChatIsOpened() throws Exception {
		LhbApplication app = signedIn(10001);
		for (int i = 0; i < 100 && !app.getDatabaseInterface().queryBooleanSetting("message_record"); i++) Thread.sleep(50); // the app's first import
		IDatabase db = new DatabaseImpl(app); // a handle of its own: the app's start threads close theirs
		db.logYouLinReceivedMessage(list(msg(1, 10001, "2024-05-01 08:00:00", "欢迎来到岚", 0, true)));
		db.logYouLinReceivedMessage(list(msg(10003, 10001, "2024-05-01 20:15:00", "在吗", 0, false),
				msg(10003, 10001, "2024-05-01 20:16:00", "晚上见", 0, false)));
		assertEquals(2, db.countAllUnReadedMessage());
		List<Message> talks = db.queryAllMessageRecordMessages(10, 1);
		assertEquals("user 1 always first, then one row per person", Arrays.asList(1, 10003), Arrays.asList(talks.get(0).getSender(), talks.get(1).getSender()));
		assertEquals("晚上见", talks.get(1).getContent());
		assertEquals(2, talks.get(1).getUnReadNum());

		// ChartingActivity opened on 10003: the rows and the summary are read
		assertEquals(2, db.updateUnReadMessageByUser(10003, 0));
		assertEquals(1, db.setUnReadMessageCountByUser(10003));
		assertEquals(0, db.countAllUnReadedMessage());
		assertEquals(0, db.updateUnReadMessageByUser(10003, 0));

		Message sent = msg(10001, 10003, "2024-05-01 20:20:00", "好的", 0, true);
		sent.setSenderSex("0");
		db.logYouLinSentOutMessage(list(sent));
		User her = new User();
		her.setUserId(10003);
		assertEquals("both ways, newest first", Arrays.asList("好的", "晚上见", "在吗"), contents(db.queryMessageRecordsByUser(her, 10, 1)));
		assertEquals(Arrays.asList("好的", "晚上见"), contents(db.queryMessageRecordsByUser(her, 2, 1)));
		assertEquals("the next page goes on below the last one read", Arrays.asList("在吗"), contents(db.queryMessageRecordsByUser(her, 2, 2)));
		assertEquals("好的", db.queryAllMessageRecordMessages(10, 1).get(1).getContent());

		Message family = msg(10002, 0, "2024-05-01 21:00:00", "家族聚会", 16, false);
		family.setFamilyId(55);
		db.logYouLinReceivedMessage(list(family));
		User dj = new User();
		dj.setUserId(10002);
		assertTrue("a family message is not a talk with its sender", db.queryMessageRecordsByUser(dj, 10, 1).isEmpty());
		assertEquals(Arrays.asList("家族聚会"), contents(db.queryGroupMessageRecords(dj, 55, 10, 1)));
		assertEquals(1, db.countAllUnReadedMessage());

		signedIn(10002);
		assertEquals("another account on the phone sees none of it", 0, db.countAllUnReadedMessage());
		assertTrue(db.queryAllMessageRecordMessages(10, 1).isEmpty());
	}

	@Test
	public void friendAnswersErrorsAndTheMessageCursor() throws Exception {
		Map<String, String> answers = new HashMap<>(), asked = new HashMap<>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			String q = x.getRequestURI().getRawQuery(), p = x.getRequestURI().getPath();
			String cmd = q != null && q.startsWith("cmd=") ? q.substring(4, q.indexOf('&')) : p.substring(p.lastIndexOf('/') + 1);
			asked.put(cmd, q);
			byte[] b = answers.getOrDefault(cmd, "{'exId':'-1','exDesc':'unknown'}").replace('\'', '"').getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		AppDriver.proxyTo(http.getAddress().getPort());
		try {
			LhbApplication app = signedIn(10001);
			SystemProperties p = new SystemProperties();
			p.setApiUrl(base + "api/");
			p.setImServer(base + "im/fetchMessage");
			app.setProperties(p);

			answers.put("FriendCategory", "{'ListItems':[{'Type':16,'Value':'3'},{'Type':'many','Value':'1'},{'Type':21,'Value':'2'}]}");
			List<FriendCategory> cats = app.getFriendApi().queryFriendCategory(10001, 2);
			assertEquals("read up to the bad entry", 1, cats.size());
			assertEquals(16, cats.get(0).getType());
			assertEquals("3", cats.get(0).getNum());

			answers.put("RelationUsers", "{'TotalUserListSize':2,'ListItems':[{'UserId':10002,'HeadPortrait':'a.png','IsOnline':1,'Sex':'','Vip':2},"
					+ "{'UserId':10003,'HeadPortrait':'b.png','IsOnline':0,'Sex':'1'}]}");
			List<Friend> fl = app.getFriendApi().queryRelationFriends(10001, 2, 1, 12).getFriendList();
			assertEquals(2, fl.size());
			assertTrue(fl.get(0).isOnline());
			assertEquals(0, fl.get(0).getUser().getSex());
			assertEquals(2, fl.get(0).getUser().getVip());
			assertFalse(fl.get(1).isOnline());
			assertEquals(1, fl.get(1).getUser().getSex());
			answers.put("RelationUsers", "{'TotalUserListSize':2,'ListItems':[{'UserId':10002,'HeadPortrait':'a.png','IsOnline':1},{'UserId':10003,'HeadPortrait':'b.png'}]}");
			FriendsList half = app.getFriendApi().queryRelationFriends(10001, 2, 1, 12);
			assertNull("no part of a list with a broken entry", half.getFriendList());

			answers.put("FriendPart", "{'ListItems':[{'UserId':10002,'IsOnline':1}]}");
			assertTrue("online without a car", app.getFriendApi().queryFriends(10001, 10001, 0, 0, 1, 20).get(0).isOnline());
			answers.put("FriendPart", "{'exId':'-2','exDesc':'用户不存在'}");
			try {
				app.getFriendApi().queryFriends(10001, 10009, 0, 16, 1, 20);
				fail("an error answer must reach the list screen");
			} catch (LhbException e) {
				assertEquals("用户不存在", e.getDesc());
			}

			answers.put("fetchMessage", "{'ID':'41','IMList':'none'}");
			assertNull(app.getUserApi().queryMessages(10001));
			answers.put("fetchMessage", "{'ID':'42','IMList':[{'FromUserId':'10003','SendTime':'2024-05-01 20:15:00','Content':'hi','MsgType':0}]}");
			assertEquals(1, app.getUserApi().queryMessages(10001).size());
			assertTrue("the cursor moved on even past an unreadable list: " + asked.get("fetchMessage"),
					asked.get("fetchMessage").startsWith("UserId=10001&GId=0&ID=41&"));
		} finally {
			http.stop(0);
		}
	}
}
