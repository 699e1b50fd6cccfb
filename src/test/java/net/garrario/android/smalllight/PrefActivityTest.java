/*
 * A Robolectric test that MainActivity's settings item starts PrefActivity, and that the screen
 * shows the defaults: default-on checked, repeat unchecked and the normal interval. It also checks
 * that the interval's summary follows a value written straight to the shared preferences, with no
 * click on the preference.
 */
package net.garrario.android.smalllight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
  @Test
  public void settingsItemOpensTheScreenWithTheDefaultsTheCodeReads() {
    // Clears the camera manager left by other tests before the main activity opens the camera.
    CameraManager.instance = null;
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(activity).clickMenuItem(MenuManager.MENU_PREF);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(PrefActivity.class.getName(), intent.getComponent().getClassName());

    // The captured intent builds the screen, as the real start would.
    PrefActivity prefActivity = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
    assertTrue(((CheckBoxPreference) prefActivity.findPreference(Const.PREF_DEFAULT_ON_OFF))
        .isChecked());
    assertFalse(((CheckBoxPreference) prefActivity.findPreference(Const.PREF_MORSE_REPEAT))
        .isChecked());
    assertEquals("Normal (200 ms)",
        prefActivity.findPreference(Const.PREF_MORSE_INTERVAL).getSummary().toString());
    // Writing "500" changes the summary to the very slow label, so the summary is refreshed from
    // the stored value.
    PreferenceManager.getDefaultSharedPreferences(prefActivity).edit()
        .putString(Const.PREF_MORSE_INTERVAL, "500").commit();
    assertEquals("Very slow (500 ms)",
        prefActivity.findPreference(Const.PREF_MORSE_INTERVAL).getSummary().toString());
  }
}
