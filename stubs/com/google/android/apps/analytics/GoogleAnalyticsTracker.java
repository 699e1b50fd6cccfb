/*
 * Stand-in for the old analytics SDK's tracker, which Maven Central does not serve. It sends
 * nothing: it keeps the session's account and the hits it is given until dispatch lets them go.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
  private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

  private String accountId = null;
  private final List<String> hits = new ArrayList<String>();

  private GoogleAnalyticsTracker() {
  }

  public static GoogleAnalyticsTracker getInstance() {
    return INSTANCE;
  }

  public void startNewSession(String accountId, Context context) {
    this.accountId = accountId;
  }

  public void trackPageView(String page) {
    hits.add(page);
  }

  public void trackEvent(String category, String action, String label, int value) {
    hits.add(category + "/" + action + "/" + label + "/" + value);
  }

  /** Lets the hits go, as a send would; false when no session is open. */
  public boolean dispatch() {
    if (accountId == null) {
      return false;
    }
    hits.clear();
    return true;
  }

  public void stopSession() {
    accountId = null;
  }

  /** The account of the open session, or null when none is open. */
  public String getAccountId() {
    return accountId;
  }

  /** The hits kept since the last dispatch. */
  public List<String> getHits() {
    return hits;
  }
}
