package com.lanvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ArcTranslateAnimation;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.model.Equipment;
import com.lanvaro.model.VipAnim;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.EquipmentMgr;
import com.lanvaro.util.LogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

public class LiveActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
	
	private TextView tv_nick;
	
	private ImageView iv_car;
	private ImageView iv_road;
	private View  rl_car;
	private Activity mActivity;
	
	private ImageView iv_vipImage;
	private ImageView iv_vipBacground;
	private TextView tv_vipNick;
	private RelativeLayout rl_vipAnim;
	
	private boolean isCarRunning;
	
	private boolean isVipRunning;
	

	private CommonAdapter visitorDapter;
	
	private ArrayList<HashMap<String,Object>> visitorData = new ArrayList<HashMap<String,Object>>();

	private VipAnim anim;
	private RelativeLayout rl_vipImage;
	
	
	private int x = 0;
	private int y = 0;
	
	/**
	 * First VIP stage: a 2 s move and scale, then on its end a 1 s rotate and move, whose end
	 * calls dryVipAnim_Niu3. Each stage clears the previous animation first, so its held end state
	 * is dropped before the next one attaches.
	 */
	public void dryVipAnim_Niu2(){
		try {
			AnimationSet as = new AnimationSet(this, null);
			Animation animation = new ArcTranslateAnimation
					(Animation.RELATIVE_TO_PARENT, (float) 0.1,
					Animation.RELATIVE_TO_PARENT, (float) 0.1,
					Animation.RELATIVE_TO_PARENT, 0, 
					Animation.RELATIVE_TO_PARENT, (float) 0.5,
					Animation.ABSOLUTE);
			animation.setDuration(2000);
			animation.setFillAfter(true);
			as.addAnimation(animation);
			
			// The four-argument ScaleAnimation pivots at (0,0), so it grows from 30% to full size
			// out of the top-left corner, matching the rotation pivot.
			animation = new ScaleAnimation(
					(float)0.3,(float) 1.0,(float)0.3,(float) 1.0);
			
			animation.setDuration(2000);
			animation.setFillAfter(true);
			as.addAnimation(animation);
			
			rl_vipImage.clearAnimation();
			// setPivotX/Y and setRotation need API 11 or later. Below that the tilt is skipped and
			// only the animations run.
			if(android.os.Build.VERSION.SDK_INT>=11){
				rl_vipImage.setPivotX(0);
				rl_vipImage.setPivotY(0);
				// Tilts the layout 15° about its top-left corner. dryVipAnim_Niu3 turns it to -15°
				// and stopVipAnimRunning resets it to 0.
				rl_vipImage.setRotation((float)15.0);
			}
			
			as.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation arg0) {
					rl_vipImage.clearAnimation();
					
					AnimationSet as = new AnimationSet(LiveActivity.this,null);
					
					Animation animation = null;
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						animation = new RotateAnimation(
								iv_vipImage.getRotation(),
								-30.0f, 0f,
								0f);
						animation.setDuration(1000);
						animation.setFillAfter(true);
						as.addAnimation(animation);
					}
					
					animation = new ArcTranslateAnimation
							(Animation.RELATIVE_TO_PARENT, (float) 0.1,
							Animation.RELATIVE_TO_PARENT, (float) 0.25,
							Animation.RELATIVE_TO_PARENT, (float) 0.5, 
							Animation.RELATIVE_TO_PARENT, (float) 0.4,
							Animation.RELATIVE_TO_SELF);
					animation.setDuration(1000);
					animation.setFillAfter(true);
					as.addAnimation(animation);
					
					// Fill-after is set on the set itself, so the end position holds until
					// dryVipAnim_Niu3 clears it.
					as.setFillAfter(true);
					as.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation arg0) {
							dryVipAnim_Niu3(arg0);
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationStart(Animation arg0) {
						}
						
					});
					rl_vipImage.setAnimation(as);
					as.start();
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
			});
			rl_vipImage.setAnimation(as);
			as.start();
		} catch (Exception e) {
		}catch(OutOfMemoryError e){
			// After an out-of-memory error the entry is left unstarted; System.gc() is only a
			// request.
			System.gc();
		}
	}
	
	public void dryVipAnim_Niu3(Animation arg0){
		try {
			
			rl_vipImage.clearAnimation();
			
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				rl_vipImage.setPivotX(0);
				rl_vipImage.setPivotY(0);
				rl_vipImage.setRotation((float)-15.0);
				
				tv_vipNick.setPivotX(0);
				tv_vipNick.setPivotY(0);
				tv_vipNick.setRotation((float)15.0);
			}
			
			AnimationSet as = new AnimationSet(this, null);
			
			Animation animation = new ArcTranslateAnimation
					(Animation.RELATIVE_TO_PARENT, (float) 0.25,
					Animation.RELATIVE_TO_PARENT, (float) 0.25,
					Animation.RELATIVE_TO_PARENT, (float) 0.4, //直线运动时y不变
					Animation.RELATIVE_TO_PARENT, (float) 0.4,
					Animation.RELATIVE_TO_SELF);
			
			animation.setDuration(4000);
			animation.setFillAfter(true);
			as.addAnimation(animation);
			
			rl_vipImage.setAnimation(as);
			as.start();
			iv_vipBacground.setImageResource(R.drawable.vip_lightening2);
			iv_vipBacground.setVisibility(View.VISIBLE);
			
			tv_vipNick.setVisibility(View.VISIBLE);
			
			Drawable d = getResources().getDrawable(R.drawable.vipbackgroud1);
			iv_vipBacground.setBackgroundDrawable(d);
			// Flash timeline: vipbackgroud1 fades in over 300 ms and holds for 300 ms, then fades
			// out over 500 ms; vipbackgroud2 then fades to 0.8 over 500 ms. That is about 1.6 s in
			// all, inside the 4 s move.
			animation = new AlphaAnimation(0.1f,  1.0f);
			animation.setDuration(300);
			iv_vipBacground.setAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation arg0) {
					mHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
						try {
						Animation animation = new AlphaAnimation(1.0f,  0.1f);
						animation.setDuration(500);
						iv_vipBacground.setAnimation(animation);
						animation.setAnimationListener(new Animation.AnimationListener(){
							@Override
							public void onAnimationEnd(Animation arg0) {
							try {
								Drawable d = getResources().getDrawable(R.drawable.vipbackgroud2);
								iv_vipBacground.setBackgroundDrawable(d);
								Animation animation = new AlphaAnimation(0.1f, 0.8f);
								animation.setDuration(500);
								iv_vipBacground.setAnimation(animation);
								animation.start();
							} catch (Exception e) {
							}catch(OutOfMemoryError e){
							}
							}
							@Override
							public void onAnimationRepeat(Animation arg0) {
							}@Override
							public void onAnimationStart(Animation arg0) {
							}	
						});
						animation.start();
						} catch (Exception e) {
						}
						}}, 300);
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});
				
			animation.start();
		} catch (Exception e) {
		}catch(OutOfMemoryError e){
			System.gc();
		}
	}


	public void stopVipAnimRunning(){
		try{
			if(iv_vipImage!=null && iv_vipImage.getAnimation() != null){
				iv_vipImage.clearAnimation();
			}
			
			if(iv_vipBacground!=null&&iv_vipBacground.getAnimation()!=null){
				iv_vipBacground.clearAnimation();
			}
			
			if(tv_vipNick!=null&&tv_vipNick.getAnimation()!=null){
				tv_vipNick.clearAnimation();
			}
			
			if(rl_vipAnim!=null){
				rl_vipAnim.setBackgroundColor(Color.parseColor("#00000000"));
			}
			
			if(iv_vipImage.getDrawable() != null){
				// Clearing the callback drops the drawable's reference to the view before the view
				// is hidden.
				iv_vipImage.getDrawable().setCallback(null);
				iv_vipImage.setBackgroundDrawable(null);
			}
			
			if(iv_vipBacground.getDrawable() !=null){
				iv_vipBacground.getDrawable().setCallback(null);
				iv_vipBacground.setBackgroundDrawable(null);
			}
			
			if(tv_vipNick !=null){
				tv_vipNick.setText("");
				tv_vipNick.setVisibility(View.GONE);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Done in finally, so the flag drops and the views hide even when a step above throws.
			isVipRunning = false;
			
			if(rl_vipImage!=null){
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					rl_vipImage.setPivotX(0);
					rl_vipImage.setPivotY(0);
					rl_vipImage.setRotation((float)0.0);
				}
				iv_vipImage.setVisibility(View.GONE);
			}
			
			if(iv_vipBacground!=null){
				iv_vipBacground.setVisibility(View.GONE);
			}
			if(rl_vipAnim!=null){
				rl_vipAnim.setVisibility(View.GONE);
			}
		}
		
	}
	
	
	
	
	public void dryCar(int propId, String image, String nick){
		// Ranges exclude the low end and include the high end. 101–110 gets the helicopter, 71–80
		// the plane, and 201, 1001 and 2001–2999 each get their own effect. Every other id,
		// including 100, 70, 2000 and 3000, falls through to the car.
		if(propId>100 && propId<=110){
			dryHelicopter(image,nick,R.anim.helicopter_in,true);
		}else if(propId>70 && propId<=80){
			dryHelicopter(image,nick,R.anim.plane_in,true);
		}else if(propId == 201){
			dryFeidie(nick);
		}else if(propId == 1001){//vip
			dryVipAnim_Niu(nick,image);
		}else if(propId >2000 && propId<3000){
			drawVipGeAnim(propId);
		}else{
			// A car request that arrives while one is showing is dropped, not queued. Only the
			// finally block of stopCarRunning clears this flag again.
			if(!isCarRunning){
				isCarRunning = true;
			}else{
				return;
			}
			if(iv_car==null){
				iv_car = (ImageView)findViewById(R.id.iv_car1);
				iv_road = (ImageView)findViewById(R.id.iv_road);
			}
			if(rl_car==null){
				rl_car = findViewById(R.id.rl_car);
			}
			if(tv_nick==null){
				tv_nick = (TextView)findViewById(R.id.tv_nick1);
			}
			// The bitmap is fetched on a worker thread, and every view change is posted through
			// mHandler.
			new Thread(){
				public void run() {
					try {
						final BitmapDrawable d = MyImageLoader.getInstance().getBitmap(image);
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								try {
									// A failed image load ends the run at once, so the car gate is
									// released.
									if(d == null){
										stopCarRunning();
									}else{
										iv_car.setImageDrawable(d);
										iv_road.setImageDrawable(getResources().getDrawable(R.drawable.railway));
										rl_car.setVisibility(View.VISIBLE);
										iv_car.setVisibility(View.VISIBLE);
										iv_road.setVisibility(View.VISIBLE);
										//移动画
										AnimationSet  animationSet = (AnimationSet) AnimationUtils.loadAnimation(mActivity, R.anim.car_in);
										animationSet.setFillAfter(true);
										iv_car.setAnimation(animationSet);
										animationSet.setAnimationListener(new Animation.AnimationListener(){
											@Override
											public void onAnimationEnd(Animation arg0) {
												 mHandler.post(new Runnable(){
														@Override
														public void run() {
															try {
																// Worked example: width 1080, rl_car 500 high, car
																// 300x150 and nick 100x40 give x 540 and y 200. The
																// nick then goes to 540+100 = 640 and 200-150-40 =
																// 10, which centres it over a car-wide span starting
																// at x. A negative y is clamped to 0.
																int width = LhbApplication.getInstance().getDisplayWidth();
																
																//nick的位置
																int x = (int) Math.round(width*0.5);
																//横坐标
																rl_car.measure(0, 0);
																float y = (int) Math.round(rl_car.getMeasuredHeight()*0.4);
																//纵坐标
																iv_car.measure(0, 0);
																float car_width = iv_car.getMeasuredWidth();
																float car_height = iv_car.getMeasuredHeight();
																
																tv_nick.setText(nick);
																tv_nick.measure(0, 0);
																float nick_width = tv_nick.getMeasuredWidth();
																float nick_height = tv_nick.getMeasuredHeight();
																
																
																tv_nick.setX(x-(nick_width-car_width)/2);
																if(y-car_height-nick_height<0){
																	y=0;
																}else{
																	y=y-car_height-nick_height;
																}
																tv_nick.setY(y);
																tv_nick.invalidate();
																tv_nick.setVisibility(View.VISIBLE);
															} catch (Exception e) {
																LogUtil.d(this.getClass().getName(), "", e);
															}catch(NoSuchMethodError m){
																LogUtil.d(this.getClass().getName(), "", m);
															}
														}});
												
											}

											@Override
											public void onAnimationRepeat(
													Animation arg0) {}

											@Override
											public void onAnimationStart(
													Animation arg0) {}
										});
										animationSet.start();
										// This 5-second timer, not the end of car_in, is what
										// tears the car down.
										mHandler.postDelayed(new Runnable(){
											public void run() {
												stopCarRunning();
											}}, 5000);
									}
								} catch (Exception e) {
									LogUtil.d(this.getClass().getName(), "", e);
								}
							}});
					} catch (OutOfMemoryError e) {
						LogUtil.d(this.getClass().getName(), "", e);
					}
				};
			}.start();
		}
	}
	
	
	
	/**
	 * Called from the null-image path and from the 5 s timer. A repeated call only repeats the
	 * hiding, and the flag ends false either way.
	 */
	public void stopCarRunning(){
		try{
			if(iv_car!=null && iv_car.getAnimation() != null){
				iv_car.clearAnimation();
			}
			if(iv_car.getDrawable() != null){
				iv_car.getDrawable().setCallback(null);
				iv_car.setBackgroundDrawable(null);
			}
			if(iv_road.getDrawable() !=null){
				iv_road.getDrawable().setCallback(null);
				iv_road.setBackgroundDrawable(null);
			}
			if(tv_nick !=null){
				tv_nick.setVisibility(View.GONE);
			}
			}catch(Exception e){
				LogUtil.d(this.getClass().getName(), "", e);
			}finally{
				// Cleared in finally, so a throw above cannot leave the car gate closed.
				isCarRunning = false;
				if(iv_car!=null){
					iv_car.setVisibility(View.GONE);
				}
				if(iv_road!=null){
					iv_road.setVisibility(View.GONE);
				}
				if(rl_car!=null){
					rl_car.setVisibility(View.GONE);
				}
			}
	}
	
	
	
	/**
	 *    直播的评论讯息
	*/
	public synchronized void addLiveComment(Intent intent){
		// Comments without a positive propId are added at once. Ones with a prop wait for a worker
		// thread to fetch the prop image, so they can appear after later comments; the lock covers
		// only this scheduling, not that later add.
		try {
			if(intent!=null){
				final HashMap<String, Object> map = (HashMap<String, Object>) intent.getSerializableExtra("map");
				if(map.containsKey("propId")){
					
					// propId is parsed from its string form, so a non-numeric value or one outside
					// short range throws, and the outer catch drops the comment. A missing "map"
					// extra is dropped the same way.
					if(Short.valueOf(""+map.get("propId"))<=0){
						addLiveCommentData(intent,map);
					}else{
						new Thread(){
							public void run() {
								try {
									// commentuserid must be stored as an Integer. Any failure
									// here, including the fetch, loses the comment after logging.
									int userId = (Integer) map.get("commentuserid");
									final Equipment eq = LhbApplication.getInstance().getUserApi().queryEquipmentById(
											String.valueOf(map.get("propId")),userId);
									mHandler.post(new Runnable(){
										@Override
										public void run() {
											map.put("propImg", eq.getImage());
											addLiveCommentData(intent,map);
										}
									});
								} catch (Exception e) {
									LogUtil.e("", e.getMessage());
								}
							};
						}.start();
					}
				}else{
					addLiveCommentData(intent,map);
				}
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
	
	/**
	 * Alternates the prop image of entries with a propId above 1000 between its URL and "gone".
	 */
	class AnimTimerTask extends TimerTask{
		@Override
		public void run() {
			try {
				if(visitorData!=null && visitorData.size() !=0){
					for (int i = 0; i < visitorData.size(); i++) {
						HashMap<String, Object> ibean = (HashMap<String, Object>) visitorData.get(i);
						if(ibean.containsKey("propId")){
							// propId must be stored as a Short and propImg as a non-null String.
							// Otherwise the exception ends the whole pass, and later entries wait
							// for the next tick.
							short propId = (Short)ibean.get("propId");
							if(propId>1000){
								if(((String)ibean.get("propImg")).endsWith("gone")){
									String url = EquipmentMgr.getInstance().getProbUrl(propId);
									if(url!=null && url.length()>0){
										ibean.put("propImg", url);
									}else{
										// With no URL available the entry stays "gone" on every
										// tick.
										ibean.put("propImg", "gone");
									}
								}else{
									ibean.put("propImg", "gone");
								}
								// One adapter refresh is posted per changed entry; the adapter is
								// touched only inside the post, never on the timer thread.
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										try {
											visitorDapter.notifyDataSetChanged();
										} catch (Exception e) {
										}
									}});
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
		
	}

	class AvatarLongClickListener implements View.OnLongClickListener{
		private HashMap<String, Object> map;
		public AvatarLongClickListener(HashMap<String, Object> map){
			this.map = map;
		}
		@Override
		public boolean onLongClick(View v) {
			boolean isdj = false;
			String nick = (String) map.get("nickname");
			short liveId = (Short) map.get("liveId");//踢人
			if(LhbApplication.getInstance().isDJLiving()){
				isdj = true;
				checkKickOut(nick, liveId);
			}
			// When no DJ is live, returning false leaves the long press unconsumed.
			return isdj;
		}
		
	}
	
	class ShowCommentListener implements View.OnClickListener{
		private String nickname;
		private String userId;
		public ShowCommentListener(String userId, String nickname){
			this.nickname = nickname;
			this.userId = userId;
		}
		@Override
		public void onClick(View v) {
			try {
				// "null" in any letter case marks a system notice. A non-numeric id throws and is
				// only logged; a toast duration of 0 is LENGTH_SHORT.
				if(userId.equalsIgnoreCase("null")){
					Toast.makeText(mActivity, "这是官方系统通知，不能@喔", 0).show();
				}else if(Integer.valueOf(userId)==LhbApplication.getInstance().getUserId()){
					Toast.makeText(mActivity, "亲，您不可以@自己哦，请试试@其他人吧", 0).show();
				}else{
					showLiveCommentView(nickname, userId);
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
		
	}
	
	class AvatarClickListener implements View.OnClickListener{
		private HashMap<String, Object> map;
		
		
		public AvatarClickListener(HashMap<String, Object> map) {
			this.map = map;
		}


		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				// A missing id or the string "null" falls back to user "1".
				if(map.get("commentuserid")!=null && !map.get("commentuserid").equals("null")){
					intent.putExtra("userId", ""+map.get("commentuserid"));
				}else{
					intent.putExtra("userId", "1");
				}
				intent.setClass(mActivity, PersonInfoActivity_new.class);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}
		
	}
}
