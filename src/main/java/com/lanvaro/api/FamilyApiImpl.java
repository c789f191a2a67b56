/*
 * Wraps the family-related commands of the server's "auth.do" endpoint. Each method builds a query
 * string, sends it through HttpRequest.HttpRequest4JsonObj, and either hands the JSON reply to a
 * JsonPaser method or reads one integer field from it. IOException and LhbException from the
 * request reach the caller. Any exception while reading the reply is logged, and the method
 * returns its starting value: null for lists and objects, -1 for int results. No state is kept
 * between calls.
 */
package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.Dynamic;
import com.lanvaro.model.Family;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.User;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class FamilyApiImpl implements IFamilyApi {
	
	@Override
	public ArrayList<Family> queryFamilyList(int userId, int page, int pageSize) throws IOException, LhbException {
		ArrayList<Family> familyList = null;
		String url = "auth.do?cmd=QueryGroups&";
		// Action is fixed at 1 here. The member queries below use Action on a different command to
		// pick between members and applications.
		String param = "UserId=" + userId + "&Action=1&Page=" + page + "&PageSize=" + pageSize;
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			familyList = JsonPaser.parseFamilyList(retObj);
		} catch (Exception e) {
			// A parse failure gives null, not an empty list, so callers must check for null before
			// iterating.
			LogUtil.d(this.getClass().getName(), "", e);
		} 
		
		return familyList;
	}
	
	@Override
	public Family queryFamilyInfo(int userId, int familyId) throws IOException, LhbException {
		Family family = null;
		String url = "auth.do?cmd=QueryGroup&";
		String param = "UserId=" + userId + "&GId=" + familyId; 
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			family = JsonPaser.parseFamily(retObj);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		return family;
	}

	@Override
	public ArrayList<Dynamic> queryFamilyDynamic(int userId, int familyId, int page, int pageSize) throws IOException, LhbException {
		ArrayList<Dynamic> dynamicList = null;
		String url = "auth.do?cmd=QueryGroupAction&";
		String param = "UserId=" + userId + "&GId=" + familyId + "&Page=" + page + "&PageSize=" + pageSize; 
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			dynamicList = JsonPaser.parseFamilyDynamic(retObj);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		return dynamicList;
	}

	@Override
	public int updateFamily(int userId, Family family) throws IOException, LhbException {
		int res = -1;
		String url = "auth.do?cmd=GroupMgr&";
		String action = "1";
		// Any id above zero is treated as an existing family and sent as Action=2. Zero or a
		// negative id is sent as Action=1, so a new Family with id 0 produces "&GId=0&Action=1".
		if (family.getFamilyId() > 0) {
			action = "2";
		}
		// Every text field is run through single-argument URLEncoder.encode, which uses the
		// platform default charset. All five fields must be non-null: a null field throws before
		// the request is sent, outside the try block.
		String param = "UserId=" + userId + "&GId=" + family.getFamilyId() + "&Action=" + action + "&Title=" + URLEncoder.encode(family.getFamilyName()) +
						"&Introduce=" + URLEncoder.encode(family.getDesc()) + "&Notice=" + URLEncoder.encode(family.getAnnouncement()) +
						"&BigIcon=" + URLEncoder.encode(family.getBigLogo()) + "&SmallIcon=" + URLEncoder.encode(family.getSmallLogo());
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			// If the reply carries GId, that number is returned; otherwise the Result code is
			// returned. The caller therefore gets either a family id or a status code, and -1 when
			// neither field can be read.
			if (!retObj.isNull("GId")) {
				res = retObj.getInt("GId");
			}
			else {
				res = retObj.getInt("Result");
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		return res;
	}

	@Override
	public int joinFamily(int userId, int familyId) throws IOException, LhbException {
		int res = -1;
		String url = "auth.do?cmd=UserGroupMgr&";
		// The caller's id is sent as both UserId and TUId, so the user is the target of their own
		// request. Action=1 is also the fallback action in setMemberRole.
		String param = "UserId=" + userId + "&GId=" + familyId + "&TUId=" + userId + "&Action=1";
		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			res = object.getInt("Result");
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		return res;
	}

	@Override
	public ArrayList<User> queryFamilyMember(int userId, int familyId, int page, int pageSize) throws IOException, LhbException {
		ArrayList<User> list = null;
		String url = "auth.do?cmd=QueryUserGroups&";
		String param = "UserId=" + userId + "&Action=1&GId=" + familyId + "&Page=" + page + "&PageSize=" + pageSize;
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			list = JsonPaser.parseFamilyMember(retObj);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		return list;
	}
	
	@Override
	public ArrayList<User> queryFamilyMemberApply(int userId, int familyId, int page, int pageSize) throws IOException, LhbException {
		ArrayList<User> list = null;
		String url = "auth.do?cmd=QueryUserGroups&";
		// This matches queryFamilyMember except for Action=2. Both replies go through
		// parseFamilyMember, so both come back as User lists.
		String param = "UserId=" + userId + "&Action=2&GId=" + familyId + "&Page=" + page + "&PageSize=" + pageSize;
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			list = JsonPaser.parseFamilyMember(retObj);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		return list;
	}
	
	@Override
	public int setMemberRole(int userId, int targetUserId, int familyId, int role) throws IOException, LhbException {
		int res = -1;
		String url = "auth.do?cmd=UserGroupMgr&";
		// The branches are tested in order, so if two of the Family constants shared a value, the
		// earlier branch would win. A role matching none of them keeps Action=1. For example,
		// passing Family.ACTION_APPROVE sends "&Action=2".
		String action = "1";
		if (role == Family.ROLE_ADMIN) {
			action = "4";
		}
		else if (role == Family.ROLE_MEMBER) {
			action = "5";
		}
		else if (role == Family.ROLE_GUEST) {
			action = "6";
		}
		else if (role == Family.ACTION_QUIT) {
			action = "7";
		}
		else if (role == Family.ACTION_APPROVE) {
			action = "2";
		}
		else if (role == Family.ACTION_REJECT) {
			action = "3";
		}
		
		String param = "UserId=" + userId + "&GId=" + familyId + "&TUId=" + targetUserId + "&Action=" + action;
		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			res = object.getInt("Result");
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		return res;
	}
	
	@Override
	public ArrayList<Dynamic> queryFamilyHonor(int userId, int familyId, int page, int pageSize) throws IOException, LhbException {
		ArrayList<Dynamic> dynamicList = null;
		String url = "auth.do?cmd=QueryGroupHonor&";
		String param = "UserId=" + userId + "&GId=" + familyId + "&Page=" + page + "&PageSize=" + pageSize; 
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			// Honor entries reuse the Dynamic model but are read by their own parser,
			// parseFamilyHonor.
			dynamicList = JsonPaser.parseFamilyHonor(retObj);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		return dynamicList;
	}
	
	@Override
	public ArrayList<ImageItem> queryFamilyAlbum(int userId, int familyId, int page, int pageSize) throws IOException, LhbException {
		ArrayList<ImageItem> list = null;
		String url = "auth.do?cmd=QueryGroupAlbum&";
		String param = "UserId=" + userId + "&GId=" + familyId + "&Page=" + page + "&PageSize=" + pageSize; 
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			list = JsonPaser.parseFamilyAlbum(retObj);
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		return list;
	}

	@Override
	public int addFamilyAlbum(int userId, int familyId, ImageItem item) throws IOException, LhbException {
		int res = -1;
		String url = "auth.do?cmd=AddGroupAlbum&";
		// The image URLs and description are encoded like the family fields above and must
		// likewise be non-null.
		String param = "UserId=" + userId + "&GId=" + familyId + "&BigImg=" + URLEncoder.encode(item.getBigImageUrl()) +
						"&SmallImg=" + URLEncoder.encode(item.getSmallImageUrl()) + "&Desc=" + URLEncoder.encode(item.getImageDesc());
		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			res = object.getInt("Result");
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		return res;
	}

	@Override
	public int removeFamilyAlbum(int userId, int familyId, int albumId) throws IOException, LhbException {
		int res = -1;
		String url = "auth.do?cmd=DeleteGroupAlbum&";
		String param = "UserId=" + userId + "&GId=" + familyId + "&AId=" + albumId;
		
		JSONObject object = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			res = object.getInt("Result");
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
		return res;
	}

}
