package com.lanvaro;

import com.lanvaro.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: starts the API server stand-in, runs the app from its launcher with the
 * services it starts, then the steps of -Dsteps, separated by ';': click:ID, type:ID=TEXT,
 * tap:TEXT, hold:TEXT, menu:TITLE, pick:ID=K, choose:FILE, swipe, shake, back, wait:MS. After each it prints the current
 * activity, the texts on screen, the dialog in front, the toasts since the last step, what the
 * system was asked to do, and a screenshot under target/screens. -Dfresh=true starts as a first
 * install, which shows the guide; -Dmedia=FILE,... puts audio and picture files on the device and
 * in MediaStore before the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			AppDriver app = new AppDriver();
			app.runServices();
			app.runAlarms();
			// the host's media player: every file plays for three minutes
			ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
			List<File> media = new ArrayList<>();
			for (String f : System.getProperty("media", "").split(",")) {
				if (!f.isBlank()) {
					media.add(new File(f.trim()));
				}
			}
			if (!media.isEmpty()) {
				app.media(media);
			}
			app.launch(!Boolean.getBoolean("fresh"));
			app.report("start");
			for (String step : System.getProperty("steps", "").split(";")) {
				step = step.trim();
				if (step.isEmpty()) {
					continue;
				}
				String[] kv = step.split(":", 2);
				String arg = kv.length > 1 ? kv[1] : "";
				String[] idValue = arg.split("=", 2);
				switch (kv[0]) {
				case "click":
					app.click(arg);
					break;
				case "type":
					app.type(idValue[0], idValue.length > 1 ? idValue[1] : "");
					break;
				case "tap":
					app.tap(arg);
					break;
				case "choose":
					app.choose(arg);
					break;
				case "swipe":
					app.swipe();
					break;
				case "shake":
					app.shake();
					break;
				case "hold":
					app.hold(arg);
					break;
				case "menu":
					app.menu(arg);
					break;
				case "pick":
					app.pick(idValue[0], Integer.parseInt(idValue[1]));
					break;
				case "back":
					app.back();
					break;
				case "wait":
					app.settle(Long.parseLong(arg));
					break;
				default:
					throw new IllegalArgumentException("unknown step " + step);
				}
				app.report(step);
			}
		} finally {
			server.stop();
		}
	}
}
