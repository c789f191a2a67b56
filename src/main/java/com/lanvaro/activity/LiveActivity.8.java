package com.lanvaro.activity;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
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

/**
 * Runs three overlay effects on the live screen: the feidie flight with a nickname, the
 * frame-by-frame VIP animation read from disk, and the VIP image entrance. Each effect has its own
 * running flag, so only one instance of it plays at a time.
 */
public class LiveActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory {


    private ImageView iv_feidie;
    private ImageView iv_feidieLight;
    private ImageView iv_feidieLight1;

    private RelativeLayout rl_feidie;
    private TextView tv_feidieNick;

    private boolean isFeidieRunning;

    private BitmapDrawable feidieDrawable;

    private RelativeLayout rl_vipGeAnim;
    private ImageView iv_vipGeAnim;

    /**
     * Handler() binds to the looper of the thread that constructs the activity, which is the main
     * thread, so runnables posted here may touch views.
     */
    private Handler mHelicopterHandler = new Handler();

    private VipAnim anim;
    private boolean isVipGeRunning;

    /**
     * Index of the frame held in nextFrame. The loader advances it and displayVipGeAmin reads it.
     */
    private int currentIndex = 0;
    /**
     * The loader thread checks this after each wake and stops decoding when it is true.
     */
    private boolean isInterupt = false;
    /**
     * Guards the frame handoff between the loader thread and displayVipGeAmin: nextFrame,
     * currentFrame and the wait/notify pair.
     */
    private Object lock = new Object();
    private BitmapDrawable nextFrame, currentFrame;

    private ImageView iv_vipImage, iv_vipBacground;
    private TextView tv_vipNick;
    private RelativeLayout rl_vipAnim, rl_vipImage;
    private boolean isVipRunning;

    private BitmapDrawable vipDrawable;

    private void dryFeidie(final String nick) {
        // Only one flight runs at a time. The flag is cleared in the finally block of
        // stopFeidieRunning.
        if (isFeidieRunning) {
            return;
        }
        isFeidieRunning = true;
        if (iv_feidie == null) {
            iv_feidie = (ImageView) findViewById(R.id.iv_feidie);
        }
        if (iv_feidieLight == null) {
            iv_feidieLight = (ImageView) findViewById(R.id.iv_feidieLight);
        }
        if (rl_feidie == null) {
            rl_feidie = (RelativeLayout) findViewById(R.id.rl_feidie);
        }
        if (iv_feidieLight1 == null) {
            iv_feidieLight1 = (ImageView) findViewById(R.id.iv_feidieLight1);
        }
        if (tv_feidieNick == null) {
            tv_feidieNick = (TextView) findViewById(R.id.tv_feidieNick);
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    feidieDrawable = MyImageLoader.getInstance()
                            .decodeBitmapFromResource(R.drawable.feidie, 1);
                    // The decode runs on this worker thread. The view work is posted to
                    // mHelicopterHandler, which belongs to the main thread.
                    mHelicopterHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // A failed decode ends the run at once through stopFeidieRunning.
                                if (feidieDrawable == null) {
                                    stopFeidieRunning();
                                } else {
                                    iv_feidie.setImageDrawable(feidieDrawable);
                                    iv_feidieLight.setImageDrawable(getResources().getDrawable(R.drawable.feidie_light));
                                    iv_feidieLight1.setImageDrawable(getResources().getDrawable(R.drawable.feidie_blue_light));

                                    rl_feidie.setVisibility(View.VISIBLE);
                                    iv_feidie.setVisibility(View.VISIBLE);

                                    iv_feidieLight.setVisibility(View.INVISIBLE);
                                    iv_feidieLight1.setVisibility(View.INVISIBLE);
                                    tv_feidieNick.setVisibility(View.INVISIBLE);


                                    if (rl_feidie != null && rl_feidie.getAnimation() != null) {
                                        rl_feidie.clearAnimation();
                                    }

                                    AnimationSet set1 = new AnimationSet(LiveActivity.this, null);
                                    // Moves from the parent's top-left corner to 70% across and
                                    // 20% down over 1500 ms, while scaling from 10% to full size
                                    // about the top-left corner. Fill-after holds the end point,
                                    // and dryFeidie2 starts from that same 0.7/0.2 point.
                                    Animation feidieAnim1 = new ArcTranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                                            Animation.RELATIVE_TO_PARENT, 0.7f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.2f,
                                            0);
                                    feidieAnim1.setDuration(1500);
                                    feidieAnim1.setFillAfter(true);
                                    set1.addAnimation(feidieAnim1);

                                    Animation feidieAnim2 = new ScaleAnimation(0.1f, 1,
                                            0.1f, 1);
                                    feidieAnim2.setDuration(1500);
                                    feidieAnim2.setFillAfter(true);
                                    set1.addAnimation(feidieAnim2);
                                    set1.setFillAfter(true);
                                    set1.setDuration(1500);

                                    rl_feidie.setAnimation(set1);
                                    set1.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            dryFeidie2(nick);

                                        }
                                    });

                                    set1.start();

                                    // This is a backstop at 6000 ms. The chain itself takes 1500 +
                                    // 1000 + 1000 + 1500 = 5000 ms, so stopFeidieRunning usually
                                    // runs twice. Each of its steps only clears or hides, so a
                                    // second call changes nothing.
                                    mHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            stopFeidieRunning();
                                        }
                                    }, 1000 * 6);
                                }
                            } catch (Exception e) {
                                LogUtil.d(this.getClass().getName(), "", e);
                            } catch (OutOfMemoryError e) {
                                // System.gc() only requests a collection. The error is then logged
                                // and the post ends.
                                System.gc();
                                LogUtil.d(this.getClass().getName(), "", e);
                            }
                        }
                    }, 100);
                } catch (OutOfMemoryError e) {
                    LogUtil.d(this.getClass().getName(), "", e);
                }

            }
        }.start();


    }

    private void dryFeidie2(final String nick) {
        try {
            rl_feidie.clearAnimation();
            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            iv_feidieLight.setVisibility(View.INVISIBLE);
            iv_feidieLight1.setVisibility(View.INVISIBLE);
            tv_feidieNick.setVisibility(View.INVISIBLE);

            iv_feidie.setImageDrawable(feidieDrawable);

            AnimationSet set1 = new AnimationSet(LiveActivity.this, null);
            // Continues from 0.7/0.2 to 0.3/0.4 of the parent in 1000 ms.
            Animation feidieAnim1 = new ArcTranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.7f,
                    Animation.RELATIVE_TO_PARENT, 0.3f, Animation.RELATIVE_TO_PARENT, 0.2f,
                    Animation.RELATIVE_TO_PARENT, 0.4f, 1);
            feidieAnim1.setDuration(1000);
            feidieAnim1.setFillAfter(true);
            set1.addAnimation(feidieAnim1);
            set1.setFillAfter(true);
            set1.setDuration(1000);

            rl_feidie.setAnimation(set1);
            set1.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dryFeidieLight(nick, animation);

                }
            });

            set1.start();

        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        } catch (NoSuchMethodError e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }

    }

    private void dryFeidieLight(final String nick, Animation animation3) {
        try {
            rl_feidie.clearAnimation();
            AnimationSet set1 = new AnimationSet(LiveActivity.this, null);
            // From and to are equal, so this only holds rl_feidie at 0.3/0.4 after clearAnimation.
            // Its 3000 ms outlasts the 1000 ms light step and 1500 ms nick step that follow.
            Animation feidieAnim1 = new ArcTranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.3f,
                    Animation.RELATIVE_TO_PARENT, 0.3f, Animation.RELATIVE_TO_PARENT, 0.4f,
                    Animation.RELATIVE_TO_PARENT, 0.4f, 1);
            feidieAnim1.setDuration(3000);
            feidieAnim1.setFillAfter(true);
            set1.addAnimation(feidieAnim1);
            set1.setFillAfter(true);
            set1.setDuration(3000);

            rl_feidie.setAnimation(set1);
            set1.start();

            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            tv_feidieNick.setVisibility(View.INVISIBLE);
            iv_feidie.setImageDrawable(feidieDrawable);

            iv_feidieLight.setVisibility(View.VISIBLE);
            iv_feidieLight1.setVisibility(View.VISIBLE);

            AnimationSet set = new AnimationSet(LiveActivity.this, null);

            // Stretches the light vertically from 10% to full height. The end of this animation,
            // not the one on rl_feidie, starts the next step.
            Animation feidieAnim2 = new ScaleAnimation(1, 1,
                    0.1f, 1);
            feidieAnim2.setDuration(1000);
            feidieAnim2.setFillAfter(true);
            set.addAnimation(feidieAnim2);
            set.setFillAfter(true);
            set.setDuration(1000);

            iv_feidieLight.setAnimation(set);
            set.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dryFeidieNick(nick);

                }
            });

            set.start();

        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        } catch (NoSuchMethodError e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }

    }

    private void dryFeidieNick(final String nick) {
        try {
            iv_feidieLight.clearAnimation();
            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setImageDrawable(feidieDrawable);
            iv_feidieLight.setVisibility(View.VISIBLE);
            iv_feidieLight1.setVisibility(View.VISIBLE);
            tv_feidieNick.setVisibility(View.VISIBLE);
            tv_feidieNick.setText(nick);

            AnimationSet set2 = new AnimationSet(LiveActivity.this, null);
            // Slides the nick from 20% to 50% of the parent's height. Its end finishes the run.
            Animation feidieAnim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 0.2f,
                    Animation.RELATIVE_TO_PARENT, 0.5f);
            feidieAnim2.setDuration(1500);
            feidieAnim2.setFillAfter(true);
            set2.addAnimation(feidieAnim2);
            set2.setFillAfter(true);
            set2.setDuration(1500);

            tv_feidieNick.setAnimation(set2);
            set2.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    stopFeidieRunning();

                }
            });

            set2.start();

        } catch (Exception e) {

            LogUtil.d(this.getClass().getName(), "", e);
        } catch (NoSuchMethodError e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }

    }

    public void stopFeidieRunning() {

        try {
            // If rl_feidie was never found this throws. The finally block still clears
            // isFeidieRunning and hides whichever views exist.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl_feidie
                    .getLayoutParams();
            lp.setMargins(0, 0, 0, 0);

            if (rl_feidie != null && rl_feidie.getAnimation() != null) {
                rl_feidie.clearAnimation();
            }

            if (iv_feidieLight != null && iv_feidieLight.getAnimation() != null) {

                iv_feidieLight.clearAnimation();
            }

            if (tv_feidieNick != null && tv_feidieNick.getAnimation() != null) {
                tv_feidieNick.clearAnimation();
            }

            if (iv_feidie.getDrawable() != null) {
                // setCallback(null) unhooks the drawable from the view.
                // setBackgroundDrawable(null) clears only the background, so the image stays set.
                iv_feidie.getDrawable().setCallback(null);
                iv_feidie.setBackgroundDrawable(null);
            }

            if (iv_feidieLight.getDrawable() != null) {
                iv_feidieLight.getDrawable().setCallback(null);
                iv_feidieLight.setBackgroundDrawable(null);
            }

            if (iv_feidieLight1.getDrawable() != null) {
                iv_feidieLight1.getDrawable().setCallback(null);
                iv_feidieLight1.setBackgroundDrawable(null);
            }

            if (tv_feidieNick != null) {
                tv_feidieNick.setText("");
                tv_feidieNick.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared even after an exception so that a later dryFeidie can start.
            isFeidieRunning = false;

            if (iv_feidie != null) {
                iv_feidie.setVisibility(View.GONE);
            }
            if (iv_feidieLight != null) {
                iv_feidieLight.setVisibility(View.GONE);
            }
            if (iv_feidieLight1 != null) {
                iv_feidieLight1.setVisibility(View.GONE);
            }
            if (rl_feidie != null) {
                rl_feidie.setVisibility(View.GONE);
            }
        }

    }

    private void drawVipGeAnim(int equipId) {
        try {
            anim = getVipAnim(equipId);
            // A call while frames are playing returns without restarting them.
            if (anim == null || isVipGeRunning) {
                return;
            }
            isVipGeRunning = true;
            // Reset for each run so that a previous run's interrupt does not end the new loader.
            isInterupt = false;

            if (iv_vipGeAnim == null) {
                iv_vipGeAnim = (ImageView) findViewById(R.id.iv_vipGeAnim);
                if (iv_vipGeAnim != null) {
                    iv_vipGeAnim.getLayoutParams().width = LhbApplication
                            .getInstance().getDisplayWidth();
                    // The height is 1.1875 times the screen width. A width of 720 px gives 855 px,
                    // and 1080 px gives 1282.5, rounded to 1283. These sizes are set only the
                    // first time the view is found.
                    iv_vipGeAnim.getLayoutParams().height = (int) Math
                            .round((float) LhbApplication
                                    .getInstance().getDisplayWidth() * 1.1875);

                }
            }

            if (rl_vipGeAnim == null) {
                rl_vipGeAnim = (RelativeLayout) findViewById(R.id.rl_vipGeAnim);
            }

            rl_vipGeAnim.setVisibility(View.VISIBLE);
            iv_vipGeAnim.setVisibility(View.VISIBLE);
            // Background is optional in anim.prop. Color.parseColor throws on a malformed value,
            // which lands in the catch below and stops the animation.
            if(anim.getBackgroundColor()!=null&&anim.getBackgroundColor().length()>0){
                rl_vipGeAnim.setBackgroundColor(Color.parseColor(anim.getBackgroundColor()));
            }

            currentIndex = 0;

            // The first frame is decoded on the calling thread with 250x250 limits. Later frames
            // use 320x380 in the loader.
            nextFrame = MyImageLoader.getInstance().decodeBitmapFromFile(
                    anim.getImages().get(0).getImageUrl(), 250, 250);

            // Loader thread: decodes the next frame, then waits until displayVipGeAmin has taken it
            new Thread() {

                @Override
                public void run() {
                    while (anim != null
                            && currentIndex < anim.getPicCount()) {

                        try {
                            // The decode below runs while lock is held, so a displayVipGeAmin call
                            // that arrives meanwhile waits for it to finish before taking
                            // nextFrame.
                            synchronized (lock) {
                                // nextFrame stays null once currentIndex passes the last frame or
                                // the decode yields nothing. The null check in displayVipGeAmin
                                // then keeps the current image on screen.
                                nextFrame = null;
                                // currentIndex is advanced before the frame is shown, so it names
                                // the frame waiting in nextFrame. displayVipGeAmin reads it to
                                // pick the delay and to decide whether another tick is due.
                                currentIndex++;
                                if (currentIndex < anim.getPicCount()) {

                                    nextFrame = MyImageLoader.getInstance().decodeBitmapFromFile(
                                            anim.getImages().get(currentIndex).getImageUrl(), 320, 380);
                                    try {
                                        // wait gives up the lock so the display side can enter,
                                        // and returns after lock.notify() in displayVipGeAmin has
                                        // taken the frame.
                                        lock.wait();
                                        // After each wake the loop goes on to the following frame
                                        // unless isInterupt is set.
                                        if (!isInterupt) {
                                            continue;
                                        } else {
                                            break;
                                        }

                                    } catch (InterruptedException e) {
                                        LogUtil.e("", "", e);
                                        // An interrupt goes back to the loop head, which advances
                                        // currentIndex again, so the pending frame is dropped.
                                        continue;
                                    }
                                }
                                // Reached when currentIndex equals picCount and there is nothing
                                // left to decode.
                                break;
                            }
                        } catch (Exception e) {
                            LogUtil.e("", "", e);
                            continue;
                        }
                    }

                }

            }.start();

            displayVipGeAmin();
            // Stops the whole animation Duration ms after the start, whether or not every frame
            // has been shown.
            mHelicopterHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    stopVipGeAmin();

                }
            }, anim.getDuration());

        } catch (Exception e) {
            LogUtil.e("", "", e);
            stopVipGeAmin();
        }

    }

    private void displayVipGeAmin() {

        synchronized (lock) {
            try {
                // Takes whatever the loader last decoded. notify then lets the waiting loader
                // start on the next frame.
                currentFrame = nextFrame;
                try {
                    lock.notify();
                } catch (Exception e1) {
                    LogUtil.e("", "", e1);
                }

                if (currentFrame != null) {

                    iv_vipGeAnim.setImageDrawable(currentFrame);

                }

                // Reschedules itself until the index reaches picCount - 1. For example, with
                // PicCount 5 the ticks stop once currentIndex is 4. Each wait uses the delay of
                // images[currentIndex].
                if (currentIndex < anim.getPicCount() - 1) {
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

    private void stopVipGeAmin() {
        try {
            if (iv_vipGeAnim.getDrawable() != null) {

                iv_vipGeAnim.getDrawable().setCallback(null);
                iv_vipGeAnim.setBackgroundDrawable(null);

            }
            if (nextFrame != null) {
                nextFrame.setCallback(null);

            }
            if (currentFrame != null) {
                currentFrame.setCallback(null);
            }

        } catch (Exception e) {
            LogUtil.e("", "", e);
        } finally {
            // Cleared even after an exception so that a later drawVipGeAnim can start.
            isVipGeRunning = false;
            if (iv_vipGeAnim != null) {
                iv_vipGeAnim.setVisibility(View.GONE);
            }
            if (rl_vipGeAnim != null) {
                rl_vipGeAnim.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 取得VIP格式动画
     */
    private VipAnim getVipAnim(int vipId) {
        VipAnim anim = new VipAnim();
        try {
            String settingFile = LhbConstant.BASE_PATH + "Anims/" + vipId
                    + "/anim.prop";
            Properties props = new Properties();
            InputStream in = new FileInputStream(settingFile);

            props.load(in);

            int duration = Integer.parseInt((String) props.get("Duration"));
            int picCount = Integer.parseInt((String) props.get("PicCount"));
            anim.setDuration(duration);
            anim.setPicCount(picCount);
            anim.setBackgroundColor((String)props.get("Background"));

            ArrayList<VipAnimImage> images = new ArrayList<VipAnimImage>();
            for (int i = 1; i <= picCount; i++) {
                VipAnimImage image = new VipAnimImage();

                String setting = (String) props.get(i + "");
                String[] setting1 = setting.split(";");

                // For example, "3=b.png;80" gives images[2] with path BASE_PATH +
                // "Anims/<vipId>/b.png" and a delay of 80 ms. The keys are 1-based, while the list
                // is 0-based.
                int delay = Integer.parseInt(setting1[1]);

                image.setDelay(delay);
                image.setImageUrl(LhbConstant.BASE_PATH + "Anims/" + vipId
                        + "/" + setting1[0]);
                images.add(image);
            }

            anim.setImages(images);

            return anim;
        } catch (Exception e) {
            LogUtil.e("", "", e);
            return null;
        }

    }

    private void dryVipAnim_Niu(final String nick, final String image) {
        // Only one VIP entrance runs at a time.
        if (isVipRunning) {
            return;
        }
        isVipRunning = true;
        if (iv_vipImage == null) {
            iv_vipImage = (ImageView) findViewById(R.id.iv_vipImage);
        }
        if (iv_vipBacground == null) {
            iv_vipBacground = (ImageView) findViewById(R.id.iv_vipBacground);
        }
        if (rl_vipAnim == null) {
            rl_vipAnim = (RelativeLayout) findViewById(R.id.rl_vipAnim);
        }
        if (rl_vipImage == null) {
            rl_vipImage = (RelativeLayout) findViewById(R.id.rl_vipImage);
        }
        if (tv_vipNick == null) {
            tv_vipNick = (TextView) findViewById(R.id.tv_vipNick);
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // Loaded off the main thread. A null result ends the effect through
                    // stopVipAnimRunning once the post runs.
                    vipDrawable = MyImageLoader.getInstance()
                            .getBitmap(image);
                    mHelicopterHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (vipDrawable == null) {
                                    stopVipAnimRunning();
                                } else {
                                    // setPivotX, setPivotY and setRotation exist only from API 11.
                                    // On older devices the image keeps its default pivot and no
                                    // rotation.
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        iv_vipImage.setPivotX(0.0f);
                                        iv_vipImage.setPivotY(0.0f);
                                        iv_vipImage.setRotation(0);
                                    }
                                    iv_vipImage.setImageDrawable(vipDrawable);

                                    rl_vipAnim.setVisibility(View.VISIBLE);
                                    iv_vipImage.setVisibility(View.VISIBLE);

                                    iv_vipBacground.setVisibility(View.INVISIBLE);

                                    tv_vipNick.setVisibility(View.INVISIBLE);
                                    tv_vipNick.setText(nick);

                                    if (rl_vipImage != null && rl_vipImage.getAnimation() != null) {
                                        rl_vipImage.clearAnimation();
                                    }

                                    if (rl_vipAnim != null) {
                                        rl_vipAnim.setBackgroundColor(Color.parseColor("#00000000"));
                                    }
                                    AnimationSet vip1 = new AnimationSet(LiveActivity.this, null);

                                    // Slides the image container to 10% of the parent's width in
                                    // 500 ms while holding it at 30% scale, since from and to are
                                    // equal. On API 11 and later it is also rotated 15 degrees
                                    // about its top-left corner.
                                    Animation vipAnim1 = new ArcTranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                                            Animation.RELATIVE_TO_PARENT, 0.1f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                                            0);
                                    vipAnim1.setDuration(500);
                                    vipAnim1.setFillAfter(true);
                                    vip1.addAnimation(vipAnim1);

                                    Animation vipAnim3 = new ScaleAnimation(0.3f, 0.3f,
                                            0.3f, 0.3f);
                                    vipAnim3.setDuration(500);
                                    vipAnim3.setFillAfter(true);
                                    vip1.addAnimation(vipAnim3);

                                    if (Build.VERSION.SDK_INT >= 11) {
                                        rl_vipImage.setPivotX(0.0f);
                                        rl_vipImage.setPivotY(0.0f);
                                        rl_vipImage.setRotation(15);
                                    }

                                    vip1.setAnimationListener(new Animation.AnimationListener() {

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

                                    vip1.setFillAfter(true);
                                    vip1.setDuration(500);

                                    rl_vipImage.setAnimation(vip1);

                                    vip1.start();
                                    // Backstop stop after 7000 ms, independent of how
                                    // dryVipAnim_Niu2 proceeds.
                                    mHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            stopVipAnimRunning();
                                        }
                                    }, 1000 * 7l);
                                }
                            } catch (Exception e) {
                                LogUtil.d(this.getClass().getName(), "", e);
                            } catch (OutOfMemoryError e) {
                                System.gc();
                                LogUtil.d(this.getClass().getName(), "", e);
                            }
                        }
                    }, 100);
                } catch (OutOfMemoryError e) {
                    LogUtil.d(this.getClass().getName(), "", e);
                }
            }
        }.start();
    }


}
