package com.lanvaro.live;

import arch.messaging.IMessage;

import com.lanvaro.live.message.AttendNotice;
import com.lanvaro.live.message.LeaveNotice;
import com.lanvaro.live.message.StartLiveReq;
import com.lanvaro.live.message.StartLiveRes;
import com.lanvaro.live.message.TextMessage;
import com.lanvaro.live.message.base.BaseMessage;
import com.lanvaro.live.message.base.NeedResNoLiveIdReq;
import com.lanvaro.live.message.base.SequenceMsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Another client of the live server stand-in, speaking through the app's own messages. */
class LivePeer implements AutoCloseable {
	private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	private final List<IMessage> got = new ArrayList<>();
	private int seq;
	short liveId;

	LivePeer(int port) throws Exception {
		socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					IMessage m = MsgDecoder.decodeMsg(ByteBuffer.wrap(buf, 0, p.getLength()));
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

	@Override
	public void close() {
		socket.close();
	}
}
