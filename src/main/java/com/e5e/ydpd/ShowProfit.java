/*
 * Shows the "mes" intent extra in the tvProfit text view; the text stays empty when the intent or
 * the extra is absent.
 */
package com.e5e.ydpd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ShowProfit extends Activity {
  
  private TextView showTxt=null;
  private String mes="";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_show_profit);
    showTxt=findViewById(R.id.tvProfit);
    Intent recIntent=getIntent();
    if(recIntent!=null){
      String par=recIntent.getStringExtra("mes");
    
      if(par!=null)
        mes=par;
    }
    showTxt.setText(mes);
  }
}
