/*
 * Displays the result of a vote held in a VoteReq: a title with the number of participants, then
 * up to five rows, each with an option's text, its count with a whole-number percentage, and a bar
 * sized to its share. onCreate binds the five fixed view slots in parallel arrays and wires the OK
 * button, then init fills the slots below getItemCount and hides the rest. When init finds a null
 * request or zero items, it dismisses the dialog. The OK button only closes it.
 */
package com.lanvaro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.R;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.util.LogUtil;

public class VoteResultDialog extends Dialog {
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	private Context mContext;
	/**
	 * Slot i of rlOption, rlBar, tvOption and tvDesc all belong to option i, and the array size of
	 * 5 caps how many options can be shown.
	 */
	private RelativeLayout[] rlOption = new RelativeLayout[5];
	private RelativeLayout[] rlBar = new RelativeLayout[5];
	private TextView[] tvOption = new TextView[5];
	private TextView[] tvDesc = new TextView[5];
	private TextView tvOK;
	private VoteReq result;

	public VoteResultDialog(Context context, VoteReq req) {
		super(context, theme);
		mContext = context;
		result = req;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		setContentView(R.layout.vote_result_dialog);

		this.rlOption[0] = (RelativeLayout) this.findViewById(R.id.rlOption1);
		this.rlOption[1] = (RelativeLayout) this.findViewById(R.id.rlOption2);
		this.rlOption[2] = (RelativeLayout) this.findViewById(R.id.rlOption3);
		this.rlOption[3] = (RelativeLayout) this.findViewById(R.id.rlOption4);
		this.rlOption[4] = (RelativeLayout) this.findViewById(R.id.rlOption5);
		this.rlBar[0] = (RelativeLayout) this.findViewById(R.id.rlBar1);
		this.rlBar[1] = (RelativeLayout) this.findViewById(R.id.rlBar2);
		this.rlBar[2] = (RelativeLayout) this.findViewById(R.id.rlBar3);
		this.rlBar[3] = (RelativeLayout) this.findViewById(R.id.rlBar4);
		this.rlBar[4] = (RelativeLayout) this.findViewById(R.id.rlBar5);
		this.tvOption[0] = (TextView) this.findViewById(R.id.tvOption1);
		this.tvOption[1] = (TextView) this.findViewById(R.id.tvOption2);
		this.tvOption[2] = (TextView) this.findViewById(R.id.tvOption3);
		this.tvOption[3] = (TextView) this.findViewById(R.id.tvOption4);
		this.tvOption[4] = (TextView) this.findViewById(R.id.tvOption5);
		this.tvDesc[0] = (TextView) this.findViewById(R.id.tvDesc1);
		this.tvDesc[1] = (TextView) this.findViewById(R.id.tvDesc2);
		this.tvDesc[2] = (TextView) this.findViewById(R.id.tvDesc3);
		this.tvDesc[3] = (TextView) this.findViewById(R.id.tvDesc4);
		this.tvDesc[4] = (TextView) this.findViewById(R.id.tvDesc5);

		this.tvOK = (TextView) this.findViewById(R.id.tvOK);
		final TextView tv_midTitle = (TextView) this.findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("投票结果" + "(" + result.getVoteCount() + "人参与)");
		this.tvOK.setOnClickListener(okListener);
		init();
	}

	private void init() {

		if ((result != null) && (result.getItemCount() != 0)) {
			try {
				// The loop runs over all five slots rather than getItemCount, so every slot at or
				// past the item count is hidden and items past the fifth are never shown; with 3
				// items, slots 0 to 2 are filled and rows 3 and 4 go GONE.
				for (int i = 0; i < 5; i++) {
					if (i < result.getItemCount()) {

						this.tvOption[i].setText(result.getItems()[i]);
						this.tvDesc[i].setText(result.getResults()[i] + "("
								+ getPercent(result.getResults()[i], result.getVoteCount()) + ")");

						// measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth returns the
						// bar's preferred width before layout; that width serves as the full-scale
						// length for a 100% share.
						rlBar[i].measure(0, 0);
						if (result.getVoteCount() == 0) {
							LayoutParams lp = rlBar[i].getLayoutParams();
							// With no votes every bar gets a fixed width of 5 pixels, which also
							// keeps the division below from running with a zero divisor.
							lp.width = 5;
						} else {
							int bar_width = rlBar[i].getMeasuredWidth();
							// Integer scaling multiplies before dividing: a measured width of 300
							// with 2 of 8 votes gives 300 * 2 / 8 = 75.
							int width = bar_width * result.getResults()[i] / result.getVoteCount();
							LayoutParams lp = rlBar[i].getLayoutParams();
							lp.width = width;
						}
					} else {
						this.rlOption[i].setVisibility(View.GONE);
					}
				}

			} catch (Exception e) {
				// Any exception while filling a slot is only logged and ends the loop, so the
				// later slots keep whatever the layout defines for them.
				LogUtil.e("", "", e);
			}
		} else {
			this.dismiss();
		}
	}

	/**
	 * Returns the share as a whole percentage truncated toward zero; for example, 2 of 3 gives 200
	 * / 3 = 66%, and a zero count or zero total returns 0% without dividing.
	 */
	public String getPercent(int x, int total) {
		String result = "0%";
		int tempresult = 0;
		if ((x == 0) || (total == 0)) {
			result = "0%";
		} else {
			tempresult = (x * 100) / total;
			result = tempresult + "%";
		}
		return result;
	}

	private android.view.View.OnClickListener okListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Closing is the button's only action, and the catch shows a toast only if dismiss
				// throws.
				VoteResultDialog.this.dismiss();
			} catch (Exception e) {
				Toast.makeText(mContext, "发起投票失败，请稍候再试", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
