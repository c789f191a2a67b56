package com.lanvaro;

import com.lanvaro.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The start command: starts the API server stand-in, runs the app from its launcher, then the
 * steps of -Dsteps, separated by ';': click:ID, type:ID=TEXT, pick:ID=K, back, wait:MS. After
 * each it prints the current activity, the texts on screen and a screenshot under target/screens.
 * -Dfresh=true starts as a first install, which shows the guide.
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
					app.type(idValue[0], idValue[1]);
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
