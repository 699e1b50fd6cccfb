/*
 * A SurfaceView that CameraManager places in the preview layout. When its surface is first
 * created, it hands the holder to CameraManager to start the camera preview.
 */
package net.garrario.android.smalllight;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
  private SurfaceHolder mHolder;
  private boolean isCreated;
 
  public CameraPreview(Context context, Camera camera) {
    super(context);
    
    Log.d(Const.LOG_TAG, "create CameraPreview");

    mHolder = getHolder();
    // Push-buffer type is what camera previews need on older Android versions.
    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    isCreated = false;
    mHolder.addCallback(this);
  }
 
  public void surfaceCreated(SurfaceHolder holder) {
    // isCreated lets each view start the preview at most once, even if its surface is created
    // again.
    if (!isCreated) {
      isCreated = true;
      Log.d(Const.LOG_TAG, "surfaceCreated");
      CameraManager.getInstance().startPreviewWithDisplay(holder);
    }
  }
 
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d(Const.LOG_TAG, "surfaceDestroyed");
  }
 
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    Log.d(Const.LOG_TAG, "surfaceChanged");
  }
}
