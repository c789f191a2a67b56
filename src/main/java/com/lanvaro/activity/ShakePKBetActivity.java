/*
 * Runs the betting screen shown before a shake PK starts: a countdown, the bet totals for both
 * sides and a list of the latest individual bets. A Timer thread counts down once per second and
 * hands each value to mHandler, so the text is only changed on the main thread. When the count
 * reaches zero a blocking progress dialog appears, and the screen closes itself after ten more
 * seconds if it is still waiting. Bet updates and the end of the round arrive as broadcasts
 * registered in onCreate and unregistered in onDestroy.
 */
package com.lanvaro.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.component.TextColor;
import com.lanvaro.live.message.BetRockPKReq;
import com.lanvaro.live.message.BetRockPKRes;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.model.UserBet;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ShakePKBetActivity extends NewCommonActivity{
	private TextView tvTimeLeft;
	private TextView tvTheirBet;
	private TextView tvOurBet;
	private TextView tvMyBet;
	private ImageView ivBetAction;
	private ProgressDialog progressDialog;	
	private Timer timer;
	/**
	 * Newest bet first, because updateBetInfo(BetRockPKReq) inserts at index 0.
	 */
	private ArrayList<UserBet> betList = new ArrayList<UserBet>();
	/**
	 * Row maps handed to ShareDialogAdapter, rebuilt from betList on every refresh.
	 */
	private ArrayList<HashMap<String,Object>> mData = new ArrayList<HashMap<String,Object>>();
	private ShareDialogAdapter adapter; 
	private ListView lvBetList;
	private static final int UPDATE_TIMELEFT = 1;
	/**
	 * Seconds left; stays at 20 when the "time" extra is absent or cannot be parsed.
	 */
	private int timeLeft = 20;
	private RelativeLayout rlBetInfo;
	private TextView tv_title;
	// 刷新界面信息
	private Handler mHandler = new Handler(){
		// The Timer callback runs on a background thread, so it sends the countdown here rather
		// than touching tvTimeLeft itself.
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				switch(msg.what){
					case UPDATE_TIMELEFT:	
						tvTimeLeft.setText(""+msg.arg1);		
						break;
					default:
						break;
				}
			}catch (Exception e) {
				LogUtil.e("","",e);
			}
		}
	};
	/**
	 * Every listed action except the two bet actions closes the screen.
	 */
	BroadcastReceiver mLiveReceiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {		
			try{				
				LogUtil.s("BetActivity Received:" + intent.getAction());
				if (intent.getAction().equalsIgnoreCase("gotMicAcceptance")) { 
					finish();
				}else if(intent.getAction().equalsIgnoreCase("getMicAcceptanceRes")){	
					finish(); 
				}else if(intent.getAction().equalsIgnoreCase("leaveTheCurrentLive")){
					finish();
				}else if(intent.getAction().equalsIgnoreCase("leaveTheLive")){
					finish();	
				}else if(intent.getAction().equalsIgnoreCase("startRockPK")){
					finish();	
				}else if(intent.getAction().equalsIgnoreCase("gotRockPKBetRes")){
					String resStr = intent.getStringExtra("res");
					BetRockPKRes res = new BetRockPKRes(resStr);
					// The totals go to our side and the other side in that order, next to this
					// user's own bet.
					updateBetInfo(res.getTotalBet1(), res.getTotalBet2(), res.getMyBet1());
				}else if(intent.getAction().equalsIgnoreCase("gotRockPKBetReq")){
					String reqStr = intent.getStringExtra("req");
					BetRockPKReq req = new BetRockPKReq(reqStr);
					updateBetInfo(req);
				}else if(intent.getAction().equalsIgnoreCase("endRockPK")){
					try{
						// The toast is optional, but the finally block still closes the screen
						// when the request is missing or fails to parse.
						if(intent.hasExtra("req")){
							String reqStr = intent.getStringExtra("req");
							EndRockPKReq req = EndRockPKReq.toObject(reqStr);
							Toast.makeText(ShakePKBetActivity.this, req.getDesc(), Toast.LENGTH_SHORT).show();
						}
					}catch(Exception ee){
						
					}finally{
						finish();
					}					
				}
			}catch (Exception e) {
				LogUtil.e("","",e);
			}
		}
	};
	/**
	 * Rebuilds the whole list and a new adapter on each new bet instead of updating the old ones.
	 */
	Runnable showBetData = new Runnable(){
		public void run() {
			try{
				lvBetList.setVisibility(View.VISIBLE);
				mData = new ArrayList<HashMap<String,Object>>();
				if(betList!=null&&betList.size()>0){
					// The bound i<=25 lets through at most 26 rows, the newest ones.
					for(int i=0;i<betList.size()&&i<=25;i++){
						UserBet bet = betList.get(i);
						HashMap<String,Object> map = new HashMap<String,Object>();
						map.put("ivPlayerImage", bet.getImage());
						map.put("tvPlayerName", bet.getNickName());
						// Bets on the radio returned by getDJLivingRadio are shown in red as bets
						// on our side, and all others in blue as bets on the other side.
						if(bet.getBetRadioId()==LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getRadioId()){
							map.put("tvPlayerNameColor", new TextColor(Color.parseColor("#FFFF0000")));
							map.put("tvPlayerBet", "押注己方" + String.valueOf(bet.getBet()) + "嗨币");
						}else{
							map.put("tvPlayerNameColor", new TextColor(Color.parseColor("#FF0080FF")));
							map.put("tvPlayerBet", "押注对方" + String.valueOf(bet.getBet()) + "嗨币");
						}						
						map.put("userId", bet.getUserId());
						mData.add(map);
					}	
					// The colour key is bound to the same tvPlayerName view as the name text.
					adapter = new ShareDialogAdapter(ShakePKBetActivity.this,mData, R.layout.shakepk_betlist_item,                
							new String[] {"ivPlayerImage" ,"tvPlayerName" ,"tvPlayerBet","tvPlayerNameColor"},
							new int[] { R.id.ivPlayerImage,R.id.tvPlayerName,R.id.tvPlayerBet,R.id.tvPlayerName },
							R.layout.shakepk_betlist_item);
					lvBetList.setAdapter(adapter);
					// The first row is measured as a sample so the list can be sized to fit all
					// rows without scrolling inside it.
					View v = adapter.getView(0,null,lvBetList);
					v.measure(0, 0);  
					lvBetList.measure(0, 0);					
					ViewGroup.LayoutParams lp = lvBetList.getLayoutParams();  
					// Each row counts as its measured height plus one pixel; for example 5 rows of
					// 80 px give 5*81 = 405 px.
					lp.height =  mData.size()*(v.getMeasuredHeight()+1);
				}
			}catch(Exception ee){
				LogUtil.e("","",ee);
			}
		}		
	};
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The common layout is set before the superclass call, which is passed the screen-specific
		// layout.
		setContentView(R.layout.common_activity);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // If the superclass reports failure, the screen closes after a toast and no receiver or
        // timer is set up.
        boolean isCreated = super.onCreate(bundle, ShakePKBetActivity.this, R.layout.shakepk_bet_activity);
        if(!isCreated){
        	Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
        	finish();
        }else{
        	try{
        		if(intent.hasExtra("time")){
            		// A null or non-numeric extra makes parseInt throw, and the catch falls back
            		// to 20.
            		timeLeft = Integer.parseInt(intent.getStringExtra("time"));
            	}
            }catch(Exception ee){
            	timeLeft = 20;
            }
        	((ImageView)findViewById(R.id.iv_back)).setVisibility(View.GONE);
        	tv_title = (TextView)findViewById(R.id.tv_midTitle);
        	tvTimeLeft = (TextView)findViewById(R.id.tvTimeLeft);
        	tvTheirBet = (TextView)findViewById(R.id.tvTheirBet);
        	tvOurBet = (TextView)findViewById(R.id.tvOurBet);
        	tvMyBet = (TextView)findViewById(R.id.tvMyBet);
        	ivBetAction = (ImageView)findViewById(R.id.ivBetAction);
        	tvTimeLeft.setText(""+timeLeft);

        	lvBetList = (ListView)findViewById(R.id.lvBetList);
        	rlBetInfo = (RelativeLayout)findViewById(R.id.rlBetInfo);
        	
        	try{
        		tv_title.setText("嗨币押注");
        		// The info panel is sized to the display width divided by 3.2, so a 1080 px wide
        		// display gives round(337.5) = 338 px.
        		int height = (int)Math.round((float)LhbApplication.getInstance().getDisplayWidth()/3.2);  
	        	rlBetInfo.measure(0, 0);  
	        	ViewGroup.LayoutParams lp = rlBetInfo.getLayoutParams();          	
	        	lp.height = height;
        	}catch(Exception ee){}
        	
        	if(timer==null){
        		timer = new Timer();
	    		// The first tick comes after one second and then every second, so a start value of
	    		// 20 reaches 0 after about 20 seconds.
	    		timer.schedule(new TimerTask() {
					@Override
					public void run() {					
						timeLeft--;
						Message message = new Message();  
						message.what = UPDATE_TIMELEFT;  
						message.arg1 = timeLeft;				
						mHandler.sendMessage(message);
						if(timeLeft<=0){
							// The timer stops at zero, so the dialog and the timeout below are
							// only scheduled once.
							timer.cancel();
							mHandler.post(new Runnable(){
								public void run() {
									try{
										if(progressDialog==null){
											progressDialog = new ProgressDialog(ShakePKBetActivity.this);
											progressDialog.setMessage("请等待进入摇摇PK...");
											progressDialog.setCancelable(false);
											progressDialog.show();
										}else{
											progressDialog.show();
										}
									}catch(Exception ee){}
								}				
							});
							mHandler.postDelayed(new Runnable(){
								@Override
								public void run() {
									try{
										// The timeout only closes the screen if the dialog is
										// still up and this activity is still the current one, so
										// the PK screen opening in the meantime is left alone.
										if(progressDialog!=null&&progressDialog.isShowing()&&ScreenManager.getScreenManager().getCurrentActivity().getClass().getName().equals(ShakePKBetActivity.class.getName())){
											Toast.makeText(ShakePKBetActivity.this, "等待超时了，请稍候再尝试", Toast.LENGTH_SHORT).show();
											progressDialog.dismiss();
											finish();
										}
									}catch(Exception ee){
										
									}				
								}				
							}, 10*1000);							
						}	
					}				
				},1000,1000);	
        	}        	
        	IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("gotMicAcceptance");
			intentFilter.addAction("getMicAcceptanceRes");
			intentFilter.addAction("leaveTheLive");
			intentFilter.addAction("leaveTheCurrentLive");
			// These two actions are registered but have no branch in mLiveReceiver, so they do
			// nothing.
			intentFilter.addAction("gotBroadcastRockPKRes");
			intentFilter.addAction("gotP2PRockPKRes");
			intentFilter.addAction("startRockPK");
			intentFilter.addAction("gotRockPKBetRes");
			intentFilter.addAction("gotRockPKBetReq");
			intentFilter.addAction("endRockPK");			
			registerReceiver(mLiveReceiver, intentFilter);
        }     	
    }
  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try{
			// Returning false for the back key keeps it from reaching the superclass handling; the
			// back icon is hidden in onCreate as well.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return false;
			}
		}catch(Exception ee){
			LogUtil.e("", "", ee);
		}		
		return super.onKeyDown(keyCode, event);
	}	
	@Override
    public void onDestroy()
    {
        try
        {  
        	if(adapter!=null){
        		adapter.release();
        		adapter = null;
        	}
        	if(progressDialog!=null&&progressDialog.isShowing()){
        		progressDialog.dismiss();
        	}
        	// When onCreate failed and nothing was registered, this call throws, but the catch
        	// still lets super.onDestroy run.
        	unregisterReceiver(mLiveReceiver);

        }catch(Exception e)
        {
            LogUtil.d(this.getClass().getName(),"",e);
        }

        super.onDestroy();
    }
	
	public void onClickBet(View v){
		try{
			// Each call sends a fixed stake of 10 for the radio id of the current living radio.
			LhbApplication.getInstance().getLiveEngine().sendRockPKBet(Short.valueOf("10"), LhbApplication.getInstance().getLiveEngine().getDJLivingRadio().getRadioId());
		}catch(Exception e){
			LogUtil.d(this.getClass().getName(),"",e);
		}
	}
	
	/**
	 * Fills the three totals from a bet response; values are shown as plain integers.
	 */
	private void updateBetInfo(int our,int opp,int my){
		try{
			tvOurBet.setText(""+our);
			tvTheirBet.setText(""+opp);
			tvMyBet.setText(""+my);
		}catch(Exception e){
			LogUtil.e("", "", e);
		}
	}
	
	/**
	 * Updates both totals from another user's bet, stores that bet at the front of betList, then
	 * posts showBetData to redraw the list after this receiver call returns.
	 */
	private void updateBetInfo(BetRockPKReq req){
		try{
			tvOurBet.setText(""+req.getTotalBet1());
			tvTheirBet.setText(""+req.getTotalBet2());
			if(betList==null){
				betList = new ArrayList<UserBet>();
			}
			UserBet ub = new UserBet();
			ub.setBet(req.getBet());
			ub.setImage(req.getHead());
			ub.setNickName(req.getNick());
			ub.setBetRadioId(req.getRadioId());
			betList.add(0, ub);
			mHandler.post(showBetData);
		}catch(Exception e){
			LogUtil.e("", "", e);
		}
	}
}
