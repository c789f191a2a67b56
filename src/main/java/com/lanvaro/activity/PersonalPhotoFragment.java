/*
 * Shows a list of portrait entries in a horizontal grid inside a fragment. A caller builds it with
 * newInstance, which stores the list and two heights in the argument bundle. onCreate reads them
 * back, and onCreateView inflates the layout and finds the grid. onActivityCreated then builds the
 * adapter and sizes the grid, so the grid field must already be set. onDestroy releases the
 * adapter.
 */
package com.lanvaro.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvaro.R;
import com.lanvaro.component.CommonAdapter;
import com.lanvaro.component.HorGridView;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonalPhotoFragment extends Fragment {
	private static final String PORTRAITLIST = "portraitList";
	private ArrayList<HashMap<String, Object>> portraitList;  
    private CommonAdapter protrailAdapter;
    private int protrailHeight;
    private int gridHeight;
	
	/**
	 * Both heights travel under their own keys next to the list, so all three come back from the
	 * arguments when onCreate runs.
	 */
	public static PersonalPhotoFragment newInstance(ArrayList<HashMap<String, Object>> portraitList,int protrailHeight,int gridHeight) {
		PersonalPhotoFragment f = new PersonalPhotoFragment();	
		Bundle args = new Bundle();
		args.putSerializable(PORTRAITLIST, portraitList);
		args.putInt("gridHeight", gridHeight);
		args.putInt("protrailHeight", protrailHeight);
		f.setArguments(args);
		return f;
	}

    private HorGridView gridview;
    
   

	@Override
	public void onResume() {
		super.onResume();
		try{
			// Each resume registers the host activity as current and appends it to the shared
			// activity list; any failure is only logged.
			ScreenManager.getScreenManager().setCurrentActivity(this.getActivity());
			ScreenManager.getActivities().add(this.getActivity());
		}catch(Exception e){
			LogUtil.e("", "", e);
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the list is null and both heights fall back to 0.
		portraitList = getArguments() != null ? (ArrayList<HashMap<String, Object>>) getArguments().getSerializable(PORTRAITLIST) : null;
		protrailHeight = getArguments() != null ? getArguments().getInt("protrailHeight") : 0;
		gridHeight = getArguments() != null ? getArguments().getInt("gridHeight") : 0;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =inflater.inflate(R.layout.person_protrail_gridview, container, false);
		gridview  = (HorGridView) v.findViewById(R.id.gv_protrail);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// gridHeight goes to the adapter while protrailHeight sizes the grid view itself; only the
		// ivFriendImg key of each map is bound to the item image.
		protrailAdapter = new CommonAdapter(this.getActivity(), portraitList,R.layout.person_protrail_viewpageritem,
				new String[] {"ivFriendImg"},
				new int[] {R.id.iv_protrail}, R.layout.person_protrail_viewpageritem,true,gridHeight);
		gridview.getLayoutParams().height=protrailHeight;
		gridview.setAdapter(protrailAdapter);
	}
	
	@Override
    public void onDestroy() {
		try{
	        // The null check covers the case where onActivityCreated never ran and no adapter was
	        // built.
	        if(protrailAdapter!=null){
	        	protrailAdapter.release();
	        	protrailAdapter = null;
	        }
        }catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
        super.onDestroy();
    }
	
}
