/*
 * Shows share candidates in a list. Tapping an entry closes the dialog and starts a thread that
 * fetches the track for the entry's id and plays it. When a bump response was supplied, the thread
 * then marks the candidate whose bump id matches the entry as agreed, and hands runFeedback to
 * mHandler so the whole response is passed to feedback. Failures are logged or ignored and never
 * reach the user.
 */
package com.lanvaro.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvaro.LhbApplication;
import com.lanvaro.api.BumpApiImpl;
import com.lanvaro.api.IBumpApi;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.ShareItem;
import com.lanvaro.model.bump.BumpRes;
import com.lanvaro.model.bump.Candidate;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class BumpShareDialog extends Dialog {
	private Activity mContext;
	private ListView listView;
	private ShareDialogAdapter listItemAdapter;
	private ArrayList<ShareItem> itemList;
	private Handler mHandler;
	private BumpRes response;
	
	/**
	 * Redraws the list after the adapter's data changes; any failure is only logged.
	 */
	Runnable refresh = new Runnable(){
		public void run(){
			try{
				listItemAdapter.notifyDataSetChanged();
			}catch(Exception e){
				LogUtil.e("", "", e);
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListner = new AdapterView.OnItemClickListener() { 
	    public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) { 
	    	try{
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> c = (HashMap<String, Object>) listItemAdapter.getItem(arg2);
				final int trackId = (Integer)c.get("tvShareTrackId");
				
				// The dialog closes before the network call, and the app's progress bar is shown
				// while the thread works.
				BumpShareDialog.this.dismiss();
				
				LhbApplication.getInstance().showBuffProgressBar();
				new Thread(){
					public void run(){
						try{
							PlayListItem item = LhbApplication.getInstance().getRadioApi().queryTrackInfo(LhbApplication.getInstance().getUserId(), trackId);
							LhbApplication.getInstance().getPlayerEngineInterface().playSingle(item);
							if(response != null){
								int selectedBumpId = (Integer)c.get("shareId");
								Candidate[] cands = response.getCandidate();
								if(cands!=null){
									// The loop stops at the first candidate whose bump id matches.
									// If none matches, nothing is marked agreed, yet runFeedback
									// is still posted.
									for(int i=0;i<cands.length;i++){
										if(cands[i].getBumpId() == selectedBumpId){
											cands[i].agree();
											break;
										}
									}
								}
								mHandler.post(runFeedback);
							}
						}catch(Exception e){
						}
					}
				}.start();
			}catch(Exception e){
				
			}
	    } 
	};
	
	private Runnable runFeedback = new Runnable(){
		public void run(){
			try{
				// A new BumpApiImpl is built for every feedback call.
				IBumpApi bumpApi = new BumpApiImpl();
				bumpApi.feedback(response);
			}catch(Exception e){
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	};

	/**
	 * The response may be null. In that case tapping an entry plays the track but skips candidate
	 * matching and feedback.
	 */
	public BumpShareDialog(Activity context,ArrayList<ShareItem> _itemList,BumpRes _response) {
		super(context);
		this.itemList = _itemList;
		this.response = _response;
		init(context);
	}

	private void init(Activity context) {
	}

}
