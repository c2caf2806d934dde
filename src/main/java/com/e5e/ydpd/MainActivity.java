/*
 * Hosts the shop portal in a WebView and exposes a JavaScript bridge named "e5eapi" that lets
 * pages start or stop the Wjservice connection service and open the QR scanner; the scan result
 * goes back into the page or on to NotifiUrlActivity. The back-key handler and onPageStarted share
 * islive and goState. Each page load that rearms them lets the back handler choose between going
 * back, reloading the home URL, or a press-again-to-exit toast. A receiver registered in onCreate
 * and removed in onDestroy loads the logout page when a broadcast asks for it.
 */
package com.e5e.ydpd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.e5e.service.Wjservice;
import com.e5e.socket.ConnectState;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" }) public class MainActivity extends Activity
{
  private WebView wView=null;
  private WebSettings wSettings;
  private FrameLayout frameLayout;
 
  private MsgReceiver msgReceiver;
    
  // Stays 1 until the first page finishes, so the placeholder frame swap happens only for the
  // first load.
  private int loadstate=1;
 
  // When false, the back key skips navigation and falls through to the toast-or-exit branch.
  private boolean islive = true;
  // 1 means the next exit-path back press only shows the toast; 0 means that press lets the app
  // exit.
  private int goState = 1;
 
  private static final int SCANNING_REQUEST_CODE = 1;
  // Purpose code for the pending scan, set by onQRCode and read in onActivityResult: "1" sends the
  // result to the page, "0" opens NotifiUrlActivity, and any other value drops it.
  private String qrcid = "0";
  
  // Home address, loaded at start and when back is pressed on a first-level store or member page.
  private String url="http://portal.shop.example/";
 
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
   super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    
    wView=findViewById(R.id.wView);
    frameLayout=findViewById(R.id.mypic);
    
  
    wSettings=wView.getSettings();
    wSettings.setJavaScriptEnabled(true); 
    wSettings.setAllowFileAccess(true);  
    wView.setWebChromeClient(new WebChromeClient()); 
    
    wView.addJavascriptInterface(new Object(){  //申明api对象 e5eapi 为Js代码中的调用进行上调的对象
      @JavascriptInterface
      public void onBddw(){  //绑定到Js之间交互使用
    
      }
      
      @JavascriptInterface
      public void onConnect(String uid,String user){  //建立与服务器之间的长连接中间件通道 参数均为web页面传递到应用端
        // Stores uid and user in the shared static ConnectState fields and starts the service only
        // while socketState is false, so a repeated call otherwise does nothing.
        if(!ConnectState.socketState){ //判断推送是否已现在
          ConnectState.uid = uid;
          ConnectState.user = user;
          try{
            //建立通道服务
            Intent intent = new Intent(MainActivity.this, Wjservice.class);
            startService(intent);
          }catch(Exception e){
            e.printStackTrace();
          }
        }
      }
      
      @JavascriptInterface
      public void onClose(){  //关闭与服务器之间的长连接中间件通道
      try{
        Intent intent = new Intent(MainActivity.this, Wjservice.class);
        stopService(intent); 
      }catch(Exception e){
        e.printStackTrace();
      }
      }
      
      @JavascriptInterface
      public void onQRCode(String cid){  //lunch qrcode
        //网页 用户开启二维码动作
        qrcid = cid; //二维码用途id
        Intent intent = new Intent();
        intent.setClass(MainActivity.this,MipcaActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //activity生命周期参数设置
        MainActivity.this.startActivityForResult(intent, SCANNING_REQUEST_CODE);
      }
    }, "e5eapi"); //e5eapi名字要与js中交互保持一致

    wView.setOnKeyListener(new View.OnKeyListener() { //按键事件的监听
      //页面逻辑规定：当在 短信、店铺、个人中心页 按返回键，都直接回到主页；当在主页，第一次按返回键，土司提示退出之；在连续天猫页 返回到最开始天猫页 一次；
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a back-key ACTION_DOWN is handled; returning false passes the key on to default
        // handling.
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch(keyCode)
          {
          case KeyEvent.KEYCODE_BACK: 
          ret = true;
          String curUrl = wView.getUrl();
          // Example: on a store page whose URL has no "act" parameter, the home URL is loaded and
          // true is returned without touching goState.
          if(curUrl.indexOf("app=app-business")>0||curUrl.indexOf("app-memberadmin")>0){ //判断网页返回是否到达第一层 (天猫金数据：店铺，个人中心)
            if(curUrl.indexOf("act")<0){ //判断为店铺或者个人中心
              wView.loadUrl(url);     //返回网址
              return ret;
            }
          }else{
            // On the webid=413 start page without partid, back navigation is switched off, so this
            // press goes to the exit prompt.
            if(curUrl.indexOf("partid")<0 && curUrl.indexOf("webid=413")>0){//判断是否为最先网址，设定返回到初始网址
              islive = false; 
            }
            // Other webid pages step back one entry here, before the canGoBack check below.
            if(curUrl.indexOf("webid")>0 && curUrl.indexOf("webid=413")<0){  //网址含webid且不是webid=413时先回退一级
              wView.goBackOrForward(-1); //-1 表示回退
            }
          }
          // Trace on the home page: the first press shows the toast and sets goState to 0; the
          // second returns false and exits. Any goBack, or a rearming page load, resets goState to
          // 1.
          if(  wView.canGoBack()&&islive){//当网页在最跟网址下不回退或者当前网址不是微家网址坚持返回不退出
            goState = 1;
            wView.goBack();//向后投一级网址 
          }else{            
            if(goState == 1){ //第一次按返回键只提示，再按一次才退出应用
              goState = 0;
              Toast.makeText(getApplicationContext(), "再按一次，退出爱购", Toast.LENGTH_SHORT).show();
            }else
              ret = false;
          }
        return ret; 
          }
        }
        return ret;
      }
    }); 
    wView.setWebViewClient(new WebViewClient(){
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {  
        // URLs containing "tel:" go to the dialer through ACTION_VIEW; all others load in this
        // same WebView.
        if(url.indexOf("tel:")<0){                   // 反馈协议为非电话执行网页重定向
          view.loadUrl(url);
        } else {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); // 跳转打电话
        }   
        return true;  

      }
      public void onPageStarted(WebView view,String url,Bitmap favicon){
        //加载开始时执行
      super.onPageStarted(view, url, favicon);
      // Hides the WebView behind the mypic frame, but only during the first load.
      if(loadstate==1){
      wView.setVisibility(View.GONE);
      frameLayout.setVisibility(View.VISIBLE);
      }
      
      // Reaching a partid, store or member-admin page rearms back navigation and resets the exit
      // prompt.
      if(url.indexOf("partid")>0 || url.indexOf("app=app-business")>0||url.indexOf("app-memberadmin")>0){
        islive = true;
        goState = 1;
      }
      }
      
      public void onPageFinished(WebView view,String url){
        //网页加载结束执行
      super.onPageFinished(view, url);
      if(loadstate==1){
        frameLayout.setVisibility(View.GONE);
        wView.setVisibility(View.VISIBLE);  //恭喜加载网页成功
      }
      // Cleared after every finished load, so the placeholder never returns.
      loadstate = 0;
      
      }
    });
    
    wView.loadUrl(url);  //默认初始化网址    
    
    // Paired with the unregisterReceiver call in onDestroy.
    regMsg();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }  

  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    //禁用选项菜单
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      // Consuming MENU keeps the options menu from opening, even though onCreateOptionsMenu
      // inflates one.
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }  
 
  @Override
  protected void onDestroy() {
      super.onDestroy();
      unregisterReceiver(msgReceiver);
      System.out.println("Mainactivity destroy");
  }
  
  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data){
  super.onActivityResult(requestCode, resultCode, data);
  switch(requestCode)
  {
    case SCANNING_REQUEST_CODE:
      if(resultCode==RESULT_OK) //扫码成功
      {
        //RESULT_OK  扫码界面Activity中setResult的返回值  --android基本属性定义 固定的界面规定
        Bundle bundle=data.getExtras();
        // The scanned text arrives as the "result" string extra of the returned bundle.
        String result = bundle.getString("result");
        
        if(qrcid.equals("1")){ //为绑定功能
          //转义扫码内容，避免其作为脚本代码执行
          String safeResult = result == null ? null : result.replace("\\", "\\\\").replace("'", "\\'")
              .replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
          wView.loadUrl(  "javascript:onUrl('"+safeResult+"')"  ); 
        }
        else if(qrcid.equals("0")){
          // The raw scan text becomes the page address that NotifiUrlActivity loads.
          Intent intent = new Intent(this,NotifiUrlActivity.class);
          intent.putExtra("url",result);
          startActivity(intent);
        }
        
      }
    break;
    default:
    break;
  }
  }
 
  private void regMsg(){
    msgReceiver = new MsgReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.e5e.weijia.RECEIVER");
    registerReceiver(msgReceiver, intentFilter);
  }
  
  public  class MsgReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
    //接收推送消息并作出对应的处理事务
    int logout = intent.getIntExtra("logout",0);
    if(logout==1){  //被注销登录事件处理
      // Only logout equal to 1 acts; a missing extra defaults to 0 and is ignored.
      wView.loadUrl("http://shop.example/index.php?app=app-business&act=systemlogout");
    }
    }
    
  }
    
}
