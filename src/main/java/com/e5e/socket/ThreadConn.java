/*
 * Runs a single connection on its own thread: it connects, sends the login frame, then blocks
 * receiving frames until Dispose clears its own isRec flag. Unlike Client and RecThread, it keeps
 * its socket to itself and shares only ConnectState.socketState. It uses a different login layout
 * and handles only "0020" frames, posting their url to the handler.
 */
package com.e5e.socket;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class ThreadConn extends Thread {

	private static final String host = "192.168.1.192";
	private static final int port = 6780;
	private static final int bufSize = 255;
	private boolean isRec=true;
	private String id;
	private String user;
	private Socket clientSocket = null;
	private OutputStream opStream = null;
	private InputStream inRead = null;
	private byte[] readBufs = new byte[bufSize];
	private Handler handler = null;
	private Message msg = null;

	public ThreadConn(String id, String user, Handler handler) {
		this.id = id;
		this.user = user;
		this.handler = handler;
	}

	public void run() {
		// The result of connect is ignored. If it fails, clientSocket stays null, the next two
		// calls end in caught exceptions, and the thread finishes.
		connect();
		sendUserinfo();
		receive();
	}

	/* 连接协调服务 */
	private boolean connect() {
		boolean connRes = false;
		try {
			clientSocket = new Socket(host, port);
			if (clientSocket.isConnected()) {
				connRes = true;
				ConnectState.socketState=true;
				opStream = clientSocket.getOutputStream();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return connRes;
	}

	/* 发送用户信息给服务 */
	private void sendUserinfo() {
		try {
			if (clientSocket.isConnected()) {
				opStream.write(getBytesUserinfo());
				opStream.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 接收服务器推送数据 */
	@SuppressWarnings("unused")
	private void receive() {
		try {
			inRead = clientSocket.getInputStream();

			// Any exception leaves this loop for good; nothing here reconnects.
			while (isRec) {
				int reads = inRead.read(readBufs);
				if (reads > 0) {
					CheckData(reads, inRead, readBufs);
					byte[] head = new byte[4];
					System.arraycopy(readBufs, 0, head, 0, 4);

					String headStr = new String(head, "UTF-8");
					if (headStr.equals("0020")) {
						byte[] urlBuf = new byte[100];
						// Bytes 64-163 carry the url; msg.what is not set, so the handler gets
						// only obj.
						System.arraycopy(readBufs, 64, urlBuf, 0, urlBuf.length);
						String url = new String(urlBuf, "UTF-8");
						url = url.trim();
						msg = handler.obtainMessage();
						msg.obj = url;
						handler.sendMessage(msg);
					}
				} else {
					// End of stream closes the socket and clears isRec, which ends the loop.
					Dispose();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same recursive fill as in RecThread: each pass reads the missing tail into a temp buffer and
	 * copies it at the current count.
	 */
	private void CheckData(int recInt, InputStream client, byte[] data)
			throws IOException {
		if (recInt < bufSize) {
			int missing = bufSize - recInt;
			byte[] tempBuf = new byte[missing];
			int i = recInt + client.read(tempBuf);
			System.arraycopy(tempBuf, 0, data, bufSize - missing,
					tempBuf.length);
			CheckData(i, client, data);
		}
	}

	// byte数组发送到socket方式
	private byte[] getBytesUserinfo() {
		byte[] buf = new byte[255];
		String head = "0010";
		byte[] headBuf = head.getBytes();
		System.arraycopy(headBuf, 0, buf, 0, headBuf.length);
		byte[] uidBuf = id.getBytes();
		System.arraycopy(uidBuf, 0, buf, 4, uidBuf.length);
		byte[] userBuf = user.getBytes();
		System.arraycopy(userBuf, 0, buf, 64, userBuf.length);
		return buf;
	}

	/* 关闭连接 */
	public void Dispose() {
		if (clientSocket != null && clientSocket.isConnected()) {
			try {
				clientSocket.shutdownInput();
				clientSocket.shutdownOutput();
				clientSocket.close();
				isRec=false;
				ConnectState.socketState=false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
