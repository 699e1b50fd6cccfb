/*
 * Robolectric tests that run MainActivity through its lifecycle, touch events and menu, then read
 * back camera parameters to check the LED, the screen light, the light switch and the light type
 * item. Each test first calls resetCamera, which clears the app's kept camera manager and keeps
 * the parameters object Robolectric holds for the camera. The assertions read the flash mode from
 * that same object, so setting or removing its keys before building the activity shapes what the
 * app sees. resetCamera is static and package-visible because MorseCodeFragmentTest uses it too.
 */
package net.garrario.android.smalllight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The flashlight on resume, the light switch and the light type menu item. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightFragmentTest {
  /**
   * Parameters of Robolectric's camera, taken before each test; the flash mode the app sets shows
   * up here, which every flash assertion relies on.
   */
  private Camera.Parameters params;

  /** Forgets the app's camera and returns the parameters that Robolectric keeps for it. */
  static Camera.Parameters resetCamera() {
    // Forgets the manager from an earlier test, so that test's camera and state do not carry over.
    CameraManager.instance = null;
    // The camera is opened only to reach its parameters and is released at once, before any
    // activity is built.
    Camera camera = Camera.open();
    Camera.Parameters params = camera.getParameters();
    camera.release();
    return params;
  }

  @Before
  public void setUp() {
    params = resetCamera();
  }

  private static Camera openedCamera() {
    // Reads the manager's private camera field by reflection; it is null when no camera is held,
    // as after the switch to the screen light.
    return ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
  }

  private static boolean hasState(ImageView image, int state) {
    // True when the drawable's current state set holds the given attribute; the image must have a
    // drawable or this throws.
    return Arrays.stream(image.getDrawable().getState()).anyMatch(s -> s == state);
  }

  private static void touch(View view, int action) {
    // A single event at (0, 0) with zero down and event times, so the action is the only thing
    // that differs between calls.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
  }

  @Test
  public void resumeTurnsTheLedOnPreviewsAndPauseReleases() {
    // setup() runs create, start and resume, so the LED has been set before the first assertion.
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    // Robolectric's camera offers auto, on and off: on stands in for the missing torch.
    assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());
    assertEquals(View.VISIBLE, activity.getPreviewLayout().getVisibility());
    CameraPreview preview = (CameraPreview) activity.getPreviewLayout().getChildAt(0);
    Camera camera = openedCamera();
    // The surface callback is called directly to start the preview on the camera the manager
    // opened.
    preview.surfaceCreated(preview.getHolder());
    assertTrue(shadowOf(camera).isPreviewing());

    controller.pause();
    // Pausing releases the very camera object the manager held while resumed.
    assertTrue(shadowOf(camera).isReleased());
    // The next resume's preview takes the place of the released one.
    controller.resume();
    // A count of two would mean the old preview was left in the layout next to the new one.
    assertEquals(1, activity.getPreviewLayout().getChildCount());
  }

  @Test
  public void flashModesSettingAndIntentExtraDecideTheLed() {
    // Offering torch makes the app light the LED with FLASH_MODE_TORCH, where the default list
    // leads to FLASH_MODE_ON.
    params.set("flash-mode-values", "off,torch");
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());

    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(Const.PREF_DEFAULT_ON_OFF, false).commit();
    Robolectric.buildActivity(MainActivity.class).setup();
    // With the default-on setting false, a fresh start leaves the LED off.
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());

    // The intent's extra wins over the setting, for the LED and for the switch alike.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra(Const.Intents.Main.FLASHLIGHT_STATUS, true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
    ImageView button = (ImageView) activity.findViewById(R.id.imgButton);
    // The switch image shows the enabled state while the light is on.
    assertTrue(hasState(button, android.R.attr.state_enabled));
  }

  @Test
  public void withoutFlashTheScreenLights() {
    // With no list of flash modes, the app treats the device as having no flash.
    params.remove("flash-mode-values");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals(activity.getString(R.string.no_flashlight_msg),
        ShadowToast.getTextOfLatestToast());
    // Brightness 1.0 is full brightness, the screen light.
    assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
    assertEquals(View.GONE, activity.findViewById(R.id.btnLightSwitch).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.imgFlashlight).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.background).getVisibility());
    // The preview is INVISIBLE rather than GONE, so it still takes its place in the layout.
    assertEquals(View.INVISIBLE, activity.getPreviewLayout().getVisibility());

    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    // With no LED, the item that switches the light type is disabled.
    assertFalse(menu.findItem(MenuManager.MENU_TOGGLE_LIGHT_TYPE).isEnabled());
  }

  @Test
  public void lightSwitchTogglesTheLedAndStopsMorse() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View lightSwitch = activity.findViewById(R.id.btnLightSwitch);
    ImageView button = (ImageView) activity.findViewById(R.id.imgButton);
    ImageView light = (ImageView) activity.findViewById(R.id.imgFlashlight);
    MorseCodeFragment morse = (MorseCodeFragment) activity.getSupportFragmentManager()
        .findFragmentByTag(Const.TabTag.MORSE_CODE);
    ((EditText) activity.findViewById(R.id.edtMorse)).setText("SOS");
    // A Morse message is started so the test can see the switch stop it.
    activity.findViewById(R.id.btnMorse).performClick();
    assertTrue(morse.isRunningMorseCode());

    touch(lightSwitch, MotionEvent.ACTION_DOWN);
    // The press alone stops Morse and shows the pressed state; the cancel case below shows the
    // light itself only toggles on release.
    assertTrue(hasState(button, android.R.attr.state_pressed));
    assertFalse(morse.isRunningMorseCode());
    touch(lightSwitch, MotionEvent.ACTION_UP);
    // The LED started on, so the first full tap turns it off and both images lose every state.
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
    assertEquals(0, button.getDrawable().getState().length);
    assertEquals(0, light.getDrawable().getState().length);

    // A cancelled touch leaves the light as it was.
    touch(lightSwitch, MotionEvent.ACTION_DOWN);
    touch(lightSwitch, MotionEvent.ACTION_CANCEL);
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
    assertEquals(0, button.getDrawable().getState().length);

    touch(lightSwitch, MotionEvent.ACTION_DOWN);
    touch(lightSwitch, MotionEvent.ACTION_UP);
    // A second full tap lights it again, in FLASH_MODE_ON because this camera offers no torch.
    assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());
    assertTrue(hasState(light, android.R.attr.state_enabled));
  }

  @Test
  public void lightTypeItemSwitchesBetweenLedAndScreen() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
    // Starting on the Morse tab lets the test see the item jump to the flashlight tab.
    tabHost.setCurrentTabByTag(Const.TabTag.MORSE_CODE);
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    MenuItem item = menu.findItem(MenuManager.MENU_TOGGLE_LIGHT_TYPE);
    activity.onPrepareOptionsMenu(menu);
    assertTrue(item.isEnabled());
    // While the LED is in use, the item offers the screen light.
    assertEquals(activity.getString(R.string.menu_use_screenlight), item.getTitle());

    activity.onOptionsItemSelected(item);
    assertEquals(Const.TabTag.FLASHLIGHT, tabHost.getCurrentTabTag());
    assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
    // Choosing the screen light selects the flashlight tab, sets full brightness and leaves the
    // manager with no camera.
    assertNull(openedCamera());
    activity.onPrepareOptionsMenu(menu);
    assertEquals(activity.getString(R.string.menu_use_flashlight), item.getTitle());

    activity.onOptionsItemSelected(item);
    // -1.0 is BRIGHTNESS_OVERRIDE_NONE, which hands brightness back to the system, and the LED is
    // lit again.
    assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
    assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());
    activity.onPrepareOptionsMenu(menu);
    assertEquals(activity.getString(R.string.menu_use_screenlight), item.getTitle());
  }
}
