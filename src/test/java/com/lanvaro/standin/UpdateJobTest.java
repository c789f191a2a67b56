package com.lanvaro.standin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvaro.activity.LhbTabActivity;
import com.lanvaro.AppDriver;
import com.lanvaro.LhbConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * A newer version on the server: the start offers it and 取消 goes on to the main tabs, as does 确定
 * once the package is downloaded and handed to the installer; the home's
 * update advert offers it again, 确定 downloads the package, and the signature check refuses and
 * deletes it, so nothing is handed to the installer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdateJobTest {

	@Test
	@SuppressWarnings("unchecked")
	public void aNewerVersionIsOfferedAndItsUnsignedPackageRefused() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			((Map<String, Object>) server.data.get("properties")).put("VersionNum", "V1.1.0");
			List<Object> adverts = (List<Object>) server.data.get("adverts");
			adverts.add(ApiServer.map("tType", 6, "content", "{base}img/adv-update.png", "target", "", "cType", 0));
			AtomicInteger downloads = new AtomicInteger();
			Function<ApiServer.Req, Object> download = server.cmds.get("/download/");
			server.cmds.put("/download/", r -> { downloads.incrementAndGet(); return download.apply(r); });
			File apk = new File(LhbConstant.BASE_PATH + "Update/update.apk");

			AppDriver app = new AppDriver();
			app.launch(true);
			app.until("the update offered", () -> app.dialogTexts().contains("发现新版本客户端"));
			app.tap("取消");
			app.until("the main tabs", () -> app.current() instanceof LhbTabActivity && app.texts().contains("摇滚不眠夜"));

			app.pick("gallery", adverts.size() - 1);
			app.until("the update offered again", () -> app.dialogTexts().contains("发现新版本客户端"));
			app.tap("确定");
			app.until("downloaded and refused", () -> downloads.get() == 1 && !app.dialogTexts().contains("正在下载") && !apk.exists());
			app.settle(1000);
			assertFalse(apk.exists());
			assertTrue(app.current() instanceof LhbTabActivity);
		} finally {
			server.stop();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theStartGoesOnOnceTheUpdateIsDownloaded() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			((Map<String, Object>) server.data.get("properties")).put("VersionNum", "V1.1.0");
			File apk = new File(LhbConstant.BASE_PATH + "Update/update.apk");

			AppDriver app = new AppDriver();
			app.launch(true);
			app.until("the update offered", () -> app.dialogTexts().contains("发现新版本客户端"));
			app.tap("确定");
			app.until("downloaded", () -> apk.exists() && !app.dialogTexts().contains("正在下载"));
			app.until("the main tabs", () -> app.current() instanceof LhbTabActivity && app.texts().contains("摇滚不眠夜"));
		} finally {
			server.stop();
		}
	}
}
