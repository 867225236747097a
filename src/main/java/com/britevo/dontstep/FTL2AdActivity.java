/*
 * Shows a full-screen ad view and acts on its two callbacks: a close recycles the view's bitmaps
 * and finishes the activity, while a click opens the advertised app's store page.
 */
package com.britevo.dontstep;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * FollowLine 2 ad activity
 *
 */
public class FTL2AdActivity extends Activity {
  private FTL2AdView adView;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    adView = new FTL2AdView(this, new FTL2AdView.Listener() {
      @Override
      public void onClosed() {
        // recycle runs before finish; a second quick close tap only repeats a no-op recycle, since
        // it returns once the bitmaps are null.
        FTL2AdActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            adView.recycle();
            finish();
          }
        });
      }

      @Override
      public void onClicked() {
        String appId = "com.britevo.followtheline2";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appId));
        // Tries the market scheme first, then the https store page; if neither resolves, the click
        // is ignored.
        try {
          startActivity(intent);
        } catch(ActivityNotFoundException notFound1) {
          try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            startActivity(webIntent);
          } catch(ActivityNotFoundException notFound2) {
            // No web browser - nothing we can do.
          }
        }
      }
    });
    setContentView(adView);
  }

}
