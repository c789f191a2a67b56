/*
 * Sends bump requests and bump feedback to the server as query strings over HTTP, and turns the
 * JSON reply to a request into a BumpRes with its list of candidates. requestBump gathers the
 * track, network and location fields. It returns null when the server sends an error id or the
 * reply cannot be parsed. feedback sends back, for each candidate, the choice the user made.
 */
package com.lanvaro.api;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.model.bump.BumpReq;
import com.lanvaro.model.bump.BumpRes;
import com.lanvaro.model.bump.Candidate;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实现和服务器传输数据的接口类
 */
public class BumpApiImpl implements IBumpApi {

	@Override
	public void feedback(BumpRes res) throws IOException {
		// bumpId=22 & peerBId0=1 & op0=0 & peerBId1=4 & op1=1 ...
		String url = "auth.do?cmd=bumpFb&";
		// The query starts with the bump id, then gets numbered pairs per candidate, e.g.
		// bumpId=22&peerBId0=1&op0=0&peerBId1=4&op1=1.
		StringBuilder sb = new StringBuilder();
		sb.append("bumpId=").append(res.getBumpId());
		Candidate[] cand = res.getCandidate();
		if (cand != null) {
			for (int i = 0; i < cand.length; i++){
				sb.append("&peerBId").append(i).append("=").append(cand[i].getBumpId())
					.append("&op").append(i).append("=").append(cand[i].getAction());
				// Only agreed candidates add peerUId and objId, and these two keys carry no index
				// suffix.
				if(cand[i].isAgreed())
					sb.append("&peerUId=").append(cand[i].getUserId()).append("&objId=")
						.append(cand[i].getMusicId());
			}
		}
		HttpRequest.HttpRequest4String(url, sb.toString(), false);
	}

	@Override
	public BumpRes requestBump(BumpReq req) throws LhbException, IOException {
		try {
			String url = "auth.do?cmd=bumpReq&";
			StringBuilder sb = new StringBuilder();
			sb.append("endTime=").append(req.getEndTime())
				.append("&cellId=").append(req.getCellId())
				.append("&wifiApMac=").append(URLEncoder.encode(req.getWifiAPMac()))
				.append("&clientIp=").append(URLEncoder.encode(req.getClientIP()))
				.append("&radioId=").append(req.getRadioId())
				.append("&musicId=").append(req.getMusicId())
				.append("&musicName=").append(encode(req.getMusicName()))
				.append("&singer=").append(encode(req.getSinger()))
				.append("&imageUrl=").append(encode(req.getImageUrl()));
			// Latitude goes in Y and longitude in X, both read from the application's current
			// location.
			String locationParam="&Y="+LhbApplication.getInstance().getLocation().getLatitude()+"&X="+LhbApplication.getInstance().getLocation().getLongitude();
			sb.append(locationParam);

			LogUtil.d("BUMP", "requestBump ,param=" + sb.toString());
			String retStr = HttpRequest.HttpRequest4String(url, sb.toString(), false);
			if (retStr != null)
				LogUtil.d("BUMP", "requestBump ,retStr.length=" + retStr.length());
			LogUtil.d("BUMP", "requestBump ,retStr=" + retStr + ".");
			JSONObject retObj = new JSONObject(retStr);
			// A reply with a non-null exId is a server error, so no BumpRes is built and null
			// comes back.
			if (!retObj.isNull("exId")){
				LogUtil.d("BUMP", "requestBump,return exId=" + retObj.getInt("exId") + retObj.toString());
				return null;
			}
			BumpRes res = new BumpRes();
			//
			// 解析bumpID
			//
			res.setBumpId(retObj.getInt("bumpId"));
			//
			// 解析Candidate
			//
			if (!retObj.isNull("cand")) {
				// Any candidate without one of the required keys makes getInt or getString throw,
				// so the general catch below returns null and no partial array is kept.
				JSONArray a = retObj.getJSONArray("cand");
				Candidate[] cand = new Candidate[a.length()];
				for (int i = 0; i < a.length(); i++) {
					JSONObject jo = (JSONObject) a.get(i);
					Candidate c = new Candidate();
					c.setBumpId(jo.getInt("bumpId"));
					c.setPhone(jo.getString("phone"));
					c.setNick(jo.getString("nick"));
					c.setUserId(jo.getInt("userId"));
					c.setMusicId(jo.getInt("musicId"));
					c.setMusicName(jo.getString("musicName"));
					c.setSinger(jo.getString("singer"));
					// The candidate's image URL comes from the headPortrait key, not from a key
					// named imageUrl.
					c.setImageUrl(jo.getString("headPortrait"));
					c.setDistance(jo.getInt("distance"));
					c.setSex(jo.getString("sex"));
					// radioId is the only optional candidate field. If it is absent, the setter is
					// not called.
					if (!jo.isNull("radioId"))
						c.setRadioId(jo.getInt("radioId"));
					cand[i] = c;
				}
				res.setCandidate(cand);
			}
			return res;
		} catch (IOException e) {
			// Network errors are rethrown so the caller can report them apart from parse failures,
			// which fall through to the null return.
			throw e;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} 
		return null;
	}

	private String encode(String in) {
		// Null becomes an empty string, so the parameter is still sent, as "singer=" for example.
		// The one-argument URLEncoder.encode uses the platform default charset.
		return in != null ? URLEncoder.encode(in) : "";
	}

}
