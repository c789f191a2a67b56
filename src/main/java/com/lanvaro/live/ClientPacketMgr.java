/*
 * Moves a live session's audio in both directions over packets whose ids cycle from 1 to 2046.
 * Outgoing frames are batched by sendAudio into packets kept in sentMap, so a peer's PacketReq can
 * have them resent. Incoming packets pass through onPacketReceived, which records gaps in
 * expectedMap. The thread started by init re-requests those gaps and, after a delay, hands packets
 * to the play driver in wrap-aware order. toStop ends that loop, and wait4Stop polls until both
 * this thread and the driver report a negative work state.
 */
package com.lanvaro.live;

import com.lanvaro.live.audio.PlayDriver;
import com.lanvaro.live.message.AudioPacket;
import com.lanvaro.live.message.PacketReq;
import com.lanvaro.util.LiveUtil;
import com.spoledge.aacdecoder.BufferReader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ClientPacketMgr extends Thread {
	public static final int MAX_AUDIO_DATA_LEN = 768;
	/**
	 * Initial ready size given to the play driver, both on creation and on resetX.
	 */
	private static final byte PLAY_DRIVER_READY_SIZE = 43;
	/**
	 * Half the id cycle: two ids closer than this are compared directly, while ids farther apart
	 * are taken to have wrapped past 2046.
	 */
	private static final short HALF_PACKET_ID = 1023;
	private static final short MAX_PACKET_ID = 2046;
	/**
	 * Batched small frames are flushed before their combined data would exceed this many bytes.
	 */
	private static final short PREFER_PACKET_LEN_LIMIT = 526;

	/**
	 * Largest frame that is batched as a slice; its length must fit in one header byte.
	 */
	private static final short ONE_PART_DATA_LEN = 255;

	private AudioComparator comparator = new AudioComparator();
	/**
	 * Id of the last packet sent; sendAudioPacket advances it and wraps from 2046 back to 1.
	 */
	private short packetId;
	private ConcurrentHashMap<Short, AudioPacket> sentMap = new ConcurrentHashMap<Short, AudioPacket>();
	private LiveClient client;
	private ILiveAudioDriver playDriver;

	private volatile byte workStat;
	/**
	 * Id of the last packet handed to the play driver, or 0 before any.
	 */
	private short donePid;
	/**
	 * Newest id received so far, judged wrap-aware; 0 means nothing has been received since reset.
	 */
	private short last;
	private ConcurrentHashMap<Short, AudioPacket> receivedMap = new ConcurrentHashMap<Short, AudioPacket>();
	/**
	 * Missing ids awaiting a resend, each stamped with the time its gap was found.
	 */
	private ConcurrentHashMap<Short, Expected> expectedMap = new ConcurrentHashMap<Short, Expected>();
	private int runInterval;
	private int packetTimeout;
	private int expectedTimeout;
	private int expectedOver;
	private int expectedDo;
	private int requestPacketInterval;

	// slice lengths are stored right before maxWait4SendIndex, audio data after it
	private byte maxWait4SendIndex = 7;
	/**
	 * Number of buffered small slices, each with a length byte; -1 marks one frame over 255 bytes
	 * held alone; 0 means the buffer is empty.
	 */
	private byte dataWait4SendCount;
	private byte[] dataWait4Send = new byte[maxWait4SendIndex
			+ MAX_AUDIO_DATA_LEN];
	private int dataWait4SendLen;

	public void setClient(LiveClient aClient) {
		client = aClient;
	}

	/**
	 * Forgets all receive and send bookkeeping, so the next incoming packet is treated as the
	 * first; the play driver is kept.
	 */
	public void reset() {
		donePid = 0;
		last = 0;
		receivedMap.clear();
		expectedMap.clear();
		sentMap.clear();
	}

	/**
	 * Also drops any batched outgoing frames and returns the driver to its initial ready size.
	 */
	public void resetX() {
		dataWait4SendCount = 0;
		reset();
		if (playDriver != null) {
			playDriver.reset(PLAY_DRIVER_READY_SIZE);
		}
	}

	/**
	 * A packet that is not newer than last is stored only if its id is still awaited; duplicates
	 * and ids already given up on are dropped.
	 */
	private void dealResendOrDelay(AudioPacket ap) {
		short pid = ap.getPacketId();
		Expected ee = expectedMap.remove(pid);
		if (ee != null) {
			receivedMap.put(pid, ap);
		}
	}

	public synchronized void onPacketReceived(AudioPacket ap) {
		ap.setTimestamp();
		short pid = ap.getPacketId();
		short old = last;
		if (old == 0) {
			last = pid;
			receivedMap.put(pid, ap);

			// The driver is created once, on the first packet; receivedMap can only be filled
			// after this, so run may use the driver whenever it has packets.
			if (playDriver == null) {
				playDriver = LiveUtil.canBeDJ() ? new PlayDriver()
						: new BufferReader();
				playDriver.init(PLAY_DRIVER_READY_SIZE, client);
			}
		} else {
			int lastChanged = 0;
			// For example, old 10 and pid 14 make 14 the newest and mark 11 to 13 as expected,
			// while old 3 and pid 2040 count as a late packet from before the wrap.
			if (pid > old) {
				if (pid - old < HALF_PACKET_ID) {
					lastChanged = 1;
				} else {
					dealResendOrDelay(ap);
				}
			} else {
				// In the wrap case, old 2040 and pid 3 make 3 newer and mark 2041 to 2046, then 1
				// and 2, as expected; old 2046 and pid 1 leave no gap.
				if (old - pid > HALF_PACKET_ID) {
					lastChanged = 2;
				} else {
					dealResendOrDelay(ap);
				}
			}

			if (lastChanged > 0) {
				last = pid;
				receivedMap.put(pid, ap);

				if (1 == lastChanged) {
					if (1 < pid - old) {
						long t = System.currentTimeMillis();
						for (int i = old + 1; i < pid; i++) {
							expectedMap.put((short) i, new Expected(t));
						}
					}
				} else {
					if (MAX_PACKET_ID == old) {
						if (1 != pid) {
							long t = System.currentTimeMillis();
							for (int i = 1; i < pid; i++) {
								expectedMap.put((short) i, new Expected(t));
							}
						}
					} else {
						long t = System.currentTimeMillis();
						for (int i = old + 1; i <= MAX_PACKET_ID; i++) {
							expectedMap.put((short) i, new Expected(t));
						}
						for (int i = 1; i < pid; i++) {
							expectedMap.put((short) i, new Expected(t));
						}
					}
				}
			}

		}
	}

	/**
	 * Each packet stays in sentMap until run purges it after packetTimeout, so resends only work
	 * within that window.
	 */
	private void sendAudioPacket(final byte[] aData, final int aLen,
			final int from, final byte sliceCount) {
		AudioPacket ap = new AudioPacket();
		if (++packetId > MAX_PACKET_ID) {
			packetId = 1;
		}
		ap.setPacketId(packetId);
		ap.setTimestamp();
		ap.setData(aData, aLen, from, sliceCount);

		sentMap.put(packetId, ap);
		client.sendNoNeedResReq(ap);
	}

	/**
	 * The lengths of buffered slices are sent as header bytes from index from up to index 6, just
	 * before the data, with the last slice's length left implicit; sliceCount is therefore one
	 * less than the number of slices.
	 */
	public void sendAudio(final byte[] audioData, final int aDataLen) {
		if (aDataLen <= ONE_PART_DATA_LEN) {
			if (dataWait4SendCount > 0) {
				// For example, 300 buffered bytes plus a 240-byte frame exceed 526, so the buffer
				// is flushed and the new frame starts a fresh one.
				if (dataWait4SendLen + aDataLen > PREFER_PACKET_LEN_LIMIT) {
					// 收包前面的audio
					dataWait4SendCount--;
					sendAudioPacket(dataWait4Send, dataWait4SendLen
							+ dataWait4SendCount, maxWait4SendIndex
							- dataWait4SendCount, dataWait4SendCount);

					System.arraycopy(audioData, 0, dataWait4Send,
							maxWait4SendIndex, aDataLen);
					dataWait4SendCount = 1;
					dataWait4SendLen = aDataLen;
					dataWait4Send[maxWait4SendIndex - 1] = (byte) aDataLen;
				} else {
					System.arraycopy(audioData, 0, dataWait4Send,
							maxWait4SendIndex + dataWait4SendLen, aDataLen);
					dataWait4SendLen += aDataLen;
					// With 7 stored lengths the header is full, so the appended eighth slice goes
					// out with its length implicit and the header starting at index 0.
					if (dataWait4SendCount >= maxWait4SendIndex) {
						sendAudioPacket(dataWait4Send, dataWait4SendLen
								+ dataWait4SendCount, 0, dataWait4SendCount);
						dataWait4SendCount = 0;
						dataWait4SendLen = 0;
					} else {
						dataWait4SendCount++;
						dataWait4Send[maxWait4SendIndex - dataWait4SendCount] = (byte) aDataLen;
					}
				}
			} else {
				// A held large frame cannot share a packet with later slices, so it is sent on its
				// own first.
				if (dataWait4SendCount < 0) {
					// 收包前面的fullAudio
					sendAudioPacket(dataWait4Send, dataWait4SendLen,
							maxWait4SendIndex, (byte) 0);
				}

				System.arraycopy(audioData, 0, dataWait4Send,
						maxWait4SendIndex, aDataLen);
				dataWait4SendCount = 1;
				dataWait4SendLen = aDataLen;
				dataWait4Send[maxWait4SendIndex - 1] = (byte) aDataLen;
			}
		} else {
			// A frame over 255 bytes can only be the implicit last slice, because its length does
			// not fit a header byte.
			if (aDataLen <= MAX_AUDIO_DATA_LEN) {
				if (dataWait4SendCount != 0) {
					if (dataWait4SendCount < 0) {
						// 收包前面的fullAudio
						sendAudioPacket(dataWait4Send, dataWait4SendLen,
								maxWait4SendIndex, (byte) 0);
					} else {
						// If the large frame fits together with the buffered slices, all of them
						// go out in one packet and nothing is held.
						if (dataWait4SendLen + aDataLen <= PREFER_PACKET_LEN_LIMIT) {
							System.arraycopy(audioData, 0, dataWait4Send,
									maxWait4SendIndex + dataWait4SendLen,
									aDataLen);
							sendAudioPacket(dataWait4Send, dataWait4SendLen
									+ dataWait4SendCount + aDataLen,
									maxWait4SendIndex - dataWait4SendCount,
									dataWait4SendCount);
							// 直接发包
							dataWait4SendCount = 0;
							dataWait4SendLen = 0;
							return;
						}

						// 收包前面的audio
						dataWait4SendCount--;
						sendAudioPacket(dataWait4Send, dataWait4SendLen
								+ dataWait4SendCount, maxWait4SendIndex
								- dataWait4SendCount, dataWait4SendCount);
					}
				}

				System.arraycopy(audioData, 0, dataWait4Send,
						maxWait4SendIndex, aDataLen);
				// The large frame is held alone until the next call flushes it.
				dataWait4SendCount = -1;
				dataWait4SendLen = aDataLen;
			} else {
				// Frames over 768 bytes are reported and dropped.
				client.sendReport("audio data too long: " + aDataLen);
				return;
			}
		}
	}

	/**
	 * A failed resend is not retried here.
	 */
	private void resendPackage(AudioPacket ap) {
		if (ap != null) {
			ap.setLiveId(client.getLiveId());
			try {
				client.getMsgSender().send(ap);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Ids no longer in sentMap are skipped silently; the 1 ms pause spaces out a batch of resends.
	 */
	public void requestPackage(PacketReq req) {
		short[] pIds = req.getPacketIds();
		if (pIds != null) {
			int len = pIds.length;
			for (int i = 0; i < len; i++) {
				resendPackage(sentMap.get(pIds[i]));
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
			}
		} else {
			resendPackage(sentMap.get(req.getPacketId()));
		}
	}
	
	/**
	 * Bookkeeping for one missing id; tried and retryTime are set once a request for it has been
	 * sent.
	 */
	private class Expected {
		protected long timestamp;
		protected long retryTime;
		protected boolean tried;

		public Expected(long aT) {
			timestamp = aT;
		}

		public void setTried(long aT) {
			tried = true;
			retryTime = aT;
		}
	}

	/**
	 * Orders ids in wrap-aware sending order: comparing 2 with 2040 gives 2038, so 2 sorts after
	 * 2040. Equal ids compare as 0, so a TreeSet keeps only one of them.
	 */
	private class AudioComparator implements Comparator<AudioPacket> {
		@Override
		public int compare(AudioPacket aP1, AudioPacket aP2) {
			int pId1 = aP1.getPacketId();
			int pId2 = aP2.getPacketId();
			int diff = pId1 - pId2;
			if (diff >= 0) {
				if (diff < HALF_PACKET_ID) {
					return diff;
				} else {
					return -diff;
				}
			} else {
				diff = -diff;
				if (diff < HALF_PACKET_ID) {
					return -diff;
				} else {
					return diff;
				}
			}
		}
	}

	/**
	 * Runs a pass every runInterval ms until workStat drops to 0 or below, then sets it to -1 for
	 * wait4Stop; an exception ends only the current pass.
	 */
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		int runCount = 0;
		// At most 12 ids go into one PacketReq.
		int maxExpected2Request = 12;
		List<Short> expectedList = new ArrayList<Short>(maxExpected2Request);
		int extendReadySizeGap = 0;
		int countPrintlOstPacket = 0;

		long t;
		while (workStat > 0) {
			try {
				t = System.currentTimeMillis();

				int size1 = expectedMap.size();
				if (size1 > 0) {
					Set<Map.Entry<Short, Expected>> entrys = expectedMap.entrySet();
					int count = 0;
					Map.Entry<Short, Expected> entry;
					expectedList.clear();
					for (Iterator<Map.Entry<Short, Expected>> it = entrys
							.iterator(); it.hasNext();) {
						entry = it.next();
						Expected expected = entry.getValue();
						int diffT = (int) (t - expected.timestamp);
						// A tried id is re-requested only after requestPacketInterval, dropped
						// once older than expectedTimeout, and skipped while older than
						// expectedOver; with the initial expectedOver of -900 every age is
						// skipped, so retries start only after it is raised to 760.
						if (expected.tried) {
							if (t - expected.retryTime < requestPacketInterval) {
								continue;
							}

							if (diffT >= expectedTimeout) {
								expectedMap.remove(entry.getKey());
								continue;
							}

							if (diffT > expectedOver) {
								continue;
							}

							expected.retryTime = t;
							expectedList.add(entry.getKey());
							if (++count >= maxExpected2Request) {
								break;
							}
						} else {
							// An untried id is first requested once it has been missing for
							// expectedDo ms, which is 200 after init.
							if (diffT < expectedDo) {
								continue;
							}

							expected.setTried(t);
							expectedList.add(entry.getKey());
							if (++count >= maxExpected2Request) {
								break;
							}
						}
					}

					if (expectedList.size() > 0) {
						PacketReq req = new PacketReq();
						req.setLiveId(client.getLiveId());
						req.setPacketList(expectedList);
						client.getMsgSender().send(req);
					}
				}

				runCount++;
				// Every fourth pass, about 192 ms at the 48 ms interval, releases received packets
				// for playback.
				if (runCount % 4 == 0) {
					countPrintlOstPacket++;
					t = System.currentTimeMillis();
					Enumeration<AudioPacket> aps = receivedMap.elements();
					AudioPacket ap;
					TreeSet<AudioPacket> playList = new TreeSet<AudioPacket>(
							comparator);
					short old = donePid;
					int countLostPacket = 0;
					short pId;
					while (aps.hasMoreElements()) {
						ap = aps.nextElement();
						// Only packets held longer than expectedTimeout are released, which gives
						// late or resent packets time to arrive; those not newer than donePid are
						// discarded.
						if (t - ap.getTimestamp() > expectedTimeout) {
							pId = ap.getPacketId();
							receivedMap.remove(pId);
							if (old > 0) {
								if (pId > old) {
									if (pId - old < HALF_PACKET_ID) {
										playList.add(ap);
									}
								} else {
									if (old - pId > HALF_PACKET_ID) {
										playList.add(ap);
									}
								}
							} else {
								playList.add(ap);
							}
						}
					}

					if (playList.size() > 0) {
						int expectedSize = 1;
						short first = playList.first().getPacketId();
						short lastOne = playList.last().getPacketId();
						// If the batch starts past donePid+1, first moves back to donePid so the
						// gap is counted and its slots are cleared; 2046 followed by 1 is no gap.
						if (old > 0) {
							if (first - 1 > old
									&& first - old < HALF_PACKET_ID) {
								countLostPacket = first - old - 1;
								first = old;
							} else if (first < old
									&& old - first > HALF_PACKET_ID) {
								if (!(MAX_PACKET_ID == old && 1 == first)) {
									countLostPacket = MAX_PACKET_ID - old
											+ first - 1;
									first = old;
								}
							}
						}

						// Every id between first and lastOne is pulled from receivedMap even if it
						// is not yet due, and ids still missing stop being awaited; a wrapped
						// batch from 2040 to 5 scans 2041 to 2046 and 1 to 4, giving an
						// expectedSize of 12.
						if (first < lastOne) {
							for (int i = first + 1; i < lastOne; i++) {
								ap = receivedMap.remove((short) i);
								if (ap != null) {
									playList.add(ap);
								} else {
									expectedMap.remove((short) i);
								}
							}
							expectedSize = lastOne - first + 1;
						} else if (first > lastOne) {
							for (short i = (short) (first + 1); i <= MAX_PACKET_ID; i++) {
								ap = receivedMap.remove(i);
								if (ap != null) {
									playList.add(ap);
								} else {
									expectedMap.remove(i);
								}
							}
							for (short i = (short) 1; i < lastOne; i++) {
								ap = receivedMap.remove(i);
								if (ap != null) {
									playList.add(ap);
								} else {
									expectedMap.remove(i);
								}
							}
							expectedSize = MAX_PACKET_ID - first + 1
									+ lastOne;
						}

						size1 = playList.size();
						countLostPacket += expectedSize - size1;
						Iterator<AudioPacket> it = playList.iterator();
						while (it.hasNext()) {
							playDriver.putAudioPacket(it.next());
						}

						donePid = lastOne;

						// After more than 10 release passes, a batch that lost over 2 packets
						// switches the timing once, from its initial values to expectedTimeout
						// 1200 and expectedOver 760, which enables retries.
						if (10 < countPrintlOstPacket) {
							if (countLostPacket > 2
									&& expectedOver < 0
									&& expectedTimeout < 1000) {
								expectedTimeout = 1200;
								expectedOver = 760;
								extendReadySizeGap = 10;
							}
							countLostPacket = 0;
							countPrintlOstPacket = 0;
						}

						// Small batches grow the driver's ready size by 10 at most every other
						// pass; a batch of over 8 packets sets a longer cooldown, so 12 packets
						// give 4 passes.
						if (3 > size1) {
							if (extendReadySizeGap <= 0) {
								playDriver.extendReadySize(10);
								extendReadySizeGap = 1;
							} else {
								extendReadySizeGap--;
							}
						} else if (8 < size1) {
							extendReadySizeGap = size1 / 3;
						}
					} else {
						// When no packet is due, the ready size grows by 15 at most every fourth
						// pass.
						if (playDriver != null) {
							if (extendReadySizeGap <= 0) {
								playDriver.extendReadySize(15);
								extendReadySizeGap = 3;
							} else {
								extendReadySizeGap--;
							}
						}
					}

					// Every eighth pass drops sent packets older than packetTimeout.
					if (runCount % 8 == 0) {
						aps = sentMap.elements();
						t = System.currentTimeMillis();
						while (aps.hasMoreElements()) {
							ap = aps.nextElement();
							if (t - ap.getTimestamp() > packetTimeout) {
								sentMap.remove(ap.getPacketId());
							}
						}
					}
				}
				Thread.sleep(runInterval);
			} catch (Exception e) {
			}
		}

		workStat = -1;
	}

	public byte getWorkStat() {
		return workStat;
	}

	public void setWorkStat(byte workStat) {
		this.workStat = workStat;
	}

	/**
	 * Polls up to 30 times at 100 ms intervals; without a driver it returns true at once.
	 */
	public boolean wait4Stop() {
		boolean stoped = true;
		if (playDriver != null) {
			for (int i = 0; i < 30; i++) {
				if (workStat < 0 && playDriver.getWorkStat() < 0) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

			stoped = (workStat < 0 && playDriver.getWorkStat() < 0);
		}
		return stoped;
	}

	/**
	 * Flushes batched small slices before stopping; setting workStat to 0 ends the run loop at its
	 * next check.
	 */
	public void toStop() {
		if (dataWait4SendCount > 0) {
			dataWait4SendCount--;
			sendAudioPacket(dataWait4Send, dataWait4SendLen
					+ dataWait4SendCount, maxWait4SendIndex
					- dataWait4SendCount, dataWait4SendCount);
		}

		if (playDriver != null) {
			playDriver.stopDriver();
		}
		workStat = 0;
	}

	/**
	 * Timing values and a positive workStat must be set before start, or run would exit at once;
	 * starting the same Thread twice throws.
	 */
	public void init() {
		runInterval = 48;
		packetTimeout = 1500;
		expectedDo = 200;
		requestPacketInterval = 300;
		expectedTimeout = 700;
		expectedOver = -900;
		super.setName("PacketMgrTh");
		workStat = 1;
		super.start();
	}

	public void pauseLive() {
		if (playDriver != null) {
			playDriver.pauseLive();
		}
	}

	public void resumeLive() {
		if (playDriver != null) {
			playDriver.resumeLive();
		}
	}
}
