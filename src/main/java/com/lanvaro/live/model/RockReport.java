/*
 * Holds the outcome of a rock session: a result bit set, level, score, DJ state, above and under
 * values, a goal text, the top three entries as both liveId and LiveUser, the audience count, one
 * user's score and rank, risen nicknames and gift ids. Each of the three record checks tests one
 * bit of result; the other methods only read or write fields.
 */
package com.lanvaro.live.model;

public class RockReport {
	
	/**
	 * Bit masks for result are 0x01, 0x02 and 0x04; zero means no bit is set, so every check
	 * returns false. Being protected, they are visible to subclasses and the package.
	 */
	protected static final byte ROCK_PKWIN				= 0x01;
	protected static final byte ROCK_RESULT_NONE		= 0x00;
	protected static final byte ROCK_RESULT_OVERSTEPSELF= 0x01<<1;	//打破自己记录
	protected static final byte ROCK_RESULT_BREAK_WOLD_MASK	= 0x01<<2;
	
	
	private byte result;			//宝座结果
	private byte level;			//宝座等级 
	private int   score;	//宝座分数
	private byte djRockStat;
	private int above;
	private int under;
	private String goalDesc;
	
	/**
	 * Each rank keeps a liveId and a LiveUser in separate fields; setting one does not update the
	 * other, so callers keep them matching.
	 */
	private short no1LiveId;
	private LiveUser liveUser1;
	private short no2LiveId;
	private LiveUser liveUser2;
	private short no3LiveId;
	private LiveUser liveUser3;
	
	private int userCount; //当前宝座观众数
	
	private int rockerScore; //单个用户分数
	private int scoreOrder; //排名名次
	/**
	 * Both arrays are stored and returned by reference, without copying.
	 */
	private String[] riseNicks;
	private short[] giftIds;	//礼物
	
	
	public int getRockerScore() {
		return rockerScore;
	}

	public void setRockerScore(int rockerScore) {
		this.rockerScore = rockerScore;
	}

	public int getAbove() {
		return above;
	}

	public void setAbove(int above) {
		this.above = above;
	}

	public int getUnder() {
		return under;
	}

	public void setUnder(int under) {
		this.under = under;
	}

	public String getGoalDesc() {
		return goalDesc;
	}

	public void setGoalDesc(String goalDesc) {
		this.goalDesc = goalDesc;
	}

	/**
	 * Tests bit 0x02. Example: result 0x05 makes isDJRecordBroken false, while isDayRecordBroken
	 * (which tests 0x01, ROCK_PKWIN) and isWordRecordBroken (which tests 0x04) both return true.
	 */
	public boolean isDJRecordBroken() {
		return (result&ROCK_RESULT_OVERSTEPSELF) != 0;
	}

	public boolean isDayRecordBroken() {
		return (result&ROCK_PKWIN)!=0;
	}

	public boolean isWordRecordBroken() {
		return (result&ROCK_RESULT_BREAK_WOLD_MASK)!=0;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	public byte getLevel() {
		return level;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public byte getDjRockStat() {
		return djRockStat;
	}

	public void setDjRockStat(byte djRockStat) {
		this.djRockStat = djRockStat;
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

	public String[] getRiseNicks() {
		return riseNicks;
	}

	public void setRiseNicks(String[] riseNicks) {
		this.riseNicks = riseNicks;
	}

	public short[] getGiftIds() {
		return giftIds;
	}

	public void setGiftIds(short[] giftIds) {
		this.giftIds = giftIds;
	}
	
	public int getScoreOrder() {
		return scoreOrder;
	}

	public void setScoreOrder(int scoreOrder) {
		this.scoreOrder = scoreOrder;
	}
}
