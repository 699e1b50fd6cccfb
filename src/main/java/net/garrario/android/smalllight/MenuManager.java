/*
 * Handles the two menu items that don't depend on the current screen: settings opens PrefActivity,
 * and other apps opens a store search. If either launch throws, a toast is shown. Every other id
 * is ignored.
 */
package net.garrario.android.smalllight;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

public class MenuManager {
  private final Activity activity;

  public MenuManager(Activity activity) {
    this.activity = activity;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // メニュー
  // ////////////////////////////////////////////////////////////////////////////
  /** menu - other apps */
  public static final int MENU_OTHER_APPS = 3;
  /** menu - Pref */
  public static final int MENU_PREF = 4;
  /** menu - Toggle light type */
  public static final int MENU_TOGGLE_LIGHT_TYPE = 5;
  /** menu - Morse code */
  public static final int MENU_MORSE = 6;
  /** menu - Flashlight */
  public static final int MENU_FLASHLIGHT = 7;

  /**
   * Always returns false, so the activity still handles the item, including ids that were ignored
   * here.
   */
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      // 設定画面
      case MENU_PREF:
        try {
          Intent intent = new Intent(activity, PrefActivity.class);
          activity.startActivity(intent);
        } catch (Exception e) {
          Toast.makeText(activity, "Sorry, this operation is not supported",
              Toast.LENGTH_LONG).show();
        }
        break;

      // 他のアプリ
      case MENU_OTHER_APPS:
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
          activity.startActivity(intent);
        } catch (Exception e) {
          Toast.makeText(activity, "Sorry, this operation is not supported",
              Toast.LENGTH_LONG).show();
        }
        break;

      default:
        break;
    }
    return false;
  }
}
