package com.lanvaro.standin;

import com.lanvaro.AppDriver;
import com.lanvaro.activity.LhbTabActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GiftJobTest {

	/** The first shown view that is a TextView with this text, or an AdapterView when text is null. */
	private static View find(View v, String text) {
		if (v.isShown() && (text == null ? v instanceof android.widget.AdapterView : v instanceof TextView && text.contentEquals(((TextView) v).getText()))) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	@Test
	public void gift() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			AppDriver app = new AppDriver();
			app.launch(true);
			((LhbTabActivity) app.current()).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
			app.settle(3000);
			app.pick("lvFamilyList", 0);
			app.click("tvPeopleDetail");
			app.settle(2000);
			app.click("iv_radio");
			app.settle(3000);
			app.report("person");
			find(app.current().getWindow().getDecorView(), "送礼").performClick();
			app.settle(3000);
			app.report("gifts");
			android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) find(app.current().getWindow().getDecorView(), null);
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			app.settle(2000);
			app.report("send");
			app.type("et_message", "弹得真好");
			app.click("btn_send");
			app.settle(2000);
			app.report("sent");
			System.out.println(ShadowToast.getTextOfLatestToast());
			app.back();
			app.settle(3000);
			app.report("person again");
			app.click("ll_uploadfile");
			app.settle(3000);
			app.report("categories");
			grid = (android.widget.AdapterView<?>) find(app.current().getWindow().getDecorView(), null);
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			app.settle(3000);
			app.report("gifts of 玫瑰");
			app.back(); app.back();
			find(app.current().getWindow().getDecorView(), "道具").performClick();
			app.settle(3000);
			app.report("equipment");
			app.click("btn_give");
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			app.settle(2000);
			app.report("given");
			System.out.println(ShadowToast.getTextOfLatestToast() + " " + server.data.get("userProps"));
		} finally {
			server.stop();
		}
	}
}
