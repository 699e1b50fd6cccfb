/*
 * Keeps one shared Camera for use as an LED light and decides how its flash can be switched.
 * canUseLed and canSwitchLightBySettingParams open the camera through initCamera when nothing is
 * known yet, to learn which flash modes the device supports. turnFlashlight then either just
 * changes the flash-mode parameter or, when no on/off pair is available, opens the camera to turn
 * the light on and releases it to turn it off. initCamera also adds a CameraPreview to the
 * activity's preview layout, and that view's surface callback starts the preview. releaseCamera
 * undoes both the open camera and the added view.
 */
package net.garrario.android.smalllight;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public class CameraManager {
  /**
   * Created lazily by getInstance and shared by the fragment, the activity and CameraPreview.
   */
  public static CameraManager instance = null;

  private Camera camera = null;
  private CameraPreview preview;
  /**
   * Torch is preferred over on. Null until initCamera finds either, and null means canUseLed
   * reports no usable LED.
   */
  private String flashModeTorchOrOn = null;
  /**
   * Stays null when the device does not list an off mode, which makes
   * canSwitchLightBySettingParams return false.
   */
  private String flashModeOff = null;
  /**
   * Holds the last requested state, set even when the camera calls below fail.
   */
  private boolean isFlashlightOn = false;

  /**
   * コンストラクタ。外部からインスタンス化させない。
   */
  private CameraManager() {
  }

  /**
   * インスタンスを返す。未作成の場合は作成する。
   * @return CameraManager
   */
  public static CameraManager getInstance() {
    if (instance == null) {
      instance = new CameraManager();
    }
    return instance;
  }

  /**
   * カメラを解放する。
   */
  synchronized public void releaseCamera() {
    Log.d(Const.LOG_TAG, "CameraManager$releaseCamera");
    if (camera != null) {
      camera.release();
      camera = null;
    }
    // The view that initCamera added to the preview layout leaves it with the camera.
    if (preview != null) {
      ((ViewGroup) preview.getParent()).removeView(preview);
      preview = null;
    }
  }

  /**
   * カメラのプレビューを開始する。
   *
   * @param holder カメラのDisplay
   */
  synchronized public void startPreviewWithDisplay(SurfaceHolder holder) {
    if (camera != null) {
      try {
        // The display has to be attached before startPreview, or the preview has nowhere to draw.
        camera.setPreviewDisplay(holder);
        camera.startPreview();
      } catch (Exception e) {
        // Failures are only logged, and the camera stays open.
        Log.e(Const.LOG_TAG, e.toString(), e);
      }
    }
  }

  /**
   * フラッシュのオン、オフを設定する。
   * @param lightOnFlg true:on、false:off
   * @param activity
   */
  synchronized public void turnFlashlight(boolean lightOnFlg, MainActivity activity) {
    // mode is null when the matching flash mode was never found.
    String mode = getFlashMode(lightOnFlg);
    isFlashlightOn = lightOnFlg;

    // Example: a device listing torch and off only has its parameter changed. A device listing on
    // but not off is opened to turn on and fully released to turn off. The check itself may open
    // the camera when nothing is known yet.
    if (camera != null && canSwitchLightBySettingParams(activity)) {
      Camera.Parameters params = camera.getParameters();
      params.setFlashMode(mode);
      camera.setParameters(params);
    } else if (lightOnFlg) {
      initCamera(lightOnFlg, activity);
    } else {
      releaseCamera();
    }
  }

  /**
   * フラッシュがオンになっているか。
   * @return boolean
   */
  public boolean isFlashlightOn() {
    return isFlashlightOn;
  }

  /**
   * フラッシュが使用可能かを返す。
   * @param activity
   * @return boolean
   */
  public boolean canUseLed(MainActivity activity) {
    boolean result = false;
    // Only the first probe opens the camera, with the light off. It is left open afterwards.
    if (camera == null && flashModeTorchOrOn == null) {
      initCamera(false, activity);
    }
    if (flashModeTorchOrOn != null) {
      result = true;
    }
    return result;
  }

  /**
   * フラッシュ非フラッシュを単にパラーメーターの設定で切替可能か。
   * @param activity Main activity
   * @return true:可能, false:不可(カメラを再起動の必要あり)
   */
  public boolean canSwitchLightBySettingParams(MainActivity activity) {
    boolean result = false;
    // Same probe as canUseLed, so either method can be the first to open the camera.
    if (camera == null && flashModeTorchOrOn == null) {
      initCamera(false, activity);
    }
    if (flashModeTorchOrOn != null && flashModeOff != null) {
      result = true;
    }
    return result;
  }

  /**
   * カメラを初期化し、フラッシュを指定の状態に設定する。
   * @param lightOnFlg フラッシュをオンにするか
   * @param activity
   */
  synchronized private void initCamera(boolean lightOnFlg, MainActivity activity) {
    try {
      Log.d(Const.LOG_TAG, "initCamera");
      if (camera == null) {
        Log.d(Const.LOG_TAG, "Camera.open");
        // Camera.open returns null when there is no back-facing camera. The next call then throws,
        // the exception is caught below, and the flash modes stay null.
        camera = Camera.open();
      }
      Camera.Parameters params = camera.getParameters();
      List<String> flashModeList = params.getSupportedFlashModes();
      if (flashModeList != null) {
        // 単にパラメーターの設定で使用可能なフラッシュ、非フラッシュの設定値を判断する。
        if (flashModeList.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
          flashModeTorchOrOn = Camera.Parameters.FLASH_MODE_TORCH;
        } else if (flashModeList.contains(Camera.Parameters.FLASH_MODE_ON)) {
          flashModeTorchOrOn = Camera.Parameters.FLASH_MODE_ON;
        }
        if (flashModeList.contains(Camera.Parameters.FLASH_MODE_OFF)) {
          flashModeOff = Camera.Parameters.FLASH_MODE_OFF;
        }
      }

      isFlashlightOn = lightOnFlg;
      String mode = getFlashMode(lightOnFlg);
      // When the wanted mode is null, no parameter is set and no preview view is added.
      if (mode != null) {
        params.setFlashMode(mode);
        camera.setParameters(params);

        // Only one preview view is added per open camera. releaseCamera clears it, so the next
        // init adds a fresh view.
        if (preview == null) {
          preview = new CameraPreview(activity, camera);
          FrameLayout layout = activity.getPreviewLayout();
          layout.addView(preview);
        }
      }

    } catch (Exception ex) {
      Log.e(Const.LOG_TAG, ex.toString(), ex);
    }
  }

  private String getFlashMode(boolean lightOnFlg) {
    // Returns null when the matching mode was not found during initCamera.
    return lightOnFlg ? flashModeTorchOrOn : flashModeOff;
  }
}
