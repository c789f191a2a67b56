package com.lanvaro.model.bump;

/**
 * 碰一碰结果
 */
public class BumpRes {
	private int bumpId;
	private Candidate[] candidate;

	public int getBumpId() {
		return bumpId;
	}

	public void setBumpId(int bumpId) {
		this.bumpId = bumpId;
	}

	public Candidate[] getCandidate() {
		return candidate;
	}

	public void setCandidate(Candidate[] candidate) {
		this.candidate = candidate;
	}
}
