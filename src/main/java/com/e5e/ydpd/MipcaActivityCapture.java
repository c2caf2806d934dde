/*
 * Builds its only view in code and opens the camera once that surface exists, then decodes each
 * preview frame until one holds a QR code. Control runs onCreate, then surfaceCreated, then
 * repeated onPreviewFrame, then finish, while surfaceDestroyed releases the camera. previewSize is
 * read once in surfaceCreated and must be set before frames arrive, since onPreviewFrame sizes the
 * luminance source from it.
 */
package com.e5e.ydpd;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

//二维码扫描：相机预览帧交给 zxing 解码，解出后把内容以 "result" 返回
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

  private Camera camera = null;
  private Camera.Size previewSize;
  private final QRCodeReader reader = new QRCodeReader();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SurfaceView surfaceView = new SurfaceView(this);
    setContentView(surfaceView);
    surfaceView.getHolder().addCallback(this);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    try {
      camera = Camera.open();
      previewSize = camera.getParameters().getPreviewSize();
      camera.setPreviewDisplay(holder);
      camera.setPreviewCallback(this);
      camera.startPreview();
    } catch (Exception e) {
      // The activity ends without setResult, so the caller receives RESULT_CANCELED.
      e.printStackTrace();
      finish();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (camera != null) {
      // The callback is cleared before stop and release so no later frame reaches onPreviewFrame,
      // and camera is nulled so a second destroy does nothing.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // The crop covers the whole preview and reads only its first width*height luminance bytes,
    // e.g. 307200 of a 640×480 frame; false means no horizontal flip.
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
        previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
    try {
      // Only a successful decode sets RESULT_OK and finishes; a frame without a readable code
      // throws ReaderException and the preview keeps running.
      String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
      Intent resultIntent = new Intent();
      resultIntent.putExtra("result", text);
      setResult(RESULT_OK, resultIntent);
      finish();
    } catch (ReaderException e) {
      //这一帧没有二维码，等下一帧
    } finally {
      // Clears decoder state between frames whether or not the decode succeeded.
      reader.reset();
    }
  }
}
