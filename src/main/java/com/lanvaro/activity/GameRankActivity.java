/*
 * Shows a ranking of game scores and lets the user share a screenshot of it. onCreate builds the
 * layout through the parent's onCreate and binds the views. init then fetches the ranking on a
 * background thread and posts showData or showNodata to the main-thread handler. Entry 0 of the
 * fetched list fills the header (score, date, rank, avatar). Entries from index 1 on become rows
 * for ShareDialogAdapter, and the first three get medal images and tinted backgrounds.
 */
package com.lanvaro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.component.TextColor;
import com.lanvaro.model.UserRank;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ShareUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GameRankActivity extends NewCommonActivity {
	private ListView lvRank;
	private TextView tvScore,tvDate,tvRank,tv_title,tvNodate,tv_rightOperation;
	private ImageView ivImg;
	private ArrayList<UserRank> users;
	private ArrayList<HashMap<String, Object>> mData=new ArrayList<HashMap<String, Object>>();
	private ShareDialogAdapter adapter;
	private Handler mHandler=new Handler();
	/**
	 * Set to the index of the row whose user id matches the logged-in user. It stays 0 when no row
	 * matches.
	 */
	private int selfIndex=0;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The parent's three-argument onCreate receives the intent extras rather than
		// savedInstanceState. When it returns false, a toast is shown and the activity finishes
		// without binding any views.
		setContentView(R.layout.common_activity);
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		boolean isCreated = super.onCreate(b,this,R.layout.game_rank_activity);
		if (!isCreated) {
			Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			lvRank = (ListView) findViewById(R.id.lvRank);
			tvScore = (TextView) findViewById(R.id.tvScore);
			tvDate = (TextView) findViewById(R.id.tvDate);
			ivImg = (ImageView) findViewById(R.id.ivImg);
			tvRank = (TextView) findViewById(R.id.tvRank);
			tv_title=(TextView) findViewById(R.id.tv_midTitle);
			tvNodate=(TextView) findViewById(R.id.tvNodate);
			tv_rightOperation=(TextView) findViewById(R.id.tv_rightOperation);
			tv_rightOperation.setVisibility(TextView.VISIBLE);
			tv_rightOperation.setText("分享");
			tv_rightOperation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// takeScreenShot writes the JPEG first, and ShareUtil is then given the same
					// path.
					takeScreenShot(LhbConstant.BASE_PATH+"Temp/"+"screen"+".jpg");
					ShareUtil.shareThePic(GameRankActivity.this,
							"我在“@来嗨吧”榜上有名，您也一起来嗨吧！",
							LhbConstant.BASE_PATH+"Temp/"+"screen"+".jpg");
					
				}
			});
			try {
				tv_title.setText("互粉好友周榜");
				// Any exception while loading the current user's avatar is swallowed so setup
				// continues. showData later replaces this image with entry 0's image.
				MyImageLoader.getInstance().DisplayImage(LhbApplication.getInstance().getCurrentUser().getImage(), ivImg,GameRankActivity.class.getName());
			} catch (Exception e) {
				
			}
			init();
		}

	}
	
	private void init(){
		new Thread(){
			public void run() {
				try {
					// The result is stored in the users field, which showData reads later on the
					// main thread through mHandler.
					users=LhbApplication.getInstance().getUserApi().queryGameRank(LhbApplication.getInstance().getUserId(),1);
					if(users==null||users.size()==0){
						mHandler.post(showNodata);
					}else{
						mHandler.post(showData);
					}
				} catch (Exception e) {
					// A failed query is logged and shows the same empty view as an empty result.
					LogUtil.e("", "", e);
					mHandler.post(showNodata);
				}
			};
		}.start();
	}
	
	Runnable showData=new Runnable() {
		public void run() {
			try {
				tvNodate.setVisibility(TextView.GONE);
				lvRank.setVisibility(ListView.VISIBLE);
				// A fresh list is built on each run, so rows are never appended twice.
				mData=new ArrayList<HashMap<String,Object>>();
				if(users!=null&&users.size()>0){
					tvScore.setText(users.get(0).getRankScore());
					tvDate.setText(users.get(0).getRankDate());
					// A rank of "0" is shown as "-".
					tvRank.setText(users.get(0).getRank().equals("0")?"-":users.get(0).getRank());
					MyImageLoader.getInstance().DisplayImage(users.get(0).getImage(), ivImg,GameRankActivity.class.getName());
					// The loop starts at 1 because entry 0 is used for the header, so 5 users give
					// 4 rows. Rows 1 to 3 get medal drawables and a hidden rank number. Values
					// such as "gone" and "[visibility:]invisible" are passed to the adapter in
					// place of content for those keys.
					for(int i=1;i<users.size();i++){
						UserRank u=users.get(i);
						HashMap<String, Object> map=new HashMap<String, Object>();
						if(i==1){
							map.put("ivRankImg", R.drawable.ic_rank_1);
							map.put("tvRank", "[visibility:]invisible");
							map.put("rlRankInfo", android.graphics.Color.parseColor("#FFF3CE93"));
						}else if(i==2){
							map.put("ivRankImg", R.drawable.ic_rank_2);
							map.put("tvRank", "[visibility:]invisible");
							map.put("rlRankInfo", android.graphics.Color.parseColor("#FFF4D39D"));
						}else if(i==3){
							map.put("ivRankImg", R.drawable.ic_rank_3);
							map.put("tvRank", "[visibility:]invisible");
							map.put("rlRankInfo", android.graphics.Color.parseColor("#FFF9DDB1"));
						}else{
							map.put("ivRankImg", "gone");
							map.put("tvRank", u.getRank());
							map.put("rlRankInfo", android.graphics.Color.parseColor("#FFFCE8CA"));
						}
						map.put("ivFriendImg", u.getImage());
						map.put("tvNick", u.getNickName());
						// The row matching the logged-in user gets orange nick and score colours,
						// and other rows get black.
						if(u.getUserId()==LhbApplication.getInstance().getUserId()){
							selfIndex=i;
							map.put("tvScoreColor", new TextColor(android.graphics.Color.parseColor("#FFFF8000")));
							map.put("tvNickColor", new TextColor(android.graphics.Color.parseColor("#FFFF8000")));
						}else{
							map.put("tvScoreColor", new TextColor(android.graphics.Color.BLACK));
							map.put("tvNickColor", new TextColor(android.graphics.Color.BLACK));
						}
						// A zero score overrides the earlier puts, even for rows 1 to 3. For
						// example, a friend at index 2 with score "0" loses the ic_rank_2 medal,
						// shows rank "-" and uses the plain background.
						if(u.getRankScore().equals("0")){
							map.put("tvDate", "本周还没有摇哦～");
							map.put("ivRankImg", "gone");
							map.put("tvRank", "-");
							map.put("rlRankInfo", android.graphics.Color.parseColor("#FFFCE8CA"));
							map.put("tvScore", "[visibility:]invisible");
							map.put("tvScoreDesc", "[visibility:]invisible");
						}else{
							map.put("tvDate", u.getRankDate());
							map.put("tvScore", u.getRankScore());
							map.put("tvScoreDesc", "分");
						}
						mData.add(map);
					}
				}
				// Keys and view ids pair by position. tvScoreColor and tvNickColor map to the same
				// ids as tvScore and tvNick, so those views receive both their text and a colour.
				adapter=new ShareDialogAdapter(GameRankActivity.this, mData, R.layout.game_rank_item, new String[] { "tvRank", "ivFriendImg", "tvScore","tvNick","tvDate","tvScoreColor","tvNickColor","ivRankImg","rlRankInfo","tvScoreDesc" }, 
						new int[] { R.id.tvRank,R.id.ivFriendImg, R.id.tvScore, R.id.tvNick,R.id.tvDate,R.id.tvScore,R.id.tvNick,R.id.ivRankImg,R.id.rlRankInfo,R.id.tvScoreDesc },R.layout.game_rank_item);
				lvRank.setAdapter(adapter);
				
				// One inflated row is measured so the list can be made tall enough for every
				// entry. For example, a 60px row at density 2 gives a divider of ceil(2)=2, so 11
				// rows need (60+2)*11=682px.
				LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View v=mInflater.inflate(R.layout.game_rank_item, lvRank,false);
				v.measure(0, 0);
				int itemHeight = v.getMeasuredHeight();
				lvRank.measure(0, 0);
				ViewGroup.LayoutParams lp = lvRank.getLayoutParams();
				float scale = getResources().getDisplayMetrics().density;
				int devideHeight =(int) Math.ceil((1 * scale));
				lp.height = (itemHeight+devideHeight)*mData.size();
			} catch (Exception e) {
				// Any exception while binding switches to the empty view.
				mHandler.post(showNodata);
			}
		};
	};
	
	Runnable showNodata=new Runnable() {
		public void run() {
			tvNodate.setVisibility(TextView.VISIBLE);
			lvRank.setVisibility(ListView.GONE);
		};
	};
	
	/**
	 * Captures the window through the drawing cache, scales it with
	 * ImageUtil.resizeImage(…,150,300) and writes it as a JPEG at quality 90. It returns false
	 * when the cache is null or any step throws, and true once the file is written. The stream is
	 * closed in finally even when compress throws.
	 */
	public boolean takeScreenShot(String mFileName) {
		View temp_view;
		Bitmap mScreenBitmap;
		try {
			temp_view = findViewById(R.id.rootView);
			// getRootView climbs to the top of the window's view hierarchy, so the capture covers
			// more than R.id.rootView.
			temp_view = temp_view.getRootView();
			temp_view.setDrawingCacheEnabled(true);
			temp_view.buildDrawingCache();
			mScreenBitmap = temp_view.getDrawingCache();
			if (mScreenBitmap == null) {
				return false;
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
			return false;
		}
		try {
			mScreenBitmap=ImageUtil.resizeImage(mScreenBitmap,150,300);
			FileOutputStream out = new FileOutputStream(mFileName);
			try {
				mScreenBitmap.compress(Bitmap.CompressFormat.JPEG, 90 , out);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
