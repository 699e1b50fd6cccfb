/*
 * Robolectric tests of MorseCodeFragment: how typed text becomes on and off units, which
 * characters it accepts, and how a message plays on the screen and the LED, repeats and stops.
 * Playback goes on over real time, so playToTheEnd and the repeat test idle the main looper and
 * sleep in a loop with a ten-second deadline. units calls the fragment's private conversion by
 * reflection and renders its sequence as a string where 1 is an on unit and 0 an off unit.
 */
package net.garrario.android.smalllight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.Set;

/** Morse code played on the screen and the LED, and the checks on the text. */
@RunWith(RobolectricTestRunner.class)
public class MorseCodeFragmentTest {
  private Camera.Parameters params;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private MorseCodeFragment fragment;
  private Button button;

  @Before
  public void setUp() {
    // Shares the flashlight test's camera reset so the LED mode can be read from params.
    params = FlashlightFragmentTest.resetCamera();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    fragment = (MorseCodeFragment) activity.getSupportFragmentManager()
        .findFragmentByTag(Const.TabTag.MORSE_CODE);
    button = (Button) activity.findViewById(R.id.btnMorse);
  }

  private void send(String text) {
    ((EditText) activity.findViewById(R.id.edtMorse)).setText(text);
    button.performClick();
  }

  private int holderColor() {
    // The content holder's background must be a ColorDrawable or the cast fails.
    return ((ColorDrawable) activity.findViewById(R.id.content_holder).getBackground()).getColor();
  }

  /** Runs the main looper while the timer plays, until the button reads btn_morse again. */
  private Set<String> playToTheEnd() throws InterruptedException {
    Set<String> seen = new HashSet<String>();
    // The deadline turns a playback that never ends into a failure instead of a hanging test.
    long deadline = System.currentTimeMillis() + 10000;
    while (!activity.getString(R.string.btn_morse).equals(button.getText().toString())) {
      assertTrue("still playing", System.currentTimeMillis() < deadline);
      // The set keeps distinct values only, so the caller checks that a state appeared at some
      // point, not how long it lasted.
      seen.add("LED " + params.getFlashMode());
      shadowOf(Looper.getMainLooper()).idle();
      seen.add("screen " + holderColor());
      seen.add("char " + ((TextView) activity.findViewById(R.id.txtMorseChar)).getText());
      // The short sleep lets real time pass for the timer between looper runs.
      Thread.sleep(2);
    }
    return seen;
  }

  /** The on/off units the fragment makes of a text, or null when it plays nothing. */
  private String units(String text) {
    Object code = ReflectionHelpers.callInstanceMethod(fragment, "convertTextToMorseCode",
        ClassParameter.from(String.class, text));
    // A null result means the text is refused; otherwise the sequence's toString gives the unit
    // string.
    return code == null ? null : ReflectionHelpers.getField(code, "morseSequence").toString();
  }

  @Test
  public void wordFlashesScreenAndLedThenReturnsToIdle() throws Exception {
    View lightSwitch = activity.findViewById(R.id.btnLightSwitch);
    // A full tap first turns the LED off, so seeing it on during playback shows that Morse lit it.
    lightSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    lightSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

    send("e");
    // While playing, the button reads as the stop label.
    assertEquals(activity.getString(R.string.btn_morse_stop), button.getText().toString());
    Set<String> seen = playToTheEnd();

    // During play the LED was on, the screen turned black and E was shown; afterwards the screen
    // is white, the letter hidden and the LED off again.
    assertTrue(seen.toString(), seen.contains("LED " + Camera.Parameters.FLASH_MODE_ON));
    assertTrue(seen.toString(), seen.contains("screen " + Color.BLACK));
    assertTrue(seen.toString(), seen.contains("char E"));
    assertEquals(Color.WHITE, holderColor());
    assertEquals(View.GONE, activity.findViewById(R.id.txtMorseChar).getVisibility());
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
    assertFalse(fragment.isRunningMorseCode());
  }

  @Test
  public void buttonAndPauseStopAPlayingMessage() {
    send("SOS");
    assertTrue(fragment.isRunningMorseCode());
    // After this direct call, stopping with the button leaves the LED in FLASH_MODE_ON rather than
    // switching it off.
    CameraManager.getInstance().turnFlashlight(false, activity);
    button.performClick();
    assertFalse(fragment.isRunningMorseCode());
    assertEquals(activity.getString(R.string.btn_morse), button.getText().toString());
    assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());

    send("SOS");
    // Pausing the activity also stops a playing message.
    controller.pause();
    assertFalse(fragment.isRunningMorseCode());
  }

  @Test
  public void repeatStartsTheMessageAgain() throws Exception {
    // An interval of "1", which the settings summaries read as milliseconds, keeps the wait before
    // the repeat short.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean(Const.PREF_MORSE_REPEAT, true)
        .putString(Const.PREF_MORSE_INTERVAL, "1").commit();
    send("E");
    Object firstTimer = ReflectionHelpers.getField(fragment, "timer");
    long deadline = System.currentTimeMillis() + 10000;
    // A repeat puts a new timer in the field, so a change of object marks the second run.
    while (ReflectionHelpers.getField(fragment, "timer") == firstTimer) {
      assertTrue("no repeat", System.currentTimeMillis() < deadline);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(2);
    }
    assertNotSame(firstTimer, ReflectionHelpers.getField(fragment, "timer"));
    assertTrue(fragment.isRunningMorseCode());
    button.performClick();
    assertFalse(fragment.isRunningMorseCode());
  }

  @Test
  public void unsupportedOrEmptyTextPlaysNothing() {
    // One unlisted character refuses the whole text, with a toast and no playback.
    send("a#b");
    assertEquals(activity.getString(R.string.msg_unsupported_char),
        ShadowToast.getTextOfLatestToast());
    assertFalse(fragment.isRunningMorseCode());

    CameraManager.getInstance().turnFlashlight(false, activity);
    // Empty text starts nothing, leaves the LED as it was and keeps the start label.
    send("");
    assertFalse(fragment.isRunningMorseCode());
    assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());
    assertEquals(activity.getString(R.string.btn_morse), button.getText().toString());
  }

  @Test
  public void allowedCharacters() {
    // Letters, digits, the listed punctuation and some kana and full-width marks are all accepted.
    assertNotNull(units("Az09 .,?'!/()&:;=+-_\\$@あンー、（）"));
    // A trailing full-width space is not dropped as an ASCII blank is: it still adds its one off
    // unit and a four-unit gap before the lead-out.
    assertEquals("000" + "101110101011101" + "0000" + "0" + "0000" + "000", units("\"　"));
    // An unlisted symbol, an accented letter or a tab each make the whole text null.
    assertNull(units("#"));
    assertNull(units("é"));
    assertNull(units("a\tb"));
  }

  @Test
  public void unitsOfWordsAndSos() {
    // Three off units lead in and out; four follow each character; a blank is one more.
    assertEquals("000" + "1" + "0000" + "000", units("e"));
    // Blanks at the ends are dropped and a run of blanks counts as one: 3 lead-in, t's 111, gap 4,
    // blank 0, gap 4, e's 1, gap 4, 3 lead-out.
    assertEquals("000" + "111" + "0000" + "0" + "0000" + "1" + "0000" + "000", units(" t   e "));
    // SOS is one sign, with one-unit gaps between its letters.
    String sos = "000" + "10101" + "0" + "11101110111" + "0" + "10101" + "000";
    // Lower and upper case give the same units, and blanks around the word are dropped.
    assertEquals(sos, units("sos"));
    assertEquals(sos, units(" SOS "));
    // Split by blanks, the letters are no longer SOS: S plays alone, then O and S as ordinary
    // letters with four-unit gaps.
    assertEquals("000" + "10101" + "0000" + "0" + "0000" + "11101110111" + "0000" + "10101"
        + "0000" + "000", units("S  OS"));
  }
}
