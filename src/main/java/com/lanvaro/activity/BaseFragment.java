/*
 * Fragment base that records its host activity in ScreenManager and reports screen-power state to
 * the live engine. Here stop reports "0" while the shared isActive flag is set, and resume sets
 * the flag and reports "1" when the app is not in the foreground; report errors are swallowed.
 */
package com.lanvaro.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanvaro.LhbApplication;
import com.lanvaro.live.message.ControlReq;
import com.lanvaro.util.ScreenManager;
import com.lanvaro.util.ScreenPowerManager;

public class BaseFragment extends Fragment{


    /**
     * An overload, not the lifecycle onCreate(Bundle), so it runs only when a subclass calls it
     * with the fragment whose activity should be registered.
     */
    public void onCreate(Bundle savedInstanceState, Fragment fragment) {
        ScreenManager.getScreenManager().setCurrentActivity(fragment.getActivity());
        ScreenManager.getActivities().add(fragment.getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            if (ScreenPowerManager.isActive) {
                if (LhbApplication.getInstance().getLiveEngine() != null) {
                    LhbApplication.getInstance().getLiveEngine().sendReport(ControlReq.SCREENPOWER_INFO, "0");
                }
            }
        }catch(Exception e){
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            if (!ScreenPowerManager.getScreenPowerManager().isAppOnForeground()) {
                ScreenPowerManager.isActive = true;
                if (LhbApplication.getInstance().getLiveEngine() != null) {
                    LhbApplication.getInstance().getLiveEngine().sendReport(ControlReq.SCREENPOWER_INFO, "1");
                }
            }
        }catch(Exception e){
        }
    }
}
