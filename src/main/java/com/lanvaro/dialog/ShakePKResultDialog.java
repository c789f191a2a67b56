/*
 * Shows the result of a shake PK round from an EndRockPKReq: the winner and loser names, their
 * scores and cached images, plus the user's bet and winnings when the bet layout is used. onCreate
 * picks one of two layouts and looks up every view, then init fills them. Views that the chosen
 * layout lacks come back null and are skipped. Closing by the icon or the back key broadcasts
 * "liveRockPKIsOver" and passes the layout root to unbindDrawables.
 */
package com.lanvaro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;

import java.io.File;

public class ShakePKResultDialog extends Dialog {

    /**
     * Static so the constructor can pass it to super, where instance fields cannot yet be
     * referenced.
     */
    private static int theme = android.R.style.Theme_Translucent_NoTitleBar;

    private Context mContext;
    private TextView tvWinRadioName;
    private TextView tvWinRadioScore;
    private TextView tvLossRadioName;
    private TextView tvLossRadioScore;
    private TextView tvWinWord;
    private TextView tvBet;
    private TextView tvWin;
    private ImageView ivWinRadio;
    private ImageView ivLossRadio;
    private ImageView ivPlayerImg;
    private ImageView ivClose;
    /**
     * Must be non-null, because onCreate and init read it without a check.
     */
    private EndRockPKReq result;

    View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View v) {
            ShakePKResultDialog.this.onBackPressed();
        }
    };

    public ShakePKResultDialog(Context context, EndRockPKReq result) {
        super(context, theme);
        mContext = context;
        this.result = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        // A user live id of -1 selects the layout that lacks the bet and win views.
        if (result.getUserLiveId() == -1) {
            setContentView(R.layout.shakepk_result_dialog_nobet);
        } else {
            setContentView(R.layout.shakepk_result_dialog);
        }

        tvWinRadioName = (TextView) findViewById(R.id.tvWinRadioName);
        tvWinRadioScore = (TextView) findViewById(R.id.tvWinRadioScore);
        tvLossRadioName = (TextView) findViewById(R.id.tvLossRadioName);
        tvLossRadioScore = (TextView) findViewById(R.id.tvLossRadioScore);
        tvWinWord = (TextView) findViewById(R.id.tvWinWord);
        tvBet = (TextView) findViewById(R.id.tvBet);
        tvWin = (TextView) findViewById(R.id.tvWin);
        ivWinRadio = (ImageView) findViewById(R.id.ivWinRadio);
        ivLossRadio = (ImageView) findViewById(R.id.ivLossRadio);
        ivPlayerImg = (ImageView) findViewById(R.id.ivPlayerImg);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        // init runs only after every lookup, so it can test the optional views for null.
        ivClose.setOnClickListener(closeListener);
        init();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sent on both the icon path and the back-key path, because closeListener calls this
        // method.
        Intent intent = new Intent("liveRockPKIsOver");
        mContext.sendBroadcast(intent);
        LhbApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
    }

    public void init() {
        try {
            tvWinRadioName.setText(result.getWinnerRadioName());
            tvWinRadioScore.setText(result.getWinnerScore() + "");
            tvLossRadioName.setText(result.getLoserRadioName());
            tvLossRadioScore.setText(result.getLoserScore() + "");
            // The no-bet layout has no bet/win views
            if (tvBet != null) {
            	tvBet.setText(result.getMyBet() + "");
            }
            if (tvWin != null) {
            	tvWin.setText(result.getMyWin() + "");
            }
            tvWinWord.setText(result.getDesc());

            // Images come only from local cached files, and a missing file leaves the view as the
            // layout defines it; decoding asks for samples of about 100 by 100 pixels.
            final String fileName1 = ImageUtil.getLocalImagePath(result.getWinnerRadioImage());
            File f1 = new File(fileName1);

            if (f1.exists()) {
                Bitmap bmp1 = ImageUtil.decodeSampledBitmapFromFile(f1.getAbsolutePath(),
                        100, 100);
                ivWinRadio.setImageBitmap(bmp1);
            }

            final String fileName2 = ImageUtil.getLocalImagePath(result.getLoserRadioImage());
            File f2 = new File(fileName2);

            if (f2.exists()) {
                Bitmap bmp2 = ImageUtil.decodeSampledBitmapFromFile(f2.getAbsolutePath(),
                        100, 100);
                ivLossRadio.setImageBitmap(bmp2);
            }

            // Null when the layout has no player image; the current user's portrait is loaded only
            // when the view exists.
            if (ivPlayerImg != null) {
                final String fileName3 = ImageUtil.getLocalImagePath(LhbApplication.getInstance().getCurrentUser().getImage());
                File f3 = new File(fileName3);

                if (f3.exists()) {
                    Bitmap bmp3 = ImageUtil.decodeSampledBitmapFromFile(f3.getAbsolutePath(),
                            100, 100);
                    ivPlayerImg.setImageBitmap(bmp3);
                }
            }

        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so bitmap decoding needs this second
            // catch; in either case the failure is only logged and the rest of init is skipped.
            LogUtil.d(this.getClass().getName(), "", e);
        }

    }
}
