/*
 * Runs the push connection as a started Android service. On a start command, if no socket is up
 * and no receive loop is flagged, it sets ConnectState.isRec and starts three threads: one
 * reconnects, one reads and one sends heartbeats. The reading thread posts Mestype codes to
 * NotifyHandler, which turns them into status-bar notifications or a forced logout. The threads
 * coordinate only through ConnectState's static fields. onDestroy clears isRec, so their loops end
 * at their next check.
 */
package com.e5e.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.e5e.socket.ConnectState;
import com.e5e.socket.HbpThread;
import com.e5e.socket.RecThread;
import com.e5e.socket.ReconnThread;
import com.e5e.ydpd.NotifiUrlActivity;
import com.e5e.ydpd.R;
import com.e5e.ydpd.ShowProfit;

public class Wjservice extends Service {
	private ReconnThread reconnThr = null;
	private RecThread recThr = null;
	private HbpThread hbpThr = null;
	private NotificationManager notificationManager = null;
	/**
	 * One id serves both kinds of notification, so each new notification replaces the one already
	 * shown.
	 */
	private int NOTIFYID = 100;
	private Intent msgIntent = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ConnectState.Dispose();
		ConnectState.isRec = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Repeated start commands while the threads are running skip this block and only
			// return the restart mode.
			if (!ConnectState.socketState && !ConnectState.isRec) {
				if (notificationManager == null) {
					notificationManager = (NotificationManager) getSystemService(
							Context.NOTIFICATION_SERVICE);
				}
				// Set before the threads start, since each of their loops runs only while isRec is
				// true.
				ConnectState.isRec = true;
				msgIntent = new Intent("com.e5e.weijia.RECEIVER");
				// Created on the main thread that runs onStartCommand, so handleMessage runs there
				// and can show toasts and notifications.
				NotifyHandler notifyHandler = new NotifyHandler();
				reconnThr = new ReconnThread();
				reconnThr.start();
				recThr = new RecThread(notifyHandler);
				recThr.start();
				hbpThr = new HbpThread();
				hbpThr.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the process is killed, the system restarts the service and redelivers the last
		// intent.
		return START_REDELIVER_INTENT;
	}

	@SuppressLint("HandlerLeak")
	private class NotifyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case Mestype.MSG_ORDER:
					Notification notification = new Notification();
					notification.icon = R.drawable.weijia57;
					notification.tickerText = "您有新的订单";
					notification.when = System.currentTimeMillis();
					notification.defaults = Notification.DEFAULT_VIBRATE
							| Notification.DEFAULT_SOUND;
					notification.ledARGB = 0xFF00FF00;
					notification.ledOffMS = 0;
					// An on time of 1 ms with an off time of 0 ms keeps the LED lit instead of
					// blinking.
					notification.ledOnMS = 1;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
					Intent i = new Intent(Wjservice.this, NotifiUrlActivity.class);
					// With obj "p?id=5" and uid "7", the link becomes "p?id=5&key=7-" followed by
					// Helper.md5 of the user.
					String jumpUrl=msg.obj.toString()+"&key="+ConnectState.uid+"-"+Helper.md5(ConnectState.user);
					i.putExtra("url", jumpUrl);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and swaps
					// in the newest url.
					PendingIntent pi = PendingIntent.getActivity(
							Wjservice.this, 0, i,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(Wjservice.this, "微家订单",
							"请注意查收", pi);
					notificationManager.notify(NOTIFYID, notification);
					break;
				case Mestype.MSG_LOGIN:
					Toast.makeText(Wjservice.this, "您的帐号在另一地点登录，您已被迫下线",
							Toast.LENGTH_LONG).show();
					// RecThread has already cleared isRec; stopSelf then leads to onDestroy, which
					// disposes the shared connection.
					msgIntent.putExtra("logout", 1);
					sendBroadcast(msgIntent);
					Wjservice.this.stopSelf();
					break;
				case Mestype.MSG_PROFIT:
					showPrompt("你有新的消息", msg.obj.toString());
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Uses the same notification setup as the order case, but opens ShowProfit with the text
		 * in the "mes" extra.
		 */
		private void showPrompt(String title,String mes){
			Notification notification = new Notification();
			notification.icon = R.drawable.weijia57;
			notification.tickerText = title;
			notification.when = System.currentTimeMillis();
			notification.defaults = Notification.DEFAULT_VIBRATE
					| Notification.DEFAULT_SOUND;
			notification.ledARGB = 0xFF00FF00;
			notification.ledOffMS = 0;
			notification.ledOnMS = 1;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			Intent i = new Intent(Wjservice.this, ShowProfit.class);
			i.putExtra("mes", mes);
			PendingIntent pi = PendingIntent.getActivity(
					Wjservice.this, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(Wjservice.this, "微家提醒",
					mes, pi);
			notificationManager.notify(NOTIFYID, notification);
			
		}
	}

}
