/*
 * Robolectric checks of MainActivity's web shell and QR scanning, each on a fresh activity because
 * JUnit builds a new instance, and so new fields, per test. Page events are simulated by calling
 * wView's WebViewClient, key listener and e5eapi bridge directly, and results are read back as
 * loaded URLs and started activities through shadows. scan feeds MipcaActivityCapture a blank
 * frame and then a frame painted with a real QR code, and its result is handed to MainActivity
 * with receiveResult.
 */
package com.e5e.ydpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Portal address MainActivity loads at launch and returns to; comparisons are exact, trailing
   * slash included.
   */
  static final String PORTAL = "http://portal.shop.example/";

  private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final WebView web = main.findViewById(R.id.wView);
  /**
   * The client MainActivity installed on wView; its callbacks are called by hand to simulate page
   * events.
   */
  private final WebViewClient client = shadowOf(web).getWebViewClient();

  /** Calls a method of the page's e5eapi bridge, as the page's JavaScript would. */
  static void callApi(WebView web, String name, String... args) throws Exception {
    Object api = shadowOf(web).getJavascriptInterface("e5eapi");
    Class<?>[] types = new Class<?>[args.length];
    // Every bridge method is looked up with one String parameter per argument, so onClose is found
    // with none and onConnect with two.
    java.util.Arrays.fill(types, String.class);
    Method method = api.getClass().getMethod(name, types);
    method.setAccessible(true);
    method.invoke(api, (Object[]) args);
  }

  /** Hands BACK to wView's key listener, as the view system does on a device. */
  private boolean pressBack() {
    // Reads the listener from View's private ListenerInfo by field name, because View has no
    // getter for it; this depends on the framework's internal field names.
    View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
    // True means the listener consumed BACK; false lets the key fall through to the activity.
    return keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void launchLoadsPortalBehindLoadingFrame() {
    View mypic = main.findViewById(R.id.mypic);
    assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
    // onPageStarted shows the loading image mypic over a hidden WebView, and onPageFinished swaps
    // them back.
    client.onPageStarted(web, PORTAL, null);
    assertEquals(View.VISIBLE, mypic.getVisibility());
    assertEquals(View.GONE, web.getVisibility());
    client.onPageFinished(web, PORTAL);
    assertEquals(View.GONE, mypic.getVisibility());
    assertEquals(View.VISIBLE, web.getVisibility());
  }

  @Test
  public void telLinksDialAndOtherLinksLoadInPlace() {
    // Both link kinds return true: tel: is handed to a dialer as ACTION_VIEW, while other URLs are
    // loaded into the same WebView and start no activity.
    assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
    Intent dial = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, dial.getAction());
    assertEquals(Uri.parse("tel:10086"), dial.getData());
    assertTrue(client.shouldOverrideUrlLoading(web, "http://shop.example/goods"));
    assertEquals("http://shop.example/goods", shadowOf(web).getLastLoadedUrl());
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  @Test
  public void backAtRootAsksOnceThenExits() {
    // The first BACK at the root is consumed with a toast; the immediate second returns false, so
    // the activity closes.
    assertTrue(pressBack());
    assertEquals("再按一次，退出爱购", ShadowToast.getTextOfLatestToast());
    assertFalse(pressBack());
  }

  @Test
  public void backOnBusinessFirstLevelGoesHome() {
    // On a first-level business page BACK loads the portal rather than asking to exit.
    web.loadUrl("http://shop.example/index.php?app=app-business");
    assertTrue(pressBack());
    assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void menuKeyIsSwallowedAndMenusInflate() {
    // True means the MENU key is consumed; both screens must still build their options menus.
    assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    assertTrue(main.onCreateOptionsMenu(new RoboMenu(main)));
    NotifiUrlActivity page = Robolectric.buildActivity(NotifiUrlActivity.class).setup().get();
    assertTrue(page.onCreateOptionsMenu(new RoboMenu(page)));
  }

  /** Runs the scanner on a camera frame that shows a QR code of text; returns the scanner. */
  static MipcaActivityCapture scan(Intent intent, String text) throws Exception {
    // setup runs onCreate; surfaceCreated is then called on each registered callback as a real
    // surface would, which opens the camera.
    MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
    SurfaceView view = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(view.getHolder());
    }
    Camera camera = ReflectionHelpers.getField(capture, "camera");
    Camera.Size size = camera.getParameters().getPreviewSize();
    // A buffer of width*height luminance bytes plus half as many chroma bytes, e.g. 640×480 gives
    // 460800; all 255 is a white frame with no code.
    byte[] blank = new byte[size.width * size.height * 3 / 2];
    java.util.Arrays.fill(blank, (byte) 255);
    shadowOf(camera).invokePreviewCallback(blank);
    // A frame without a code must leave the scanner open.
    assertFalse(capture.isFinishing());
    byte[] frame = blank.clone();
    // The matrix is sized to the full preview, so every dark module lands in the scanned area,
    // written as 0 at index y*width+x of the luminance bytes.
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
    for (int y = 0; y < size.height; y++) {
      for (int x = 0; x < size.width; x++) {
        if (code.get(x, y)) {
          frame[y * size.width + x] = 0;
        }
      }
    }
    shadowOf(camera).invokePreviewCallback(frame);
    return capture;
  }

  @Test
  public void scannedCodeGoesToPageOrPushedPage() throws Exception {
    // With argument "1" the decoded text is passed into the page; with "0", as the second half
    // shows, it opens in NotifiUrlActivity.
    callApi(web, "onQRCode", "1");
    IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(MipcaActivityCapture.class.getName(), request.intent.getComponent().getClassName());
    MipcaActivityCapture capture = scan(request.intent, "it's \\ ok");
    assertTrue(capture.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
    // The text sits inside a single-quoted JavaScript string, so the quote becomes \' and the
    // backslash \\, and "it's \ ok" cannot end the string early.
    assertEquals("javascript:onUrl('it\\'s \\\\ ok')", shadowOf(web).getLastLoadedUrl());
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("result", "a%27b"));
    // Each % is written as %25 before loading, so a%27b becomes a%2527b.
    assertEquals("javascript:onUrl('a%2527b')", shadowOf(web).getLastLoadedUrl());

    callApi(web, "onQRCode", "0");
    request = shadowOf(main).getNextStartedActivityForResult();
    capture = scan(request.intent, "http://shop.example/q");
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
    Intent page = shadowOf(main).getNextStartedActivity();
    assertEquals(NotifiUrlActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("http://shop.example/q", page.getStringExtra("url"));
  }

  @Test
  public void cancelledScanChangesNothing() throws Exception {
    callApi(web, "onQRCode", "1");
    IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    // Clears the next plain started activity, so the final assertNull reflects only what handling
    // the cancelled result starts.
    shadowOf(main).getNextStartedActivity();
    MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, request.intent).setup().get();
    // BACK finishes the scanner without setResult, giving RESULT_CANCELED with no intent;
    // MainActivity must then load and start nothing.
    capture.onBackPressed();
    assertTrue(capture.isFinishing());
    shadowOf(main).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
    assertNull(shadowOf(main).getNextStartedActivity());
  }
}
