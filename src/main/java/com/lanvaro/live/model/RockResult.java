/*
 * Stores the outcome of one shake round as a plain bean: the caller's own score, rank and awarded
 * flowers and experience, the top three scores, and a group of fields for each of those three
 * places. It also keeps a separate DJ award and a record bitmask. Every field is set and read
 * through its own getter and setter, with no checks. The only logic is in the three
 * is...RecordBroken methods, which each test one bit of result.
 */
package com.lanvaro.live.model;

public class RockResult {
	/**
	 * Kept apart from score, which the field comments give as this shake's result; no code here
	 * links the two values.
	 */
	private int myRockScore;
	/**
	 * 比赛名次，比如12345
	 */
	private int myScoreOrder;
	/**
	 * 领取的荣誉分花朵数
	 */
	private byte myFlower;
	/**
	 * 领取的荣誉分经验
	 */
	private short myExperience;
	/**
	 * 第一名分数
	 */
	private int no1Score;
	/**
	 * 第二名分数
	 */
	private int no2Score;
	/**
	 * 第三名分数
	 */
	private int no3Score;
	// ----------------------------------------------
	// 破纪录相关信息，二进制位：1 今日纪录，2 打榜纪录，4 世界纪录
	private byte result;
	/**
	 * 本次摇动成绩
	 */
	private int score;

	/**
	 * 直播间ID
	 */
	private short no1LiveId;
	/**
	 * liveUser1, flower1 and experience1 group with no1LiveId and no1Score for first place; the 2
	 * and 3 fields repeat this pattern for the other places.
	 */
	private LiveUser liveUser1;
	private byte flower1;
	private short experience1;

	/**
	 * 直播间ID
	 */
	private short no2LiveId;
	private LiveUser liveUser2;
	private byte flower2;
	private short experience2;

	/**
	 * 直播间ID
	 */
	private short no3LiveId;
	private LiveUser liveUser3;
	private byte flower3;
	private short experience3;
	/**
	 * The DJ award is separate from myFlower and myExperience. Flowers are stored as byte
	 * (-128..127) and experience as short (-32768..32767), so callers must narrow larger values
	 * before calling the setters.
	 */
	private byte djFlower;
	private short djExperience;

	public int getMyRockScore() {
		return myRockScore;
	}

	public void setMyRockScore(int myRockScore) {
		this.myRockScore = myRockScore;
	}

	public int getMyScoreOrder() {
		return myScoreOrder;
	}

	public void setMyScoreOrder(int myScoreOrder) {
		this.myScoreOrder = myScoreOrder;
	}

	public byte getMyFlower() {
		return myFlower;
	}

	public void setMyFlower(byte myFlower) {
		this.myFlower = myFlower;
	}

	public short getMyExperience() {
		return myExperience;
	}

	public void setMyExperience(short myExperience) {
		this.myExperience = myExperience;
	}

	public int getNo1Score() {
		return no1Score;
	}

	public void setNo1Score(int no1Score) {
		this.no1Score = no1Score;
	}

	public int getNo2Score() {
		return no2Score;
	}

	public void setNo2Score(int no2Score) {
		this.no2Score = no2Score;
	}

	public int getNo3Score() {
		return no3Score;
	}

	public void setNo3Score(int no3Score) {
		this.no3Score = no3Score;
	}

	/**
	 * Tests bit value 2 (打榜纪录). For example, result 6 (binary 110) makes this method and
	 * isWordRecordBroken true and isDayRecordBroken false.
	 */
	public boolean isDJRecordBroken() {
		return (result & 2) != 0;
	}

	/**
	 * Tests bit value 1, the 今日纪录 flag.
	 */
	public boolean isDayRecordBroken() {
		return (result & 1) != 0;
	}

	/**
	 * Tests bit value 4, the 世界纪录 flag; the odd name is used as is.
	 */
	public boolean isWordRecordBroken() {
		return (result & 4) != 0;
	}

	public byte getResult() {
		return result;
	}

	/**
	 * Stores the raw mask; no method here reads any bit other than 1, 2 and 4.
	 */
	public void setResult(byte result) {
		this.result = result;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public short getNo1LiveId() {
		return no1LiveId;
	}

	public void setNo1LiveId(short no1LiveId) {
		this.no1LiveId = no1LiveId;
	}

	public LiveUser getLiveUser1() {
		return liveUser1;
	}

	public void setLiveUser1(LiveUser liveUser1) {
		this.liveUser1 = liveUser1;
	}

	public byte getFlower1() {
		return flower1;
	}

	public void setFlower1(byte flower1) {
		this.flower1 = flower1;
	}

	public short getExperience1() {
		return experience1;
	}

	public void setExperience1(short experience1) {
		this.experience1 = experience1;
	}

	public short getNo2LiveId() {
		return no2LiveId;
	}

	public void setNo2LiveId(short no2LiveId) {
		this.no2LiveId = no2LiveId;
	}

	public LiveUser getLiveUser2() {
		return liveUser2;
	}

	public void setLiveUser2(LiveUser liveUser2) {
		this.liveUser2 = liveUser2;
	}

	public byte getFlower2() {
		return flower2;
	}

	public void setFlower2(byte flower2) {
		this.flower2 = flower2;
	}

	public short getExperience2() {
		return experience2;
	}

	public void setExperience2(short experience2) {
		this.experience2 = experience2;
	}

	public short getNo3LiveId() {
		return no3LiveId;
	}

	public void setNo3LiveId(short no3LiveId) {
		this.no3LiveId = no3LiveId;
	}

	public LiveUser getLiveUser3() {
		return liveUser3;
	}

	public void setLiveUser3(LiveUser liveUser3) {
		this.liveUser3 = liveUser3;
	}

	public byte getFlower3() {
		return flower3;
	}

	public void setFlower3(byte flower3) {
		this.flower3 = flower3;
	}

	public short getExperience3() {
		return experience3;
	}

	public void setExperience3(short experience3) {
		this.experience3 = experience3;
	}

	public byte getDjFlower() {
		return djFlower;
	}

	public void setDjFlower(byte djFlower) {
		this.djFlower = djFlower;
	}

	public short getDjExperience() {
		return djExperience;
	}

	public void setDjExperience(short djExperience) {
		this.djExperience = djExperience;
	}
}
