/*
 * Shows the single page named by the "url" intent extra in a WebView with JavaScript, file access
 * and plugins enabled, and reloads every followed link inside the same view.
 */
package com.e5e.ydpd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

@SuppressLint("SetJavaScriptEnabled") public class NotifiUrlActivity extends Activity {

  private WebView wView = null;
  private WebSettings wSettings;
  private FrameLayout frameLayout;
  /**
   * Stays as the default when the intent carries no "url" extra.
   */
  private String url = "";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notifi_url);
    Intent recIntent = getIntent();
    // All view setup and loading happen inside this check, so nothing is bound or loaded without
    // an intent.
    if(recIntent!=null){ //判断非空
      String par = recIntent.getStringExtra("url");
      if( par != null )
        url = par;
      wView = findViewById(R.id.nuWebview);
      frameLayout = findViewById(R.id.mypic); 
      wSettings = wView.getSettings();//定义在线网页设置对象
      wSettings.setJavaScriptEnabled(true);
      wSettings.setAllowFileAccess(true);
      wSettings.setPluginState(WebSettings.PluginState.ON);
      wView.setWebChromeClient(new WebChromeClient());//页面载荷准备
      wView.setWebViewClient(new WebViewClient(){//页面载入监听
        @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) { //重定向
          view.loadUrl(url);  
            return true;  
          }
        
        public void onPageStarted(WebView view,String url,Bitmap favicon){
          //加载开始时执行
        super.onPageStarted(view, url, favicon);
        // The loading frame is hidden on every page start and is never shown again.
        frameLayout.setVisibility(View.GONE);
        }
        
        public void onPageFinished(WebView view,String url){
          //网页加载结束执行
        super.onPageFinished(view, url);
        }
      });
      wView.loadUrl(url);// 加载在线网页
      
    }
    
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.notifi_url, menu);
    return true;
  }

}
