/*
 * Fetches friend and relation data from auth.do commands and maps the JSON replies to model
 * objects. Each method builds a query string, sends it through HttpRequest.HttpRequest4JsonObj,
 * then reads the reply itself or passes it to JsonPaser. LhbException and IOException reach the
 * caller. Other failures are only logged, which leaves null, a partial object or a partial list.
 */
package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.Friend;
import com.lanvaro.model.FriendCategory;
import com.lanvaro.model.FriendsList;
import com.lanvaro.model.User;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendApiImpl implements IFriendApi {

	@Override
	public ArrayList<User> queryFriends(int UserId, int tUserId,int radioId,
			int type, int Page, int PageSize) throws IOException,
			LhbException {
		String url =  "auth.do?cmd=FriendPart&",
			   param = "UserId="+UserId+"&Sort="+type+"&TUId="+tUserId+"&Page="+Page+"&PageSize="+PageSize;
			   // A radioId of 0 leaves the RadioId pair out of the request.
			   if(radioId!=0){
				   param+="&RadioId="+radioId;
			   }
	    JSONObject retObj = null;
	    ArrayList<User> friendList =null;
	    try{
	    	retObj=HttpRequest.HttpRequest4JsonObj(url, param, false);
	    	friendList = JsonPaser.parseFriend(retObj);
	    }catch (LhbException e){
	    	throw e;
	    }catch (IOException e){
	    	throw e;
	    }catch(Exception ex){
	    	// Any other failure, such as a parse error, is only logged, and the method returns
	    	// null.
	    	LogUtil.d(getClass().getName(),"queryFriends Error: url="+url);
	    }
		return friendList;
	}

	@Override
	public ArrayList<Friend> queryYoulinFriends(int UserId,
			int Page, int PageSize) throws IOException, LhbException {
		String url =  "auth.do?cmd=queryFriends&",
				   param = "UserId="+UserId+"&Page="+Page+"&PageSize="+PageSize;
		  JSONObject retObj = null;
		  ArrayList<Friend> friendList =null;
		    // The request sits outside the try, so its exceptions propagate. Only a parse failure
		    // is swallowed, and that returns null.
		    retObj=HttpRequest.HttpRequest4JsonObj(url, param, false);
		    try{
		    	friendList = JsonPaser.parseFriend2(retObj);
		    }catch(Exception ex){
		    	LogUtil.d(getClass().getName(),"queryFriends Error: url="+url);
		    }
		    return friendList;
	}

	@Override
	public Friend queryFriendDetail(int UserId, int targetUserId) throws IOException, LhbException {
		Friend friend=null;
		String url =  "auth.do?cmd=queryFriendDetail&",
				   param = "UserId="+UserId+"&TargetUserId="+targetUserId;
		  JSONObject retObj = null;
		  try{
			  retObj=HttpRequest.HttpRequest4JsonObj(url, param, false);
			  // The Friend is created only after a successful request. If a later getInt fails on
			  // a missing key, the caller gets this partly filled Friend rather than null.
			  friend=new Friend();
			  // Each count feeds both the Num and the Star setter. For example, LikeSize 7 sets
			  // both favNum and favStar to 7.
			  friend.setFavNum(retObj.getInt("LikeSize"));
			  friend.setFavStar(retObj.getInt("LikeSize"));
			  friend.setListenNum(retObj.getInt("ListenedSize"));
			  friend.setListenStar(retObj.getInt("ListenedSize"));
			  friend.setShareNum(retObj.getInt("SharedSize"));
			  friend.setShareStar(retObj.getInt("SharedSize"));
			  friend.setTrashNum(retObj.getInt("DislikeSize"));
			  friend.setTrashStar(retObj.getInt("DislikeSize"));
			  // Distance is optional; when it is absent or null, the Friend keeps its default.
			  if(!retObj.isNull("Distance"))
			    friend.setDistance(retObj.getInt("Distance"));
		  }catch (LhbException e){
		    	throw e;
		  }catch (IOException e){
		    	throw e;
		  }catch(Exception ex){
		    	LogUtil.d(getClass().getName(),"queryFriends Error: url="+url);
		  }
		  return friend;
	}

	@Override
	public ArrayList<FriendCategory> queryFriendCategory(int userId, int type)
			throws IOException, LhbException {
		String url = "auth.do?cmd=FriendCategory&", 
		param = "UserId=" + userId + "&Sort=" + type;
		 // The list is created up front, so the result is never null. A parse failure returns the
		 // items added before it.
		 ArrayList<FriendCategory> friendList = new ArrayList<FriendCategory>();
		try {
			JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
			JSONArray jArray = retObj.getJSONArray("ListItems");
			for (int i = 0; i < jArray.length(); i++) {
				FriendCategory f = new FriendCategory();
				JSONObject json = jArray.getJSONObject(i);
				// Each field is optional; a missing or null key leaves that property unset.
				if(!json.isNull("HeadPortrait")){
					f.setImageUrl(json.getString("HeadPortrait"));
				}
				if(!json.isNull("Type")){
					f.setType(json.getInt("Type"));
			    }
				if(!json.isNull("Title")){
					f.setTitle(json.getString("Title"));
			    }
				if(!json.isNull("Value")){
					f.setNum(json.getString("Value"));
			    }
				friendList.add(f);
			}
		} catch (LhbException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception ex) {
			LogUtil.d(getClass().getName(), "queryFriendCategory Error: url="
					+ url);
		}
		return friendList;
	}

	@Override
	public FriendsList queryRelationFriends(int userId, int type, int page,
			int pageSize) throws IOException, LhbException {
		String url = "auth.do?cmd=RelationUsers&";
		FriendsList fl=new FriendsList();
		String param = "UserId=" + userId + "&TUId=" + userId + "&Page=" + page
				+ "&PageSize=" + pageSize + "&Sort=" + type;
		// The request is outside the try, so its exceptions propagate while JSON errors are
		// logged. The returned FriendsList is never null.
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, true);
		try {
			 if (!retObj.isNull("ListItems")) {
				JSONArray list = retObj.getJSONArray("ListItems");
				// The total is read only for page 1; later pages leave totalSize unset.
				if (page == 1) {
					int totalSize = retObj.getInt("TotalUserListSize");
					fl.setTotalSize(totalSize);
				}
				if (list != null && list.length() > 0) {
					ArrayList<Friend> friends = new ArrayList<Friend>();
					for (int i = 0; i < list.length(); i++) {
						User user = new User();
						Friend f = new Friend();
						JSONObject userObj = list.getJSONObject(i);
						// HeadPortrait, UserId and IsOnline are required, and a missing one aborts
						// the page. Because setFriendList runs only after the loop, no friends are
						// stored in that case.
						user.setImage(userObj.getString("HeadPortrait"));
						user.setUserId(userObj.getInt("UserId"));
						if (!userObj.isNull("Sex")) {
							// An empty string or "0" maps to 0, and any other value maps to 1; for
							// example, "2" becomes 1.
							if (userObj.getString("Sex").equals("")
									|| userObj.getString("Sex").equals("0")) {
								user.setSex((byte) 0);
							} else {
								user.setSex((byte) 1);
							}
						}
						if (userObj.getInt("IsOnline") == 1) {
							f.setOnline(true);
						}
						if (!userObj.isNull("Vip")) {
							user.setVip(userObj.getInt("Vip"));
						}
						if (!userObj.isNull("PropImg")) {
							user.setEquipmentUrl(userObj.getString("PropImg"));
						}
						f.setUser(user);
						friends.add(f);
					}
					fl.setFriendList(friends);
					return fl;
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		return fl;
	}

}
