/*
 * Robolectric tests of MainActivity as a whole: the two tabs kept in step with the pager, the
 * options items that switch tabs or open another app, the ad views and the analytics tracker,
 * whose recorded requests and hits the tests read back. setUp clears the camera manager's kept
 * instance and builds a fresh, resumed activity for every test. tearDown puts the static no-ads
 * debug flag back, since it would otherwise leak into later tests.
 */
package net.garrario.android.smalllight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TabHost;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** Start, tab menu items, settings, other apps, ads and analytics. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Looked up once in setUp; both belong to the activity built there, not to those some tests
   * build later.
   */
  private TabHost tabHost;
  private ViewPager pager;

  @Before
  public void setUp() {
    // Clears the camera manager left by an earlier test before the activity opens the camera.
    CameraManager.instance = null;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
    pager = (ViewPager) activity.findViewById(R.id.pager);
  }

  @After
  public void tearDown() {
    // The flag is static, so a test that sets it would otherwise turn ads off for the tests after
    // it.
    Prefs.DEBUG_NO_ADS = false;
  }

  @Test
  public void startShowsBothTabsInStepWithThePager() {
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(Const.TabTag.FLASHLIGHT));
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(Const.TabTag.MORSE_CODE));
    assertEquals(Const.TabTag.FLASHLIGHT, tabHost.getCurrentTabTag());
    // The window carries FLAG_KEEP_SCREEN_ON, so the screen stays on while the activity shows.
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    // Moving either one moves the other: a tab change sets the pager item, and the pager's
    // onPageSelected sets the current tab.
    tabHost.setCurrentTabByTag(Const.TabTag.MORSE_CODE);
    assertEquals(1, pager.getCurrentItem());
    pager.setCurrentItem(0);
    assertEquals(Const.TabTag.FLASHLIGHT, tabHost.getCurrentTabTag());
  }

  @Test
  public void tabItemsSelectTheOtherTabAndHideTheKeyboard() {
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    // On the flashlight tab only the item that leads to the Morse tab is shown.
    assertTrue(menu.findItem(MenuManager.MENU_MORSE).isVisible());
    assertFalse(menu.findItem(MenuManager.MENU_FLASHLIGHT).isVisible());
    InputMethodManager imm =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is shown first so the test can see the tab switch hide it.
    imm.showSoftInput((EditText) activity.findViewById(R.id.edtMorse), 0);

    activity.onOptionsItemSelected(menu.findItem(MenuManager.MENU_MORSE));
    assertEquals(Const.TabTag.MORSE_CODE, tabHost.getCurrentTabTag());
    assertEquals(1, pager.getCurrentItem());
    assertFalse(shadowOf(imm).isSoftInputVisible());

    activity.onPrepareOptionsMenu(menu);
    assertFalse(menu.findItem(MenuManager.MENU_MORSE).isVisible());
    assertTrue(menu.findItem(MenuManager.MENU_FLASHLIGHT).isVisible());
    activity.onOptionsItemSelected(menu.findItem(MenuManager.MENU_FLASHLIGHT));
    assertEquals(Const.TabTag.FLASHLIGHT, tabHost.getCurrentTabTag());
    assertEquals(0, pager.getCurrentItem());
  }

  @Test
  public void otherAppsOpensTheMarketOrTellsItIsNotSupported() {
    PrefActivity prefActivity = Robolectric.buildActivity(PrefActivity.class).setup().get();
    // Both the main and the settings screens offer the item, and each starts a view intent on a
    // market URI.
    for (android.app.Activity screen : Arrays.asList(activity, prefActivity)) {
      shadowOf(screen).clickMenuItem(MenuManager.MENU_OTHER_APPS);
      Intent intent = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals("market", intent.getData().getScheme());
    }

    // A phone without a store app.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With activity checks on and nothing to resolve the intent, the start fails and a toast
    // reports it instead.
    shadowOf(activity).clickMenuItem(MenuManager.MENU_OTHER_APPS);
    assertEquals("Sorry, this operation is not supported", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void eachTabLoadsItsAdUntilItIsDestroyed() {
    AdView flashlightAd = (AdView) activity.getSupportFragmentManager()
        .findFragmentByTag(Const.TabTag.FLASHLIGHT).getView().findViewById(R.id.adView);
    AdView morseAd = (AdView) activity.getSupportFragmentManager()
        .findFragmentByTag(Const.TabTag.MORSE_CODE).getView().findViewById(R.id.adView);
    // The flashlight tab's request has one keyword more than the Morse tab's and names the
    // emulator as a test device.
    AdRequest request = flashlightAd.getLoadedRequest();
    assertEquals(new HashSet<String>(Arrays.asList("ドラえもん", "モールス信号", "Morse Code")),
        request.getKeywords());
    assertTrue(request.getTestDevices().contains(AdRequest.DEVICE_ID_EMULATOR));
    AdRequest morseRequest = morseAd.getLoadedRequest();
    assertEquals(new HashSet<String>(Arrays.asList("モールス信号", "Morse Code")),
        morseRequest.getKeywords());

    // The Morse tab loads its ad again when a message starts.
    ((EditText) activity.findViewById(R.id.edtMorse)).setText("E");
    activity.findViewById(R.id.btnMorse).performClick();
    // A new request object shows the view was loaded again; comparing keywords alone could not
    // tell.
    assertNotSame(morseRequest, morseAd.getLoadedRequest());

    // Destroying the activity destroys both ad views, which clears their loaded requests.
    controller.pause().stop().destroy();
    assertNull(flashlightAd.getLoadedRequest());
    assertNull(morseAd.getLoadedRequest());

    // With ads turned off for debugging, the Morse tab's view gets no request at all.
    Prefs.DEBUG_NO_ADS = true;
    MainActivity noAds = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNull(((AdView) noAds.getSupportFragmentManager()
        .findFragmentByTag(Const.TabTag.MORSE_CODE).getView().findViewById(R.id.adView))
        .getLoadedRequest());
  }

  @Test
  public void analyticsFollowTheActivityLifecycle() {
    // The tracker is one instance shared by every activity, so its state carries over from the
    // activity built in setUp.
    GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
    controller.pause().stop().destroy();
    // Stopping dispatches the kept hits and destroying closes the session.
    assertTrue(tracker.getHits().isEmpty());
    assertNull(tracker.getAccountId());

    // create() alone opens the session with the account id.
    controller = Robolectric.buildActivity(MainActivity.class).create();
    assertEquals("UA-00000000-0", tracker.getAccountId());
    controller.start().resume().visible();
    // By the time the activity is resumed and visible, one page view for the main screen is kept.
    assertEquals(Arrays.asList("/main"), tracker.getHits());
    // A swipe, since Robolectric's TabHost calls the listener again when the pager follows a tab.
    ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
    // Selecting item 1 adds one event, its category, action, label and value joined by slashes.
    assertEquals(Arrays.asList("/main", "Tab/Changed/MorseCode/1"), tracker.getHits());

    controller.pause().stop();
    // Stopping dispatches again, which empties the hits while the session stays open until
    // destroy.
    assertTrue(tracker.getHits().isEmpty());
    controller.destroy();
    assertNull(tracker.getAccountId());
  }
}
