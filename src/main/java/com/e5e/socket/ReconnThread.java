/*
 * Copies uid and user from ConnectState once at start, then every 6 seconds calls Client.Connect
 * whenever socketState is false, until isRec is cleared.
 */
package com.e5e.socket;

public class ReconnThread extends Thread {
	private int interval = 6000;
	private Client client = null;
	private String uid, user;

	public void run() {
		uid = ConnectState.uid;
		user = ConnectState.user;
		client = new Client(uid, user);
		while (ConnectState.isRec) {
			try {
				if (!ConnectState.socketState) {
					client.Connect();
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
}
