/*
 * Lets the user set up a vote with two to five options and start it through the application's live
 * engine. The four radio buttons are made to act as one group in code: checking one stores its
 * count in optionCount, and onOptionCountChange unchecks the other three, enables only the fields
 * within the count, and greys the hints of the rest. OK reads the first optionCount fields, using
 * a field's hint when it is empty, checks each length, calls startVote and sets
 * LiveActivity.isInVote; Cancel clears that flag.
 */
package com.lanvaro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.activity.LiveActivity;
import com.lanvaro.util.StringUtils;

public class VoteStartDialog extends Dialog {
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	private Context mContext;
	private RadioButton rb2Option;
	private RadioButton rb3Option;
	private RadioButton rb4Option;
	private RadioButton rb5Option;
	private EditText etOption1;
	private EditText etOption2;
	private EditText etOption3;
	private EditText etOption4;
	private EditText etOption5;
	private TextView tvOK;
	private TextView tvCancel;
	/**
	 * Starts at 2 before any radio button is checked and is only changed through onChecked, so it
	 * stays within 2 to 5; okListener sizes its array and loop by it.
	 */
	private short optionCount = (short) 2;

	public VoteStartDialog(Context context) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		setContentView(R.layout.vote_start_dialog);
		this.rb2Option = (RadioButton) this.findViewById(R.id.rb2Option);
		this.rb3Option = (RadioButton) this.findViewById(R.id.rb3Option);
		this.rb4Option = (RadioButton) this.findViewById(R.id.rb4Option);
		this.rb5Option = (RadioButton) this.findViewById(R.id.rb5Option);
		this.etOption1 = (EditText) this.findViewById(R.id.etOption1);
		this.etOption2 = (EditText) this.findViewById(R.id.etOption2);
		this.etOption3 = (EditText) this.findViewById(R.id.etOption3);
		this.etOption4 = (EditText) this.findViewById(R.id.etOption4);
		this.etOption5 = (EditText) this.findViewById(R.id.etOption5);
		// Black hints mark the first two fields as active from the start, and onOptionCountChange
		// repaints all five hints each time the count changes.
		this.etOption1.setHintTextColor(0xff000000);
		this.etOption2.setHintTextColor(0xff000000);
		this.tvOK = (TextView) this.findViewById(R.id.tvOK);
		this.tvCancel = (TextView) this.findViewById(R.id.tvCancel);
		final TextView tv_midTitle = (TextView) this.findViewById(R.id.tv_midTitle);
		tv_midTitle.setText("发起投票");
		// 设置单选按钮监听事件
		rb2Option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the checked transition is acted on, so the unchecked events fired when
				// onOptionCountChange clears the other buttons are ignored and the listeners do
				// not trigger each other in turn.
				if (isChecked) {
					onChecked(2);
				}
			}
		});

		rb3Option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					onChecked(3);
				}
			}
		});

		rb4Option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					onChecked(4);
				}
			}
		});
		rb5Option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					onChecked(5);
				}
			}
		});

		tvOK.setOnClickListener(okListener);
		tvCancel.setOnClickListener(cancelListener);

	}

	private void onChecked(int count) {
		this.optionCount = (short) count;
		onOptionCountChange();
	}

	private void onOptionCountChange() {
		// Fields 1 and 2 are never disabled here, so at least two options stay editable;
		// 0xff000000 is opaque black for active hints and 0xff888888 is grey for inactive ones.
		if (optionCount == 2) {
			this.etOption3.setEnabled(false);
			this.etOption4.setEnabled(false);
			this.etOption5.setEnabled(false);
			rb3Option.setChecked(false);
			rb4Option.setChecked(false);
			rb5Option.setChecked(false);
			this.etOption1.setHintTextColor(0xff000000);
			this.etOption2.setHintTextColor(0xff000000);
			this.etOption3.setHintTextColor(0xff888888);
			this.etOption4.setHintTextColor(0xff888888);
			this.etOption5.setHintTextColor(0xff888888);
		} else if (optionCount == 3) {
			this.etOption3.setEnabled(true);
			this.etOption4.setEnabled(false);
			this.etOption5.setEnabled(false);
			rb2Option.setChecked(false);
			rb4Option.setChecked(false);
			rb5Option.setChecked(false);
			this.etOption1.setHintTextColor(0xff000000);
			this.etOption2.setHintTextColor(0xff000000);
			this.etOption3.setHintTextColor(0xff000000);
			this.etOption4.setHintTextColor(0xff888888);
			this.etOption5.setHintTextColor(0xff888888);
		} else if (optionCount == 4) {
			this.etOption3.setEnabled(true);
			this.etOption4.setEnabled(true);
			this.etOption5.setEnabled(false);
			rb3Option.setChecked(false);
			rb2Option.setChecked(false);
			rb5Option.setChecked(false);
			this.etOption1.setHintTextColor(0xff000000);
			this.etOption2.setHintTextColor(0xff000000);
			this.etOption3.setHintTextColor(0xff000000);
			this.etOption4.setHintTextColor(0xff000000);
			this.etOption5.setHintTextColor(0xff888888);
		} else if (optionCount == 5) {
			this.etOption3.setEnabled(true);
			this.etOption4.setEnabled(true);
			this.etOption5.setEnabled(true);
			rb3Option.setChecked(false);
			rb4Option.setChecked(false);
			rb2Option.setChecked(false);
			this.etOption1.setHintTextColor(0xff000000);
			this.etOption2.setHintTextColor(0xff000000);
			this.etOption3.setHintTextColor(0xff000000);
			this.etOption4.setHintTextColor(0xff000000);
			this.etOption5.setHintTextColor(0xff000000);
		}
	}

	private android.view.View.OnClickListener okListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The fields are taken in order from etOption1..etOption5.
				EditText[] fields = { etOption1, etOption2, etOption3, etOption4, etOption5 };
				// The array holds exactly optionCount entries, so fields beyond the count are
				// never read even if they contain text.
				String[] options = new String[optionCount];
				for (int i = 0; i < optionCount; i++) {
					options[i] = fields[i].getText().toString();
					// An empty field falls back to its hint, so an option left blank is sent as
					// the hint text shown in it.
					if (options[i].length() == 0)
						options[i] = fields[i].getHint().toString();
					// Each option is checked as soon as it is read; the first whose
					// StringUtils.getStrLen exceeds 20 shows the toast and returns, so no vote is
					// started and the dialog stays open.
					if (StringUtils.getStrLen(options[i]) > 20) {
						Toast.makeText(mContext, "投票选项请输入不超过10个汉字", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// isInVote is set only after startVote returns normally; if startVote throws, the
				// catch shows a toast, the flag keeps its earlier value and the dialog stays open.
				LhbApplication.getInstance().getLiveEngine().startVote(optionCount, options);
				LiveActivity.isInVote = true;
				VoteStartDialog.this.dismiss();
			} catch (Exception e) {
				Toast.makeText(mContext, "发起投票失败，请稍候再试", Toast.LENGTH_SHORT).show();
			}
		}
	};
	private android.view.View.OnClickListener cancelListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel resets the shared static flag to false whether or not a vote was running.
			LiveActivity.isInVote = false;
			VoteStartDialog.this.dismiss();
		}
	};
}
