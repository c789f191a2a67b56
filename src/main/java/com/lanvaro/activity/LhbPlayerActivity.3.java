package com.lanvaro.activity;
import android.os.Build;
import android.view.View;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ResizeLayout;
import com.lanvaro.live.model.LiveUser;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.StringUtils;
import java.util.List;

public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory{
    
    private static String LAST_PAGE = "已经是最后一页了";

	private ProgressBar ProgressLayout;
	private TextView ErrMsgLayout;
	
	private TextView tv_midTitle;
	
	private int rootHeight = 0;
	
	private ImageView iv_handleIcon;
	private ResizeLayout rl_player_root;
	private ImageView iv_carflag;
	private RadioInfo radio;
	private int creatorId;
	private int radioId;
	
	//直播时的按钮
    private static final int[] DRAWABLES = new int[] {R.drawable.ic_live_gift, R.drawable.ic_live_comment,
	    R.drawable.ic_live_marrige, R.drawable.ic_live_givemic, R.drawable.ic_live_givemic_red, R.drawable.ic_live_link};
    private List<SatelliteMenuItem> items;
    private SatelliteMenuItem giveMicSI;
	/**
	 * Static, so the DJ flag is shared by every instance of this activity. It keeps its last value
	 * until mInitGiveMicViews sets it again.
	 */
	private static boolean isDJ = false;
	
	private LiveUser[] sitAudiences = new LiveUser[5];
	
	private RelativeLayout ll_radioDesc;
	private LinearLayout infoLayout;
	
	private RelativeLayout ll_startLive;
	private TextView tv_showComment;
	private ImageView iv_online;
	
	private TextView tv_song_name;
	private TextView tv_count;
	private TextView tv_flowerCount;
	private RelativeLayout rl_flower;
	
	private ImageView iv_portrait;

	
	private ImageSwitcher radioImgSwitcher;
	
	private SatelliteMenu menu;
	
	private TextView tv_rightOperation;
	
	private ImageView iv_player_collect;
	private ImageView iv_player_report;

	
	private RelativeLayout rl_joinLive;
	
	private LinearLayout layout_djLiveGuide;
    
	private boolean playRadio = false;
	private boolean isPlaying = false;
	private MessageParser mParser;
	
	private String[] moreActions = {"退出直播", "分享给大家", "收藏该频道"};
	
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	private boolean needUpdate = false;
	
	private boolean hideJoinLiveView = false;
	
	private String msgException = "";
	
	private String deleteExcep;
	
	
	Runnable mInitGiveMicViews = new Runnable(){
		public void run(){
			try {
				getIntent();
				if(LiveUtil.canBeDJ() && LhbApplication.getInstance().getUser_2().isThirdPartyLogin()){
					// Live status 3 with DJ rights makes this user the DJ. moreActions then offers
					// ending the broadcast instead of leaving it.
					if(LhbApplication.getInstance().getLiveStatus() == 3){
						//直播，使得结束直播
						isDJ = true;
						moreActions = new String[]{"收麦，并结束直播", "分享给大家", "设置密码"};
	
						rl_flower.setVisibility(View.GONE);
	
					} else{
						isDJ = false;
						if(LhbApplication.getInstance().getUser_2().isAdmin()){
							moreActions = new String[]{"退出直播", "分享给大家", "收藏该频道", "关闭直播", "直播置后"};
						} else {
							moreActions = new String[]{"退出直播", "分享给大家", "收藏该频道"};
						}
						
						// Both the id and the icon use DRAWABLES[3], the plain give-mic drawable,
						// not the red one at index 4.
						giveMicSI.setId(DRAWABLES[3]);
						//观众，给麦
						giveMicSI.setImgResourceId(DRAWABLES[3]);
						// This runnable can run again on each refresh. The check keeps the
						// give-mic item from being added to the menu twice.
						if(!menu.hasItem(giveMicSI)){
							menu.addItem(giveMicSI);
						}
						
						rl_flower.setVisibility(View.VISIBLE);
					}
				} else {
					isDJ = false;
					if(LhbApplication.getInstance().getUser_2().isAdmin()){
						moreActions = new String[]{"退出直播", "分享给大家", "收藏该频道", "关闭直播", "直播置后"};
					} else {
						moreActions = new String[]{"退出直播", "分享给大家", "收藏该频道"};
					}
					
					// This branch takes the give-mic item out of the shared list and rebuilds the
					// menu from that list. Later rebuilds from items will also lack it.
					items.remove(giveMicSI);
					menu.clearItems();
					menu.addItems(items);
					
					rl_flower.setVisibility(View.VISIBLE);
				}

			} catch (Exception ex){
				LogUtil.d(getClass().getName(), "", ex);
			}
		}
	};
	
	Runnable mShowErrMsg = new Runnable(){
		public void run(){
			try {
				if(mPullRefreshScrollView != null){
					mPullRefreshScrollView.onRefreshComplete();
				}
				
				infoLayout.setVisibility(View.GONE);
				ProgressLayout.setVisibility(View.GONE);
				//提示出现了什么异常
				if(msgException != null && msgException.length() > 0)
					ErrMsgLayout.setText(msgException);
				ErrMsgLayout.setVisibility(View.VISIBLE);
			} catch (Exception e){
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable mShowFlowerErrMsg = new Runnable(){
		public void run(){
			try {
				Toast.makeText(getApplicationContext(), msgException, Toast.LENGTH_SHORT).show();
			} catch (Exception e){
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable mShowDeleteErrMsg = new Runnable(){
		public void run(){
			try {
				Toast.makeText(getApplicationContext(), deleteExcep, Toast.LENGTH_SHORT).show();
			} catch (Exception e){
				LogUtil.e("", "", e);
			}
		}
	};
	
	Runnable setLiveAdapterRunnable = new Runnable(){
		@Override
		public void run(){
			try {
		    	// 加载直播界面
		    	boolean isNotFirstAudienceLive = LhbApplication.getInstance().getDatabaseInterface().queryBooleanSetting("isNotFirstAudienceLive");
		    	
		    	// The guide shows only while the isNotFirstAudienceLive setting is not true and
		    	// live status is 0. If its background cannot be loaded for lack of memory, the
		    	// guide is hidden.
		    	if(!isNotFirstAudienceLive && LhbApplication.getInstance().getLiveStatus() == 0){
		        	try {
		        		layout_djLiveGuide.setVisibility(View.VISIBLE);
		        		layout_djLiveGuide.setBackgroundResource(R.drawable.djlive_guide_bg4);
		        	} catch(OutOfMemoryError oe){
		        		layout_djLiveGuide.setVisibility(View.GONE);
		        	}
		    	}
				
				// Posted rather than called, so the menu and moreActions are set up on a later
				// turn of the handler, after the rest of this runnable has filled the views.
				mHandler.post(mInitGiveMicViews);
				
    			if(mPullRefreshScrollView != null){
    				mPullRefreshScrollView.onRefreshComplete();
    			}
				
				if(LhbApplication.getInstance().isLiving())
					LhbApplication.getInstance().getLiveEngine().liveComeToFront();
				
				// Stops the ordinary player so that it does not play on top of the live stream.
				if(LhbApplication.getInstance().getPlayerEngineInterface().isPlaying()){
					LhbApplication.getInstance().getPlayerEngineInterface().stop();
				}
				
				iv_handleIcon.setVisibility(View.GONE);
				hidePlayerView(true);
				
				showLiveView();
				if(radio.getInfo() != null && radio.getInfo().length() > 0){
					tv_showComment.setText(radio.getInfo());
				} else {
					tv_showComment.setText("暂时还没有频道简介哦.");
				}
				
				showVoiceComment();
				
				// After 3000 ms the description panel is hidden and initVisitor runs.
				mHandler.postDelayed(hideRadioDesc, 3000);
				
				// A living radio never shows the online icon, whatever isOnline reports.
				if(isLivingRadio()){
					iv_online.setVisibility(View.GONE);
				} else {
					if(radio.isOnline()){
						iv_online.setVisibility(View.VISIBLE);
					}else{
						iv_online.setVisibility(View.GONE);
					}
				}
				
				creatorId = radio.getCreatorId();
				resumeLiveComment();
				
				tv_midTitle.setText(mParser.parseHtmlMessage(radio.getTitle()));
				
				setPlayerBarRadioName();
				
				tv_song_name.setText(mParser.parseHtmlMessage(new StringBuilder().append(radio.getCreatorName()).toString()));

				tv_count.setText(new StringBuilder().append(radio.getPopularity()).toString());
				// With no valid radio id (zero or less), the flower panel and the right-hand
				// action are hidden and the flower count is left unset.
				if(radioId <= 0){
					rl_flower.setVisibility(View.GONE);
					
					tv_rightOperation.setVisibility(View.INVISIBLE);
					tv_rightOperation.setClickable(false);
				}else{
					tv_flowerCount.setText("" + radio.getTop());
				}
				
				String creatorImg = radio.getCreatorImage();
				if(creatorImg != null){
					// A value containing "http" is loaded as a URL, and a numeric value is used as
					// a drawable resource id. Any other value leaves the portrait as it was.
					if(creatorImg.contains("http")){
						MyImageLoader.getInstance().DisplayImage(creatorImg, iv_portrait
				                		, LhbPlayerActivity.this.getClass().toString());
					} else if(StringUtils.isNumeric(creatorImg)){
						iv_portrait.setImageResource(Integer.valueOf(creatorImg));
					}
				}
				
				if(radio.getEquipment() != null){
					if(radio.getEquipment().getImage() != null && 
							radio.getEquipment().getImage().length() > 0)
						MyImageLoader.getInstance().DisplayImage(radio.getEquipment().getImage(), iv_carflag
						        		, LhbPlayerActivity.this.getClass().toString());
				} else {
					iv_carflag.setVisibility(View.GONE);
				}
				
				if(radio != null){
					// When isDownloadBigImage is true, only the ic_radio placeholder is shown.
					// Otherwise the gallery images are loaded.
					if(LhbApplication.getInstance().isDownloadBigImage()){
						try {
							radioImgSwitcher.setImageResource(R.drawable.ic_radio);
						} catch(OutOfMemoryError e){
							LogUtil.d(getClass().getName(), "", e);
						} catch(Exception e){
							LogUtil.d(getClass().getName(), "", e);
						}
					} else {
						initRadioGalleryImages();
					}
				}
				
				boolean showVisitor = false;
				LiveUser[] liveUsers = LhbApplication.getInstance().getLiveEngine().getSitAudiences();
				if(liveUsers != null && liveUsers.length > 0){
					
					// Walks exactly five seats, matching the length of sitAudiences. Any non-null
					// seat sets showVisitor, and showSitAudiences is then posted once after the
					// loop rather than once per seat.
					for(int i = 0 ;i < 5; i++){
						if(liveUsers[i] != null)
							showVisitor = true;
						
						// Compares references, so only seats holding a different object are
						// copied. A seat that has emptied in the live engine is copied as null
						// too.
						if(liveUsers[i] != sitAudiences[i]){
							sitAudiences[i] = liveUsers[i];
						}
					}
					
					if(showVisitor)
						mHandler.post(showSitAudiences);
				}
				
				infoLayout.setVisibility(View.VISIBLE);
				ProgressLayout.setVisibility(View.GONE);
				ErrMsgLayout.setVisibility(View.GONE);
				
				// getHeight is 0 until the root has been laid out, so rootHeight can still be 0
				// here.
				rootHeight = rl_player_root.getHeight();
			} catch (Exception ex) {
				LogUtil.e(getClass().getName(), "", ex);
			} catch (OutOfMemoryError o){
				// An OutOfMemoryError ends the runnable at the failing step, so the views after it
				// keep their previous state.
				System.gc();
				LogUtil.d(getClass().getName(), "", o);
			}		
		
		}
};
	
	Runnable hideRadioDesc = new Runnable(){
		@Override
		public void run() {
			try {
    			ll_radioDesc.setVisibility(View.GONE);
    			
    			initVisitor();
			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	};
	
	Runnable setAdapterRunnable = new Runnable(){
		
		@Override
		public void run() {
			try {
				if(isLivingRadio()){
					resumeLivingActivity();
					// resumeLivingActivity runs first. The live view is then filled on the next
					// handler turn by setLiveAdapterRunnable.
					mHandler.post(setLiveAdapterRunnable);
				} else {
					if(mPullRefreshScrollView != null){
						mPullRefreshScrollView.onRefreshComplete();
					}
					
					mHandler.post(setDefaultPlayTime);
		    		
					// The radio's creator gets the start-live panel with collect and report
					// disabled. Everyone else gets the reverse.
					if(radio.getCreatorId() == LhbApplication.getInstance().getUserId()){
						ll_startLive.setVisibility(View.VISIBLE);
						
		        		iv_player_collect.setVisibility(View.INVISIBLE);
		        		iv_player_collect.setClickable(false);
		        		iv_player_report.setVisibility(View.INVISIBLE);
		        		iv_player_report.setClickable(false);
		        		
		        		rl_joinLive.setVisibility(View.GONE);
		        		
		        		tv_count.setVisibility(View.GONE);
					} else {
						ll_startLive.setVisibility(View.GONE);
		        		
		        		iv_player_collect.setVisibility(View.VISIBLE);
		        		iv_player_collect.setClickable(true);

		        		
		        		iv_player_report.setVisibility(View.VISIBLE);
		        		iv_player_report.setClickable(true);
		        		
		        		//显示加入直播按钮
		        		if(!hideJoinLiveView){
			        		// The join-live button needs isLive 1 or 2, SDK level 8 or higher, and
			        		// needUpdate false. hideJoinLiveView suppresses it for one pass only,
			        		// because it is reset to false here.
			        		if((radio.getIsLive() == 1 || radio.getIsLive() == 2) && Build.VERSION.SDK_INT >= 8 && !needUpdate)
			        			mHandler.post(showJoinLiveView);
		        		}else{
		        			hideJoinLiveView = false;
		        		}
					}
		        	
		        	hideLiveView();
					showPlayerView();
					initVisitor();
					
					// The player is paused before the new radio is opened, so the old stream is
					// not still playing when this one starts.
					if(playRadio){
						LhbApplication.getInstance().getPlayerEngineInterface().pause();
						
						LhbApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
						LhbApplication.getInstance().getPlayerEngineInterface().play();
					}
					
					if(radio.isFaved())
						iv_player_collect.setImageResource(R.drawable.ic_player_uncollect);
					else
						iv_player_collect.setImageResource(R.drawable.ic_player_collect);
					
		        	
		        	if(radio.getInfo() != null && radio.getInfo().length() > 0){
		        		tv_showComment.setText(radio.getInfo());
					} else {
						tv_showComment.setText("暂时还没有频道简介哦.");
					}
		        	
		        	showVoiceComment();
		        	
		            if(radio.isOnline()){
		        		iv_online.setVisibility(View.VISIBLE);
		        	}else{
		        		iv_online.setVisibility(View.GONE);
		        	}
					
					if(radio.getEquipment() != null){
						if(radio.getEquipment().getImage() != null && 
								radio.getEquipment().getImage().length() > 0)
							MyImageLoader.getInstance().DisplayImage(radio.getEquipment().getImage(), iv_carflag
			                		, LhbPlayerActivity.this.getClass().toString());
					} else {
						iv_carflag.setVisibility(View.GONE);
					}
			
					creatorId = radio.getCreatorId();
					initComments();

					tv_midTitle.setText(mParser.parseHtmlMessage(radio.getTitle()));
					
					setPlayerBarRadioName();
					
					tv_song_name.setText(mParser.parseHtmlMessage(new StringBuilder().append(radio.getCreatorName()).toString()));

					tv_count.setText(new StringBuilder().append(radio.getPopularity()).toString());
					if(radioId <= 0){
						rl_flower.setVisibility(View.GONE);
						
						tv_rightOperation.setVisibility(View.INVISIBLE);
						tv_rightOperation.setClickable(false);
					}else{
						tv_flowerCount.setText("" + radio.getTop());
					}
					
					String creatorImg = radio.getCreatorImage();
					if(creatorImg != null){
						if(creatorImg.contains("http")){
							MyImageLoader.getInstance().DisplayImage(creatorImg, iv_portrait
					                		, LhbPlayerActivity.this.getClass().toString());
						} else if(StringUtils.isNumeric(creatorImg)){
							iv_portrait.setImageResource(Integer.valueOf(creatorImg));
						}
					}
					
					if(radio != null){
						if(LhbApplication.getInstance().isDownloadBigImage()){
							try {
								radioImgSwitcher.setImageResource(R.drawable.ic_radio);
							} catch(OutOfMemoryError e){
								LogUtil.d(getClass().getName(), "", e);
							} catch(Exception e){
								LogUtil.d(getClass().getName(), "", e);
							}
						} else {
							initRadioGalleryImages();
						}
					}
					
					infoLayout.setVisibility(View.VISIBLE);
					ProgressLayout.setVisibility(View.GONE);
					ErrMsgLayout.setVisibility(View.GONE);
					
					rootHeight = rl_player_root.getHeight();
				}
			} catch (Exception ex) {
				LogUtil.e(getClass().getName(), "", ex);
			} catch (OutOfMemoryError o){
				System.gc();
				LogUtil.d(getClass().getName(), "", o);
			}		
		
		}
	};	
	 
	 Runnable NextPageView_Last = new Runnable(){
		 public void run(){
			 initNextPageView(LAST_PAGE);
		 }
	 };

}
