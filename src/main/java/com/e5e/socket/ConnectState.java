/*
 * Static, process-wide socket and flags for the push threads. Dispose closes and drops any socket,
 * and always clears socketState, even when no socket is open.
 */
package com.e5e.socket;

import java.io.IOException;
import java.net.Socket;

//推送通道的共享状态
public class ConnectState {
	public static volatile Socket socket = null;
	public static volatile boolean socketState = false;
	public static volatile boolean isRec = false;
	public static String uid = "";
	public static String user = "";

	/* 关闭连接 */
	public static void Dispose() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Nulled even when close throws, so a repeat Dispose skips the socket.
			socket = null;
		}
		socketState = false;
	}
}
