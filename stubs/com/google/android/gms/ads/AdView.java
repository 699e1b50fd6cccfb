/*
 * Stand-in for the ad SDK's AdView, which Maven Central does not serve: a plain, empty View that
 * takes a request and keeps it until it is destroyed. It shows no ad and uses no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
  private AdRequest loadedRequest;

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(AdRequest request) {
    this.loadedRequest = request;
  }

  public void destroy() {
    this.loadedRequest = null;
  }

  /** The request last loaded, or null before any load and after destroy. */
  public AdRequest getLoadedRequest() {
    return loadedRequest;
  }
}
