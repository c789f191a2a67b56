// Replacement for the SatelliteMenu library: the menu button's turn when the menu opens and back.
package android.view.ext;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class SatelliteAnimationCreator {
	public static Animation createMainButtonAnimation(Context context) {
		return rotate(0, 135);
	}

	public static Animation createMainButtonInverseAnimation(Context context) {
		return rotate(135, 0);
	}

	private static Animation rotate(float from, float to) {
		Animation a = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		a.setDuration(300);
		a.setFillAfter(true);
		return a;
	}
}
