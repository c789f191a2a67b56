/*
 * Shows equipment items, each a map of string keys, as list rows in one of three modes: store,
 * personal, or give to another user, chosen by the constructor. getView reads the UseState,
 * PayChannel and GiveFlag codes to pick a status label, a background image, and either a give
 * button or buy and exchange buttons. A click opens a confirmation dialog. On confirm, a shared
 * progress dialog appears and a new thread makes the user API call, then writes errorMsg and
 * updates the item map. The thread then posts followTip through mHandler, which dismisses the
 * progress dialog, shows errorMsg as a toast and redraws the list.
 */
package com.lanvaro.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.R;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class EquipmentAdapter extends BaseAdapter {
	
	/**
	 * Mode codes for the type field; TYPE_GIVE is set only by the constructor that takes a
	 * recipient.
	 */
	public static int TYPE_STORE=1;
	public static int TYPE_PERSONAL=2;
	public static int TYPE_GIVE=3;
	
	/**
	 * In TYPE_STORE, an item whose UseState is not "0" shows the owned label in red, and a
	 * purchase result does not update its ValidTime.
	 */
	private int type;
	/**
	 * Written by the worker threads and read by followTip on the handler thread; the last value
	 * set before followTip is posted is what the toast shows.
	 */
	private String errorMsg;
	/**
	 * Created on first confirm and then reused by every later give or buy; followTip dismisses it.
	 */
	private ProgressDialog progressDialog;
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater mInflater;
	private ViewHolder holder;
	/**
	 * Used for dialogs, broadcasts and image-loader keys; release() sets it to null, so release
	 * belongs after the list is no longer shown or clicked.
	 */
	private Activity mContext;
	/**
	 * Recipient id, passed to giveEquipment and to the count broadcast; it is set only in give
	 * mode.
	 */
	private int tUserId;
	
	/**
	 * Recipient name, shown only in the give confirmation text.
	 */
	private String tUserName;
	/**
	 * The caller's list is kept by reference, not copied, so rows removed after a successful give
	 * also leave the caller's list.
	 */
	public EquipmentAdapter(Activity context,ArrayList<HashMap<String, Object>> appList,int type) {  
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		this.mContext = context;
		this.mData = appList; 
		this.type=type;
    }
	public EquipmentAdapter(Activity context,ArrayList<HashMap<String, Object>> appList,int userId,String userName) {  
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		this.mContext = context;
		this.mData = appList; 
		this.type=TYPE_GIVE;
		this.tUserId=userId;
		this.tUserName=userName;
    }
	/**
	 * The loader is keyed by the activity class name, so release() can free every image that this
	 * screen loaded.
	 */
	public void setViewImage(ImageView v, String value) {
		MyImageLoader.getInstance().DisplayImage(value, v, mContext.getClass().getName());
    }
	public void release(){
		MyImageLoader.getInstance().releaseImageResource(mContext.getClass().getName());
		mContext=null;
	}
	@Override
	public int getCount() {
		return mData.size(); 	
	}
	@Override
	public Object getItem(int position) {  
		return mData.get(position);
	}  
	@Override
	public long getItemId(int position) {  
		return position;  
	}  
	 @Override  
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			HashMap<String, Object> appInfo = mData.get(position);
			holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.equipment_activity_item, null);
				
				holder.iv_floor=(ImageView) convertView.findViewById(R.id.iv_floor);
				holder.iv_car=(ImageView) convertView.findViewById(R.id.iv_car);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_carname);//名称
				holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);//简介
				holder.tv_isUsing = (TextView) convertView.findViewById(R.id.tv_isUsing);//是否使用中
				
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_ledouPrice = (TextView) convertView.findViewById(R.id.tv_ledou);
				holder.tv_giveDesc = (TextView) convertView.findViewById(R.id.tv_giveDesc);
				
				holder.btn_give = (Button) convertView.findViewById(R.id.btn_give);
				holder.btn_buy1=(Button) convertView.findViewById(R.id.btn_buy1);
				holder.btn_buy2=(Button) convertView.findViewById(R.id.btn_buy2);
				
				holder.ll_giftRow0= convertView.findViewById(R.id.ll_giftRow0);
				holder.ll_giftRow1=convertView.findViewById(R.id.ll_giftRow1);
				holder.ll_giftRow2=convertView.findViewById(R.id.ll_giftRow2);
				
				holder.iv_giftName=(ImageView) convertView.findViewById(R.id.iv_giftName);
				holder.tv_giftCount=(TextView) convertView.findViewById(R.id.tv_giftCount);
				holder.iv_ledou=(ImageView) convertView.findViewById(R.id.iv_ledou);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (appInfo != null) {  
				try{
					holder.tv_name.setText(""+appInfo.get("PropName"));
					// The description prefix is added only for a non-empty String; a PropDesc of
					// another type throws on the cast, and the inner catch then skips the rest of
					// this row's binding.
					if(appInfo!=null && appInfo.containsKey("PropDesc") && appInfo.get("PropDesc")!=null && ((String)appInfo.get("PropDesc")).length()>0){
						holder.tv_desc.setText("简介："+appInfo.get("PropDesc"));
					}else{
						holder.tv_desc.setText("");
					}
					holder.tv_desc.setClickable(true);
					// Each bind attaches a fresh toggle listener that holds this row's description
					// view.
					holder.tv_desc.setOnClickListener(new EquitmentDescExpand(holder.tv_desc));
					
					// A String is loaded from the network and an Integer is used as a drawable
					// resource; an empty string or any other type leaves the image view as it was.
					if(!"".equals(appInfo.get("PropImg"))){
						if(appInfo.get("PropImg") instanceof String){
							MyImageLoader.getInstance().DisplayImage(""+appInfo.get("PropImg") , holder.iv_car, mContext.getClass().getName());
						}else if(appInfo.get("PropImg") instanceof Integer){
							holder.iv_car.setImageResource((Integer)appInfo.get("PropImg"));
						}
					}
					
					// Each of the four codes gets its own label in the same orange; any other
					// value leaves the text unchanged.
					if("1".equals(appInfo.get("UseState"))){
						holder.tv_isUsing.setText("使用中");
						holder.tv_isUsing.setTextColor(Color.parseColor("#FFFF9933"));
					}else if("0".equals(appInfo.get("UseState"))){
						holder.tv_isUsing.setText("未购买");
						holder.tv_isUsing.setTextColor(Color.parseColor("#FFFF9933"));
					}else if("2".equals(appInfo.get("UseState"))){
						holder.tv_isUsing.setText("备用");
						holder.tv_isUsing.setTextColor(Color.parseColor("#FFFF9933"));
					}else if("-1".equals(appInfo.get("UseState"))){
						holder.tv_isUsing.setText("过期");
						holder.tv_isUsing.setTextColor(Color.parseColor("#FFFF9933"));
					}
					// Overrides the label set above. For example, in store mode UseState "2" first
					// gets the spare label, then the red owned label.
					if(type==TYPE_STORE && appInfo.containsKey("UseState") && !"0".equals(appInfo.get("UseState"))){
						holder.tv_isUsing.setText("已有");
						holder.tv_isUsing.setTextColor(Color.RED);
					}
					
					holder.tv_time.setText(""+appInfo.get("ValidTime"));
					
					// Only an in-use item gets the orange floor; every other code, including a
					// missing one, gets white.
					if("1".equals(appInfo.get("UseState"))){
						holder.iv_floor.setImageResource(R.drawable.floor_orage);
					}else{
						holder.iv_floor.setImageResource(R.drawable.floor_white);
					}
					
					// Give mode always shows the first row and hides both purchase rows. GiveFlag
					// "0" shows the give button. "1" and "2" show a reason that the item cannot be
					// given, and any other value shows the reason view with its previous text.
					if(type==TYPE_GIVE){
						holder.ll_giftRow0.setVisibility(View.VISIBLE);
						holder.ll_giftRow1.setVisibility(View.GONE);
						holder.ll_giftRow2.setVisibility(View.GONE);
						if(appInfo.containsKey("GiveFlag") && "0".equals(appInfo.get("GiveFlag"))){
							holder.btn_give.setVisibility(View.VISIBLE);
							holder.btn_give.setOnClickListener(new GiveEquipment(position,1));
							holder.tv_giveDesc.setVisibility(View.GONE);
						}else{
							holder.btn_give.setVisibility(View.GONE);
							holder.tv_giveDesc.setVisibility(View.VISIBLE);
							if(appInfo.containsKey("GiveFlag") && "1".equals(appInfo.get("GiveFlag"))){
								holder.tv_giveDesc.setText("好友赠送\n不能转增");
							}else if(appInfo.containsKey("GiveFlag") && "2".equals(appInfo.get("GiveFlag"))){
								holder.tv_giveDesc.setText("私人装备\n不能转增");
							}
						}
					}else{
						//[0 未购买, 1 使用中 2 备用   -1 过期]	
						if("1".equals(appInfo.get("PayChannel"))){//1兑换＋购买＋礼包					 
							holder.ll_giftRow1.setVisibility(View.VISIBLE);
							holder.ll_giftRow2.setVisibility(View.VISIBLE);
							if("0".equals(appInfo.get("UseState"))){
								holder.btn_buy1.setText("兑换");
								holder.btn_buy1.setBackgroundResource(R.drawable.buy_eqt1_button);
								holder.btn_buy2.setText("购买");
								holder.btn_buy2.setBackgroundResource(R.drawable.buy_eqt1_button);
							}else{
								holder.btn_buy1.setText("续期");
								holder.btn_buy1.setBackgroundResource(R.drawable.buy_eqt_button);
								holder.btn_buy2.setText("续期");
								holder.btn_buy2.setBackgroundResource(R.drawable.buy_eqt_button);
							}
							holder.btn_buy1.setOnClickListener(new BuyEquipment(position,2));
							holder.btn_buy2.setOnClickListener(new BuyEquipment(position,1));
							// With no GiftId, the gift row becomes INVISIBLE rather than GONE, so
							// it still takes up its space in the layout.
							if(appInfo.get("GiftId")==null){
								holder.ll_giftRow1.setVisibility(View.INVISIBLE);
							}else{
								MyImageLoader.getInstance().DisplayImage(""+appInfo.get("SmallImg") , holder.iv_giftName, mContext.getClass().getName());
								holder.tv_giftCount.setText(""+appInfo.get("Count"));
							}
							holder.iv_ledou.setImageResource(R.drawable.ic_ledou);
							holder.tv_ledouPrice.setText(""+appInfo.get("Price"));
						}else if("2".equals(appInfo.get("PayChannel"))){//2购买
							holder.ll_giftRow1.setVisibility(View.INVISIBLE);
							holder.ll_giftRow2.setVisibility(View.VISIBLE);
							if("0".equals(appInfo.get("UseState"))){
								holder.btn_buy2.setText("购买");
								holder.btn_buy2.setBackgroundResource(R.drawable.buy_eqt1_button);
							}else{
								holder.btn_buy2.setText("续期");
								holder.btn_buy2.setBackgroundResource(R.drawable.buy_eqt_button);
							}
							holder.btn_buy2.setOnClickListener(new BuyEquipment(position,1));
							holder.iv_ledou.setImageResource(R.drawable.ic_ledou);
							holder.tv_ledouPrice.setText(""+appInfo.get("Price"));
						}else if("3".equals(appInfo.get("PayChannel"))){//3兑换
							holder.ll_giftRow1.setVisibility(View.VISIBLE);
							holder.ll_giftRow2.setVisibility(View.INVISIBLE);

							if("0".equals(appInfo.get("UseState"))){
								holder.btn_buy1.setText("兑换");
								holder.btn_buy1.setBackgroundResource(R.drawable.buy_eqt1_button);
							}else{
								holder.btn_buy1.setText("续期");
								holder.btn_buy1.setBackgroundResource(R.drawable.buy_eqt_button);
							}
							holder.btn_buy1.setOnClickListener(new BuyEquipment(position,2));
							MyImageLoader.getInstance().DisplayImage(""+appInfo.get("SmallImg") , holder.iv_giftName, mContext.getClass().getName());
							holder.tv_giftCount.setText(""+appInfo.get("Count"));
						}
					}
				}catch(Exception e){
					LogUtil.d(getClass().getName(), "", e);
				}catch(java.lang.OutOfMemoryError e){
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		return convertView;
	}
	/**
	 * Caches the child views of one inflated row; it is stored as the row's tag.
	 */
	public final class ViewHolder {
		public TextView tv_title;
		public TextView tv_name;
		public TextView tv_desc;
		public TextView tv_time;
		public TextView tv_ledouPrice;
		public TextView tv_giveDesc;
		public TextView tv_isUsing;//是否在使用
		
		public Button btn_give;
		public View ll_giftRow0;
		public View ll_giftRow1;
		public View ll_giftRow2;
		public TextView tv_giftPrice;
		
		public TextView tv_giftCount;
		public ImageView iv_giftName;
		public ImageView iv_ledou;
		public ImageView iv_car;
		public ImageView iv_floor;
		public Button btn_buy1;
		public Button btn_buy2;
		
	}
	/**
	 * Toggles a description between 2 and 10 lines. Any current limit other than exactly 2 goes to
	 * 2. For example, a view with the default unlimited lines collapses to 2 on the first click,
	 * then expands to 10 on the next.
	 */
	class EquitmentDescExpand implements View.OnClickListener{

		private TextView tv;
		
		public EquitmentDescExpand(TextView tv) {
			this.tv=tv;
		}

		@Override
		public void onClick(View v) {
			 try {
				 try{
					 if(tv.getMaxLines()==2){
						 tv.setMaxLines(10);
					 }else{
						 tv.setMaxLines(2);
					 }
				 }catch(NoSuchMethodError e){
				 }catch(Exception e){
				 }
			} catch (Exception e) {
			}
		}	
		
	}
	/**
	 * The action follows the comments in getView: 1 is buy and 2 is exchange. It is passed
	 * unchanged to excute and then to buyEquipment.
	 */
	class BuyEquipment implements View.OnClickListener {
		
		private int position;
		private int type;
		public BuyEquipment(int pos,int type) {
			this.position=pos;
			this.type=type;
		}
		@Override
		public void onClick(View v) {
			 // The item is read by position when clicked, not when bound, so it reflects any later
			 // change to mData.
			 HashMap<String, Object> map = (HashMap<String, Object>)getItem(position);
			 excute(map,type);
		}
		
	}
	/**
	 * Confirms, then gives the item at the stored position to the recipient from the give
	 * constructor.
	 */
	class GiveEquipment implements View.OnClickListener {
		private int position;
		private int type;
		public GiveEquipment(int pos,int type) {
			this.position=pos;
			this.type=type;
		}
		@Override
		public void onClick(View v) {
			 try {
				 final HashMap<String, Object> map = (HashMap<String, Object>)getItem(position);
				 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					StringBuilder sb=new StringBuilder("");
					// A UseState that is not numeric throws here, and the outer catch then
					// prevents the dialog from showing.
					int use=Integer.valueOf(""+map.get("UseState"));
					sb.append("你确定"+"要赠送 <").append(map.get("PropName")).append(">给"+tUserName+"吗？");
					builder.setMessage(sb.toString());
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									if(progressDialog==null)
										progressDialog = new ProgressDialog(mContext);
									progressDialog.setMessage("正在执行...");
									progressDialog.show();
									// The network call runs off the UI thread; all UI work goes
									// back through mHandler.
									new Thread(){
										@Override
										public void run() {
											errorMsg="";
											try{
												int userId=LhbApplication.getInstance().getUserId();
												// PropId must be a String of digits; anything else
												// ends in the generic catch with the unknown-error
												// message.
												int propId= Integer.parseInt((String)map.get("PropId"));
												int res=LhbApplication.getInstance().getUserApi().giveEquipment(userId,tUserId,propId);
												// Any positive result counts as success and is also
												// sent as the recipient's new equipment count. A
												// result of zero or less leaves errorMsg empty, so
												// the toast is blank.
												if(res>0){
													errorMsg="赠送成功！";
													// Posting the removal before followTip makes it run
													// first on the handler thread, so
													// notifyDataSetChanged already sees the shorter
													// list.
													mHandler.post(new Runnable() {
														public void run() {
															mData.remove(position);
														}
													});
													Intent intent=new Intent("send_equipment_count");
													intent.putExtra("userId", tUserId);
													intent.putExtra("eqCount",res);
													mContext.sendBroadcast(intent);
												}
											}catch (LhbException e) {
												errorMsg = e.getDesc();
											}catch (IOException e) {
												errorMsg = "你的网络不给力，请稍后再试！";
											}catch (Exception e) {
												errorMsg = "未知错误！";
												LogUtil.e("", "", e);
											}finally{
												// Runs on every outcome, so the progress dialog is
												// always dismissed and a toast always shown.
												mHandler.post(followTip);
											}
										}
									}.start();
								}
							});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
								}
							});
					builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Builds the prompt from the purchase-state code and the action. For example, action 2 with
	 * use 0 gives ConverDesc and an exchange prompt. Action 1 with use 1 gives BuyDesc and a renew
	 * prompt. A non-numeric UseState throws, and the catch prevents the dialog from showing.
	 */
	private void excute(final HashMap<String, Object> map,final int action){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			StringBuilder sb=new StringBuilder("");
			int use=Integer.valueOf(""+map.get("UseState"));
			if(action==1 && use==0)//购买（续期）
				{sb.append(map.get("BuyDesc"));sb.append(",你确定要购买 <").append(map.get("PropName")).append(">吗？");}		
			else if(use==0)//兑换
				{sb.append(map.get("ConverDesc"));sb.append(",你确定要兑换 <").append(map.get("PropName")).append(">吗？");}
			else
				{	if(action==1) sb.append(map.get("BuyDesc"));
					else sb.append(map.get("ConverDesc"));
					sb.append(",你确定要对 <").append(map.get("PropName")).append(">续期吗？");
				}
			builder.setMessage(sb.toString());
			builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							if(progressDialog==null)
								progressDialog = new ProgressDialog(mContext);
							progressDialog.setMessage("正在执行...");
							progressDialog.show();
							new Thread(){
								@Override
								public void run() {
									errorMsg="";
									try{
										int userId=LhbApplication.getInstance().getUserId();
										String eqId=""+map.get("PropId");
										HashMap<String, Object> hashMap=LhbApplication.getInstance().getUserApi().buyEquipment(userId,eqId, action);
										errorMsg="操作成功";
										// ValidTime is copied from the server reply outside store
										// mode, and only when the reply is not null.
										if(hashMap!=null && type!=TYPE_STORE){
											map.put("ValidTime", hashMap.get("ValidTime"));
										}
										
										// If the current user already has an equipment id above 0,
										// the bought item is marked spare ("2"). Otherwise it
										// becomes the user's equipment, for example PropId "12"
										// sets id 12, and it is marked in use ("1").
										boolean isUsingEq=false;
										if(LhbApplication.getInstance().getCurrentUser()!=null &&LhbApplication.getInstance().getCurrentUser().getEquipmentId()>0){
											isUsingEq=true;
										}
										if(!isUsingEq){
											LhbApplication.getInstance().getCurrentUser().setEquipmentId(Short.valueOf(eqId));
											// An item whose UseState is the empty string keeps
											// that value even after it becomes the user's
											// equipment.
											if(!"".equals(map.get("UseState"))){
												map.put("UseState", "1");
											}
										}else{
											map.put("UseState", "2");
										}
									}catch (LhbException e) {
										errorMsg = e.getDesc();
									}catch (IOException e) {
										errorMsg = "你的网络不给力，请稍后再试！";
									}catch (Exception e) {
										errorMsg = "未知错误！";
										LogUtil.e("", "", e);
									}finally{
										// Sent on failure too, so listeners refresh the personal
										// equipment list whatever the result.
										mHandler.post(followTip);
										mContext.sendBroadcast(new Intent("refresh_personal_equitment"));
									}
								}
							}.start();
						}
					});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
						}
					});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * adapter, and posted runnables run there.
	 */
	private Handler mHandler=new Handler();
	/**
	 * Shared by the give and buy threads. Any exception is swallowed, for example one raised after
	 * release() has set mContext to null.
	 */
	Runnable followTip=new Runnable() {
		public void run() {
			try{
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				Toast.makeText(mContext, errorMsg	, Toast.LENGTH_SHORT).show();
				notifyDataSetChanged();
			}catch(Exception e){}
		}
	};
	 
}
