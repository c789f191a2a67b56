/*
 * Runs a UDP line between this client and a peer. A receive thread decodes each datagram and
 * dispatches call requests, audio packets and resend requests, while other threads send audio and
 * keep-alives through the same socket. The shared state byte work moves from running through three
 * probing phases (peer public address, peer inner address, relay through the server) to an in-line
 * state, and most methods check it before acting. Sent audio is kept in a ring for resends.
 * Received audio goes into a ring read through getAudio or consumeAudio once enough packets have
 * arrived. init must run first, since it creates the socket and buffers and starts the thread.
 */
package com.lanvaro.live;

import arch.messaging.IMessage;
import arch.messaging.IMsgSender;
import arch.messaging.IRequest;
import arch.messaging.IResponse;
import arch.messaging.PendingMsg;

import com.lanvaro.LhbApplication;
import com.lanvaro.live.audio.LineMixer;
import com.lanvaro.live.message.CallReq;
import com.lanvaro.live.message.CallRes;
import com.lanvaro.live.message.P2PAudio;
import com.lanvaro.live.message.PacketReq;
import com.lanvaro.live.message.base.NeedResRequest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class LineMgr extends Thread implements IMsgSender {

	/**
	 * States are ordered: every value below IN_LINE_STAT counts as not in line, and any value
	 * above STOP_STAT keeps the receive loop running.
	 */
	private static final byte STOP_STAT = 0;
	private static final byte RUNNING_STAT = 1;
	private static final byte TRY_LINE_STAT = 2;
	private static final byte TRY_LINE_IN_STAT = 3;
	private static final byte TRY_LINE_SVR_STAT = 4;
	private static final byte IN_LINE_STAT = 10;
	private static final byte IN_LINE_SVR_STAT = 11;

	private LiveClient liveClient;

	/**
	 * Read by the receive thread, the try-line thread and outside callers; transitions that must
	 * check and set together go through the synchronized changeWork, setupLine and resetTryLine.
	 */
	private volatile byte work;

	private LineMixer lineMixer;

	private DatagramSocket socket;
	private InetAddress peerAddr;
	private int peerPort;
	private InetAddress serverAddr;
	private int serverPort;

	/**
	 * Id of the last audio packet sent, cycling 1..MAX_PACKET_ID.
	 */
	private short packetId;
	/**
	 * Keep-alives sent without the peer's keep-alive arriving; reset to 0 when one arrives, and
	 * set to -3 by setupLine.
	 */
	private byte keepAliveCount;
	private long lastKeepAlive;

	/**
	 * Ring of the last sentLimit sent packets, overwritten at sentCurr and searched by id when the
	 * peer asks for resends.
	 */
	private P2PAudio[] sentAudios;
	private byte sentLimit;
	private byte sentCurr;

	/**
	 * Receive ring: audioCount entries from receivedHead up to receivedTail (exclusive), capacity
	 * maxAudio; gap placeholders carry an id and get data only if a late packet fills them.
	 */
	private P2PAudio[] receivedAudios;
	private byte maxAudio;
	private int noAudioCount;
	private byte receivedHead;
	private byte receivedTail;
	private byte audioCount;
	/**
	 * readyCount counts arrivals since setupLine; audioReady turns on once it reaches readySize,
	 * and only then can audio be read.
	 */
	private byte readySize;
	private byte readyCount;
	private boolean audioReady;
	private short lastPacketId;

	/**
	 * Network quality counters, cleared after each evaluation in processP2PAudio.
	 */
	private int receivedPacket;
	private int lostPacket;
	private byte networkStat;
	/**
	 * MAX_PACKET_ID is 2046; ids wrap from it to 1, and HALF_PACKET_ID decides whether a smaller
	 * id means a wrap or a late packet.
	 */
	private static final short HALF_PACKET_ID = 1023;
	private static final short MAX_PACKET_ID = (HALF_PACKET_ID << 1);

	/**
	 * Acts only in IN_LINE_STAT, not in the server relay state. Sends a keep-alive at most every
	 * 800 ms and aborts the line once 9 go unanswered; since setupLine starts the count at -3, a
	 * silent peer means 12 sends, roughly 9.6 s.
	 */
	public void keepAliveLine(long theTime) {
		if (IN_LINE_STAT == work) {
			if (9 <= keepAliveCount) {
				liveClient.abortLine();
			} else {
				if (800 < (theTime - lastKeepAlive)) {
					try {
						sendCallReq2Peer(CallReq.CALL_REQ_KEEP_ALIVE);
					} catch (Exception e) {}
					addKeepAliveCount(theTime);
				}
			}
		}
	}

	/**
	 * Synchronized with resetKeepAliveCount so the count and its timestamp change together across
	 * threads.
	 */
	private synchronized void addKeepAliveCount(long aTime) {
		keepAliveCount++;
		lastKeepAlive = aTime;
	}

	private synchronized void resetKeepAliveCount(long aTime) {
		keepAliveCount = 0;
		lastKeepAlive = aTime;
	}

	public byte getNetworkStat() {
		return networkStat;
	}

	public LineMixer getLineMixer() {
		return lineMixer;
	}

	/**
	 * Returns 0 on success or when a socket already exists, -2 when the client reports line port
	 * 0, and -1 on any exception such as a failed host lookup.
	 */
	public int init(LiveClient aLC) {
		int retVal = -1;
		try {
			if (null == socket) {
				liveClient = aLC;

				serverAddr = InetAddress.getByName(liveClient.getServerAddr());
				serverPort = liveClient.getLinePort();
				if (0 == serverPort) {
					return -2;
				}

				socket = new DatagramSocket();
				// Raises the receive buffer to at least 50 KB so more datagrams can queue while
				// one is processed.
				int theSize = socket.getReceiveBufferSize();
				int minSize = 50 * 1024;
				if (minSize > theSize) {
					socket.setReceiveBufferSize(minSize);
					socket.getReceiveBufferSize();
				}

				// Playback waits for 50 arrivals, the receive ring holds 65 packets, and the last
				// 85 sent packets stay available for resend.
				readySize = 50;
				maxAudio = 65;

				sentLimit = 85;
				sentAudios = new P2PAudio[sentLimit];
				for (int i = 0; i < sentLimit; i++) {
					sentAudios[i] = new P2PAudio();
				}

				receivedAudios = new P2PAudio[maxAudio];
				for (int i = 0; i < maxAudio; i++) {
					receivedAudios[i] = new P2PAudio();
				}

				this.start();
			}
			retVal = 0;
		} catch (Exception e) {}
		return retVal;
	}

	/**
	 * True for every state below IN_LINE_STAT, including STOP_STAT and all probing states.
	 */
	public boolean isNotInLine() {
		return IN_LINE_STAT > work;
	}

	/**
	 * Setting STOP_STAT before closing lets the receive loop treat the exception that close causes
	 * in receive as a stop, not a report.
	 */
	public void toStop() {
		if (null != lineMixer) {
			lineMixer.cleanup();
		}

		work = STOP_STAT;
		socket.close();
	}

	/**
	 * The id is incremented first, so ids start at 1 and wrap from 2046 to 1. The packet is sent
	 * before it is stored, so if the send throws, it never enters the resend ring.
	 */
	public void sendP2PAudio(byte[] aData, int len) throws Exception {
		if (++packetId > MAX_PACKET_ID) {
			packetId = 1;
		}

		P2PAudio ap = new P2PAudio();
		ap.setData(aData, len);
		ap.setPacketId(packetId);
		if (IN_LINE_SVR_STAT == work) {
			ap.setLiveId(liveClient.getLiveId());
		}

		sendP2PAudio(ap);

		sentAudios[sentCurr] = ap;
		sentCurr++;
		if (sentCurr >= sentLimit) {
			sentCurr = 0;
		}
	}

	/**
	 * Moves only from states below in-line: server probing leads to IN_LINE_SVR_STAT, the others
	 * to IN_LINE_STAT. It empties the receive ring and restarts the readiness countdown.
	 */
	private synchronized void setupLine() {
		if (IN_LINE_STAT > work) {
			work = (TRY_LINE_SVR_STAT == work ? IN_LINE_SVR_STAT
					: IN_LINE_STAT);

			keepAliveCount = -3;

			audioReady = false;

			readyCount = 0;
			audioCount = 0;
			receivedTail = 0;
			receivedHead = 0;
		}
	}

	/**
	 * Compare-and-set on work, so the try-line thread advances a phase only if the receive thread
	 * has not already set up the line.
	 */
	private synchronized boolean changeWork(byte from, byte to) {
		if (from != work) {
			return false;
		}
		work = to;
		return true;
	}

	/**
	 * True only when no line was set up, so the try-line thread reports failure just once.
	 */
	private synchronized boolean resetTryLine() {
		if (IN_LINE_STAT > work) {
			work = RUNNING_STAT;
			return true;
		}
		return false;
	}

	/**
	 * A keep-alive is echoed and resets the counter. A probe gets a probe reply. A probe reply
	 * means the current path works, so the line is set up and acknowledged through the server when
	 * this side acts as DJ.
	 */
	private void processCallReq(CallReq msg) throws Exception {
		byte theState = msg.getState();
		if (CallReq.CALL_REQ_KEEP_ALIVE == theState) {
			sendCallReq2Peer(CallReq.CALL_REQ_KEEP_ALIVE);
			resetKeepAliveCount(System.currentTimeMillis());
		} else if (CallReq.CALL_REQ_P2P_TRY == theState) {
			sendCallReq2Peer(CallReq.CALL_REQ_P2P_TRY_RES);
		} else if (CallReq.CALL_REQ_P2P_TRY_RES == theState) {
			if (IN_LINE_STAT <= work) {
				return;
			}

			if (!liveClient.setupLine(msg.getUserLiveId())) {
				return;
			}

			// The ack state must be chosen before setupLine overwrites work; any state other than
			// the first two probing phases maps to the server ack.
			theState = (TRY_LINE_STAT == work ? CallReq.CALL_REQ_DJ_ACK
					: (TRY_LINE_IN_STAT == work ? CallReq.CALL_REQ_DJ_ACK_IN
							: CallReq.CALL_REQ_DJ_ACK_SVR));

			setupLine();

			if (liveClient.isActAsDJ()) {
				sendCallReq(theState, msg.getUserLiveId(), false);
			}

			// A LineMixer is created only when the client has no live mixer.
			if (null == liveClient.getLiveMixer()) {
				lineMixer = new LineMixer();
				lineMixer.start(liveClient);
			}
		}
	}

	/**
	 * Returns the head packet's data without removing it, or null while the ring is empty or not
	 * yet ready; pair with doConsumeAudio.
	 */
	public synchronized byte[] getAudio() {
		if (0 < audioCount && audioReady) {
			return receivedAudios[receivedHead].getData();
		}

		return null;
	}

	/**
	 * Advances the head; an empty ring after playback started counts as an underrun, which feeds
	 * the quality check.
	 */
	public synchronized void doConsumeAudio() {
		if (audioCount > 0) {
			receivedHead++;
			if (receivedHead >= maxAudio) {
				receivedHead = 0;
			}

			audioCount--;
		} else if (audioReady) {
			noAudioCount++;
		}
	}

	/**
	 * getAudio and doConsumeAudio combined under one lock.
	 */
	public synchronized byte[] consumeAudio() {
		if (0 < audioCount && audioReady) {
			// 数据
			P2PAudio pa = receivedAudios[receivedHead];
			// 调整头
			receivedHead++;
			if (receivedHead >= maxAudio) {
				receivedHead = 0;
			}

			audioCount--;

			return pa.getData();
		}

		return null;
	}

	// 返回是否所有待插入的包都填入了缓存。
	private boolean addPendingAudios(P2PAudio[] audios, short beginPId,
			int endPId, P2PAudio ap) {
		// Called under addReceived's lock. It appends placeholders for beginPId..endPId, then ap,
		// at receivedTail. When room is short, the oldest ids are dropped: with maxAudio 65,
		// audioCount 60, begin 10 and end 15, 8 slots exceed the 5 free, so begin becomes 12 and
		// 12..15 plus ap fill the ring.
		byte pos = receivedTail;
		boolean ret = true;
		// 缓存空余空间 < 待插入数据
		if ((endPId - beginPId + 2) > (maxAudio - audioCount)) {
			beginPId = (short) (endPId - (maxAudio - audioCount) + 2);
			// 返回false，表示有包因空间不足被丢弃
			ret = false;
		}
		// 往缓存的尾部插入数据
		for (short pid = beginPId; pid <= endPId; pid++) {
			P2PAudio aud = new P2PAudio();
			aud.setPacketId(pid);
			// The placeholders for endPId-1 and endPId copy ap's data.
			if (null != ap && pid >= (endPId - 1)) {
				aud.setData(ap.getData());
			}

			audios[pos] = aud;
			audioCount++;
			pos++;
			if (pos >= maxAudio) {
				pos = 0;
			}
		}

		if (null != ap) {
			audios[pos] = ap;
			audioCount++;
			pos++;
			if (pos >= maxAudio) {
				pos = 0;
			}
		}
		// 缓存尾部向前推移
		receivedTail = pos;

		return ret;
	}

	/**
	 * flag > 0 means a new id after a gap, flag < 0 the next id in sequence or the first packet,
	 * and 0 a late packet that fills an existing placeholder.
	 */
	private synchronized void addReceived(P2PAudio ap, short pid, int flag) {
		if (0 != flag) {// 新加或填充空缺的都会执行到这里
			// 收到P2P音频数据包的数量自增
			receivedPacket++;
			// 无缓存空余内存空间 && 音频准备好
			if ((audioCount >= maxAudio) && audioReady) {// 空间不足则无变化
				lastPacketId = pid;
				return;
			}

			// 新加
			if (flag > 0) {
				// 若上一个音频id比当前的音频id小，则多出的包填充空缺
				short old = lastPacketId;
				int end = pid - 1;
				// No wrap: the gap old+1..pid-1 is capped to its last 10 ids. With old 100 and pid
				// 130, end is 129 and old becomes 119, so 120..129 are queued before the packet.
				if (old < pid) { // <--P---(p=pid)
					// 包数大于10，则只往后推10个包（其他包丢弃）
					if ((end - 10) > old) {// 后10个包
						old = (short) (end - 10);
					}

					addPendingAudios(receivedAudios, (short) (old + 1), end, ap);
				} else {
					// Wrap: the ids after old up to 2046 come first, then 1..pid-1 capped at 10.
					// With old 2040, pid 4 and audioCount 20, room is 65-20-3-1=41, so 2041..2046
					// go in, then 1..3 and the packet.
					boolean toDo = true; // 中间的包id都填充完
					// 包头大于10则从1开头往后推10个包填充（其他包丢弃）
					if (end > 10) { // 往前10个包
						end = 10;
						toDo = false;
					}

					// 空间不足时不再填充回绕前的包；回绕前的包先入队
					int room = maxAudio - audioCount - end - 1;
					toDo = toDo && MAX_PACKET_ID > old && 0 < room;
					if (toDo) { // 1--<-P--0(p=pid)
						int preEnd = MAX_PACKET_ID;
						if ((MAX_PACKET_ID - 10) > old) { // 往后10个包
							preEnd = old + 10;
						}

						short preBegin = (short) (old + 1);
						if ((preEnd - preBegin + 1) > room) {
							preBegin = (short) (preEnd - room + 1);
						}

						// pid为1时回绕前的包紧挨当前包
						addPendingAudios(receivedAudios, preBegin, preEnd, 1 < pid ? null : ap);
					}

					// When pid is 1 and the pre-wrap ids were queued, the packet already went in
					// with them.
					if (1 < pid || !toDo) { // 1-P--->(p=pid)
						addPendingAudios(receivedAudios, (short) 1, end, ap);
					}
				}
			} else { // 把新接收到的音频加到缓冲队列尾
				// Consecutive packet: appended directly at the tail.
				byte pos = receivedTail;
				// 追加数据
				receivedAudios[pos] = ap;
				audioCount++;

				pos++;
				if (pos >= maxAudio) {
					pos = 0;
				}
				// 缓存尾部向前推进一位
				receivedTail = pos;
			}

			lastPacketId = pid;
		} else if (0 < audioCount) {
			int pos = receivedHead;
			boolean toDo = true;
			P2PAudio[] audios = receivedAudios;
			if (pos < receivedTail) {// 若缓存尾部比缓存头部靠后
				for (; pos < receivedTail; pos++) {// 寻找指定id在缓存队列中的位置
					if (audios[pos].getPacketId() == pid) {// 找到指定位置
						audios[pos].setData(ap.getData()); // 数据填充到缓存中
						toDo = false;
						receivedPacket++;
						lostPacket--;
						break;
					}
				}
			} else { // 缓存尾部比缓存头部靠前
				for (; pos < maxAudio; pos++) {
					if (audios[pos].getPacketId() == pid) {
						toDo = false; // 指定位置没超出缓存，直接填充数据帧
						audios[pos].setData(ap.getData());
						receivedPacket++;
						lostPacket--;
						break;
					}
				}

				// Continues the search over the wrapped part from index 0 up to the tail.
				pos = 0;
			}

			if (toDo) { // 未找到则从缓存开头继续查找
				for (; pos < receivedTail; pos++) {
					if (audios[pos].getPacketId() == pid) {// 当前数据id是P（待填充的id）
						audios[pos].setData(ap.getData());
						receivedPacket++;
						lostPacket--;
						break;
					}
				}
			}
		}

		// Each call not dropped as full counts toward readiness, late fills included.
		if (!audioReady && ((++readyCount) >= readySize)) {
			audioReady = true;
		}
	}

	// 发送P2P音频数据包到对端
	private void sendP2PAudio(IMessage msg) throws Exception {
		byte[] theData = msg.getEncodedData();
		DatagramPacket dp = new DatagramPacket(theData, theData.length,
				peerAddr, peerPort);
		socket.send(dp);
	}

	// 重发指定id的已发送音频包
	private boolean resendP2PAudioPacket(short pid) {
		// Linear search of the whole ring; true when the id was found, whether or not the resend
		// succeeded.
		for (int i = 0; i < sentLimit; i++) {
			P2PAudio aud = sentAudios[i];
			if (aud.getPacketId() != pid) {
				continue;
			}

			try {
				sendP2PAudio(aud);
			} catch (Exception e) {}

			return true;
		}

		return false;
	}

	/**
	 * Resends start up to but excluding end. When start is not below end, the range is taken as
	 * wrapped: 2045 to 3 resends 2045, 2046, 1 and 2. Found packets are spaced 1 ms apart.
	 */
	private void processPacketReq(PacketReq msg) throws Exception {

		short start = msg.getStartPacketId();
		short end = msg.getEndPacketId();

		if (start < end) {
			short pid = start;
			for (; pid < end; pid++) {
				if (resendP2PAudioPacket(pid) && pid + 1 < end) {
					Thread.sleep(1);
				}
			}
		} else {
			if (start <= MAX_PACKET_ID) {
				short pid = start;
				for (; pid <= MAX_PACKET_ID; pid++) {
					if (resendP2PAudioPacket(pid) && pid < MAX_PACKET_ID) {
						Thread.sleep(1);
					}
				}
			}

			if (1 < end) {
				short pid = 1;
				for (; pid < end; pid++) {
					if (resendP2PAudioPacket(pid) && pid + 1 < end) {
						Thread.sleep(1);
					}
				}
			}
		}
	}

	/**
	 * Classifies against lastPacketId. The next id, a 2046 to 1 wrap, or a first packet (old 0) is
	 * appended. An id ahead by less than half the range, or behind by more than half, is new after
	 * a gap. Anything else is late.
	 */
	private void processP2PAudio(P2PAudio msg) throws Exception {
		// 接收到的新音频数据包的id
		short pid = msg.getPacketId();
		// 收到的上一个音频数据包的id
		short old = lastPacketId;

		// 上一个不是pid-1
		if ((pid - old != 1)
		// 且不是从MAX_PACKET_ID回绕到1
				&& ((1 != pid) || (MAX_PACKET_ID != old))
				// 且老id不是0
				&& (0 != old)) {
			if (((pid > old) && ((pid - old) < HALF_PACKET_ID))
					|| ((pid < old) && ((old - pid) > HALF_PACKET_ID))) {
				// 新id大于上一id |
				// 新id比上一id小，但是新id比上一id大的多
				addReceived(msg, pid, 1);

				// 缺包少于5个时请求重发
				if (((pid > old) && ((pid - old) < 5))
						|| ((pid < old) && (MAX_PACKET_ID - old + pid) < 5)) {
					PacketReq req = new PacketReq();
					if (IN_LINE_SVR_STAT == work) {
						req.setLiveId(liveClient.getLiveId());
					}

					req.setPacketScope((short) (old + 1), pid);
					send(req, peerAddr, peerPort);
				}

				// Evaluated once either count passes 1000: good if losses and underruns are each
				// at most a ninth of received, not good if at most a third, otherwise bad. With
				// 1000 received, 100 lost and 50 underruns, it is good; the delegate hears only of
				// changes.
				if (receivedPacket > 1000 || lostPacket > 1000) {
					if ((3 * lostPacket <= receivedPacket)
							&& (3 * noAudioCount <= receivedPacket)) {
						if ((9 * lostPacket <= receivedPacket)
								&& (9 * noAudioCount <= receivedPacket)) {
							// good
							if (ILiveDelegate.NETWORKD_STATE_GOOD != networkStat) {
								networkStat = ILiveDelegate.NETWORKD_STATE_GOOD;
								liveClient.getLiveDelegate().lineNetworkStateChanged(networkStat);
							}
						} else {
							// little bad
							if (ILiveDelegate.NETWORKD_STATE_NOTGOOD != networkStat) {
								networkStat = ILiveDelegate.NETWORKD_STATE_NOTGOOD;
								liveClient.getLiveDelegate().lineNetworkStateChanged(networkStat);
							}
						}
					} else {
						// bad
						if (ILiveDelegate.NETWORKD_STATE_BAD != networkStat) {
							networkStat = ILiveDelegate.NETWORKD_STATE_BAD;
							liveClient.getLiveDelegate().lineNetworkStateChanged(networkStat);
						}
					}

					noAudioCount = 0;
					lostPacket = 0;
					receivedPacket = 0;
				}

				// Losses are added after the evaluation and only for gaps without a wrap; late
				// fills subtract them again.
				if (pid > old) {
					lostPacket += (pid - old - 1);
				}
			} else {
				addReceived(msg, pid, 0);
			}
		} else {
			// 连续的包或首个包，直接追加到队尾
			addReceived(msg, pid, -1);
		}
	}

	/**
	 * Responses must match a pending request or are reported; other messages are dispatched by
	 * type.
	 */
	private void processMsg(IMessage msg) throws Exception {
		if (null == msg) {
			return;
		}

		if (msg instanceof IResponse) {
			PendingMsg pm = liveClient.getPendingMgr().remove(
					(IResponse) msg);
			if (null == pm) {
				liveClient.sendReport("No req for res in lineMgr: " + msg);
			} else {
				if (msg instanceof CallRes) {
					liveClient.processCallRes((CallRes) msg);
				}
			}
		} else if (msg instanceof P2PAudio) {
			processP2PAudio((P2PAudio) msg);
		} else if (msg instanceof PacketReq) {
			processPacketReq((PacketReq) msg);
		} else if (msg instanceof CallReq) {
			processCallReq((CallReq) msg);
		}
	}

	/**
	 * Sets RUNNING_STAT, which acceptCallReq waits for. One 1024-byte buffer is reused for every
	 * receive. While running, exceptions are reported with their first two stack frames; after
	 * toStop they end the loop silently.
	 */
	@Override
	public void run() {
		work = RUNNING_STAT;

		this.setName("lineTh");
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		byte[] revBuffer = new byte[1024];
		DatagramPacket dp = new DatagramPacket(revBuffer, revBuffer.length);

		// 线程循环
		while (STOP_STAT < work) {
			try {
				socket.receive(dp);

				processMsg(MsgDecoder.decodeMsg(ByteBuffer.wrap(revBuffer,
						0, dp.getLength())));
			} catch (Exception e) {
				if (STOP_STAT < work) {
					try {
						liveClient.sendReport("lineTh:" + e);
						StringBuilder sf = new StringBuilder(1024);
						sf.append(e.toString()).append(" | ");
						StackTraceElement[] trace = e.getStackTrace();
						for (int i = 0; i < trace.length && i < 2; i++) {
							sf.append(trace[i]).append(" | ");
						}
						liveClient.sendReport(sf.toString());
					} catch (Exception rse) {
						liveClient.sendReport("lineTh:" + rse);
					}
				}
			}
		}
	}

	/**
	 * Registers the request as pending, with this as sender, before sending it to the server, so
	 * processMsg can match the response; failures are dropped.
	 */
	private void sendNeedResRequest(NeedResRequest req) {
		req.setLiveId(liveClient.getLiveId());
		try {
			liveClient
					.getPendingMgr()
					.put(new PendingMsg(req, this));
			send(req);
		} catch (Exception e) {}
	}

	/**
	 * Carries this client's live id and the peer's user live id, as needed for the server relay
	 * phase.
	 */
	private void sendCallReq2PeerWithLiveId(byte aState, short userLiveId)
			throws Exception {
		CallReq req = new CallReq();
		req.setUserLiveId(userLiveId);
		req.setState(aState);
		req.setLiveId(liveClient.getLiveId());

		send(req, peerAddr, peerPort);
	}

	/**
	 * Sent to the current peer address, with this client's own live id as the user live id.
	 */
	private void sendCallReq2Peer(byte aState) throws Exception {
		CallReq req = new CallReq();
		req.setUserLiveId(liveClient.getLiveId());
		req.setState(aState);

		send(req, peerAddr, peerPort);
	}

	/**
	 * With isWithIn, this device's local IP and socket port are added so the peer can probe the
	 * inner path.
	 */
	private void sendCallReq(byte aState, short aUserLiveId, boolean isWithIn) {
		CallReq req = new CallReq();
		req.setUserLiveId(aUserLiveId);
		req.setState(aState);

		if (isWithIn) {
			req.setInIP(LhbApplication.getInstance().getLocalIp());
			req.setInPort(socket.getLocalPort());
		}

		sendNeedResRequest(req);
	}

	/**
	 * Asks the server to start a line with aLiveId, including this side's inner address.
	 */
	public void startLine(short aLiveId) {
		sendCallReq(CallReq.CALL_REQ_DJ_START, aLiveId, true);
	}

	/**
	 * Probes the public address with 99 tries 50 ms apart, then up to 36 to the inner address if
	 * valid, then up to 100 through the server. Each phase stops once a probe reply sets up the
	 * line, and changeWork moves on only from the expected phase. If all fail, the state returns
	 * to RUNNING_STAT and CALL_REQ_FAILED is sent.
	 */
	private void beginTryLine(final CallReq msg, final boolean aWait) {
		liveClient.gotEception("尝试连线中...");
		try {
			peerAddr = InetAddress.getByAddress(msg.getIp());
			peerPort = msg.getPort();

			work = TRY_LINE_STAT;
			Thread tryLineThread = new Thread() {

				public void run() {
					if (aWait) {
						try {
							// The accepting side waits 220 ms before probing.
							Thread.sleep(220);
						} catch (InterruptedException e1) {}
					}

					int tryCount = 1;
					while ((TRY_LINE_STAT == work) && (100 > tryCount)) {
						tryCount++;
						try {
							sendCallReq2Peer(CallReq.CALL_REQ_P2P_TRY);
							Thread.sleep(50);
						} catch (Exception rse) {}
					}

					liveClient.gotEception("正在为您连线...");

					if (changeWork(TRY_LINE_STAT, TRY_LINE_IN_STAT)) {

						try {
							byte[] theInIp = msg.getInIP();
							// An unusable inner address skips this phase's probes; the server
							// phase then replaces both address and port.
							peerPort = msg.getInPort();
							if (null != theInIp && 1 < theInIp.length
									&& 0 != peerPort) {
								peerAddr = InetAddress.getByAddress(theInIp);

								tryCount = 0;
								while ((TRY_LINE_IN_STAT == work)
										&& (36 > tryCount)) {
									tryCount++;
									try {
										sendCallReq2Peer(CallReq.CALL_REQ_P2P_TRY);
										Thread.sleep(50);
									} catch (Exception rse) {}
								}
							}
						} catch (Exception e) {}
					}

					if (changeWork(TRY_LINE_IN_STAT, TRY_LINE_SVR_STAT)) {
						tryCount = 0;
						// In relay, the peer address becomes the server, so audio and resend
						// requests go there too.
						peerAddr = serverAddr;
						peerPort = serverPort;

						while ((TRY_LINE_SVR_STAT == work) && (100 > tryCount)) {
							tryCount++;
							try {
								sendCallReq2PeerWithLiveId(CallReq.CALL_REQ_P2P_TRY,
										msg.getUserLiveId());

								Thread.sleep(50);
							} catch (Exception rse) {}
						}
					}

					if (resetTryLine()) {
						liveClient.gotEception("连线失败，请转换网络尝试连线。");

						sendCallReq(CallReq.CALL_REQ_FAILED,
								msg.getUserLiveId(), false);
					}
				}

			};

			tryLineThread.start();
		} catch (UnknownHostException e) {}
	}

	/**
	 * The initiating side probes without delay.
	 */
	public void gotOkLineRes(CallReq msg) {
		beginTryLine(msg, false);
	}

	/**
	 * Answers OK with the inner address, then waits up to about 500 ms for the receive thread to
	 * reach RUNNING_STAT; in any other state no probing starts.
	 */
	public void acceptCallReq(CallReq msg) {
		sendCallReq(CallReq.CALL_REQ_START_RES_OK, msg.getUserLiveId(), true);

		// 等待线程进入运行状态
		for (int i = 0; i < 5; i++) {
			if (RUNNING_STAT != work) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {}
			} else {
				break;
			}
		}

		if (RUNNING_STAT == work) {
			beginTryLine(msg, true);
		}
	}

	/**
	 * Copies the encoded buffer's remaining bytes into an exact-size datagram.
	 */
	private void send(IMessage msg, InetAddress addr, int port)
			throws Exception {
		ByteBuffer bb = msg.encode();
		int theLen = bb.remaining();
		byte[] theData = new byte[theLen];
		bb.get(theData);

		DatagramPacket dp = new DatagramPacket(theData, theLen, addr, port);
		socket.send(dp);
	}

	/**
	 * IMsgSender sends go to the server; sendReq always returns false and sendRes does nothing.
	 */
	@Override
	public void send(IMessage msg) throws Exception {
		send(msg, serverAddr, serverPort);
	}

	@Override
	public boolean sendReq(IRequest req) throws Exception {
		return false;
	}

	@Override
	public void sendRes(IResponse msg, int reqSequence) throws Exception {}

}
