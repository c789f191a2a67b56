package com.lanvaro.live;

import arch.messaging.IMessage;

import com.lanvaro.live.message.AttendNotice;
import com.lanvaro.live.message.AudioPacket;
import com.lanvaro.live.message.BetRockPKReq;
import com.lanvaro.live.message.EndRockReq;
import com.lanvaro.live.message.GiftReq;
import com.lanvaro.live.message.GiftResultNotice;
import com.lanvaro.live.message.LeaveNotice;
import com.lanvaro.live.message.RockPKReq;
import com.lanvaro.live.message.StartLiveReq;
import com.lanvaro.live.message.StartLiveRes;
import com.lanvaro.live.message.StartRockReq;
import com.lanvaro.live.message.SyncMusicReq;
import com.lanvaro.live.message.TextMessage;
import com.lanvaro.live.message.VoteReq;
import com.lanvaro.live.message.base.BaseMessage;
import com.lanvaro.live.message.base.NeedResNoLiveIdReq;
import com.lanvaro.live.message.base.SequenceMsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Another client of the live server stand-in, speaking through the app's own messages. */
class LivePeer implements AutoCloseable {
	private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	private final List<IMessage> got = new ArrayList<>();
	private int seq;
	short liveId;
	/** Set when run by main: each message received is printed with it (audio packets: the first and every 100th). */
	private String name;
	private int audio;

	LivePeer(int port) throws Exception {
		socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					IMessage m = MsgDecoder.decodeMsg(ByteBuffer.wrap(buf, 0, p.getLength()));
					if (name != null && m != null && (!(m instanceof AudioPacket) || ++audio % 100 == 1)) {
						System.out.println(name + " <- " + describe(m) + (m instanceof AudioPacket ? " #" + audio : ""));
					}
					synchronized (got) {
						got.add(m);
						got.notifyAll();
					}
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	void send(BaseMessage m) throws Exception {
		if (m instanceof SequenceMsg) {
			((SequenceMsg) m).setLiveId(liveId);
			((SequenceMsg) m).setSequence(++seq);
		} else if (m instanceof NeedResNoLiveIdReq) {
			((NeedResNoLiveIdReq) m).toSendReq(++seq);
		}
		ByteBuffer b = m.encode();
		socket.send(new DatagramPacket(b.array(), b.limit()));
	}

	/** The first message of the type received and not yet taken, waiting up to ms. */
	@SuppressWarnings("unchecked")
	<T> T take(Class<T> type, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (got) {
			while (true) {
				for (IMessage m : got) {
					if (type.isInstance(m)) {
						got.remove(m);
						return (T) m;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				got.wait(left);
			}
		}
	}

	/** Enters the show of the radio (opens it when userId is its DJ) and announces itself. */
	StartLiveRes enter(int userId, int djUserId, int radioId, String nick) throws Exception {
		StartLiveReq req = new StartLiveReq();
		req.setUserId(userId);
		req.setDjUserId(djUserId);
		req.setRadioId(radioId);
		req.setNick(nick);
		req.setHeadUrl("");
		req.setProtocolLevel((byte) 11); // as the app speaks it: counted for PKs
		send(req);
		StartLiveRes res = take(StartLiveRes.class, 3000);
		if (res == null) {
			return null;
		}
		liveId = res.getLiveId();
		if (res.getResult() >= 0) {
			send(new AttendNotice());
		}
		return res;
	}

	void say(String text) throws Exception {
		TextMessage m = new TextMessage();
		m.setContent(text);
		send(m);
	}

	void leave(int userId) throws Exception {
		LeaveNotice m = new LeaveNotice();
		m.setUserId(userId);
		m.setAction(LeaveNotice.LEAVE_ACTION_DJ_END);
		send(m);
	}

	/** A gift of the store's id into the show, as the app's gift list sends it. */
	void gift(short id) throws Exception {
		GiftReq g = new GiftReq();
		g.setType(GiftReq.SYSTEM_GIFT);
		g.setGiftId(id);
		send(g);
	}

	/** The DJ's vote on the options, as the app's 投票 starts it. */
	void startVote(String... options) throws Exception {
		VoteReq v = new VoteReq();
		v.setAction(VoteReq.ACTION_START);
		v.setItemCount((short) options.length);
		v.setItems(options);
		send(v);
	}

	void endVote() throws Exception {
		VoteReq v = new VoteReq();
		v.setAction(VoteReq.ACTION_END);
		send(v);
	}

	@Override
	public void close() {
		socket.close();
	}

	private static String describe(IMessage m) {
		if (m instanceof AudioPacket) {
			return "AudioPacket " + ((AudioPacket) m).getData().length + " bytes";
		}
		if (m instanceof SyncMusicReq) {
			return "SyncMusicReq " + ((SyncMusicReq) m).getMusicId() + " " + ((SyncMusicReq) m).getMusicTitle();
		}
		if (m instanceof StartLiveRes) {
			String song = ((StartLiveRes) m).getPlayingMusicTitle();
			return "StartLiveRes" + (song == null || song.isEmpty() ? "" : " playing " + song);
		}
		if (m instanceof TextMessage) {
			return "TextMessage " + ((TextMessage) m).getContent();
		}
		if (m instanceof VoteReq) {
			VoteReq v = (VoteReq) m;
			return "VoteReq action " + v.getAction() + " " + v.getTitle() + " " + Arrays.toString(v.getItems())
					+ (v.getResults() == null ? "" : " " + Arrays.toString(v.getResults()));
		}
		if (m instanceof RockPKReq) {
			return "RockPKReq action " + ((RockPKReq) m).getAction() + " 《" + ((RockPKReq) m).getOppoRadioTitle() + "》";
		}
		if (m instanceof GiftReq) {
			return "GiftReq gift " + ((GiftReq) m).getGiftId() + " from " + ((GiftReq) m).getUserLiveId();
		}
		if (m instanceof GiftResultNotice) {
			return "GiftResultNotice gift " + ((GiftResultNotice) m).getGiftId() + (((GiftResultNotice) m).getResult() == 0 ? " paid" : " refused");
		}
		return m.getClass().getSimpleName() + (m instanceof BetRockPKReq ? " " + m : "");
	}

	/**
	 * Other users beside a run of the start command (started with -Dlive.port=PORT): java ...
	 * LivePeer PORT 'STEP;STEP;...' plays the steps in turn and prints what each peer receives.
	 * Steps: N:enter:USER,DJUSER,RADIO,NICK (tried until the show is open), N:until:MESSAGE (waits
	 * for a message of that class), N:say:TEXT, N:rock, N:endrock, N:vote:K, N:pk:ACTION,RADIO,
	 * N:leave:USER, N:gift:ID (a gift of the store's id into the show), N:startvote:OPTION,OPTION,...
	 * and N:endvote (the DJ's vote), wait:MS; N names the peer.
	 */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Map<String, LivePeer> peers = new HashMap<>();
		for (String step : args[1].split(";")) {
			String[] p = step.trim().split(":", 3);
			if (p[0].equals("wait")) {
				Thread.sleep(Long.parseLong(p[1]));
				continue;
			}
			LivePeer peer = peers.get(p[0]);
			if (peer == null) {
				peers.put(p[0], peer = new LivePeer(port));
				peer.name = "peer" + p[0];
			}
			String[] a = p.length > 2 ? p[2].split(",") : new String[0];
			System.out.println(peer.name + " " + p[1] + " " + Arrays.toString(a));
			switch (p[1]) {
			case "enter":
				for (int n = 0; n < 120; n++) {
					StartLiveRes res = peer.enter(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), a[3]);
					if (res != null && res.getResult() >= 0) {
						break;
					}
					Thread.sleep(1000);
				}
				break;
			case "until":
				if (peer.take(Class.forName("com.lanvaro.live.message." + a[0]), 300_000) == null) {
					throw new IllegalStateException(step);
				}
				break;
			case "say":
				peer.say(a[0]);
				break;
			case "rock":
				peer.send(new StartRockReq());
				break;
			case "endrock":
				peer.send(new EndRockReq());
				break;
			case "vote":
				VoteReq v = new VoteReq();
				v.setAction(VoteReq.ACTION_VOTE);
				v.setVoteIndex(Short.parseShort(a[0]));
				peer.send(v);
				break;
			case "gift":
				peer.gift(Short.parseShort(a[0]));
				break;
			case "startvote":
				peer.startVote(a);
				break;
			case "endvote":
				peer.endVote();
				break;
			case "pk":
				RockPKReq r = new RockPKReq();
				r.setAction(Byte.parseByte(a[0]));
				r.setRadioId(Integer.parseInt(a[1]));
				r.setLedou((short) 100);
				r.setPlayernum((short) 1);
				r.setPlayerLiveIds(new short[0]);
				peer.send(r);
				break;
			case "leave":
				peer.leave(Integer.parseInt(a[0]));
				break;
			default:
				throw new IllegalArgumentException(step);
			}
		}
	}
}
