package com.lanvaro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvaro.AppDriver;
import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.api.IPersonalRadioApi;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.standin.ApiServer;
import com.lanvaro.util.JsonPaser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** What the radio player rests on: the play list's cursor, the reading of a radio, the radio APIs' answers. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RadioRulesTest {

	private static PlayListItem track(String title, String location) {
		PlayListItem t = new PlayListItem();
		t.setTitle(title);
		t.setFullLocation(location);
		return t;
	}

	@Test
	public void playListSelectionWrapsAroundAndSkipsSongsWithNothingToPlay() {
		PlayList pl = new PlayList();
		assertEquals(-1, pl.getSelectedIndex());
		assertNull(pl.getSelectedTrack());
		pl.selectNext();
		pl.selectPrev();
		assertNull(pl.getNextTrack());

		PlayListItem a = track("a", "http://h/a.mp3"), b = track("b", ""), c = track("c", "http://h/c.mp3");
		pl.addItem(a);
		pl.addItem(b);
		pl.addItem(c);
		assertEquals(0, pl.getSelectedIndex());
		pl.selectPrev();
		assertEquals("before the first comes the last", c, pl.getSelectedTrack());
		pl.selectNext();
		assertEquals("after the last comes the first", a, pl.getSelectedTrack());
		pl.select(2);
		assertEquals(0, pl.getNextIndex());
		assertEquals(b, pl.getPrevTrack());
		assertEquals("looking ahead leaves the selection", c, pl.getSelectedTrack());
		pl.select(3);
		pl.select(-1);
		assertEquals("out of range is ignored", 2, pl.getSelectedIndex());
		assertEquals("past the end gives the first", a, pl.getTrack(7));

		pl.select(0);
		pl.selectNextDetail();
		assertEquals("b has no location and is not downloaded", c, pl.getSelectedTrack());
		b.setDownloaded(true);
		pl.selectNextDetail();
		pl.selectNextDetail();
		assertEquals("a downloaded song is played from its file", b, pl.getSelectedTrack());
		pl.addItem(track("d", ""), 2);
		assertEquals("a song put in after the playing one leaves it playing", "b", pl.getSelectedTrack().getTitle());
		pl.addItem(track("e", ""), 0);
		assertEquals("one put in before it keeps it playing too", "b", pl.getSelectedTrack().getTitle());
	}

	@Test
	public void jsonPaserReadsARadioWithItsPlayList() throws Exception {
		JSONObject song = new JSONObject().put("TrackId", "30011").put("Title", "午夜公路").put("Creator", "铁轨乐队")
				.put("Location", "http://h/32k.mp3|http://h/64k.mp3|http://h/128k.mp3").put("LRC", "").put("HasLRC", "0")
				.put("Album", "夜行※2019").put("AllImageUrl", "http://h/s.png|http://h/b.png").put("FileSize", "1024|2048");
		JSONObject radio = new JSONObject().put("RadioId", "2002").put("Title", "摇滚不眠夜").put("SmallImage", "http://h/r.png")
				.put("BigImage", "http://h/rb.png").put("CreatorImage", "http://h/u.png").put("CreatorName", "DJ阿木")
				.put("Creator", 10002).put("CreatorGender", "1").put("Score", 0).put("Top", 0).put("Down", 0)
				.put("Playtimes", 1280).put("Favortimes", 96).put("Permission", 0).put("Playmode", 0).put("State", 1)
				.put("Info", "吉他与鼓点").put("Annotation", "").put("FavorRadio", 1).put("IsOnline", "1")
				.put("PlayList", new JSONArray().put(song));

		RadioInfo r = JsonPaser.parsePersonalRadioInfo(radio);
		assertEquals(2002, r.getRadioId());
		assertEquals("DJ阿木", r.getCreatorName());
		assertEquals(1280, r.getPlaytimes());
		assertEquals(1, r.getState());
		assertTrue(r.isFaved());
		assertTrue(r.isOnline());
		PlayListItem t = r.getPlayList().getSelectedTrack();
		assertEquals(30011, t.getTrackId());
		assertEquals("the album ends at ※", "夜行", t.getAlbum());
		assertEquals("the second of the file sizes", 2048, t.getFileSize());
		assertEquals("http://h/b.png", t.getBigImageUrl());
		assertEquals("a mobile network plays the middle quality", "http://h/64k.mp3", t.getPlayableLocation());

		radio.put("FavorRadio", 0).put("IsOnline", "0");
		r = JsonPaser.parsePersonalRadioInfo(radio);
		assertFalse(r.isFaved());
		assertFalse(r.isOnline());
		radio.remove("State");
		assertNull("a radio without its state is not read", JsonPaser.parsePersonalRadioInfo(radio));

		// the reader of queryRadioDetailInfo: Image holds the small and the big picture
		JSONObject detail = new JSONObject().put("RadioId", "2002").put("Title", "摇滚不眠夜").put("Type", "1")
				.put("Image", "http://h/s.png|http://h/m.png|http://h/b.png").put("Creator", "10002").put("PlayList", new JSONArray().put(song));
		r = JsonPaser.parseRadioInfo(detail);
		assertEquals("http://h/s.png", r.getSmallImageUrl());
		assertEquals("http://h/b.png", r.getBigImageUrl());
		assertEquals(1, r.getPlayList().getSize());
		detail.remove("Title");
		assertNull(JsonPaser.parseRadioInfo(detail));
	}

	@Test
	public void radioApisReadErrorAnswersAndTheFavouriteMark() throws Exception {
		ApiServer server = AppDriver.serve();
		try {
			LhbApplication lhb = LhbApplication.getInstance();
			lhb.setProperties(lhb.getSystemApi().querySystemProperties(0));
			IPersonalRadioApi api = lhb.getPersonalRadioApi();
			try {
				api.queryRadioInfo(10001, 9999, 1, 1, 50);
				fail("no such radio");
			} catch (LhbException e) {
				assertEquals("电台不存在", e.getDesc());
			}
			try {
				lhb.getRadioApi().queryRadioInfo(10001, 9999);
				fail("no such radio");
			} catch (LhbException e) {
				assertEquals("电台不存在", e.getDesc());
			}

			assertFalse(api.queryRadioInfo(10001, 2003, 1, 1, 50).isFaved());
			assertEquals(0, api.addRadioFav(10001, 2003));
			assertTrue(api.queryRadioInfo(10001, 2003, 1, 1, 50).isFaved());
			assertEquals(0, api.removeRadioFav(10001, 2003));
			assertFalse(api.queryRadioInfo(10001, 2003, 1, 1, 50).isFaved());
			assertEquals(0, api.queryFavListByUser(10001, 10001, 1, 20).size());
		} finally {
			server.stop();
		}
	}
}
