package com.lanvaro.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaro.AppDriver;
import com.lanvaro.activity.FamilyActivity;
import com.lanvaro.activity.FamilyEditActivity;
import com.lanvaro.activity.LhbTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** A family's owner edits its name and introduction from the 家族 tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FamilyEditJobTest {

	@Test
	public void ownerEditsTheFamily() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			// The user made a family earlier and put a picture in its album.
			ApiServer.Req make = new ApiServer.Req(), photo = new ApiServer.Req();
			make.q.putAll(Map.of("UserId", "10001", "Action", "1", "Title", "小岚的家", "Introduce", "一起听歌"));
			server.cmds.get("GroupMgr").apply(make);
			photo.q.putAll(Map.of("UserId", "10001", "GId", "503"));
			server.cmds.get("AddGroupAlbum").apply(photo);
			AppDriver app = new AppDriver();
			app.launch(true);
			((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
			app.settle(3000);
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
			assertEquals("家族信息已保存！", ShadowToast.getTextOfLatestToast());
			// The family screen opens again on the edited family, its dynamics loaded by its id.
			assertTrue(app.current() instanceof FamilyActivity);
			app.expect("我的家族", "小岚的歌迷会", "家族动态", "上传了照片");
			Map<String, Object> mine = FamilyGiftCommands.cast(((List<?>) server.data.get("families")).get(2));
			assertEquals("小岚的歌迷会 每晚十点一起听歌", mine.get("Title") + " " + mine.get("Introduce"));
		} finally {
			server.stop();
		}
	}
}
