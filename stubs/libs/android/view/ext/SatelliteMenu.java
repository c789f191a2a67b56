// Replacement for the SatelliteMenu library, written from this app's callers: a menu button in the
// bottom-left corner; a click opens its items on a quarter circle around it, a click on an item
// closes the menu and hands the item's id to the listener.
package android.view.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class SatelliteMenu extends FrameLayout {
	public interface SateliteClickedListener {
		void eventOccured(int id);
	}

	private final ImageView main;
	private final List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
	private final List<View> views = new ArrayList<View>();
	private SateliteClickedListener listener;
	private boolean open;

	public SatelliteMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		main = new ImageView(context);
		main.setImageResource(android.R.drawable.ic_menu_add);
		main.setContentDescription("菜单");
		main.setOnClickListener(v -> setOpen(!open));
		addView(main, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.LEFT));
	}

	public void setOnItemClickedListener(SateliteClickedListener listener) {
		this.listener = listener;
	}

	public void addItem(final SatelliteMenuItem item) {
		ImageView v = new ImageView(getContext());
		v.setImageResource(item.getImgResourceId());
		v.setVisibility(open ? View.VISIBLE : View.GONE);
		v.setOnClickListener(view -> {
			setOpen(false);
			if (listener != null) {
				listener.eventOccured(item.getId());
			}
		});
		items.add(item);
		views.add(v);
		addView(v, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.LEFT));
		if (open) {
			setOpen(true);
		}
	}

	public void addItems(List<SatelliteMenuItem> list) {
		for (SatelliteMenuItem item : list) {
			addItem(item);
		}
	}

	public boolean hasItem(SatelliteMenuItem item) {
		return items.contains(item);
	}

	public void clearItems() {
		for (View v : views) {
			removeView(v);
		}
		items.clear();
		views.clear();
	}

	private void setOpen(boolean o) {
		if (o != open) {
			main.startAnimation(o ? SatelliteAnimationCreator.createMainButtonAnimation(getContext())
					: SatelliteAnimationCreator.createMainButtonInverseAnimation(getContext()));
		}
		open = o;
		float r = 100 * getResources().getDisplayMetrics().density;
		int n = views.size();
		for (int i = 0; i < n; i++) {
			View v = views.get(i);
			v.animate().cancel();
			if (o) {
				double a = n == 1 ? Math.PI / 4 : Math.PI / 2 * i / (n - 1);
				v.setVisibility(View.VISIBLE);
				v.animate().translationX((float) (r * Math.cos(a))).translationY((float) (-r * Math.sin(a)))
						.setDuration(300);
			} else {
				v.setTranslationX(0);
				v.setTranslationY(0);
				v.setVisibility(View.GONE);
			}
		}
	}
}
