/*
 * While ConnectState.isRec holds, writes a 255-byte heartbeat frame headed "0030" to the shared
 * socket every 20 seconds. A failed write calls ConnectState.Dispose if socketState is still set.
 */
package com.e5e.socket;

import java.io.IOException;
import java.io.OutputStream;

public class HbpThread extends Thread {
	private int interval=20000;
	private OutputStream opStream;

	public void run() {
		while (ConnectState.isRec) {
			try {
				// Sleeps first, so the first heartbeat goes out 20 seconds after start; an
				// interrupt is only logged.
				Thread.sleep(interval);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			if(sendHbps()){
				System.out.println("发送心跳包成功");
			}
		}
	}
	/*心跳包*/
	private boolean sendHbps() {
		boolean resBool = false;
		if (ConnectState.socket != null && ConnectState.socket.isConnected()) {
			try {
				opStream = ConnectState.socket.getOutputStream();
				opStream.write(getHeartbeatPack());
				opStream.flush();
				resBool = true;
			} catch (IOException e) {
				e.printStackTrace();
				if (ConnectState.socketState) {
					ConnectState.Dispose();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resBool;
	}
	private byte[] getHeartbeatPack() {
		byte[] buf = new byte[255];
		String head = "0030";
		byte[] headBuf = head.getBytes();
		System.arraycopy(headBuf, 0, buf, 0, headBuf.length);
		return buf;
	}
}
