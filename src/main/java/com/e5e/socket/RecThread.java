/*
 * Polls the shared socket while ConnectState.isRec holds. It reads fixed 255-byte frames and
 * dispatches each one by its 4-character head to the Handler as a Mestype message.
 */
package com.e5e.socket;

import android.os.Handler;
import android.os.Message;

import com.e5e.service.Mestype;

import java.io.IOException;
import java.io.InputStream;

//接收服务器推送数据
public class RecThread extends Thread {
	private static final int bufSize = 255;
	private byte[] readBufs = new byte[bufSize];
	private InputStream inRead;
	private Message msg = null;
	private Handler handler;

	public RecThread(Handler handler) {
		this.handler = handler;
	}

	public void run() {
		while (ConnectState.isRec) {

			// With no socket yet, it waits 500 ms per pass until ReconnThread publishes one.
			if (ConnectState.socket != null) {
				if (ConnectState.socket.isConnected()) {
					try {
						inRead = ConnectState.socket.getInputStream();
						int reads = inRead.read(readBufs);
						if (reads > 0) {
							// Fills the rest of the frame, so the fixed offsets below read
							// complete data.
							CheckData(reads, inRead, readBufs);
							byte[] head = new byte[4];
							System.arraycopy(readBufs, 0, head, 0, 4);
							String headStr = new String(head, "UTF-8");
							if (headStr.equals("0020")) {
								byte[] urlBuf = new byte[100];
								// Bytes 64-163 hold the url; trim also strips the trailing zero
								// padding, since it removes every char up to space.
								System.arraycopy(readBufs, 64, urlBuf, 0,
										urlBuf.length);
								String url = new String(urlBuf, "UTF-8");
								url = url.trim();
								msg = handler.obtainMessage();
								msg.what = Mestype.MSG_ORDER;
								msg.obj = url;
								handler.sendMessage(msg);
							} else if (headStr.equals("0010")) {
								byte[] loginfo = new byte[2];
								// Bytes 4-5 hold a result. "20" clears isRec, which ends this loop
								// and the loops of the other two threads, and then MSG_LOGIN is
								// sent.
								System.arraycopy(readBufs, 4, loginfo, 0, 2);
								String res = new String(loginfo, "UTF-8");
								if (res.equals("20")) {
									ConnectState.isRec = false;
									msg = handler.obtainMessage();
									msg.what = Mestype.MSG_LOGIN;
									handler.sendMessage(msg);
								}
							}else if(headStr.equals("0021")){
								byte[] mBuf=new byte[191];
								// Bytes 64-254, the whole rest of the frame, hold the message
								// text.
								System.arraycopy(readBufs, 64, mBuf, 0,
										mBuf.length);
								String mes = new String(mBuf, "UTF-8");
								mes = mes.trim();
								msg=handler.obtainMessage();
								msg.what=Mestype.MSG_PROFIT;
								msg.obj=mes;
								handler.sendMessage(msg);
							}
						} else {
							// A read of -1 or 0 means the stream ended; the loop keeps running
							// while isRec stays true.
							ConnectState.Dispose();
							System.out.println("shutdown");
						}
					} catch (IOException ex) {
						ex.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads recursively until 255 bytes are in. After a first read of 100, missing is 155 and the
	 * next read lands at offset 100. If that read returns 50, the total becomes 150 and the next
	 * call reads the last 105 at offset 150.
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

}
