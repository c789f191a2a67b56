/*
 * Group record that converts to and from JSON. The string constructor reads twelve named keys and
 * toString writes the same keys back, so new Family(f.toString()) reproduces the fields of f.
 * Public role, action and dynamic codes sit alongside, though no method here reads them. String
 * fields start empty rather than null.
 */
package com.lanvaro.model;

import org.json.JSONObject;

public class Family {
	/**
	 * Static and not final, so any code can change these codes at runtime.
	 */
	public static int ROLE_GUEST = 0;
	public static int ROLE_MEMBER = 1;
	public static int ROLE_ADMIN = 2;
	public static int ROLE_OWNER = 3;
	
	public static int ACTION_QUIT = 4;
	public static int ACTION_APPROVE = 5;
	public static int ACTION_REJECT = 6;
	
	public static int DYNAMIC_MEMBERAPPLY = 1;
	public static int DYNAMIC_MEMBERJOIN = 2;
	public static int DYNAMIC_MEMBERQUIT = 3;
	public static int DYNAMIC_ADDALBUM = 4;
	public static int DYNAMIC_HOTTOP = 5;
	public static int DYNAMIC_WORLDRECORD = 6;
	
	/**
	 * Empty-string defaults mean a no-arg or partly parsed object returns "" rather than null from
	 * its string getters.
	 */
	private String familyName = "";
	private int familyId;
	private int creatorId;
	private String creatorNick = "";
	private String desc = "";
	private String announcement = "";
	private String bigLogo = "";
	private String smallLogo = "";
	private int memberCount;
	private int memberLimit;
	private int role;
	private int applyNum;
	
	public Family() {}
	
	public Family(String jsonStr){
		try {
			// Keys are read in this order, and a missing key, a wrong type or bad JSON throws into
			// the empty catch. Earlier fields keep their parsed values and later ones keep their
			// defaults: if desc is absent, familyId through memberLimit are set, desc,
			// announcement and both logos stay "", and role and applyNum stay 0.
			JSONObject fObj = new JSONObject(jsonStr);
			familyId = fObj.getInt("familyId");
			familyName = fObj.getString("familyName");
			creatorId = fObj.getInt("creatorId");
			creatorNick = fObj.getString("creatorNick");
			memberCount = fObj.getInt("memberCount");
			memberLimit = fObj.getInt("memberLimit");
			desc = fObj.getString("desc");
			announcement = fObj.getString("announcement");
			bigLogo = fObj.getString("bigLogo");
			smallLogo = fObj.getString("smallLogo");
			role = fObj.getInt("role");
			applyNum = fObj.getInt("applyNum");
		} catch (Exception e) {
		}
	}
	
	@Override
	public String toString(){
		String s = "";
		try {
			// A string field set to null through a setter makes put drop that key, and parsing
			// such output back then stops at the missing key.
			JSONObject fObj = new JSONObject();
			fObj.put("familyId", familyId);
			fObj.put("familyName", familyName);
			fObj.put("creatorId", creatorId);
			fObj.put("creatorNick", creatorNick);
			fObj.put("memberCount", memberCount);
			fObj.put("memberLimit", memberLimit);
			fObj.put("desc", desc);
			fObj.put("announcement", announcement);
			fObj.put("bigLogo", bigLogo);
			fObj.put("smallLogo", smallLogo);
			fObj.put("role", role);
			fObj.put("applyNum", applyNum);
			
			s = fObj.toString();
		} catch (Exception e) {
		}
		// Returns "" if building the JSON threw.
		return s;
	}

	public int getApplyNum() {
		return applyNum;
	}

	public void setApplyNum(int applyNum) {
		this.applyNum = applyNum;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getMemberLimit() {
		return memberLimit;
	}

	public void setMemberLimit(int memberLimit) {
		this.memberLimit = memberLimit;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public int getFamilyId() {
		return familyId;
	}

	public void setFamilyId(int familyId) {
		this.familyId = familyId;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorNick() {
		return creatorNick;
	}

	public void setCreatorNick(String creatorNick) {
		this.creatorNick = creatorNick;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAnnouncement() {
		return announcement;
	}

	public void setAnnouncement(String announcement) {
		this.announcement = announcement;
	}

	public String getBigLogo() {
		return bigLogo;
	}

	public void setBigLogo(String bigLogo) {
		this.bigLogo = bigLogo;
	}

	public String getSmallLogo() {
		return smallLogo;
	}

	public void setSmallLogo(String smallLogo) {
		this.smallLogo = smallLogo;
	}
}
