/*
 * Shows the results of a shake round in a translucent dialog with no title bar. onCreate inflates
 * the layout and looks up the views, then init turns the RockResult into one row map for each of
 * the three podium places. When a live session is running, init adds a row for the current user,
 * then sets the header images and score text from the result's record flags. The close icon and
 * the back key share one teardown path: it broadcasts "liveRockIsOver", unbinds the drawables
 * under the root view and releases the list adapter.
 */
package com.lanvaro.component;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.live.model.RockResult;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ShakeResultDialog extends Dialog{

	/**
	 * The static theme is passed to super, so every instance gets a translucent window with no
	 * title bar.
	 */
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	private ListView listview;
	private Context mContext;
	private RockResult result;
	private CommonAdapter adapter;
	private ArrayList<HashMap<String, Object>> mData;
	private ImageView iv_congratulations,iv_close,iv_pk,iv_record,iv_word;
	/**
	 * The result is only stored here and is read in init, so it must be non-null before the dialog
	 * is shown.
	 */
	public ShakeResultDialog(Context context,RockResult result)
	{
		super(context,theme);
		mContext = context;
		this.result = result;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android throws if a window feature is requested after content has been added, so this
		// call must stay ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		setContentView(R.layout.shakeresult_dialog);
		listview = (ListView)findViewById(R.id.lv_result);
		iv_close=(ImageView)findViewById(R.id.iv_close);
		iv_close.setOnClickListener(closeListener);
		iv_pk=(ImageView)findViewById(R.id.iv_pk);
		iv_record=(ImageView)findViewById(R.id.iv_record);
		iv_congratulations = (ImageView)findViewById(R.id.iv_congratulations);
		iv_word=(ImageView)findViewById(R.id.iv_word);
		// init writes into listview and the iv_* fields, so it must run after these lookups.
		init();
	}
	
	/**
	 * 关闭
	 */
	View.OnClickListener closeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	/**
	 * super.onBackPressed closes the dialog first. The broadcast and cleanup then run whether the
	 * close icon or the back key triggered it. The adapter is nulled after release, so a second
	 * call skips the release step, and any exception from it is only logged.
	 */
	@Override
	public void onBackPressed()
	{     
		super.onBackPressed();
		// Receivers match on this action string, so renaming it stops them from being told the
		// round is over.
		Intent intent = new Intent("liveRockIsOver");
		mContext.sendBroadcast(intent);
		LhbApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
		try {
			if(adapter!=null)
			{
				adapter.release();
				adapter=null;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}

	}
	
	/**
	 * Always adds exactly three podium rows, then an optional fourth row for the current user. An
	 * empty rank still gets a row with the default avatar resource, "+0" counters, the male icon
	 * and a fixed nickname, but it has no "tv_score" key. Every row's keys must match the from
	 * array passed to the adapter below.
	 */
	public void init(){
		try{
			mData = new ArrayList<HashMap<String,Object>>();
			HashMap<String,Object> user_1 =new HashMap<String,Object>();
			HashMap<String,Object> user_2 =new HashMap<String,Object>();
			HashMap<String,Object> user_3 =new HashMap<String,Object>();
			if(result.getLiveUser1()!=null){
				user_1.put("order", R.drawable.paiming_1);
				user_1.put("portrail",result.getLiveUser1().getPortraitUrl());
				// The (int) cast drops any fraction before the "+" is prepended, so a value of
				// 12.7 is shown as "+12".
				user_1.put("flower", "+"+(int)result.getFlower1());
				user_1.put("score", "+"+(int)result.getExperience1());
				// A sex value of 0 picks the male icon, and any other value picks the female icon.
				if(result.getLiveUser1().getSex()==0)
				user_1.put("sex",R.drawable.male);
				else {
					user_1.put("sex",R.drawable.female);
				}
				user_1.put("nickname",result.getLiveUser1().getNick());
				// Values with the "[visibility:]" prefix are visibility commands for the row
				// binding, not text. Podium rows hide both description columns.
				user_1.put("tv_desc", "[visibility:]gone");
				user_1.put("tv_score", result.getNo1Score()+"");
				user_1.put("tv_orderdesc", "[visibility:]gone");
				mData.add(user_1);
			}else{
				user_1.put("order", R.drawable.paiming_1);
				user_1.put("portrail",R.drawable.default_avatar_sml);
				user_1.put("flower", "+0");
				user_1.put("score", "+0");
				user_1.put("sex",R.drawable.male);
				user_1.put("tv_desc", "[visibility:]gone");
				user_1.put("nickname","这名次没有人");
				user_1.put("tv_orderdesc", "[visibility:]gone");
				mData.add(user_1);
			}
			if(result.getLiveUser2()!=null){
				user_2.put("order", R.drawable.paiming_2);
				user_2.put("portrail",result.getLiveUser2().getPortraitUrl());
				user_2.put("flower", "+"+(int)result.getFlower2());
				user_2.put("score", "+"+(int)result.getExperience2());
				if(result.getLiveUser2().getSex()==0)
				user_2.put("sex",R.drawable.male);
				else {
					user_2.put("sex",R.drawable.female);
				}
				user_2.put("nickname",result.getLiveUser2().getNick());
				user_2.put("tv_desc", "[visibility:]gone");
				user_2.put("tv_score", result.getNo2Score()+"");
				user_2.put("tv_orderdesc", "[visibility:]gone");
				mData.add(user_2);
			}else{
				user_2.put("order", R.drawable.paiming_2);
				user_2.put("portrail",R.drawable.default_avatar_sml);
				user_2.put("tv_desc", "[visibility:]gone");
				user_2.put("flower", "+0");
				user_2.put("score", "+0");
				user_2.put("sex",R.drawable.male);
				user_2.put("nickname","这名次没有人");
				user_2.put("tv_orderdesc", "[visibility:]gone");
				mData.add(user_2);
			}
			if(result.getLiveUser3()!=null){
				user_3.put("order", R.drawable.paiming_3);
				user_3.put("portrail",result.getLiveUser3().getPortraitUrl());
				user_3.put("flower", "+"+(int)result.getFlower3());
				user_3.put("score", "+"+(int)result.getExperience3());
				if(result.getLiveUser3().getSex()==0)
				user_3.put("sex",R.drawable.male);
				else {
					user_3.put("sex",R.drawable.female);
				}
				user_3.put("tv_desc", "[visibility:]gone");
				user_3.put("tv_score", result.getNo3Score()+"");
				user_3.put("nickname",result.getLiveUser3().getNick());
				user_3.put("tv_orderdesc", "[visibility:]gone");
				mData.add(user_3);
			}else{
				user_3.put("order", R.drawable.paiming_3);
				user_3.put("portrail",R.drawable.default_avatar_sml);
				user_3.put("tv_desc", "[visibility:]gone");
				user_3.put("tv_orderdesc", "[visibility:]gone");
				user_3.put("flower", "+0");
				user_3.put("score", "+0");
				user_3.put("sex",R.drawable.male);
				user_3.put("nickname","这名次没有人");
				mData.add(user_3);
			}
			// The fourth row is added only when the app reports a live session and the engine has
			// a cached user for the DJ's live id. lUser only decides whether the row appears, and
			// the row's avatar comes from the current user.
			if(LhbApplication.getInstance().isLiving()){
				short djLiveId = LhbApplication.getInstance().getLiveEngine().getDjLiveId();
				LiveUser lUser = LhbApplication.getInstance().getLiveEngine().getCachedUser(djLiveId);
				if(lUser != null){					
					HashMap<String,Object> user_4 =new HashMap<String,Object>();
					user_4.put("order", R.drawable.paiming_4);
					user_4.put("portrail",LhbApplication.getInstance().getCurrentUser().getImage());
					user_4.put("flower", "+"+(int)result.getMyFlower());
					user_4.put("score", "+"+(int)result.getMyExperience());
					user_4.put("tv_desc", "[visibility:]visible");
					user_4.put("tv_score", result.getMyRockScore()+"");
					// "invisible" hides the sex icon in the user's own row but keeps its space in
					// the layout.
					user_4.put("sex","invisible");
					// Rankings above 99 show a fixed word instead of the number: order 150 shows
					// the word, order 42 shows "42".
					if(result.getMyScoreOrder()>99)
					user_4.put("tv_orderdesc", "弱");
					else 	
					user_4.put("tv_orderdesc", result.getMyScoreOrder()+"");
					// The all-time best is checked before the weekly best, and the current user
					// object is updated as a side effect. With a history of 80 and a week best of
					// 60, a score of 90 sets history to 90 and leaves the week value alone. A
					// score of 70 sets the week best to 70 and its time text. A score of 50 only
					// gets the encouragement label.
					if(result.getMyRockScore()>LhbApplication.getInstance().getCurrentUser().getRockHis()){
						user_4.put("nickname","历史最佳");
						LhbApplication.getInstance().getCurrentUser().setRockHis(result.getMyRockScore());
						
					}else if(result.getMyRockScore()>LhbApplication.getInstance().getCurrentUser().getRockWeek()){
						user_4.put("nickname","本周最佳");
						LhbApplication.getInstance().getCurrentUser().setRockWeek(result.getMyRockScore());
						LhbApplication.getInstance().getCurrentUser().setRockWeekTime("刚刚");
					}else{
						user_4.put("nickname","再接再厉");
					}
					mData.add(user_4);
				}
			}
			// from and to are parallel arrays: the i-th key is bound into the view with the i-th
			// id, so both must keep the same length and order.
			adapter = new CommonAdapter(mContext, mData, R.layout.shakeresult_item, 
					new String[] {"order", "portrail", "flower", "score", "sex","nickname","tv_desc","tv_score","tv_orderdesc"}, 
					new int[] {R.id.iv_order, R.id.iv_portail, R.id.tv_flower, R.id.tv_exp, R.id.iv_sex,R.id.tv_nickname,R.id.tv_desc,R.id.tv_score,R.id.tv_orderdesc}
					,R.layout.shakeresult_item);
			listview.setAdapter(adapter);
			// A world record shows the world seal and the record text. Otherwise the score text is
			// centred, and day and DJ records add their seals. When the DJ seal appears without
			// the day seal, it moves to the parent's right edge with the seal margin.
			if(result.isWordRecordBroken()){
				iv_congratulations.setImageResource(R.drawable.congratulation01);
				iv_word.setImageResource(R.drawable.world_seal);
				final TextView tv_con=(TextView)findViewById(R.id.tv_congratulations);
				tv_con.setText("新世界记录"+result.getScore()+"！听众均获鲜花1朵");
				}else{
					final TextView tv_con=(TextView)findViewById(R.id.tv_congratulations);
					tv_con.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams  layoutParmas = (RelativeLayout.LayoutParams) tv_con.getLayoutParams();	
					layoutParmas.addRule(RelativeLayout.CENTER_HORIZONTAL);
					tv_con.setText("得分："+result.getScore());
					if(result.isDayRecordBroken()){
						iv_pk.setImageResource(R.drawable.pk_victory_seal);
						iv_congratulations.setImageResource(R.drawable.congratulation01);
				}
				if(result.isDJRecordBroken()){
					iv_record.setImageResource(R.drawable.zichuangjilu_seal);
					iv_congratulations.setImageResource(R.drawable.congratulation01);
					if(!result.isDayRecordBroken()){
						RelativeLayout.LayoutParams  paramsRecord = (RelativeLayout.LayoutParams) iv_record.getLayoutParams();
						paramsRecord.rightMargin=mContext.getResources().getDimensionPixelSize(R.dimen.seal_margin_right);
						paramsRecord.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);												
					}
				}
				// This check runs after the record checks, so a result of 0 replaces any
				// congratulation image they set.
				if(result.getResult()==0)
				iv_congratulations.setImageResource(R.drawable.congratulations2);
			}
		}catch(Exception e){
			// Exceptions and OutOfMemoryError are logged at debug level and swallowed, so the
			// dialog stays open with whatever was bound before the failure.
			LogUtil.d(getClass().getName(),"",e);
		}catch (OutOfMemoryError e) {
			LogUtil.d(getClass().getName(),"",e);
		}
		
	}
	
}
