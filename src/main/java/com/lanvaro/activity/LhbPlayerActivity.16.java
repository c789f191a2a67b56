package com.lanvaro.activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ArcTranslateAnimation;
import com.lanvaro.model.VipAnim;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;

/**
 * getDrawable(int) and setBackgroundDrawable are deprecated APIs used throughout.
 */
@SuppressWarnings("deprecation")
public class LhbPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory
{
    private RelativeLayout rl_feidie;

    private ImageView iv_feidie;

    private ImageView iv_feidieLight;

    private TextView tv_feidieNick;

    private VipAnim anim;

    private View rl_car;

    private TextView tv_nick;

    private ImageView iv_car;

    private ImageView iv_road;

    /**
     * Created with the activity. Runnables posted here from the loader thread run on the UI
     * thread.
     */
    private Handler mHelicopterHandler = new Handler();

    private BitmapDrawable feidieDrawable;

    private boolean isFeidieRunning;

    private boolean isCarRunning;

    private boolean isVipRunning;

    private RelativeLayout rl_vipAnim;

    private ImageView iv_vipBacground;

    private ImageView iv_vipImage;

    private ImageView iv_feidieLight1;

    private TextView tv_vipNick;

    private RelativeLayout rl_vipImage;

    /**
     * Created with the activity. The car loader thread posts its view work here so it runs on the
     * UI thread.
     */
    private Handler mAniHandler = new Handler();

    public void dryVipAnim_Niu3(Animation animation)
    {
        try
        {
            rl_vipImage.clearAnimation();
            // setPivotX and setRotation exist only from API 11, so older devices skip the tilt.
            // The pivot is (0, 0), so the container tilts -15° and the nick +15° about their
            // top-left corners.
            if (Build.VERSION.SDK_INT >= 11)
            {
                rl_vipImage.setPivotX(0);
                rl_vipImage.setPivotY(0);
                rl_vipImage.setRotation(-15);
                tv_vipNick.setPivotX(0);
                tv_vipNick.setPivotY(0);
                tv_vipNick.setRotation(15);
            }

            AnimationSet set = new AnimationSet(this, null);
            // Start and end points are both (0.25, 0.4). The arc therefore holds rl_vipImage in
            // place for 4000 ms, with fill-after keeping it there.
            Animation vipAnim4 = new ArcTranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.25f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.25f, TranslateAnimation.RELATIVE_TO_PARENT, 0.4f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.4f, 1);
            vipAnim4.setDuration(4000);
            vipAnim4.setFillAfter(true);
            set.addAnimation(vipAnim4);

            // 开始移动
            rl_vipImage.setAnimation(set);
            set.start();
            iv_vipBacground.setImageResource(R.drawable.vip_lightening2);
            iv_vipBacground.setVisibility(View.VISIBLE);
            tv_vipNick.setVisibility(View.VISIBLE);
            Drawable frame0 = getResources().getDrawable(R.drawable.vipbackgroud1);
            iv_vipBacground.setBackgroundDrawable(frame0);
            // Background flash, run alongside the hold. It fades vipbackgroud1 in over 300 ms,
            // waits 300 ms, then fades out over 500 ms. After that it swaps to vipbackgroud2 and
            // fades to 80% over 500 ms, about 1600 ms in all.
            Animation vipAnim5 = new AlphaAnimation(0.1f, 1);
            vipAnim5.setDuration(300);
            iv_vipBacground.setAnimation(vipAnim5);

            vipAnim5.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Animation vipAnim5 = new AlphaAnimation(1, 0.1f);
                                vipAnim5.setDuration(500);
                                iv_vipBacground.setAnimation(vipAnim5);
                                vipAnim5.setAnimationListener(new Animation.AnimationListener()
                                {

                                    @Override
                                    public void onAnimationStart(Animation animation)
                                    {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation)
                                    {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation)
                                    {
                                        try
                                        {
                                            Drawable frame0 = getResources().getDrawable(R.drawable.vipbackgroud2);
                                            iv_vipBacground.setBackgroundDrawable(frame0);

                                            Animation vipAnim5 = new AlphaAnimation(0.1f, 0.8f);
                                            vipAnim5.setDuration(500);
                                            iv_vipBacground.setAnimation(vipAnim5);
                                            vipAnim5.start();
                                        } catch (Exception e)
                                        {
                                        } catch (OutOfMemoryError e)
                                        {
                                        }
                                    }
                                });
                                vipAnim5.start();

                            } catch (Exception e)
                            {
                            }
                        }
                    }, 300);

                }
            });
            vipAnim5.start();

        } catch (Exception e1)
        {
        } catch (OutOfMemoryError e)
        {
            System.gc();
        }
    }

    /**
     * Teardown for the VIP animation. The finally block resets isVipRunning, undoes the -15° tilt
     * and hides the views even if clearing throws.
     */
    public void stopVipAnimRunning()
    {
        try
        {
            if (iv_vipImage != null && iv_vipImage.getAnimation() != null)
            {
                iv_vipImage.clearAnimation();
            }
            if (iv_vipBacground != null && iv_vipBacground.getAnimation() != null)
            {
                iv_vipBacground.clearAnimation();
            }
            if (tv_vipNick != null && tv_vipNick.getAnimation() != null)
            {
                tv_vipNick.clearAnimation();
            }
            if (rl_vipAnim != null)
            {
                rl_vipAnim.setBackgroundColor(Color.parseColor("#00000000"));
            }
            if (iv_vipImage.getDrawable() != null)
            {
                iv_vipImage.getDrawable().setCallback(null);
                iv_vipImage.setBackgroundDrawable(null);
            }
            if (iv_vipBacground.getDrawable() != null)
            {
                iv_vipBacground.getDrawable().setCallback(null);
                iv_vipBacground.setBackgroundDrawable(null);
            }

            if (tv_vipNick != null)
            {
                tv_vipNick.setText("");
                tv_vipNick.setVisibility(View.GONE);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            isVipRunning = false;
            if (rl_vipImage != null)
            {
                if (Build.VERSION.SDK_INT >= 11)
                {
                    rl_vipImage.setPivotX(0);
                    rl_vipImage.setPivotY(0);
                    rl_vipImage.setRotation(0);
                }
                iv_vipImage.setVisibility(View.GONE);
            }
            if (iv_vipBacground != null)
            {
                iv_vipBacground.setVisibility(View.GONE);
            }
            if (rl_vipAnim != null)
            {
                rl_vipAnim.setVisibility(View.GONE);
            }

        }
    }

    private void dryFeidie(final String nick)
    {
        // Only one saucer sequence runs at a time. isFeidieRunning is cleared only in the finally
        // block of stopFeidieRunning.
        if (!isFeidieRunning)
        {
            isFeidieRunning = true;
            // Views are looked up once and cached in the fields.
            if (iv_feidie == null)
            {
                iv_feidie = (ImageView) findViewById(R.id.iv_feidie);
            }
            if (iv_feidieLight == null)
            {
                iv_feidieLight = (ImageView) findViewById(R.id.iv_feidieLight);
            }
            if (rl_feidie == null)
            {
                rl_feidie = (RelativeLayout) findViewById(R.id.rl_feidie);
            }
            if (iv_feidieLight1 == null)
            {
                iv_feidieLight1 = (ImageView) findViewById(R.id.iv_feidieLight1);
            }
            if (tv_feidieNick == null)
            {
                tv_feidieNick = (TextView) findViewById(R.id.tv_feidieNick);
            }

            // The saucer bitmap is decoded on a worker thread and stored in feidieDrawable. It is
            // only read inside the posted runnable, after the decode has finished.
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        feidieDrawable = MyImageLoader.getInstance().decodeBitmapFromResource(R.drawable.feidie, 1);
                        // The 100 ms delay comes before the loaded bitmap is applied.
                        mHelicopterHandler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    if (feidieDrawable == null)
                                    {
                                        stopFeidieRunning();
                                    }
                                    else
                                    {
                                        iv_feidie.setImageDrawable(feidieDrawable);
                                        iv_feidieLight.setImageDrawable(getResources().getDrawable(
                                                R.drawable.feidie_light));
                                        iv_feidieLight1.setImageDrawable(getResources().getDrawable(
                                                R.drawable.feidie_blue_light));
                                        rl_feidie.setVisibility(View.VISIBLE);
                                        iv_feidie.setVisibility(View.VISIBLE);
                                        iv_feidieLight.setVisibility(View.INVISIBLE);
                                        iv_feidieLight1.setVisibility(View.INVISIBLE);
                                        tv_feidieNick.setVisibility(View.INVISIBLE);
                                        if(rl_feidie!=null&&rl_feidie.getAnimation()!=null){
                                            rl_feidie.clearAnimation();
                                        }
                                        AnimationSet set = new AnimationSet(LhbPlayerActivity.this, null);
                                        // Stage 1 of 4: an arc from the parent's top-left corner
                                        // to (0.7, 0.2) while scaling from 10% to full size, over
                                        // 1500 ms.
                                        Animation feidieAnim1 = new ArcTranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                                                TranslateAnimation.RELATIVE_TO_PARENT, 0.7f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                                                TranslateAnimation.RELATIVE_TO_PARENT, 0.2f, 0);
                                        feidieAnim1.setDuration(1500);
                                        feidieAnim1.setFillAfter(true);
                                        set.addAnimation(feidieAnim1);
                                        Animation feidieAnim2 = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f);
                                        feidieAnim2.setDuration(1500);
                                        feidieAnim2.setFillAfter(true);
                                        set.addAnimation(feidieAnim2);
                                        set.setFillAfter(true);
                                        set.setDuration(1500);
                                        // 开始移动
                                        rl_feidie.setAnimation(set);

                                        set.setAnimationListener(new Animation.AnimationListener()
                                        {
                                            @Override
                                            public void onAnimationStart(Animation animation)
                                            {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation)
                                            {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation)
                                            {
                                                dryFeidie2(nick);
                                            }
                                        });
                                        set.start();
                                        // Fallback stop 6000 ms after stage 1 starts. The chained
                                        // stages take about 1500 + 1000 + 1000 + 1500 = 5000 ms.
                                        // In a normal run, stopFeidieRunning is therefore reached
                                        // twice: once from the nick stage end and once from here.
                                        mHandler.postDelayed(new Runnable()
                                        {

                                            @Override
                                            public void run()
                                            {
                                                stopFeidieRunning();
                                            }
                                        }, 6000);

                                    }
                                } catch (Exception e)
                                {
                                    LogUtil.d(getClass().getName(), "", e);
                                } catch (OutOfMemoryError e)
                                {
                                    System.gc();
                                    LogUtil.d(getClass().getName(), "", e);
                                }

                            }
                        }, 100);
                    } catch (OutOfMemoryError e)
                    {
                        LogUtil.d(getClass().getName(), "", e);
                    }
                }
            }.start();
        }

    }

    /**
     * Stage 2: moves from where stage 1 ended, (0.7, 0.2), to (0.3, 0.4) over 1000 ms. Each stage
     * starts at the previous end point, so the saucer does not jump when the old set is cleared.
     */
    private void dryFeidie2(final String nick)
    {
        try
        {
            // Clearing the previous fill-after set drops its transform. Visibility and the
            // drawable are re-applied before the next set takes over.
            rl_feidie.clearAnimation();
            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            iv_feidieLight.setVisibility(View.INVISIBLE);
            iv_feidieLight1.setVisibility(View.INVISIBLE);
            tv_feidieNick.setVisibility(View.INVISIBLE);
            iv_feidie.setImageDrawable(feidieDrawable);

            AnimationSet set = new AnimationSet(LhbPlayerActivity.this, null);
            Animation feidieAnim1 = new ArcTranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.7f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.3f, TranslateAnimation.RELATIVE_TO_PARENT, 0.2f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.4f, 1);
            feidieAnim1.setDuration(1000);
            feidieAnim1.setFillAfter(true);
            set.addAnimation(feidieAnim1);
            set.setFillAfter(true);
            set.setDuration(1000);
            rl_feidie.setAnimation(set);
            set.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    dryFeidieLight(nick, animation);
                }
            });
            set.start();

        } catch (Exception e)
        {
            LogUtil.d(getClass().getName(), "", e);
        } catch (NoSuchMethodError e)
        {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Stage 3: the saucer holds at (0.3, 0.4) for 3000 ms, because start and end are equal.
     * Meanwhile the light beam is shown and, over 1000 ms, grows in height from 10% to full. The
     * ScaleAnimation pivot defaults to the top-left, so the beam grows downward.
     */
    private void dryFeidieLight(final String nick, Animation animation)
    {
        try
        {
            rl_feidie.clearAnimation();
            AnimationSet set2 = new AnimationSet(LhbPlayerActivity.this, null);
            Animation feidieAnim1 = new ArcTranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.3f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.3f, TranslateAnimation.RELATIVE_TO_PARENT, 0.4f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.4f, 1);
            feidieAnim1.setDuration(3000);
            feidieAnim1.setFillAfter(true);
            set2.addAnimation(feidieAnim1);
            set2.setFillAfter(true);
            set2.setDuration(3000);
            
            rl_feidie.setAnimation(set2);
            set2.start();
            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            tv_feidieNick.setVisibility(View.INVISIBLE);
            iv_feidie.setImageDrawable(feidieDrawable);

            iv_feidieLight.setVisibility(View.VISIBLE);
            iv_feidieLight1.setVisibility(View.VISIBLE);
            AnimationSet set = new AnimationSet(LhbPlayerActivity.this, null);
            Animation feidieAnim2 = new ScaleAnimation(1.0f, 1.0f, 0.1f, 1.0f);
            feidieAnim2.setDuration(1000);
            feidieAnim2.setFillAfter(true);
            set.addAnimation(feidieAnim2);

            set.setFillAfter(true);
            set.setDuration(1000);
            // 开始移动
            iv_feidieLight.setAnimation(set);
            set.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                   
                    dryFeidieNick(nick);

                }
            });
            set.start();

        } catch (Exception e)
        {
            LogUtil.d(getClass().getName(), "", e);
        } catch (NoSuchMethodError e)
        {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Stage 4: the nick slides from 20% to 50% of the parent height over 1500 ms. Its end callback
     * finishes the sequence.
     */
    private void dryFeidieNick(String nick)
    {
        try
        {
            iv_feidieLight.clearAnimation();
            rl_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setVisibility(View.VISIBLE);
            iv_feidie.setImageDrawable(feidieDrawable);
            iv_feidieLight.setVisibility(View.VISIBLE);
            iv_feidieLight1.setVisibility(View.VISIBLE);
            tv_feidieNick.setVisibility(View.VISIBLE);
            tv_feidieNick.setText(nick);

            AnimationSet set = new AnimationSet(LhbPlayerActivity.this, null);
            Animation feidieAnim2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.2f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.5f);
            feidieAnim2.setDuration(1500);
            feidieAnim2.setFillAfter(true);
            set.addAnimation(feidieAnim2);
            set.setFillAfter(true);
            set.setDuration(1500);
            // 开始移动
            tv_feidieNick.setAnimation(set);
            set.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    stopFeidieRunning();

                }
            });
            set.start();

        } catch (Exception e)
        {
            LogUtil.d(getClass().getName(), "", e);
        } catch (NoSuchMethodError e)
        {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    /**
     * Teardown for the saucer. The finally block guarantees the flag is reset and the views are
     * hidden even if clearing throws part way.
     */
    public void stopFeidieRunning()
    {

        try
        {
            ((RelativeLayout.LayoutParams) rl_feidie.getLayoutParams()).setMargins(0, 0, 0, 0);
            // Margins are reset to zero before the fill-after animation is cleared.
            if (rl_feidie != null && rl_feidie.getAnimation() != null)
            {
                rl_feidie.clearAnimation();
            }
            if (iv_feidieLight != null && iv_feidieLight.getAnimation() != null)
            {
                iv_feidieLight.clearAnimation();
            }
            if (tv_feidieNick != null && tv_feidieNick.getAnimation() != null)
            {
                tv_feidieNick.clearAnimation();
            }

            if (iv_feidie.getDrawable() != null)
            {
                // setCallback(null) detaches the drawable from the view before its background is
                // dropped.
                iv_feidie.getDrawable().setCallback(null);
                iv_feidie.setBackgroundDrawable(null);
            }
            if (iv_feidieLight.getDrawable() != null)
            {
                iv_feidieLight.getDrawable().setCallback(null);
                iv_feidieLight.setBackgroundDrawable(null);
            }
            if (iv_feidieLight1.getDrawable() != null)
            {
                iv_feidieLight1.getDrawable().setCallback(null);
                iv_feidieLight1.setBackgroundDrawable(null);
            }
            // The nick text is emptied so a stale name never shows at the start of the next run.
            if (tv_feidieNick != null)
            {
                tv_feidieNick.setText("");
                tv_feidieNick.setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            isFeidieRunning = false;
            if (iv_feidie != null)
            {
                iv_feidie.setVisibility(View.GONE);
            }
            if (iv_feidieLight != null)
            {
                iv_feidieLight.setVisibility(View.GONE);
            }
            if (iv_feidieLight1 != null)
            {
                iv_feidieLight1.setVisibility(View.GONE);
            }
            if (rl_feidie != null)
            {
                rl_feidie.setVisibility(View.GONE);
            }

        }
    }
    
    /**
     * 载具座驾
     * @param eqid
     * @param image
     * @param nick
     */
    public void dryCar(int eqid, final String image, final String nick)
    {
        // Dispatch by eqid. 101..110 use helicopter_in and 71..80 use plane_in, both upper bounds
        // inclusive. 201 is the flying-saucer sequence, 1001 is the VIP animation and 2001..2999
        // go to drawVipGeAnim. Every other id, including 100, 81 and 200, plays the generic car.
        if (eqid > 100 && eqid <= 110)
        {
            dryHelicopter(image, nick, R.anim.helicopter_in, true);
        }
        else if (eqid > 70 && eqid <= 80)
        {
            dryHelicopter(image, nick, R.anim.plane_in, true);
        }
        else if (eqid == 201)
        {
            dryFeidie(nick);
        }
        else if (eqid == 1001)
        {
            dryVipAnim_Niu(nick, image);
        }
        else if (eqid > 2000 && eqid < 3000)
        {
            drawVipGeAnim(eqid);
        }
        else
        {
            // A request that arrives while a car is playing is dropped, not queued. isCarRunning
            // is set here before the async load, so a second call during the decode is dropped as
            // well.
            if (!isCarRunning)
            {
                isCarRunning = true;
                if (iv_car == null)
                {
                    iv_car = (ImageView) findViewById(R.id.iv_car1);
                }
                if (iv_road == null)
                {
                    iv_road = (ImageView) findViewById(R.id.iv_road);
                }
                if (rl_car == null)
                {
                    rl_car = findViewById(R.id.rl_car);
                }
                if (tv_nick == null)
                {
                    tv_nick = (TextView) findViewById(R.id.tv_nick1);
                }
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The bitmap is fetched off the UI thread. All view work is posted
                            // back through mAniHandler, which was created with the activity.
                            final BitmapDrawable drawable = MyImageLoader.getInstance().getBitmap(image);
                            mAniHandler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        // If no bitmap came back, the run is torn down so
                                        // isCarRunning does not stay set.
                                        if (drawable == null)
                                        {
                                            stopCarRunning();
                                        }
                                        else
                                        {
                                            iv_car.setImageDrawable(drawable);
                                            iv_road.setImageDrawable(getResources().getDrawable(R.drawable.railway));
                                            rl_car.setVisibility(View.VISIBLE);
                                            iv_car.setVisibility(View.VISIBLE);
                                            iv_road.setVisibility(View.VISIBLE);
                                            if(iv_car!=null&&iv_car.getAnimation()!=null){
                                                iv_car.clearAnimation();
                                            }
                                            // car_in must have a <set> root. Any other root throws
                                            // ClassCastException, which the Exception handler
                                            // below logs.
                                            AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(LhbPlayerActivity.this,
                                                    R.anim.car_in);
                                            set.setFillAfter(true);
                                            iv_car.setAnimation(set);
                                            set.setAnimationListener(new Animation.AnimationListener()
                                            {

                                                @Override
                                                public void onAnimationStart(Animation animation)
                                                {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation)
                                                {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation)
                                                {
                                                    mHandler.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            try
                                                            {
                                                                // 获取屏幕宽度
                                                                int x = (int) Math.round(0.5 * LhbApplication.getInstance().getDisplayWidth());

                                                                // 获取座驾布局高度
                                                                rl_car.measure(0, 0);
                                                                // y is 40% of the car layout's measured height, e.g.
                                                                // 500 px gives 200. It is then lifted by the car and
                                                                // nick heights below.
                                                                float y = (int) Math.round(0.4 * rl_car.getMeasuredHeight());

                                                                // 获取图片的宽高
                                                                iv_car.measure(0, 0);
                                                                float car_width = iv_car.getMeasuredWidth();
                                                                float car_height = iv_car.getMeasuredHeight();

                                                                // 获取昵称的宽高
                                                                tv_nick.setText(nick);
                                                                tv_nick.measure(0, 0);
                                                                float nick_width = tv_nick.getMeasuredWidth();
                                                                float nick_height = tv_nick.getMeasuredHeight();

                                                                // 设置position
                                                                tv_nick.setX(x - (nick_width - car_width) / 2);
                                                                // This clamps to the top edge. With y = 200, car 120
                                                                // and nick 40, the nick goes to 40. With a car 180
                                                                // px tall, 200 - 180 - 40 < 0, so the nick goes to
                                                                // 0.
                                                                if (y - car_height - nick_height < 0)
                                                                {
                                                                    y = 0;
                                                                }
                                                                else
                                                                {
                                                                    y = y - car_height - nick_height;
                                                                }
                                                                tv_nick.setY(y);
                                                                tv_nick.invalidate();
                                                                tv_nick.setVisibility(View.VISIBLE);
                                                            } catch (Exception e)
                                                            {
                                                                // setX/setY exist only from API 11. On older devices
                                                                // the NoSuchMethodError is caught and the nick stays
                                                                // hidden.
                                                                LogUtil.d(getClass().getName(), "", e);
                                                            } catch (NoSuchMethodError e)
                                                            {
                                                                LogUtil.d(getClass().getName(), "", e);
                                                            }
                                                        }
                                                    });

                                                }
                                            });
                                            set.start();
                                            // This timer ends the car show 5000 ms after it
                                            // starts, whether or not the animation-end callback
                                            // has fired.
                                            mHandler.postDelayed(new Runnable()
                                            {

                                                @Override
                                                public void run()
                                                {
                                                    stopCarRunning();
                                                }
                                            }, 5000);

                                        }
                                    } catch (Exception e)
                                    {
                                        LogUtil.d(getClass().getName(), "", e);
                                    } catch (OutOfMemoryError e)
                                    {
                                        System.gc();
                                        LogUtil.d(getClass().getName(), "", e);
                                    }

                                }
                            }, 100);
                        } catch (OutOfMemoryError e)
                        {
                            LogUtil.d(getClass().getName(), "", e);
                        }
                    }
                }.start();
            }
        }
    }

}
