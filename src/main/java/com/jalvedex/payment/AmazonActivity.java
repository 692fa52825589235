/*
 * A web activity that, once created, polls a single-use payment pipeline on a background thread
 * for up to about ten seconds. It then either loads the pipeline's URL or shows a warning dialog
 * whose button closes the activity. Both outcomes are handed to the main thread through
 * ViewUtils.runInHandlerThread.
 */
package com.jalvedex.payment;

import android.content.DialogInterface;
import android.os.Bundle;

import com.jalvedex.amazon.PPYSingleUsePipeline;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.ExternalWebActivity;

import java.util.HashMap;

public class AmazonActivity extends ExternalWebActivity {

  String url;
  HashMap<String,Object> params = new HashMap<String,Object>();
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      initAmazon();
  }
  
  // 10s counter
  private int waitCount = 0;
  public void initAmazon() {    
    final PPYSingleUsePipeline single = new PPYSingleUsePipeline();
    new Thread(){
        public void run() {
          
          // wait 10 seconds
          try {
            // Checks once a second, at most ten times, so waiting ends at the first ready check or
            // after roughly ten seconds; waitCount is a field, so another initAmazon call on the
            // same activity starts from the count left by the first.
            while (!single.isInitFinish() && waitCount < 10) {
              waitCount++;
              Thread.sleep(1000);
            }     
            
            // Readiness is checked again because the loop may have stopped on the count; a
            // pipeline that finishes during the last sleep is still treated as ready.
            if(single.isInitFinish()) {
              url = single.getUrl();
              ViewUtils.runInHandlerThread(new Runnable() { public void run() { loadUrl(url); } }); // a WebView loads only on the main thread
            } else {
              
              ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                  CustomDialog.Builder builder = new CustomDialog.Builder(AmazonActivity.this);
                  builder.setTitle("Warning")
                         .setMessage("Init Amazon Payment Failed!")
                         .setPositiveButton("Return", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 AmazonActivity.this.finish();
                             }
                         }).show();
                }              
              }); 
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
          }               
      }
  }.start();
  }
}
