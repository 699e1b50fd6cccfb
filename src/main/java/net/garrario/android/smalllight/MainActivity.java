/*
 * Hosts the two tabs, flashlight and Morse, in a TabHost kept in step with a ViewPager through
 * TabsAdapter. It also owns the options menu and an analytics session. It supplies the FrameLayout
 * where CameraManager places the camera preview. Each selected menu item goes first to
 * MenuManager, which handles settings and other apps, and then to the switch here for the
 * light-type toggle and tab changes. Both fragments are found by their Const.TabTag tags.
 */
package net.garrario.android.smalllight;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.garrario.android.TabsAdapter;

/**
 * スモールフラシレイトメインアクティビティ
 */
public final class MainActivity extends FragmentActivity {
  private ViewPager viewPager;
  private TabHost tabHost;
  private TabsAdapter tabAdapter;
  private FrameLayout previewLayout; // カメラのプレビュー用
  /**
   * Its session starts in onCreate, queued hits are sent in onStop, and the session ends in
   * onDestroy.
   */
  private GoogleAnalyticsTracker tracker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(Const.LOG_TAG, "MainActivity$onCreate");
    super.onCreate(savedInstanceState);
    // Keeps the screen on while the window is showing, so neither the screen light nor a running
    // signal is cut off by the display going to sleep.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    tracker = GoogleAnalyticsTracker.getInstance();
    setContentView(R.layout.main);
    this.tabHost = (TabHost) findViewById(android.R.id.tabhost);

    tracker.startNewSession("UA-00000000-0", this);

    // CameraManager adds its preview view to this layout, and FlashlightFragment toggles its
    // visibility.
    previewLayout = (FrameLayout) findViewById(R.id.previewDummy);

    // タブを初期化
    initTabHost();
  }

  @Override
  protected void onStart() {
    Log.d(Const.LOG_TAG, "MainActivity$onStart");
    super.onStart();

    // Logs one page view on each start.
    tracker.trackPageView("/main");
  }

  @Override
  protected void onStop() {
    Log.d(Const.LOG_TAG, "MainActivity$onStop");
    // Queued hits are sent as the activity leaves the screen.
    tracker.dispatch();
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Stop the tracker when it is no longer needed.
    tracker.stopSession();

    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Five items, with ids taken from MenuManager's constants.
    menu.add(Menu.NONE, MenuManager.MENU_TOGGLE_LIGHT_TYPE, 0, R.string.menu_use_screenlight)
        .setIcon(R.drawable.ic_menu_phone);
    menu.add(Menu.NONE, MenuManager.MENU_MORSE, 0, R.string.menu_morse).setIcon(
        R.drawable.ic_menu_flash);
    menu.add(Menu.NONE, MenuManager.MENU_FLASHLIGHT, 0, R.string.menu_flashlight).setIcon(
        R.drawable.ic_menu_light);
    menu.add(Menu.NONE, MenuManager.MENU_PREF, 0, R.string.menu_pref).setIcon(
        R.drawable.ic_menu_settings);
    menu.add(Menu.NONE, MenuManager.MENU_OTHER_APPS, 0, R.string.menu_other_apps).setIcon(
        R.drawable.ic_menu_smalltiles);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuToggleLightType = menu.findItem(MenuManager.MENU_TOGGLE_LIGHT_TYPE);
    // canUseLed may open the camera to probe it if nothing is known yet.
    menuToggleLightType.setEnabled(CameraManager.getInstance().canUseLed(this));

    // The title names the light type that selecting the item would switch to.
    if (this.getFlashlightFragment().usingLedLight()) {
      menuToggleLightType.setTitle(R.string.menu_use_screenlight).setIcon(
          R.drawable.ic_menu_phone);
    } else {
      menuToggleLightType.setTitle(R.string.menu_use_flashlight).setIcon(
          R.drawable.ic_menu_sun);
    }

    MenuItem menuMorse = menu.findItem(MenuManager.MENU_MORSE);
    MenuItem menuFlashlight = menu.findItem(MenuManager.MENU_FLASHLIGHT);
    String currentTabTag = this.tabHost.getCurrentTabTag();

    // Example: on the flashlight tab, the Morse item is shown and the flashlight item is hidden.
    menuMorse.setVisible(Const.TabTag.FLASHLIGHT.equals(currentTabTag));
    menuFlashlight.setVisible(Const.TabTag.MORSE_CODE.equals(currentTabTag));

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // MenuManager sees every item and acts only on the settings and other-apps ids. The switch
    // below handles the rest.
    MenuManager menuManager = new MenuManager(MainActivity.this);
    menuManager.onOptionsItemSelected(item);

    switch (item.getItemId()) {
      case MenuManager.MENU_TOGGLE_LIGHT_TYPE:
        FlashlightFragment flashlightFgm = getFlashlightFragment();
        flashlightFgm.toggleFlashlightType();
        // After switching to the screen light, the flashlight tab is brought forward so the lit
        // screen is what is shown.
        if (!flashlightFgm.usingLedLight()) {
          selectFlashlightTab();
        }
        break;

      case MenuManager.MENU_MORSE:
        selectMorseTab();
        break;

      case MenuManager.MENU_FLASHLIGHT:
        selectFlashlightTab();
        break;

      default:
        break;
    }
    return false;
  }

  /**
   * Preview layout
   * @return FrameLayout
   */
  public FrameLayout getPreviewLayout() {
    return previewLayout;
  }

  /**
   * Selected the morse code tab
   */
  private void selectMorseTab() {
    tabHost.setCurrentTabByTag(Const.TabTag.MORSE_CODE);
    // Moves the pager to match the tab just chosen.
    viewPager.setCurrentItem(tabHost.getCurrentTab());
  }

  /**
   * Selected the flashlight tab
   */
  private void selectFlashlightTab() {
    tabHost.setCurrentTabByTag(Const.TabTag.FLASHLIGHT);
    viewPager.setCurrentItem(tabHost.getCurrentTab());
  }

  /**
   * タブの設定を初期化する。（最初の一回だけ実行する）
   */
  private void initTabHost() {
    // The order tabs are added fixes their indexes: flashlight is 0 and Morse is 1. The analytics
    // label below relies on this.
    // setup() must run before tabs are added when the TabHost comes from findViewById.
    tabHost.setup();

    // viewPager is only assigned here. The select methods and the tab listener use it, so this
    // method must run first.
    this.viewPager = (ViewPager) findViewById(R.id.pager);
    this.tabAdapter = new TabsAdapter(this, tabHost, this.viewPager);

    // Flashlight tab.
    initFlashlightTab(tabHost);

    // Morse code tab.
    initMorseTab(tabHost);

    // タブが変わったら呼び出される。
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);

        MorseCodeFragment fragment = (MorseCodeFragment) getSupportFragmentManager().findFragmentByTag(
            Const.TabTag.MORSE_CODE);
        // Hides the keyboard on every tab change.
        fragment.hideSoftwareKeyboard();
        tracker.trackEvent("Tab", "Changed", (position == 0 ? "Flashlight" : "MorseCode"), position);
      }
    });
  }

  /**
   * Initialize the flashlight tab
   * @param tabHost TabHost
   */
  private void initFlashlightTab(final TabHost tabHost) {
    TabHost.TabSpec tabSpec = tabHost.newTabSpec(Const.TabTag.FLASHLIGHT);

    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
    // Inflated with no parent, so it is attached only through setIndicator.
    View v = inflater.inflate(R.layout.tab_indicator_holo, null);
    TextView txt = (TextView) v.findViewById(android.R.id.title);
    ImageView img = (ImageView) v.findViewById(android.R.id.icon);

    txt.setText(getString(R.string.tab_flashlight));
    img.setImageResource(R.drawable.ic_tab_flashlight);

    tabSpec.setIndicator(v);
    // getFlashlightFragment looks this tab's fragment up by the same FLASHLIGHT tag.
    tabAdapter.addTab(tabSpec, FlashlightFragment.class, null);
  }

  /**
   * Initialize the Morse Code tab
   * @param tabHost TabHost
   */
  private void initMorseTab(final TabHost tabHost) {
    // タブを１つ追加
    TabHost.TabSpec tabSpec = tabHost.newTabSpec(Const.TabTag.MORSE_CODE);

    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
    View v = inflater.inflate(R.layout.tab_indicator_holo, null);
    TextView txt = (TextView) v.findViewById(android.R.id.title);
    ImageView img = (ImageView) v.findViewById(android.R.id.icon);

    txt.setText(getString(R.string.tab_morse));
    img.setImageResource(R.drawable.ic_tab_morse);

    tabSpec.setIndicator(v);
    // FlashlightFragment and the tab listener look this fragment up by the MORSE_CODE tag.
    tabAdapter.addTab(tabSpec, MorseCodeFragment.class, null);
  }

  /**
   * Get the Flashlight fragment
   * @return FlashlightFragment
   */
  private FlashlightFragment getFlashlightFragment() {
    return (FlashlightFragment) getSupportFragmentManager().findFragmentByTag(
        Const.TabTag.FLASHLIGHT);
  }
}
