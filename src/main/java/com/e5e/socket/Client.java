/*
 * Opens a TCP socket to a fixed host and port, publishes it in ConnectState, and at once sends one
 * 255-byte login packet built from the uid and user given to the constructor.
 */
package com.e5e.socket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class Client {
	private Socket socket = null;
	private String host = "push.example";
	private int port = 6780;
	private OutputStream opStream;
	private String uid="1000";
	private String user="guest";
	public Client(String uid,String user){
		this.uid=uid;
		this.user=user;
	}
	
	public void Connect() {
		try {
			socket = new Socket(host, port);
			// Publishing the socket and setting socketState makes ReconnThread stop calling
			// Connect.
			if (socket.isConnected()) {
				ConnectState.socket = socket;
				ConnectState.socketState = true;
				opStream = socket.getOutputStream();
				sendUserinfo();
			}
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void sendUserinfo() {
		try {
			if (socket != null && socket.isConnected()) {
				opStream.write(getBytesUserinfo());
				opStream.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layout: head at bytes 0-3, type at 4-7, uid from byte 8 and user from byte 68, with the rest
	 * left zero, in the default charset. A user longer than 187 bytes makes arraycopy throw, and
	 * the partly filled buffer is still returned.
	 */
	private byte[] getBytesUserinfo() {
		byte[] buf = new byte[255];
		String head = "0010";
		String type = "0010";
		try {

			byte[] headBuf = head.getBytes();
			System.arraycopy(headBuf, 0, buf, 0, headBuf.length);
			byte[] typeBuf = type.getBytes();

			System.arraycopy(typeBuf, 0, buf, 4, typeBuf.length);
			byte[] uidBuf = uid.getBytes();

			System.arraycopy(uidBuf, 0, buf, 8, uidBuf.length);
			byte[] userBuf = user.getBytes();

			System.arraycopy(userBuf, 0, buf, 68, userBuf.length);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return buf;
	}
}
