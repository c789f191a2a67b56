package com.lanvaro.activity;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.component.ArcTranslateAnimation;
import com.lanvaro.model.VipAnim;
import com.lanvaro.model.VipAnimImage;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

// This file is an excerpt of LhbPlayerActivity. It covers the helicopter animation,
// the VIP image animation and the VIP frame animation, along with their start and stop logic.
// Members used here but declared elsewhere in the class:
//   private Handler mHandler
//   public void dryVipAnim_Niu3(Animation animation)
//   public void stopVipAnimRunning()
public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {
	private ImageView iv_helicopter, iv_light, iv_helicopterRoad, iv_vipImage, iv_vipBacground;
	private Handler mHelicopterHandler = new Handler();
    private View rl_helicopter;
    private TextView tv_helicopterNick, tv_vipNick;
    private RelativeLayout rl_vipImage, rl_vipAnim;

    private boolean isHelicopterRunning, isVipRunning, isVipGeRunning;
    private BitmapDrawable vipDrawable;

    /**群IP动画相关**/
    private ImageView iv_vipGeAnim;
    private RelativeLayout rl_vipGeAnim;
    private int currentIndex = 0;
    private BitmapDrawable currentFrame,nextFrame;
    private boolean isInterupt = false;
    private Object lock = new Object();
    private VipAnim anim;
    
    
    	
	/**
	 * Only one helicopter runs at a time. Calls made while isHelicopterRunning is true are
	 * dropped. The image loads off the main thread, and the UI work is posted through
	 * mHelicopterHandler.
	 */
	private void dryHelicopter(final String image, final String nick, final int animId, final boolean displayRoad){
		if(!isHelicopterRunning){
			isHelicopterRunning = true;
			if(iv_helicopter == null)
				iv_helicopter = (ImageView) findViewById(R.id.iv_helicopter);
			if(iv_light == null)
				iv_light = (ImageView) findViewById(R.id.iv_light);
			if(rl_helicopter == null)
				rl_helicopter = findViewById(R.id.rl_helicopter);
			if(tv_helicopterNick == null)
				tv_helicopterNick = (TextView) findViewById(R.id.tv_helicopterNick);
			if (iv_helicopterRoad == null) {
				iv_helicopterRoad = (ImageView) findViewById(R.id.iv_helicopterRoad);
			}
			new Thread(){
				@Override
				public void run() {
					try {
						final BitmapDrawable drawable = MyImageLoader.getInstance().getBitmap(image);
						mHelicopterHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if(drawable == null){
										// A failed load still goes through stop so the running
										// flag is cleared.
										stopHelicopterRunning();
									} else {
									    iv_helicopter.setImageDrawable(drawable);
										iv_light.setImageDrawable(getResources().getDrawable(R.drawable.eq_light));
										if (displayRoad) {
											iv_helicopterRoad.setImageDrawable(getResources().getDrawable(R.drawable.railway));
										} else {
											iv_helicopterRoad.setVisibility(View.GONE);
										}

										rl_helicopter.setVisibility(View.VISIBLE);	
										iv_helicopter.setVisibility(View.VISIBLE);	
										iv_light.setVisibility(View.VISIBLE);	
										if(iv_helicopter != null && iv_helicopter.getAnimation()!= null)
											iv_helicopter.clearAnimation();
										final AnimationSet anim = (AnimationSet)AnimationUtils.loadAnimation(LhbPlayerActivity.this,  animId);
										anim.setFillAfter(true);
										iv_helicopter.setAnimation(anim);
										anim.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {}
											@Override
											public void onAnimationRepeat(Animation animation) {}
											@Override
											public void onAnimationEnd(Animation animation) {
												mHandler.post(new Runnable() {
													public void run() {
														try {
										    				// Puts the nick 20 px above the helicopter's natural
										    				// height, measured from the middle of the container,
										    				// and clamps it at 0. For example, a container of
										    				// 400 and a helicopter of 120 give 200 - 120 - 20 =
										    				// 60. A helicopter of 190 gives a negative value, so
										    				// y becomes 0.
										    				float y = (int) Math.round(0.5 * rl_helicopter.getMeasuredHeight());
															iv_helicopter.measure(0, 0);
															float helicopter_height = (float) iv_helicopter.getMeasuredHeight();
															tv_helicopterNick.measure(0, 0);
															float f = (float) tv_helicopterNick.getMeasuredHeight();
															if ((y - helicopter_height - 20.0f) < 0.0f) {		
																y = 0.0f;
															} else {
																y = y - helicopter_height - 20.0f;
															}
															tv_helicopterNick.setY(y);
															tv_helicopterNick.invalidate();
															tv_helicopterNick.setText(nick);
															tv_helicopterNick.setVisibility(View.VISIBLE);
														} catch(Exception e) {
															LogUtil.d(getClass().getName(), "", e);
														} catch (NoSuchMethodError e) {
															LogUtil.d(getClass().getName(), "", e);
													    }
													}
												});
											}
										});
										anim.start();
										
										// The helicopter is torn down 5 seconds after start,
										// whether or not the nick has been shown.
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												stopHelicopterRunning();
											}
										}, 5000);
									}
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								} catch (OutOfMemoryError e) {
									System.gc();
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						}, 100);
					} catch (OutOfMemoryError e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				};
			}.start();
		}
	}

	
	public void stopHelicopterRunning(){
		try {
			if(iv_helicopter != null && iv_helicopter.getAnimation()!= null)
				iv_helicopter.clearAnimation();
			
			if(iv_helicopter.getDrawable()!= null) {
				// Detaches the drawable's callback from the view being hidden.
				iv_helicopter.getDrawable().setCallback(null);
				iv_helicopter.setBackgroundDrawable(null);
			}
			
			if(iv_light.getDrawable()!= null) {
				iv_light.getDrawable().setCallback(null);
				iv_light.setBackgroundDrawable(null);
			}
			
			if(tv_helicopterNick != null)
				tv_helicopterNick.setVisibility(View.GONE);
				
        } catch (Exception e) {
			e.printStackTrace();
        } finally {
        	// Runs even if the cleanup above throws, so a later dryHelicopter call is never
        	// blocked.
        	isHelicopterRunning = false;
	        if(iv_helicopter != null)
				iv_helicopter.setVisibility(View.GONE);
			if(iv_light != null)
				iv_light.setVisibility(View.GONE);
			if(rl_helicopter != null)
		         rl_helicopter.setVisibility(View.GONE);
				}
				
	}
	
	private void drawVipGeAnim(int eqId){
		try {
			anim = getVipAnim(eqId);
			// Only one frame animation runs at a time. A missing or unreadable anim.prop yields
			// null and nothing is shown.
			if(anim != null && !isVipGeRunning){
				isInterupt = false;
				isVipGeRunning = true;
				if(iv_vipGeAnim == null) {
					iv_vipGeAnim = (ImageView)findViewById(R.id.iv_vipGeAnim);
					if (iv_vipGeAnim != null) {
					       iv_vipGeAnim.getLayoutParams().width = LhbApplication.getInstance().getDisplayWidth();
					       // Height is derived from width. For example, a width of 720 gives
					       // round(720 * 1.1875) = 855.
					       iv_vipGeAnim.getLayoutParams().height = (int) Math.round(((float) LhbApplication.getInstance().getDisplayWidth()) * 1.1875);
					   }
				}
				
				if(rl_vipGeAnim == null)
					rl_vipGeAnim = (RelativeLayout)findViewById(R.id.rl_vipGeAnim);
				rl_vipGeAnim.setVisibility(View.VISIBLE);
				iv_vipGeAnim.setVisibility(View.VISIBLE);
				// Color.parseColor throws on a malformed value. The outer catch then runs
				// stopVipGeAmin, which resets the running flag.
				if(anim.getBackgroundColor() != null && anim.getBackgroundColor().length() > 0){
					rl_vipGeAnim.setBackgroundColor(Color.parseColor(anim.getBackgroundColor()));
				}
				
				currentIndex = 0;
				// The first frame is decoded here on the calling thread at 250x250 so the first
				// display has an image. Frames after it are decoded by the preloader at 320x380.
				nextFrame =  MyImageLoader.getInstance().decodeBitmapFromFile(anim.getImages().get(0).getImageUrl(), 250, 250);
				// Preloads the next frame, then waits until the display side has taken it
				new Thread(){
					public void run() {
						while(anim != null && currentIndex < anim.getPicCount() ){
							try {
								synchronized (lock) {
									nextFrame = null;
									currentIndex++;
									if(currentIndex < anim.getPicCount()){
										nextFrame =  MyImageLoader.getInstance().decodeBitmapFromFile(anim.getImages().get(currentIndex).getImageUrl(), 320, 380);
										try {
											lock.wait();
											if(isInterupt)break;
										} catch (InterruptedException e) {
											LogUtil.e("", "", e);
										}
									}else{
										break;
									}
								}
							} catch (Exception e) {
								LogUtil.e("", "", e);
							}
						}
					};
				}.start();

				displayVipGeAmin();
				// The whole animation is hidden after the file's Duration in milliseconds, however
				// many frames have been shown by then.
				mHelicopterHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stopVipGeAmin();
					}
				}, anim.getDuration());
			}
		} catch (Exception e) {
			LogUtil.e("", "", e);
			stopVipGeAmin();
		}
	}
	
	private void displayVipGeAmin() {
		synchronized (lock) {
			try {
				// Takes the preloaded frame and notifies the preloader, which wakes once this
				// block releases the lock and then decodes the next frame. Frames after the first
				// are only decoded after this handoff.
				currentFrame = nextFrame;
				try {
					lock.notify();
				} catch (Exception e) {
					LogUtil.e("", "", e);
				}
				if(currentFrame != null)
					iv_vipGeAnim.setImageDrawable(currentFrame);	
				// currentIndex is advanced by the preloader, so this reads the index of the frame
				// now being decoded. The chain stops once it reaches the last index, and that
				// entry's delay sets when the next swap happens.
				if(currentIndex < anim.getPicCount()-1){
					mHelicopterHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							displayVipGeAmin();
						}
					}, anim.getImages().get(currentIndex).getDelay());
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	}
	
	private void stopVipGeAmin(){
		try {
			if(iv_vipGeAnim.getDrawable()!= null) {
				iv_vipGeAnim.getDrawable().setCallback(null);
				iv_vipGeAnim.setBackgroundDrawable(null);
			}
			if(nextFrame != null)
				nextFrame.setCallback(null);
			if(currentFrame != null)
				currentFrame.setCallback(null);
		} catch (Exception e) {
			LogUtil.e("", "", e);
		}finally{
			// Runs even if releasing the drawables throws, so the next drawVipGeAnim call can
			// start.
			isVipGeRunning = false;
			if(iv_vipGeAnim != null)
				iv_vipGeAnim.setVisibility(View.GONE);
			if(rl_vipGeAnim != null)
				rl_vipGeAnim.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads BASE_PATH/Anims/<eqId>/anim.prop. Returns null on any failure: a missing file, a
	 * non-numeric Duration or PicCount, a missing frame key, or an entry without a ';'. Frame keys
	 * are numbered 1..PicCount. For example, "3=b.png;80" gives the image
	 * BASE_PATH/Anims/<eqId>/b.png shown for 80 ms. A missing Background key leaves the colour
	 * null, and the caller skips it.
	 */
	private VipAnim getVipAnim(int eqId){
		VipAnim anim = new VipAnim();
		try {
			
		    String settingFile = LhbConstant.BASE_PATH + "Anims/"+eqId+"/anim.prop";
			Properties props = new Properties();
			InputStream in = new FileInputStream(settingFile);
			props.load(in);
			int duration = Integer.parseInt((String)props.get("Duration"));
			int picCount = Integer.parseInt((String)props.get("PicCount"));
			anim.setDuration(duration);
			anim.setPicCount(picCount);
			anim.setBackgroundColor((String)props.get("Background"));
			ArrayList<VipAnimImage> images = new ArrayList<VipAnimImage>();
			
			VipAnimImage image;
			// Each frame entry has the form "fileName;delay"
			for(int i = 1; i <= picCount; i++){
				 image = new VipAnimImage();
				 String[] setting = ((String)props.get(i+"")).split(";");
				 image.setDelay(Integer.parseInt(setting[1]));
				 image.setImageUrl(LhbConstant.BASE_PATH + "Anims/"+eqId+"/"+setting[0]);
				 images.add(image);
			}
			anim.setImages(images);
			
		} catch (Exception e) {
			LogUtil.e("", "", e);
			return null;
		}
		return anim;
	}
	
	/**
	 * First of three chained phases on rl_vipImage. It slides x from 0 to 0.1 of the parent at a
	 * fixed 0.3 scale for 500 ms, with the view turned 15 degrees about its top-left corner, then
	 * hands over to dryVipAnim_Niu2. The whole sequence is stopped after 7 seconds.
	 */
	private void dryVipAnim_Niu(final String nick, final String image){
		if(!isVipRunning){
			isVipRunning = true;
			if(iv_vipImage == null)
				iv_vipImage = (ImageView) findViewById(R.id.iv_vipImage);
			if(iv_vipBacground == null)
				iv_vipBacground = (ImageView) findViewById(R.id.iv_vipBacground);
			if(rl_vipAnim == null)
				rl_vipAnim = (RelativeLayout) findViewById(R.id.rl_vipAnim);
			if(rl_vipImage == null)
				rl_vipImage = (RelativeLayout) findViewById(R.id.rl_vipImage);
			if(tv_vipNick == null)
				tv_vipNick = (TextView) findViewById(R.id.tv_vipNick);
			
			new Thread(){
				@Override
				public void run() {
					try {
						vipDrawable = MyImageLoader.getInstance().getBitmap(image);
						mHelicopterHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if(vipDrawable == null){
										stopVipAnimRunning();
									} else {
										// setPivotX, setPivotY and setRotation exist only from API
										// 11.
										if (Build.VERSION.SDK_INT >= 11) {
											iv_vipImage.setPivotX(0);
											iv_vipImage.setPivotY(0);
											// Resets the image's own rotation, because the last
											// phase rotates from iv_vipImage.getRotation().
											iv_vipImage.setRotation(0);
										}
										iv_vipImage.setImageDrawable(vipDrawable);	
										rl_vipAnim.setVisibility(View.VISIBLE);	
										iv_vipImage.setVisibility(View.VISIBLE);	
										iv_vipBacground.setVisibility(View.INVISIBLE);
										tv_vipNick.setVisibility(View.INVISIBLE);
										tv_vipNick.setText(nick);
										
										if(rl_vipImage != null && rl_vipImage.getAnimation()!= null)
											rl_vipImage.clearAnimation();
										
										if(rl_vipAnim != null)
											rl_vipAnim.setBackgroundColor(Color.parseColor("#00000000"));
											
										AnimationSet vipAnim = new AnimationSet(LhbPlayerActivity.this, null);

										Animation vipAnim1 = new ArcTranslateAnimation(
												Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.1f, 
												Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, 0);
										vipAnim1.setDuration(500);
										vipAnim1.setFillAfter(true);
										vipAnim.addAnimation(vipAnim1);
										Animation vipAnim3 = new ScaleAnimation(0.3f, 0.3f, 0.3f, 0.3f);
										vipAnim3.setDuration(500);
										vipAnim3.setFillAfter(true);
										vipAnim.addAnimation(vipAnim3);
										if (Build.VERSION.SDK_INT >= 11) {
											rl_vipImage.setPivotX(0);
											rl_vipImage.setPivotY(0);
											rl_vipImage.setRotation(15);
										}
										vipAnim.setAnimationListener(new Animation.AnimationListener() {
											
											@Override
											public void onAnimationStart(Animation animation) {
												
											}
											
											@Override
											public void onAnimationRepeat(Animation animation) {
												
											}
											
											@Override
											public void onAnimationEnd(Animation animation) {
												dryVipAnim_Niu2();
											}
										});
										vipAnim.setFillAfter(true);
										// A duration set on the AnimationSet applies to every
										// child animation.
										vipAnim.setDuration(500);
										
										rl_vipImage.setAnimation(vipAnim);
										vipAnim.start();
										
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												stopVipAnimRunning();
											}
										}, 7000);
									}
								} catch (Exception e) {
									LogUtil.d(getClass().getName(), "", e);
								} catch (OutOfMemoryError e) {
									System.gc();
									LogUtil.d(getClass().getName(), "", e);
								}
							}
						}, 100);
					} catch (OutOfMemoryError e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				};
			}.start();
		}
	}
	
	/**
	 * Second phase. It arcs from (0.1, 0) to (0.1, 0.5) of the parent while scaling from 0.3 to 1
	 * over 2 s. It then rotates to -30 degrees about (0, 0) and arcs to (0.25, 0.4) over 1 s, and
	 * finally calls dryVipAnim_Niu3.
	 */
	public void dryVipAnim_Niu2(){
		try {
			AnimationSet vipAnim = new AnimationSet(LhbPlayerActivity.this, null);
			Animation vipAnim2 = new ArcTranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0.1f, Animation.RELATIVE_TO_PARENT, 0.1f, 
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.5f, 0);
			vipAnim2.setDuration(2000);
			vipAnim2.setFillAfter(true);
			vipAnim.addAnimation(vipAnim2);
			Animation vipAnim3 = new ScaleAnimation(0.3f, 1, 0.3f, 1);
			vipAnim3.setDuration(2000);
			vipAnim3.setFillAfter(true);
			vipAnim.addAnimation(vipAnim3);
			// Each phase clears the previous animation before starting. Its start values match the
			// previous end values, so the filled-after position does not jump.
			rl_vipImage.clearAnimation();
			if (Build.VERSION.SDK_INT >= 11) {
				rl_vipImage.setPivotX(0);
				rl_vipImage.setPivotY(0);
				rl_vipImage.setRotation(15);
			}
			vipAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					rl_vipImage.clearAnimation();
					AnimationSet vipAnim = new AnimationSet(LhbPlayerActivity.this, null);
					if (Build.VERSION.SDK_INT >= 11) {
						Animation vipAnim2 = new RotateAnimation(iv_vipImage.getRotation(), -30, 0, 0);
						vipAnim2.setDuration(1000);
						vipAnim2.setFillAfter(true);
						vipAnim.addAnimation(vipAnim2);
					}
					Animation vipAnim4 = new ArcTranslateAnimation(
							Animation.RELATIVE_TO_PARENT, 0.1f, Animation.RELATIVE_TO_PARENT, 0.25f, 
							Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.4f, 1);
					vipAnim4.setDuration(1000);
					vipAnim4.setFillAfter(true);
					vipAnim.addAnimation(vipAnim4);
					vipAnim.setFillAfter(true);
					
					vipAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							dryVipAnim_Niu3(animation);
						}
					});
					
					rl_vipImage.setAnimation(vipAnim);
					vipAnim.start();
				}
			});
			rl_vipImage.setAnimation(vipAnim);
			vipAnim.start();
		} catch(Exception e) {
		} catch(OutOfMemoryError e) {
			System.gc();
		}
	}
}
