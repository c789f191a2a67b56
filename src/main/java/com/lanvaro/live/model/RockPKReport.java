/*
 * Carries the result of a rock PK as seen by one side: both team scores, this user's score and
 * rank, up to three users per side, gift ids and six order-type codes. The String constructor
 * parses the JSON that toString produces, using the same keys, so a report can be sent as text and
 * rebuilt. For each user, only liveId, nick and portrait survive the round trip. Parsing stops at
 * the first error and keeps whatever was already filled.
 */
package com.lanvaro.live.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class RockPKReport {

	private int ourScore;		//我方PK得分
	private int opponentScore;	//对方PK得分
	/**
	 * Slots are filled by index and may be null independently; for example, ourUser2 can be set
	 * while ourUser1 is null.
	 */
	private LiveUser ourUser1;	//我方用户1
	private LiveUser ourUser2;	//我方用户2
	private LiveUser ourUser3;	//我方用户3
	private LiveUser oppUser1;	//对方用户1
	private LiveUser oppUser2;	//对方用户2
	private LiveUser oppUser3;	//对方用户3
	  
	private int myScore; //单个用户分数
	private int scoreOrder; //排名名次
	/**
	 * Returned and stored by reference, so a caller that changes the array changes the report.
	 */
	private short[] giftIds;	//礼物
	/**
	 * Six raw codes with no meaning assigned here; the parser and toString pass them through as
	 * bytes.
	 */
	private byte ourNo1OrderType;
	private byte ourNo2OrderType;
	private byte ourNo3OrderType;
	private byte opNo1OrderType;
	private byte opNo2OrderType;
	private byte opNo3OrderType;
	

	public short[] getGiftIds() {
		return giftIds;
	}

	public void setGiftIds(short[] giftIds) {
		this.giftIds = giftIds;
	}

	public int getMyScore() {
		return myScore;
	}

	public void setMyScore(int myScore) {
		this.myScore = myScore;
	}

	public int getScoreOrder() {
		return scoreOrder;
	}

	public void setScoreOrder(int scoreOrder) {
		this.scoreOrder = scoreOrder;
	}

	/**
	 * Leaves every score at zero and every user, the gift array and the codes unset, for filling
	 * through the setters.
	 */
	public RockPKReport() {}
	
	/**
	 * The four scores are read with getInt and must be present and numeric. If one fails, the
	 * catch ends parsing there, so later scores, users, gifts and codes stay at zero or null.
	 * Example: without myScore, ourScore and opponentScore are set and everything else keeps its
	 * default.
	 */
	public RockPKReport(String jsonString){
		try {
			JSONObject jsonObject=new JSONObject(jsonString);
			ourScore=jsonObject.getInt("ourScore");
			opponentScore=jsonObject.getInt("opponentScore");
			myScore=jsonObject.getInt("myScore");
			scoreOrder=jsonObject.getInt("scoreOrder");
			LiveUser liveUser;
			JSONObject jsonObject2;
			// A slot is filled only when its Id key exists; a missing Nick or Image stays null. The
			// slot is assigned before Id is read, so a failure there leaves it partly filled.
			if (jsonObject.has("ourLiveUser1Id")) {
				liveUser=new LiveUser();
				ourUser1=liveUser;
				// Id keys fill LiveUser.liveId, not userId, after a cast to short, so 40000 would
				// be stored as -25536; all other LiveUser fields stay at their defaults.
				liveUser.setLiveId((short)jsonObject.getInt("ourLiveUser1Id"));
				liveUser.setNick(jsonObject.optString("ourLiveUser1Nick", null));
				liveUser.setPortraitUrl(jsonObject.optString("ourLiveUser1Image", null));
			}
			if (jsonObject.has("ourLiveUser2Id")) {
				liveUser=new LiveUser();
				ourUser2=liveUser;
				liveUser.setLiveId((short)jsonObject.getInt("ourLiveUser2Id"));
				liveUser.setNick(jsonObject.optString("ourLiveUser2Nick", null));
				liveUser.setPortraitUrl(jsonObject.optString("ourLiveUser2Image", null));
			}
			if (jsonObject.has("ourLiveUser3Id")) {
				liveUser=new LiveUser();
				ourUser3=liveUser;
				liveUser.setLiveId((short)jsonObject.getInt("ourLiveUser3Id"));
				liveUser.setNick(jsonObject.optString("ourLiveUser3Nick", null));
				liveUser.setPortraitUrl(jsonObject.optString("ourLiveUser3Image", null));
			}
			if (jsonObject.has("oppLiveUser1Id")) {
				liveUser=new LiveUser();
				oppUser1=liveUser;
				liveUser.setLiveId((short)jsonObject.getInt("oppLiveUser1Id"));
				liveUser.setNick(jsonObject.optString("oppLiveUser1Nick", null));
				liveUser.setPortraitUrl(jsonObject.optString("oppLiveUser1Image", null));
			}
			if (jsonObject.has("oppLiveUser2Id")) {
				liveUser=new LiveUser();
				oppUser2=liveUser;
				liveUser.setLiveId((short)jsonObject.getInt("oppLiveUser2Id"));
				liveUser.setNick(jsonObject.optString("oppLiveUser2Nick", null));
				liveUser.setPortraitUrl(jsonObject.optString("oppLiveUser2Image", null));
			}
			if (jsonObject.has("oppLiveUser3Id")) {
				liveUser=new LiveUser();
				oppUser3=liveUser;
				liveUser.setLiveId((short)jsonObject.getInt("oppLiveUser3Id"));
				liveUser.setNick(jsonObject.optString("oppLiveUser3Nick", null));
				liveUser.setPortraitUrl(jsonObject.optString("oppLiveUser3Image", null));
			}
			if (jsonObject.has("giftIds")) {
				// Each element must be an object with an id key. The array is allocated first, so
				// on a bad element parsing stops and the remaining slots are left at 0. Example:
				// [{"id":5},7] gives giftIds {5,0} and skips every order-type key.
				JSONArray array=(JSONArray)jsonObject.get("giftIds");
				giftIds= new short [array.length()];
				for (int i = 0; i < array.length(); i++) {
					jsonObject2=(JSONObject)array.get(i);
					giftIds[i]=(short)jsonObject2.getInt("id");
				}
			}
			// Each code is cast to byte, so 200 would be stored as -56; a missing key leaves the
			// code at 0.
			if (jsonObject.has("ourNo1OrderType")) {
				ourNo1OrderType=(byte) jsonObject.getInt("ourNo1OrderType");
			}
			if (jsonObject.has("ourNo2OrderType")) {
				ourNo2OrderType=(byte) jsonObject.getInt("ourNo2OrderType");
			}
			if (jsonObject.has("ourNo3OrderType")) {
				ourNo3OrderType=(byte) jsonObject.getInt("ourNo3OrderType");
			}
			if (jsonObject.has("opNo1OrderType")) {
				opNo1OrderType=(byte) jsonObject.getInt("opNo1OrderType");
			}
			if (jsonObject.has("opNo2OrderType")) {
				opNo2OrderType=(byte) jsonObject.getInt("opNo2OrderType");
			}
			if (jsonObject.has("opNo3OrderType")) {
				opNo3OrderType=(byte) jsonObject.getInt("opNo3OrderType");
			}
		} catch (Exception e) {
		}
	}
	

	public int getOurScore() {
		return ourScore;
	}

	public void setOurScore(int ourScore) {
		this.ourScore = ourScore;
	}

	public int getOpponentScore() {
		return opponentScore;
	}

	public void setOpponentScore(int opponentScore) {
		this.opponentScore = opponentScore;
	}
	
	
	
	public LiveUser getOurUser1() {
		return ourUser1;
	}

	public void setOurUser1(LiveUser ourUser1) {
		this.ourUser1 = ourUser1;
	}

	public LiveUser getOurUser2() {
		return ourUser2;
	}

	public void setOurUser2(LiveUser ourUser2) {
		this.ourUser2 = ourUser2;
	}

	public LiveUser getOurUser3() {
		return ourUser3;
	}

	public void setOurUser3(LiveUser ourUser3) {
		this.ourUser3 = ourUser3;
	}

	public LiveUser getOppUser1() {
		return oppUser1;
	}

	public void setOppUser1(LiveUser oppUser1) {
		this.oppUser1 = oppUser1;
	}

	public LiveUser getOppUser2() {
		return oppUser2;
	}

	public void setOppUser2(LiveUser oppUser2) {
		this.oppUser2 = oppUser2;
	}

	public LiveUser getOppUser3() {
		return oppUser3;
	}

	public void setOppUser3(LiveUser oppUser3) {
		this.oppUser3 = oppUser3;
	}

	/**
	 * Builds the JSON with the keys the String constructor reads and returns it, or returns an
	 * empty string if building throws.
	 */
	@Override
	public String toString() {
		JSONObject jsonObject;
		String string ="";
		try {
			jsonObject = new JSONObject();
			jsonObject.put("ourScore", ourScore);
			jsonObject.put("opponentScore", opponentScore);
			jsonObject.put("myScore", myScore);
			jsonObject.put("scoreOrder", scoreOrder);
			
			// Users are written only when non-null. org.json's put removes a key whose value is
			// null, so a null nick or portrait is left out, and the parser reads it back as null.
			if (ourUser1!=null) {
				jsonObject.put("ourLiveUser1Id", ourUser1.getLiveId());
				jsonObject.put("ourLiveUser1Nick", ourUser1.getNick());
				jsonObject.put("ourLiveUser1Image", ourUser1.getPortraitUrl());
			}
			if (ourUser2!=null) {
				jsonObject.put("ourLiveUser2Id", ourUser2.getLiveId());
				jsonObject.put("ourLiveUser2Nick", ourUser2.getNick());
				jsonObject.put("ourLiveUser2Image", ourUser2.getPortraitUrl());
			}
			if (ourUser3!=null) {
				jsonObject.put("ourLiveUser3Id", ourUser3.getLiveId());
				jsonObject.put("ourLiveUser3Nick", ourUser3.getNick());
				jsonObject.put("ourLiveUser3Image", ourUser3.getPortraitUrl());
			}
			if (oppUser1!=null) {
				jsonObject.put("oppLiveUser1Id", oppUser1.getLiveId());
				jsonObject.put("oppLiveUser1Nick", oppUser1.getNick());
				jsonObject.put("oppLiveUser1Image", oppUser1.getPortraitUrl());
			}
			if (oppUser2!=null) {
				jsonObject.put("oppLiveUser2Id", oppUser2.getLiveId());
				jsonObject.put("oppLiveUser2Nick", oppUser2.getNick());
				jsonObject.put("oppLiveUser2Image", oppUser2.getPortraitUrl());
			}
			if (oppUser3!=null) {
				jsonObject.put("oppLiveUser3Id", oppUser3.getLiveId());
				jsonObject.put("oppLiveUser3Nick", oppUser3.getNick());
				jsonObject.put("oppLiveUser3Image", oppUser3.getPortraitUrl());
			}
			// Each id is wrapped as an object with an id key, so {3,9} becomes
			// [{"id":3},{"id":9}], the shape the parser expects; an empty array still writes an
			// empty list.
			if (giftIds!=null) {
				JSONArray array=new JSONArray();
				JSONObject object;
				for (int i = 0; i < giftIds.length; i++) {
					object=new JSONObject();
					object.put("id", giftIds[i]);
					array.put(object);
				}
				jsonObject.put("giftIds", array);
			}
			// Unlike the user slots, the codes are written unconditionally, so a zero code still
			// appears in the text and is read back.
			jsonObject.put("ourNo1OrderType", ourNo1OrderType);
			jsonObject.put("ourNo2OrderType", ourNo2OrderType);
			jsonObject.put("ourNo3OrderType", ourNo3OrderType);
			jsonObject.put("opNo1OrderType", opNo1OrderType);
			jsonObject.put("opNo2OrderType", opNo2OrderType);
			jsonObject.put("opNo3OrderType", opNo3OrderType);
			
			string=jsonObject.toString();
		} catch (Exception e) {
		}
		return string;
	}

	public byte getOurNo1OrderType() {
		return ourNo1OrderType;
	}

	public void setOurNo1OrderType(byte ourNo1OrderType) {
		this.ourNo1OrderType = ourNo1OrderType;
	}

	public byte getOurNo2OrderType() {
		return ourNo2OrderType;
	}

	public void setOurNo2OrderType(byte ourNo2OrderType) {
		this.ourNo2OrderType = ourNo2OrderType;
	}

	public byte getOurNo3OrderType() {
		return ourNo3OrderType;
	}

	public void setOurNo3OrderType(byte ourNo3OrderType) {
		this.ourNo3OrderType = ourNo3OrderType;
	}

	public byte getOpNo1OrderType() {
		return opNo1OrderType;
	}

	public void setOpNo1OrderType(byte opNo1OrderType) {
		this.opNo1OrderType = opNo1OrderType;
	}

	public byte getOpNo2OrderType() {
		return opNo2OrderType;
	}

	public void setOpNo2OrderType(byte opNo2OrderType) {
		this.opNo2OrderType = opNo2OrderType;
	}

	public byte getOpNo3OrderType() {
		return opNo3OrderType;
	}

	public void setOpNo3OrderType(byte opNo3OrderType) {
		this.opNo3OrderType = opNo3OrderType;
	}

	
}
