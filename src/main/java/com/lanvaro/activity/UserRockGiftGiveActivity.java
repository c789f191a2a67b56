/*
 * Lets the user give out one gift type: it reads the gift id from the "gId" extra, shows that
 * gift's image and name from the live engine's gift list, and checks the three entered numbers
 * before passing them to addUserRockGift. The activity closes after a successful give or on
 * cancel, while invalid input only shows a toast and keeps it open.
 */
package com.lanvaro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.live.model.UserRockGift;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ToastUtil;

/**
 * 给某一种礼包的信息，并派分
 */
public class UserRockGiftGiveActivity extends BaseFragmentActivity {
	/**
	 * Upper bound for the total score; a larger total is refused before the per-share checks.
	 */
	private static final int SCORE_LIMIT = 65530;
    private Activity mActivity;
    private short giftId;
    
    /**
     * 当前页面的handler
     */
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
        	int what= msg.what;
            super.handleMessage(msg);
        }
    };
	
	/**
	 * Looks the gift up by id in the engine's list; with no match, the image and name views keep
	 * what the layout gives them.
	 */
	Runnable initViewRunnable = new Runnable(){
        public void run(){
        	UserRockGift[] gifts = LhbApplication.getInstance().getLiveEngine().getUserRockGiftInfo().getGifts();
        	UserRockGift gift=null;
        	for (int i = 0; i < gifts.length; i++) {
        		if(gifts[i].getGiftId()==giftId){
        			gift=gifts[i];
        			break;
        		}
        	}
        	if(gift!=null){
        		ImageView iv_gift = (ImageView)findViewById(R.id.iv_gift);
            	iv_gift.setImageDrawable(MyImageLoader.getInstance().getBitmap(gift.getSmallImg()));
            	TextView tv_name = (TextView)findViewById(R.id.tv_giftName);
            	tv_name.setText(gift.getGiftName());
        	}
        }
    };
    
	private View.OnClickListener cancelClickListener=
			new View.OnClickListener(){
				public void onClick(View v) {
					try{
						finish();
					}catch(Exception e){
					}
				}
			};
	
	private View.OnClickListener giveClickListener=
			new View.OnClickListener(){
				public void onClick(View v) {
					try{
						EditText et_score = (EditText)findViewById(R.id.et_score);
						String sScore = et_score.getText().toString().trim();
						EditText et_score1 = (EditText)findViewById(R.id.et_minScore);
						String sMin = et_score1.getText().toString().trim();
						EditText et_score2 = (EditText)findViewById(R.id.et_maxScore);
						String sMax = et_score2.getText().toString().trim();
						// All three fields must be non-empty after trimming; non-numeric text is
						// caught by the parse below and gets its own message.
						if(sScore.length()==0||sMin.length()==0||sMax.length()==0){
							ToastUtil.showMessage(mActivity, "数值不能为空，请改正");
						}else{
							int theScore=0,theMin=0,theMax=0;
							try{
								theScore = Integer.parseInt(sScore);
								theMin = Integer.parseInt(sMin);
								theMax = Integer.parseInt(sMax);
							}catch(Exception e){
								ToastUtil.showMessage(mActivity, "数值输入错，请改正");
								return;
							}
							// Checks run in order: total at most 65530, max at most 32767, then 0
							// < min <= max <= total. Total 100, min 5, max 20 passes, while min 30
							// with max 20 fails the last check.
							if(SCORE_LIMIT < theScore){
								ToastUtil.showMessage(mActivity, "数额不能超过"+SCORE_LIMIT+"，请改正");
							}else if(Short.MAX_VALUE < theMax){
								ToastUtil.showMessage(mActivity, "每个不能超过32767，请改正");
							}else if(theMin<=0||theMin>theMax||theMax>theScore){
								ToastUtil.showMessage(mActivity, "数值大小关系不对，请改正");
							}else{
								// The short casts keep the values, since min and max were checked
								// to lie between 1 and 32767.
								LhbApplication.getInstance().getLiveEngine().addUserRockGift(giftId, theScore, (short)theMin, (short)theMax);
								finish();
							}
						}
					}catch(Exception e){
						LogUtil.d(getClass().getName(), "", e);
					}
				}
			};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The layout is set before the base onCreate, and the click listeners are attached after
    	// it.
    	setContentView(R.layout.give_rockgift_activity);
        super.onCreate(savedInstanceState,this);
        mActivity=this;
        Intent in=getIntent();
        
        TextView tv_btn = (TextView)findViewById(R.id.tv_send);
    	tv_btn.setOnClickListener(giveClickListener);
    	TextView tv_btn1 = (TextView)findViewById(R.id.tv_cancel);
    	tv_btn1.setOnClickListener(cancelClickListener);
    	
        //礼物的id
        giftId= in.getShortExtra("gId", (short)0);
        
        //初始化View(礼包图片、名称)
        mHandler.post(initViewRunnable);
    }


	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
