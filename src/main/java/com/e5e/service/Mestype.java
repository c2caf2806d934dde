/*
 * Integer message codes that RecThread puts in Message.what and that NotifyHandler in Wjservice
 * switches on.
 */
package com.e5e.service;

public class Mestype {
	public final static int MSG_ORDER=1;
	public final static int MSG_LOGIN=2;
	public final static int MSG_PROFIT=3;
}
