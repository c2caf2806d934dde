/*
 * Each run starts PushServer on port 6780 and a fresh MainActivity, connects through the page's
 * onConnect, and reads the server's event queue to see what the client sent. Wjservice is built by
 * Robolectric from the intent MainActivity started, and its socket threads run for real, so
 * results posted to the main looper are polled with await. Because ConnectState is static,
 * endChannel clears it, interrupts and joins each RecThread, ReconnThread and HbpThread, then
 * closes the server.
 */
package com.e5e.ydpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.e5e.service.Wjservice;
import com.e5e.socket.ConnectState;
import com.e5e.socket.HbpThread;
import com.e5e.socket.RecThread;
import com.e5e.socket.ReconnThread;

import java.net.Socket;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import push.PushServer;

/** The push channel end to end: the page's e5eapi, Wjservice and its threads, and the stand-in push server. */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
  private static final String UID = "7";
  private static final String USER = "bob";

  private final Application app = RuntimeEnvironment.getApplication();
  private PushServer server;
  private WebView web;

  @Before
  public void startServer() throws Exception {
    // The second client in loginElsewhereLogsOutAndStops dials push.example:6780 and must reach
    // this same server.
    server = new PushServer(6780);
    server.start();
    web = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.wView);
  }

  @After
  public void endChannel() throws Exception {
    // isRec is cleared before Dispose and threads are joined for up to 5 s each, since static
    // state and live threads outlive the test instance.
    ConnectState.isRec = false;
    ConnectState.Dispose();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof ReconnThread || thread instanceof RecThread || thread instanceof HbpThread) {
        thread.interrupt();
        thread.join(5000);
      }
    }
    server.close();
  }

  /** The page connects; Robolectric runs the service with the intent MainActivity started. */
  private ServiceController<Wjservice> connect() throws Exception {
    MainActivityTest.callApi(web, "onConnect", UID, USER);
    Intent started = shadowOf(app).getNextStartedService();
    // startCommand(0, 1) delivers the start with startId 1, and the service must log in at once,
    // making login the server's first event.
    ServiceController<Wjservice> service = Robolectric.buildService(Wjservice.class, started).create().startCommand(0, 1);
    assertEquals("login " + UID + " " + USER, server.next());
    return service;
  }

  /** Runs the main looper until check gives a value. */
  private static <T> T await(Supplier<T> check) throws InterruptedException {
    // Up to 200 rounds of 50 ms, about 10 s like PushServer.next's timeout; idling the main looper
    // first runs whatever the socket threads posted to it.
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T value = check.get();
      if (value != null) {
        return value;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }

  private Notification awaitNotification() throws InterruptedException {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Order and message alerts both use notification id 100; until it is posted the lookup gives
    // null and await keeps polling.
    return await(() -> shadowOf(manager).getNotification(100));
  }

  @Test
  public void connectLogsInOnceWhileConnected() throws Exception {
    ServiceController<Wjservice> service = connect();
    // A second onConnect while connected starts no service; after Dispose, reconnecting and
    // re-running startCommand with startId 2 must still leave exactly one RecThread.
    MainActivityTest.callApi(web, "onConnect", UID, USER);
    assertNull(shadowOf(app).getNextStartedService());
    ConnectState.Dispose();
    MainActivityTest.callApi(web, "onConnect", UID, USER);
    service.startCommand(0, 2);
    assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof RecThread).count());
  }

  @Test
  public void orderPushOpensOrderPageWithKey() throws Exception {
    connect();
    // Head 0020 marks an order, whose text at offset 64 is the URL the notification opens.
    server.send(UID, "0020", "http://shop.example/order?id=9");
    Notification notification = awaitNotification();
    assertEquals("您有新的订单", notification.tickerText.toString());
    assertEquals("微家订单", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(NotifiUrlActivity.class.getName(), open.getComponent().getClassName());
    // The opened URL gains &key= with the uid, a dash and a 32-digit lowercase hex value, the
    // shape Helper.md5 returns.
    assertEquals("http://shop.example/order?id=9&key=7-9f9d51bc70ef21ca5c14f307980a29d8", open.getStringExtra("url"));
  }

  @Test
  public void messagePushOpensMessage() throws Exception {
    connect();
    // Head 0021 marks a plain message, shown as the notification text and passed to ShowProfit as
    // mes.
    server.send(UID, "0021", "收益到账 12.5 元");
    Notification notification = awaitNotification();
    assertEquals("你有新的消息", notification.tickerText.toString());
    assertEquals("微家提醒", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("收益到账 12.5 元", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(ShowProfit.class.getName(), open.getComponent().getClassName());
    assertEquals("收益到账 12.5 元", open.getStringExtra("mes"));
  }

  @Test
  public void loginElsewhereLogsOutAndStops() throws Exception {
    ServiceController<Wjservice> service = connect();
    try (Socket other = new Socket("push.example", 6780)) {
      // A second client logs in with the same uid: head 0010 and 0010 at 0, uid at 8, user at 68,
      // zero-padded to 255 bytes, so the server sends 0010 with 20 at offset 4 to the app's older
      // socket.
      other.getOutputStream().write(PushServer.put(PushServer.put(PushServer.put(new byte[255], 0, "00100010"), 8, UID), 68, USER));
      assertEquals("login " + UID + " " + USER, server.next());
      // The kick shows a toast, then loads the logout page on the main looper and stops the
      // service itself; destroy then closes the app's socket, so the kick is logged before that
      // close.
      assertEquals("您的帐号在另一地点登录，您已被迫下线", await(ShadowToast::getTextOfLatestToast));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("http://shop.example/index.php?app=app-business&act=systemlogout", shadowOf(web).getLastLoadedUrl());
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
      service.destroy();
      assertEquals("kicked older " + UID, server.next());
      assertEquals("closed " + UID, server.next());
    }
  }

  @Test
  public void closeStopsServiceAndSocket() throws Exception {
    ServiceController<Wjservice> service = connect();
    MainActivityTest.callApi(web, "onClose");
    // onClose only requests the stop; destroy runs the teardown that closes the socket and leaves
    // isRec false.
    assertEquals(Wjservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertEquals("closed " + UID, server.next());
    assertFalse(ConnectState.isRec);
  }
}
