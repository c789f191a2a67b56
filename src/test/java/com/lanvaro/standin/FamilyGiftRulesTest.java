package com.lanvaro.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.activity.FamilyAlbumGalleryActivity;
import com.lanvaro.activity.FamilyHonerListActivity;
import com.lanvaro.activity.FamilyListActivity;
import com.lanvaro.activity.FamilyMemberListActivity;
import com.lanvaro.activity.FamilySendImageActivity;
import com.lanvaro.activity.MyEquipmentActivity;
import com.lanvaro.activity.ShakePKBetActivity;
import com.lanvaro.api.IFamilyApi;
import com.lanvaro.api.IUserApi;
import com.lanvaro.model.Dynamic;
import com.lanvaro.model.Family;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.User;
import com.lanvaro.util.JsonPaser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the family, gift and prop screens rest on: JsonPaser's family readers, Family's string form,
 * FamilyApiImpl and UserApiImpl's gift and prop calls, and the screens' receivers ending with them.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyGiftRulesTest {

	private ApiServer server;

	/** Points the app's API calls at a fresh stand-in, as the properties answer would. */
	private ApiServer serve() throws Exception {
		server = ApiServer.start(0);
		SystemProperties p = new SystemProperties();
		p.setApiUrl("http://127.0.0.1:" + server.getPort() + "/api/");
		LhbApplication.getInstance().setProperties(p);
		return server;
	}

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	/** Fails unless the call is refused with the error desc, as the app's API classes throw it. */
	public static void refused(String desc, Callable<?> call) throws Exception {
		try {
			call.call();
			fail("accepted, expected: " + desc);
		} catch (LhbException e) {
			assertEquals(desc, e.getDesc());
		}
	}

	@Test
	public void familyAnswersAreReadAsTheScreensShowThem() throws Exception {
		ArrayList<Family> families = JsonPaser.parseFamilyList(new JSONObject(
				"{\"List\":[{\"GId\":501,\"Title\":\"摇滚部落\",\"CreatorName\":\"DJ阿木\",\"PNumber\":2,\"PNumberLimit\":50,\"Member\":1,\"Notice\":null},{\"GId\":\"x\"}]}"));
		assertEquals(2, families.size());
		assertNull("an unreadable family stays in the list as null", families.get(1));
		Family f = families.get(0);
		assertEquals("摇滚部落|DJ阿木|2|50|1|", f.getFamilyName() + "|" + f.getCreatorNick() + "|" + f.getMemberCount() + "|" + f.getMemberLimit() + "|" + f.getRole() + "|" + f.getAnnouncement());
		assertNull(JsonPaser.parseFamilyList(new JSONObject("{}")));

		// The list hands the family to FamilyActivity as its string form.
		assertEquals(f.toString(), new Family(f.toString()).toString());
		Family part = new Family("{\"familyId\":7,\"familyName\":\"A\",\"memberCount\":3}");
		assertEquals("7 A 0", part.getFamilyId() + " " + part.getFamilyName() + " " + part.getMemberCount());
		assertEquals(0, new Family("not json").getFamilyId());

		// A row of the dynamics or honours names its actor.
		Dynamic d = JsonPaser.parseFamilyDynamic(new JSONObject("{\"List\":[{\"UserId\":10001,\"NickName\":\"小岚\",\"Action\":\"加入了家族\",\"ActionType\":2}]}")).get(0);
		assertEquals("小岚 加入了家族", d.getActionName() + " " + d.getActionDesc());
		assertEquals(Family.DYNAMIC_MEMBERJOIN, d.getToType());
		assertFalse(d.isOnline());
		assertEquals("DJ阿木", JsonPaser.parseFamilyHonor(new JSONObject("{\"List\":[{\"NickName\":\"DJ阿木\",\"Desc\":\"上榜\"}]}")).get(0).getActionName());

		ArrayList<User> members = JsonPaser.parseFamilyMember(new JSONObject("{\"List\":[{\"UserId\":1,\"Sex\":\"\",\"IsFollowed\":\"1\",\"Member\":3,\"Title\":\"族长\"},"
				+ "{\"UserId\":2,\"Sex\":\"1\",\"IsFollowed\":\"yes\",\"IsOnline\":1}]}"));
		assertEquals("0 true 3 族长", members.get(0).getSex() + " " + members.get(0).isFollowed() + " " + members.get(0).getFamilyRole() + " " + members.get(0).getUserName());
		assertEquals("1 false true", members.get(1).getSex() + " " + members.get(1).isFollowed() + " " + members.get(1).isOnline());
		assertNull(JsonPaser.parseFamilyMember(new JSONObject("{\"List\":[{\"UserId\":\"x\"}]}")));

		ArrayList<ImageItem> album = JsonPaser.parseFamilyAlbum(new JSONObject("{\"Total\":2,\"Limit\":20,\"List\":[{\"AId\":1,\"Del\":1},{\"AId\":2}]}"));
		assertEquals("2/20 true false", album.get(1).getTotal() + "/" + album.get(1).getLimit() + " " + album.get(0).isCanDelete() + " " + album.get(1).isCanDelete());
	}

	@Test
	public void membershipGoesThroughFamilyApi() throws Exception {
		serve();
		IFamilyApi api = LhbApplication.getInstance().getFamilyApi();
		assertEquals(0, api.joinFamily(10001, 501));
		refused("已经申请过了，请耐心等待审核", () -> api.joinFamily(10001, 501));
		assertEquals(10001, api.queryFamilyMemberApply(10002, 501, 1, 20).get(0).getUserId());

		// setMemberRole takes the acting user, the target user, then the family.
		assertEquals(0, api.setMemberRole(10002, 10001, 501, Family.ACTION_APPROVE));
		assertEquals(Family.ROLE_MEMBER, api.queryFamilyInfo(10001, 501).getRole());
		assertEquals(0, api.setMemberRole(10002, 10001, 501, Family.ROLE_ADMIN));
		User me = api.queryFamilyMember(10001, 501, 1, 20).get(1);
		assertEquals("小岚 2 长老", me.getNickName() + " " + me.getFamilyRole() + " " + me.getUserName());
		assertEquals(0, api.setMemberRole(10002, 10001, 501, Family.ROLE_GUEST));
		assertEquals(1, api.queryFamilyMember(10001, 501, 1, 20).size());

		// A family without an id is created, one with an id edited; both answer the family's id.
		Family mine = new Family();
		mine.setFamilyName("小岚的家");
		int id = api.updateFamily(10001, mine);
		assertEquals(503, id);
		mine.setFamilyId(id);
		mine.setAnnouncement("欢迎");
		assertEquals(id, api.updateFamily(10001, mine));
		Family read = api.queryFamilyInfo(10001, id);
		assertEquals("小岚的家 欢迎 3", read.getFamilyName() + " " + read.getAnnouncement() + " " + read.getRole());
		// The owner quitting dissolves the family.
		assertEquals(0, api.setMemberRole(10001, 10001, id, Family.ACTION_QUIT));
		refused("家族不存在", () -> api.queryFamilyInfo(10001, id));
	}

	@Test
	public void giftsAndPropsGoThroughUserApi() throws Exception {
		serve();
		IUserApi api = LhbApplication.getInstance().getUserApi();
		HashMap<String, Object> guitar = api.queryGifts(10001, 1, 1, 1, 20).get(1);
		assertEquals("吉他 150 TA获80嗨币", guitar.get("GiftName") + " " + guitar.get("Price") + " " + guitar.get("AwardScore"));
		assertEquals(150, guitar.get("Price"));
		assertEquals("掌声", api.queryGifts(10001, 1, 2, 1, 20).get(0).get("GiftName"));

		assertTrue(api.sendGifts(10001, 10003, 1, 1, "你好 & 再见"));
		assertEquals("你好 & 再见", FamilyGiftCommands.cast(((List<?>) server.data.get("giftRecords")).get(2)).get("SendMsg"));
		refused("用户不存在", () -> api.sendGifts(10001, 99999, 1, 1, ""));
		HashMap<String, Object> got = api.queryUserGifts(10001, 10003, 1, 1, 20).get(0);
		assertEquals("小岚 玫瑰 10001", got.get("NickName") + " " + got.get("GiftName") + " " + got.get("UserId"));
		assertEquals(1, api.queryGiftCategory(10001, 10003).get(0).get("GiftCount"));

		// A gift entry that can't be read ends the list there.
		server.cmds.put("QueryGifts", r -> {
			r.q.put("GiftId", "1");
			return ApiServer.map("List", List.of(server.cmds.get("QueryGiftInfo").apply(r), ApiServer.map("GiftId", 9), server.cmds.get("QueryGiftInfo").apply(r)));
		});
		assertEquals(1, api.queryGifts(10001, 1, 1, 1, 20).size());

		// Giving a prop answers how many the receiver now holds; a given one can't be passed on.
		assertEquals(1, api.giveEquipment(10001, 10002, 2));
		refused("该道具不能转赠", () -> api.giveEquipment(10001, 10003, 1));
		assertEquals("[2]", String.valueOf(api.queryUserEquipment(10002, 10002).stream().map(m -> m.get("PropId")).toList()));
	}

	@Test
	public void propShopGoesThroughUserApi() throws Exception {
		serve();
		IUserApi api = LhbApplication.getInstance().getUserApi();
		// A prop for coins or gifts carries the gift asked; the user's own show their state and end.
		List<HashMap<String, Object>> shop = api.queryEquipment(10001);
		HashMap<String, Object> halo = shop.get(0), mic = shop.get(1), crown = shop.get(2);
		assertEquals("光环 1 2000 0 1 1", String.join(" ", List.of("PropName", "PayChannel", "Price", "UseState", "GiftId", "Count").stream().map(k -> String.valueOf(halo.get(k))).toList()));
		assertNull(mic.get("GiftId"));
		assertEquals("1 2099-12-31", crown.get("UseState") + " " + crown.get("ValidTime"));
		// The shop keeps each prop's name and image, which a show then finds without asking.
		server.cmds.remove("QueryPropInfo");
		assertEquals("光环", api.queryEquipmentById("4", 10001).getName());

		// Gifts asked are read for PayChannel 1 only; an empty list of them ends the shop there.
		server.cmds.put("QueryProps", r -> ApiServer.map("List", List.of(
				ApiServer.map("PropId", "7", "PayChannel", "3", "Conversion", List.of(ApiServer.map("GiftId", "1", "Count", "2"))),
				ApiServer.map("PropId", "8", "PayChannel", "1", "Conversion", List.of()), ApiServer.map("PropId", "9"))));
		shop = api.queryEquipment(10001);
		assertEquals(1, shop.size());
		assertNull(shop.get(0).get("GiftId"));
	}

	/** Whether the receiver is one the activity made: an inner class of its screen or of a base screen. */
	public static boolean madeBy(BroadcastReceiver r, Activity a) {
		try {
			Field outer = r.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			return outer.get(r) == a;
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	@Test
	public void familyPropAndBetScreensTakeTheirReceiversAwayAtDestroy() throws Exception {
		serve();
		LhbApplication.getInstance().setFamilyImageItems(new ArrayList<>(List.of(new ImageItem())));
		List<String> kept = new ArrayList<>();
		for (Class<? extends Activity> screen : List.of(FamilyListActivity.class, FamilyHonerListActivity.class, FamilyMemberListActivity.class,
				FamilyAlbumGalleryActivity.class, FamilySendImageActivity.class, MyEquipmentActivity.class, ShakePKBetActivity.class)) {
			Activity a = Robolectric.buildActivity(screen, new Intent().putExtra("familyId", "501")).setup().pause().stop().destroy().get();
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				if (madeBy(w.getBroadcastReceiver(), a)) kept.add(w.getBroadcastReceiver().getClass().getName());
			}
		}
		assertEquals("receivers still registered after their screen's destroy", List.of(), kept);
	}
}
