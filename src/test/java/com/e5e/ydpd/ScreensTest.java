/*
 * Checks the two screens a push notification opens: NotifiUrlActivity loads its url extra in
 * nuWebview and keeps followed links inside it, and ShowProfit shows its mes extra in tvProfit.
 */
package com.e5e.ydpd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  @Test
  public void pushedPageLoadsItsUrlAndLinksInside() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotifiUrlActivity.class)
        .putExtra("url", "http://shop.example/order?id=5");
    NotifiUrlActivity page = Robolectric.buildActivity(NotifiUrlActivity.class, intent).setup().get();
    WebView web = page.findViewById(R.id.nuWebview);
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertEquals("http://shop.example/order?id=5", shadowOf(web).getLastLoadedUrl());
    // Unlike MainActivity, the pushed page keeps mypic hidden when a page starts loading.
    client.onPageStarted(web, "http://shop.example/order?id=5", null);
    assertEquals(View.GONE, page.findViewById(R.id.mypic).getVisibility());
    // The return value is not checked, only that the link loaded into the same WebView.
    client.shouldOverrideUrlLoading(web, "http://shop.example/next");
    assertEquals("http://shop.example/next", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void pushedMessageShowsItsText() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowProfit.class).putExtra("mes", "收益到账");
    ShowProfit shown = Robolectric.buildActivity(ShowProfit.class, intent).setup().get();
    assertEquals("收益到账", ((TextView) shown.findViewById(R.id.tvProfit)).getText().toString());
    // Built without extras, ShowProfit shows an empty string.
    ShowProfit empty = Robolectric.buildActivity(ShowProfit.class).setup().get();
    assertEquals("", ((TextView) empty.findViewById(R.id.tvProfit)).getText().toString());
  }
}
