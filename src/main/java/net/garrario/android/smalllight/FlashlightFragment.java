/*
 * Shows the flashlight tab, where a switch is pressed and released to toggle the light. The switch
 * is drawn through drawable states, and the light is driven through CameraManager. On resume it
 * reads the starting state from the default preference, overridden by the intent extra, and tries
 * the LED. If CameraManager reports no usable flash mode, or the attempt throws, it shows a toast
 * and falls back to a screen light, hiding the switch and forcing full window brightness. onPause
 * releases the camera, so each resume opens it again. Touching the switch or changing the light
 * type stops any Morse signal running in the Morse tab's fragment.
 */
package net.garrario.android.smalllight;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FlashlightFragment extends Fragment {
  private final static float BRIGHTNESS_OVERRIDE_FULL =
      WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;

  /**
   * The starting value is replaced in onResume before it is used.
   */
  private boolean isFlashlightOn = true; // フラッシュランプの状態
  private boolean buttonPressedFlg = false; // ボタンがクリックされたか

  private ImageView imgFlashlight; // 背景、光量を変更するImageView
  private ImageView imgButton; // ボタンののImageView
  private ViewGroup background; // 背景のViewGroup
  private View btnSwitch; // ライトスイッチボタン
  private MainActivity mainActivity;
  /**
   * False while the screen is the light source. MainActivity reads it to label the light-type menu
   * item.
   */
  private boolean usingLed = true; // LEDを使用中か
  /**
   * Starts at full, so setBrightnessNormal changes nothing until makeScreenBrightest has recorded
   * a different value.
   */
  private float defaultScreenBrightness = BRIGHTNESS_OVERRIDE_FULL; // 初期スクリーン明るさ

  private AdView adView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.mainActivity = (MainActivity)this.getActivity();

    View v = inflater.inflate(R.layout.flashlight, container, false);

    this.adView = (AdView)v.findViewById(R.id.adView);
    this.background = (ViewGroup)v.findViewById(R.id.background);
    this.imgFlashlight = (ImageView)v.findViewById(R.id.imgFlashlight);
    this.imgButton = (ImageView)v.findViewById(R.id.imgButton);
    this.btnSwitch = v.findViewById(R.id.btnLightSwitch);

    // These need the views looked up above, so they must run after the findViewById calls.
    initSwitch();
    initDrawable();
    initAd();

    return v;
  }

  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
      adView = null;
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The preference value defaults to on. The intent extra, when present, overrides it for the
    // field and the LED alike.
    boolean isFlashlightOn = PreferenceManager.getDefaultSharedPreferences(
        this.getActivity()).getBoolean(Const.PREF_DEFAULT_ON_OFF, true);
    // Example: the preference is false and the extra is true, so the light starts on. With no
    // extra, the preference value (false) is used.
    isFlashlightOn = mainActivity.getIntent().getBooleanExtra(Const.Intents.Main.FLASHLIGHT_STATUS,
        isFlashlightOn);
    this.isFlashlightOn = isFlashlightOn;
    initCamera(isFlashlightOn);
  }

  @Override
  public void onPause() {
    // Releases the camera and removes its preview view. onResume opens them again through
    // initCamera.
    CameraManager.getInstance().releaseCamera();
    super.onPause();
  }

  /**
   * 広告初期化
   */
  private void initAd() {
    // Ad loading is skipped when the layout has no ad view or when the ads flag is set.
    if (adView == null || Prefs.DEBUG_NO_ADS) {
      return;
    }
    AdRequest.Builder req = new AdRequest.Builder();
    req.addKeyword("ドラえもん");
    req.addKeyword("モールス信号");
    req.addKeyword("Morse Code");
    // The emulator gets test ads.
    req.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
    adView.loadAd(req.build());
  }

  /**
   * スイッチ関連の初期化。
   */
  private void initSwitch() {
    btnSwitch.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            // ボタン下げ
            buttonPressedFlg = true;
            // Shows the pressed look but keeps the current light state. The light only toggles on
            // release.
            refreshFlashlightImage(isFlashlightOn, buttonPressedFlg);

            // STOP MORSE CODE.
            stopMorseSignal();
            break;

          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_OUTSIDE:
            // ライトの状態をそのまま、ボタン上げ
            buttonPressedFlg = false;
            // A cancelled or outside gesture restores the image without toggling, so dragging off
            // the switch leaves the light as it was.
            refreshFlashlightImage(isFlashlightOn, buttonPressedFlg);
            break;

          case MotionEvent.ACTION_UP:
            // ボタン上げ、ライトの状態転換
            buttonPressedFlg = false;
            // The light toggles only when the press is released on the switch.
            isFlashlightOn = !isFlashlightOn;
            refreshFlashlightImage(isFlashlightOn, buttonPressedFlg);

            CameraManager manager = CameraManager.getInstance();
            manager.turnFlashlight(isFlashlightOn, mainActivity);
            break;

          case MotionEvent.ACTION_MOVE:
            break;
          default:
            break;
        }
        // Consuming every event, including ACTION_DOWN, is what makes the later ACTION_UP reach
        // this listener.
        return true;
      }
    });
  }

  /**
   * 背景と光量が変更するdrawableの初期化。
   */
  private void initDrawable() {
    // The cast expects the background's current drawable to be a BitmapDrawable. Mirroring
    // vertically and repeating horizontally tiles it to fill the view.
    BitmapDrawable bmDrawable = (BitmapDrawable) background.getBackground().getCurrent();
    bmDrawable.setTileModeY(Shader.TileMode.MIRROR);
    bmDrawable.setTileModeX(Shader.TileMode.REPEAT);
  }

  /**
   * カメラ初期化
   * @param isFlashlightOn フラッシュ点灯するか
   * @return CameraManager
   */
  private CameraManager initCamera(boolean isFlashlightOn) {
    // Returns the manager when the LED is used, or null after falling back to the screen light.
    try {
      CameraManager manager = CameraManager.getInstance();
      // canUseLed may open the camera to find out which flash modes the device has.
      if (manager.canUseLed(mainActivity)) {
        usingLed = true;

        // The image uses the field and the LED uses the parameter. Both callers pass the field's
        // value, so the two match.
        refreshFlashlightImage(this.isFlashlightOn, false);
        manager.turnFlashlight(isFlashlightOn, mainActivity);

        // Restores the brightness that was saved when the screen light took over.
        this.setBrightnessNormal();

        btnSwitch.setVisibility(View.VISIBLE);
        imgFlashlight.setVisibility(View.VISIBLE);
        background.setVisibility(View.VISIBLE);
        mainActivity.getPreviewLayout().setVisibility(View.VISIBLE);
        return manager;
      }
    } catch (Exception ex) {
      // Do nothing.
    }
    // Reached when there is no usable LED or when anything above throws.
    Toast toast = Toast.makeText(mainActivity, R.string.no_flashlight_msg, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();

    useScreenLight();

    return null;
  }

  /**
   * Use normal brightness.
   */
  private void setBrightnessNormal() {
    Window window = mainActivity.getWindow();
    WindowManager.LayoutParams attrParams = window.getAttributes();
    // Example: the window had -1 (no override). makeScreenBrightest saved -1 and set 1.0, so -1 is
    // put back here.
    if (BRIGHTNESS_OVERRIDE_FULL != defaultScreenBrightness) {
      attrParams.screenBrightness = defaultScreenBrightness;
      window.setAttributes(attrParams);
    }
  }

  /**
   * Flashlight Image
   * @param isFlashlightOn
   * @param buttonPressedFlg
   */
  private void refreshFlashlightImage(boolean isFlashlightOn, boolean buttonPressedFlg) {
    // When pressed, the background's state is left as it was, and only the lamp and button images
    // change.
    if (isFlashlightOn) {
      if (!buttonPressedFlg) {
        this.imgFlashlight.getDrawable().setState(new int[] {android.R.attr.state_enabled});
        this.background.getBackground().setState(new int[] {android.R.attr.state_enabled});
        this.imgButton.getDrawable().setState(new int[] {android.R.attr.state_enabled});
      } else {
        this.imgFlashlight.getDrawable().setState(
            new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed});
        this.imgButton.getDrawable().setState(new int[] {android.R.attr.state_pressed});
      }
    } else {
      if (!buttonPressedFlg) {
        this.imgFlashlight.getDrawable().setState(new int[0]);
        this.background.getBackground().setState(new int[0]);
        this.imgButton.getDrawable().setState(new int[0]);
      } else {
        this.imgFlashlight.getDrawable().setState(new int[] {android.R.attr.state_pressed});
        this.imgButton.getDrawable().setState(new int[] {android.R.attr.state_pressed});
      }
    }
  }

  /**
   * Get the Morse code fragment
   * @return MorseCodeFragment
   */
  private MorseCodeFragment getMorseCodeFragment() {
    return (MorseCodeFragment)mainActivity.getSupportFragmentManager().findFragmentByTag(
        Const.TabTag.MORSE_CODE);
  }

  /**
   * is flashlight on
   * @return true:on, false:off
   */
  public boolean getTglSwitchStatus() {
    return isFlashlightOn;
  }

  /**
   * using the LED light
   * @return true:using the LED, false:using screen light
   */
  public boolean usingLedLight() {
    return usingLed;
  }

  /**
   * Toggle the flashlight type.
   */
  public void toggleFlashlightType() {
    // The Morse signal is stopped first, so the two never drive the light at the same time.
    stopMorseSignal();
    if (usingLed) {
      useScreenLight();
    } else {
      // Tries the LED again with the current on/off state. On failure it falls back to the screen
      // light once more.
      initCamera(isFlashlightOn);
    }
  }

  /**
   * use the screen light to flash
   */
  private void useScreenLight() {
    usingLed = false;

    // The camera and preview are released before the LED widgets are hidden.
    CameraManager.getInstance().releaseCamera();

    mainActivity.getPreviewLayout().setVisibility(View.INVISIBLE);

    btnSwitch.setVisibility(View.GONE);
    imgFlashlight.setVisibility(View.GONE);
    background.setVisibility(View.GONE);

    // set full screen bright.
    makeScreenBrightest(mainActivity.getWindow());
  }

  /**
   * Make the screen brightest
   * @param window Attached the main activity
   */
  private void makeScreenBrightest(Window window) {
    WindowManager.LayoutParams attrParams = window.getAttributes();
    // Nothing is saved when the window is already at full. This keeps repeated calls from
    // overwriting the saved value with full.
    if (BRIGHTNESS_OVERRIDE_FULL != attrParams.screenBrightness) {
      this.defaultScreenBrightness = attrParams.screenBrightness;
      attrParams.screenBrightness = BRIGHTNESS_OVERRIDE_FULL;
      window.setAttributes(attrParams);
    }
  }

  /**
   * Stop to Morse signal
   */
  private void stopMorseSignal() {
    MorseCodeFragment fragment = getMorseCodeFragment();
    if (fragment.isRunningMorseCode()) {
      fragment.stopMorseCode();
    }
  }
}
