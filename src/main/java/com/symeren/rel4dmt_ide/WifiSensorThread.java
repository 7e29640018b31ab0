/*
 * Runs one connection to a sensor device. It reads ISO-8859-1 text lines from the socket and cuts
 * them into packets that run from '!' to '@'. Each packet is split on commas. An ID packet sets
 * the device name, type and buffer sizes, then requests data with "!,DS,@". Data packets are
 * acknowledged, parsed as hex into DBuf under DLock and appended to a text file. Another caller
 * reads DBuf through pumpData. Writes are serialized by sendLock and spaced in time. The thread
 * ends when its WifiThreads entry no longer maps to it, the peer closes, quit() is called or an
 * error occurs, and it then removes itself from the map.
 */
package com.symeren.rel4dmt_ide;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Set;

class WifiSensorThread extends Thread {

	/**
	 * Shared by all instances and incremented under the WifiThreads lock in the constructor, so
	 * each thread gets a distinct UniqueId, which is used as its log tag.
	 */
	private static int UniqueIdGenerator = 0;
	int UniqueId;

	/**
	 * Minimum gap in ms between two socket writes; sendSafe also sleeps this long after writing.
	 */
	private static final long sendSafeDelay = 100;
	private static final long sendMinDelay = 50;

	static final String ExtDirName = "MOTION3";
	
    // Possible cause: java.lang.StringIndexOutOfBoundsException
	// 이 함수에서 예외가 발생한다면 통신선로 불량 가능성이 높다.
	static boolean isChksum(String str) {
		// The two checksum characters sit at length-4 and length-3, and only the characters before
		// them are summed; the last two characters are neither summed nor compared.
		int sumpos = str.length()-4;
		int sum = calcChksum(str, 0, sumpos);
		// sum is in 0..255, so hi and lo are each one hex digit.
		int hi = sum>>>4;
		int lo = sum&15;

		// 16진 숫자 두개를 만든다. 대문자 사용.
		char hich = (char) ((hi < 10 ? '0' : 'A' - 10)+hi);
		// Example: sum 167 gives hi=10 and lo=7, so the expected characters are 'A' and '7'.
		char loch = (char) ((lo < 10 ? '0' : 'A' - 10)+lo);

		return (str.charAt(sumpos+0) == hich && str.charAt(sumpos+1) == loch);
	}
	
	static boolean isPacketSizeOk(int size) {
		switch (size) {
		case 6:
		case 16:
		case 20:
		case 25:
		case 27:
		case 512:
			return true;
		}
		return false;
	}

	// 체크섬은 2의 보수 적용. 하위 1바이트만 남김.
	static int calcChksum(String str, int pos, int len) {
		int sum = 0;
		for (int i=0; i<len; i++)
			sum += str.charAt(pos+i);
		sum = (~sum + 1)&255;
		return sum;
	}

	///////////////////////////////////////////////////////////////////////////
	// 인스턴스 생성 및 초기화
	///////////////////////////////////////////////////////////////////////////
	private MainActivity mActivity;

	private Socket sock;
	private OutputStream out;
	/**
	 * Assigned in run(); send and sendSafe write through it, so they need run() to have started.
	 */
	private BufferedWriter bw;
	private InputStream in;
	private BufferedReader br;

	String soAddr;
	int soPort;
	String GetAddrAndPort() {
		return "("+soAddr+":"+soPort+")";		
	}
	String GetSimpleName() {
		return name;		
	}
	String GetComplexName() {
		return name+GetAddrAndPort();		
	}

	/**
	 * Until an ID packet arrives, the name is "_address_port_".
	 */
	public WifiSensorThread(MainActivity _Activity, Socket sock) {
		super();
		mActivity = _Activity;
		synchronized(mActivity.WifiThreads) {
			this.UniqueId = UniqueIdGenerator++;
			this.sock = sock;
			InetAddress inetaddr = sock.getInetAddress();
			soAddr = inetaddr.getHostAddress();
			soPort = sock.getPort();
			name = "_"+soAddr+"_"+sock.getPort()+"_";
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// 쓰레드 통신용 변수
	///////////////////////////////////////////////////////////////////////////

	short[] DBuf;
	/**
	 * DLen is the count of values written to DBuf, DPos is the read position used by pumpDataEx,
	 * and DCut is how many of the newest values survive a trim. Min/MaxNumValues are set per
	 * device type.
	 */
	int DCut, DLen, DPos, MinNumValues, MaxNumValues;
	final Object DLock = new Object();

	private Object sendLock = new Object();
	int NumProcessedDataPackets,NumDataInRecentPacket;
	long RecentDataMs; int NumReAcksAfterData;
	
	/**
	 * Time up to which pumping has been accounted for; 0 until the first pump.
	 */
	private long PumpMs; // 데이터 송출 시점 기준
	private long sendTick;

	/**
	 * Copies PktSize values starting at DPos into TBuf. While at least PktDelay ms have passed
	 * since PumpMs and two packets' worth remain, it skips one packet and adds PktDelay to PumpMs.
	 * Example: PktDelay 90, PktSize 9, PumpMs 1000, now 1200, 30 values left: it skips to 21 left
	 * (PumpMs 1090), then to 12 left (1180), then stops because 20<90. DPos never moves otherwise,
	 * so calls within one delay return the same values. DBuf must exist, which happens after an ID
	 * packet.
	 */
	void pumpDataEx(short[] TBuf, int TPos, int PktSize, long PktDelay) {
		long CurrMs;
		synchronized (DLock) {
			CurrMs = System.currentTimeMillis();

			if (PumpMs != 0) {
				// 적절히 잘 시간을 2배수로 땜빵 복제
				while (true) {
					// 만약 시간이 x+n배수만큼 경과되었다면,
					if (CurrMs - PumpMs >= PktDelay) {
						// 복제할 데이터가 x*2 개 만큼 있다면,
						if (DLen - DPos >= PktSize*2) {
							// 복제한다.
							PumpMs += PktDelay;
							DPos += PktSize;
						} else {
							// 현재 시간값으로 세팅함으로써 복제를 그만둔다.
							PumpMs = CurrMs;
							break;
						}
					} else {
						break;
					}
				}
			} else {
				// pumpData 함수 최초 호출 시점 기준
				PumpMs = CurrMs;
			}

			// 데이터를 PktSize개 만큼 전부 출력된다.
			for (int i=0; i<PktSize; i++) {
				TBuf[TPos+i] = DBuf[DPos+i];
			}
		}
	}
	/**
	 * 90 ms.
	 */
	final static long pumpSafeDelay = 100-10;
	void pumpData(short[] TBuf, int TPos) {
		pumpDataEx(TBuf, TPos, MinNumValues, pumpSafeDelay);
	}

	/**
	 * Waits until sendSafeDelay has passed since the last write, then writes. It then sleeps
	 * another sendSafeDelay while still holding sendLock, so other senders wait at least that long
	 * too.
	 */
	void sendSafe(String msg) throws Exception{
		long CurrMs;
		synchronized (sendLock) {
			CurrMs = System.currentTimeMillis();
			if (sendTick != 0 && CurrMs - sendTick < sendSafeDelay) {
				long diff = sendSafeDelay - (CurrMs - sendTick);
				Thread.sleep( diff);
			}
			synchronized (mActivity.WifiThreads) {
				bw.write(msg, 0, msg.length());
				bw.flush();
				sendTick = System.currentTimeMillis();
			}
			Thread.sleep(sendSafeDelay);
		}
	}
	/**
	 * Same as sendSafe, but with the shorter sendMinDelay gap and no sleep after writing.
	 */
	void send(String msg) throws Exception{
		long CurrMs;
		synchronized (sendLock) {
			CurrMs = System.currentTimeMillis();
			if (sendTick != 0 && CurrMs - sendTick < sendMinDelay) {
				long diff = sendMinDelay - (CurrMs - sendTick);
				Thread.sleep( diff);
			}
			synchronized (mActivity.WifiThreads) {
				bw.write(msg, 0, msg.length());
				bw.flush();
				sendTick = System.currentTimeMillis();
			}
			// sendMinDelay에는 전송 후 sleep 안함.
		}
	}
	void sendAck(boolean Ok) throws Exception{
		if (Ok) {
			send("!,OK,@");
		} else {
			send("!,NO,@");
		}
	}
	
	/**
	 * MatchingNamePrefixes[i] and MatchingDataHeads[i] belong to the device type with TYPE_
	 * constant i.
	 */
	private static final String[] MatchingNamePrefixes = { "SKM_MOT_", "SKM_EMG_", "SKM_PUS_", "SKM_PUL_", "SKM_TRC_" };
	private static final String[] MatchingDataHeads = {"MD", "ED", "HD", "LD", "TD"};
	static final int TYPE_MOT=0,TYPE_EMG=1,TYPE_PUS=2,TYPE_PUL=3,TYPE_TRC=4;
	static final int TYPE_NUL=-1;

	String name = "000_000_0000";
	/**
	 * Set from the name prefix when an ID packet arrives.
	 */
	int type = TYPE_NUL;
	int udid = -1;
	/**
	 * Overwritten with token 2 of each non-ack packet.
	 */
	int batt = 10;

	String getDataPathEx(String Prefix, String Suffix, String Ext) {
		if (Prefix == null) {
			Prefix = "";
		}
		if (Suffix == null) {
			Suffix = "";
		}
		if (Ext == null) {
			Ext = ".txt";
		}

		// Example: name "SKM_MOT_01" with defaults gives <external
		// storage>/MOTION3/SKM_MOT_01.txt.
		return Environment.getExternalStorageDirectory() + "/"+ExtDirName
			+"/"+Prefix + name + Suffix+Ext;
	}


	String getDataPath()  {
		return getDataPathEx(null,null, null);
	}

	File getDataFileEx(boolean CreateIfNotExist, String Prefix, String Suffix, String Ext) throws Exception{
		File file = new File(getDataPathEx(Prefix, Suffix, Ext));
		// name comes from the device's ID packet, so the resolved path is checked to stay under
		// the data directory.
		if (!isInsideDataDir(file)) {
			throw new RuntimeException(name+": 잘못된 데이터 파일 경로: "+file.getPath());
		}

		if (CreateIfNotExist && !file.exists()) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		return file;
	}

	File getDataFile(boolean CreateIfNotExist) throws Exception {
		return getDataFileEx(CreateIfNotExist, null, null, null);
	}

	private static boolean isInsideDataDir(File file) throws Exception {
		String base = new File(Environment.getExternalStorageDirectory(), ExtDirName).getCanonicalPath();
		String target = file.getCanonicalPath();
		// The separator is appended so a sibling such as MOTION3X does not pass the prefix test.
		return target.startsWith(base + File.separator);
	}

	/**
	 * On overflow, copies the newest DCut values to the start of a new array of the same size and
	 * shifts DPos back by the dropped count, clamping it at 0. Example: length 9000, DLen 8995,
	 * DCut 1800, so values 7195..8994 move to 0..1799 and DLen becomes 1800. Callers hold DLock.
	 */
	void EnsureDataCapacity(int NumElements) {
		if (DLen + NumElements > DBuf.length) {
			// 만약 꽉 찼다면, 엄청 오래된 값은 날리고, 가장 최신의 값 일부만 남겨둔다.
			int _DLen = DLen;
			short[] _DBuf = new short[DBuf.length];
			System.arraycopy(DBuf, DLen - DCut, _DBuf, 0, DCut);
			DBuf = _DBuf;
			DPos -= (DLen - DCut); if (DPos < 0) DPos=0;
			DLen = DCut;
			Log(name + ": 데이터 버퍼 자르기 (" + _DLen + " to " + DLen + ")", false);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Util
	///////////////////////////////////////////////////////////////////////////
	
	boolean IsDataRunning = false;
	/**
	 * Set after a CP request; the next OK/NO reply clears it and restarts data if data was
	 * stopped.
	 */
	boolean IsMotionCalibrating = false;
	static boolean ShouldStopMotionWhileCalibrating = true;
	void Motion_Calibrate() throws Exception {
		if (IsDataRunning && ShouldStopMotionWhileCalibrating) {
			sendSafe("!,DE,@");
			IsDataRunning = false;
		}
		sendSafe("!,CP,@");
		// 자세 보정 종료 직후 데이터 수신 재시작을 위한 준비.
		IsMotionCalibrating = true;
		Log(name+": 보정 시작", true);
	}
	
	void Log(String Msg, boolean WithToast) {
		// Every message goes to logcat at error level; a toast is additionally posted to the UI
		// thread when WithToast is set.
		Log.e("wifi("+this.UniqueId+")", Msg);
		if (WithToast) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(mActivity.getApplicationContext(), Msg, Toast.LENGTH_SHORT).show();
				}});
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// 쓰레드 실행 루프
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void run() {
		try {
			String RawString = "";
			Log(GetAddrAndPort()+" 연결됨", true);

			synchronized(mActivity.WifiThreads) {
				in = sock.getInputStream();
				out = sock.getOutputStream();
				// ISO-8859-1 maps each byte to one char, so character codes equal byte values.
				br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
				bw = new BufferedWriter(new OutputStreamWriter(out, "ISO-8859-1"));
			}
			readLoop:
			while (true) {
				// quit() clears loop.
				if (!loop) break;
				boolean IsThread;
				synchronized(mActivity.WifiThreads) {
					// The thread exits if its map entry was removed or replaced, e.g. by
					// duplicate-name removal or server shutdown.
					IsThread = mActivity.WifiThreads.get(sock) == this;
				}
				if (!IsThread) {
					throw new RuntimeException(name+": 폐기된 쓰레드!");
				}
				try {
					// Blocks until the socket timeout set by the server fires.
					String line = br.readLine();
					// 상대방이 연결을 닫음
					if (line == null) break;
					RawString += line;
				} catch (SocketTimeoutException ste) {
					// 데이터 받고 있는 중일 경우에만 재전송요청한다.
					if (IsDataRunning) {
						// 마지막 데이터 수신 받고 1초 지났으면, 재전송요청.
						if (RecentDataMs != 0 && System.currentTimeMillis() - RecentDataMs >= 1000) {
							// 1연속 데이터 수신 없음엔 최대 1회 재전송요청.
							if (NumReAcksAfterData < 1) {
								NumReAcksAfterData++;
								String msg = name+": 데이터 수신 없음, ACK 재전송";
								Log(msg, true);
								sendAck(true);
							}
						}
					}
					continue;
				}

				// Drops text before '!', waits for '@', cuts out one packet and keeps the rest for
				// the next pass.
				while (RawString.length() > 0) {
					int iBeg = RawString.indexOf('!');
					if (iBeg >= 0) {
						if (iBeg > 0) {
							RawString = RawString.substring(iBeg);
						}

						// '@'가 아직 도착하지 않았으면 다음 줄을 더 읽는다.
						int iEnd = RawString.indexOf('@');
						// The partial packet stays in RawString and the next line is appended to
						// it.
						if (iEnd < 0) continue readLoop;

						String packet = RawString;
						if (iEnd+1 != packet.length()) {
							packet = packet.substring(0, iEnd+1);
							RawString = RawString.substring(iEnd+1);
						}
						else {
							RawString = "";
						}

						if (packet.equals("!,OK,@") || packet.equals("!,NO,@")) {
							Log(name+": 응답형패킷 수신 ["+packet.substring(2, 4)+"]", true);
							if (IsMotionCalibrating) {
								IsMotionCalibrating = false;
								// 보정 요청에 대한 응답을 받으면 데이터 수신을 재시작한다.
								if (ShouldStopMotionWhileCalibrating) {
									send("!,DS,@");
									IsDataRunning = true;
									Log(name+": 수신 시작", true);
								}
							}
							continue;
						}

						// Tokens are "!", head, battery (decimal), the values, then two trailing
						// tokens. So "!,MD,9,v1..v9,x,@" has 14 tokens and 9 values.
						String[] tokens = packet.split("\\,");
						String head = "--";
						if (tokens.length > 1) {
							head = tokens[1];
						}
						Log(name+": "+head+": 분석중", false);

						if (tokens.length < 6) {
							throw new RuntimeException(
									name+": "+head+
									": 패러미터 부족"+
									" (6개 이상이어야): "+packet);
						}

						String batt = tokens[2];
						String data0 = tokens[3];
						int NumValues = tokens.length-5;

						// A non-decimal battery token throws, and the catch block below ends the
						// thread.
						this.batt = Integer.parseInt(batt, 10);

						if ("ID".equals(head)) {
							/////////////////////////////////////////////////////////////////////////////////
							// 1-1. ID 수신 ACK
							/////////////////////////////////////////////////////////////////////////////////
							Log(name+": ID: "+data0, true);
							sendAck(true);
								
							synchronized(mActivity.WifiThreads) {
								this.name = data0;
								// 이름의 접두어 뒤 부분을 16진수로 해석해 UDID로 사용.
								udid = Integer.parseInt(this.name.substring(8), 16);

								// If no prefix matches, type keeps its previous value; from
								// TYPE_NUL that reaches the default case and throws.
								for (int i=0; i<MatchingNamePrefixes.length; i++)
									if (this.name.startsWith(MatchingNamePrefixes[i])) {
										this.type = i;
										break;
									}
								
								switch (this.type) {
								case TYPE_MOT:
									MinNumValues = 9;
									MaxNumValues = MinNumValues*10;
									break;
								case TYPE_EMG:
									MinNumValues = 1;
									MaxNumValues = 200;
									break;
								case TYPE_PUS:
									MinNumValues = 1;
									MaxNumValues = MinNumValues*10;
									break;
								case TYPE_PUL:
									MinNumValues = 1;
									MaxNumValues = MinNumValues*10;
									break;
								case TYPE_TRC:
									MinNumValues = 2;
									MaxNumValues = MinNumValues*10;
									break;
								default:
									throw new RuntimeException(name+": "+head+": 알 수 없는 ID: "+data0);
								}

								Socket Key;
								// 중복 접속 방어 가능
								Set<Socket> Keys = mActivity.WifiThreads.keySet();
								for (Iterator<Socket> it = Keys.iterator(); it.hasNext(); ) {
									Key = it.next();
									WifiSensorThread t = mActivity.WifiThreads.get(Key);
									if (t == this) continue;
									if (name.equals(t.name)) {
										Log(name+": 중복 쓰레드 삭제: "+t.GetComplexName(), true);
										mActivity.WifiThreads.remove(Key);
									}
								}
							}

							if (this.type != TYPE_NUL) {
								synchronized (DLock) {
									// Example: a motion device has MaxNumValues 90, giving a
									// 9000-short buffer that trims to its newest 1800 values.
									int AllocNumValues = Math.max(1, MaxNumValues);
									DBuf = new short[AllocNumValues*100];
									// 만약 꽉 찼다면, 엄청 오래된 값은 날리고, 가장 최신의 값 일부만 남겨둔다.
									DCut = AllocNumValues * 20;
									DLen = 0;
									DPos = 0;
								}

								// Log에 정상적인 ID가 찍힌 후에 데이터 송출을 요청하도록 대기.
						        Thread.sleep(500);

								send("!,DS,@");
								IsDataRunning = true;
							}
						} else {
							/////////////////////////////////////////////////////////////////////////////////
							// 2-1. 데이터 수신 ACK (응답형)
							/////////////////////////////////////////////////////////////////////////////////
							if (mActivity.statePaused) {
								continue;
							}

							// The head must be the data head that matches this device's type.
							if (this.type != TYPE_NUL && MatchingDataHeads[this.type].equals(head)) {

								if (NumValues < this.MinNumValues) {
									throw new RuntimeException(
											name+": "+head+
											": 데이터 개수 부족"+
											" ("+NumValues+"/"+this.MinNumValues+")");
								}

								sendAck(true);

								if (NumValues > 0) {
									File file = getDataFile(true);
									if (!file.exists()) {
										file.createNewFile();
									}
	
									BufferedWriter fbw = new BufferedWriter(
											new FileWriter(file, true));
									try {
									// 로우레벨 처리 (스레드간 커뮤니케이션)
									synchronized (DLock) {
										EnsureDataCapacity(NumValues);
										for (int i=0; i<NumValues; i++) {
											// ACK 데이터 일부의 음수값 정정하기 위한 부분.
											String Str = tokens[3+i];
											// Parsed as hex and narrowed to 16 bits: "FFF6" is
											// 65526, stored as -10.
											DBuf[DLen++] = (short) Integer.parseInt(Str, 16);
											// Each packet becomes one space-separated line in the
											// file.
											if (i != 0) fbw.write(" ");
											fbw.write(tokens[3+i]);
										}
										NumDataInRecentPacket = NumValues;
									}
									fbw.newLine();
									} finally {
										fbw.close();
									}
								}

								NumProcessedDataPackets++;
								RecentDataMs = System.currentTimeMillis();
								NumReAcksAfterData = 0;
								if (NumProcessedDataPackets % 20 == 0) {
									String msg = name+": "+NumProcessedDataPackets+" 데이터패킷 처리";
									Log(msg, true);
								}
							} else {
								Log(name+": 이상한 패킷: " + packet, true);
							}
						}
					} else {
						// 패킷 시작 문자가 없으면 버린다.
						RawString = "";
					}
				}
			}
		} catch (InterruptedIOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			String ECls = e.getClass().getSimpleName();
			String EMsg = e.getMessage();
			boolean EMsgExists = EMsg != null && EMsg.length() > 0;
			String msg;
			// Messages thrown by this method already start with name and are shown unchanged.
			if (e instanceof RuntimeException && EMsgExists && EMsg.startsWith(name)) {
				msg = EMsg;
			} else if (EMsgExists) {
				msg = name+": 오류: "+ECls+"\r\n메시지: "+EMsg;
			} else {
				msg = name+": 오류: "+ECls;
			}
			Log(msg, true);
			TLog.logException(e);
		} finally {
			// Runs on every exit path, including the break when the peer closes.
			Log(name+": 끊김 "+GetAddrAndPort(), true);
			synchronized(mActivity.WifiThreads) {
				mActivity.WifiThreads.remove(sock);
			}
			Utils.ForceClose(br);
			br = null;
			Utils.ForceClose(bw);
			bw = null;
			Utils.ForceClose(sock);
			sock = null;
		}
    }

	private boolean loop = true;
	/**
	 * Closing the socket unblocks a pending readLine in run().
	 */
	public synchronized void quit() {
        loop = false;
		Socket _sock = sock;
		sock = null;
		Utils.ForceClose(_sock);
    }
}
