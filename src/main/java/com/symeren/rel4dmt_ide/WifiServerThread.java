/*
 * Listens on a TCP port and starts one WifiSensorThread per accepted socket, registering it in
 * WifiThreads before starting it. The 3 s accept timeout lets the loop recheck loop, and quit()
 * stops the sensor threads one by one.
 */
package com.symeren.rel4dmt_ide;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

class WifiServerThread extends Thread {
	private int ServerPort;
	private Handler mHandler;
	private MainActivity mActivity;
	private ServerSocket server;

	public WifiServerThread(final MainActivity _Activity, int port) throws IOException {
		super();
		mActivity = _Activity;
		mHandler = mActivity.mHandler;
		synchronized(mActivity.WifiThreads) {
			ServerPort = port;
			server = new ServerSocket(ServerPort);
			server.setSoTimeout(3000);
			mActivity.WifiThreads.clear();
			loop = true;
		}
	}

	@Override
	public void run() {
		Toaster.Show(mActivity, mHandler, "서버 시작, 포트="+ServerPort, false);
		while (loop) {
			try {
				Socket sock = server.accept();
				sock.setSoTimeout(3000);
				WifiSensorThread thread = new WifiSensorThread(mActivity, sock);
				synchronized(mActivity.WifiThreads) {
					// Put before start() so the sensor thread's own membership check passes.
					mActivity.WifiThreads.put(sock, thread);
				}
				thread.start();
			} catch (InterruptedIOException es) {
				// doNothing
			} catch (IOException e1) {
				TLog.logException(e1);
				break;
			}
		}
		synchronized(mActivity.WifiThreads) {
			Utils.ForceClose(server);
			server = null;
			mActivity.WifiThreads.clear();
		}
		Toaster.Show(mActivity, mHandler, "서버 종료", false);
	}

	private Boolean loop;
	/**
	 * Removes one entry under the lock, then stops that thread outside the lock, waiting one
	 * second if it is still alive.
	 */
	public void quit() {
		loop = false;
		while (true) {
			WifiSensorThread t;
			synchronized(mActivity.WifiThreads) {
				int NumThreads = mActivity.WifiThreads.size();
				if (NumThreads == 0) break;
				Socket sock = mActivity.WifiThreads.keySet().iterator().next();
				t = mActivity.WifiThreads.remove(sock);
			}
			t.quit();
	        t.interrupt();
	        if (t.isAlive()) SystemClock.sleep(1000);
		}

		synchronized(mActivity.WifiThreads) {
			if (server != null) {
				ServerSocket _server = server;
				server = null;
				Utils.ForceClose(_server);
			}
		}
    }
}
