/*
 * Scans a QR code with the back camera and returns its text to the caller. onCreate opens the
 * camera and registers this activity for surface and preview-frame callbacks. surfaceCreated
 * starts the preview once the SurfaceView exists. Every preview frame is then tried as a QR code
 * until one decodes and the activity finishes with RESULT_OK. Any failure finishes with
 * RESULT_CANCELED and a readable reason in cancelMessage. The camera is released in onDestroy.
 */
package at.dorvimex.CharlyDApp;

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

import java.io.IOException;

public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Left package-visible so tests can feed frames through it. It stays null when opening fails.
     */
    Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("QR-Code scannen");
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        try {
            // Camera.open() opens the first back-facing camera and returns null if there is none.
            // It throws a RuntimeException when the camera cannot be connected.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Cancel("Die Kamera konnte nicht geöffnet werden: " + e.getMessage());
            return;
        }
        if (mCamera == null) {
            Cancel("Das Gerät hat keine Kamera auf der Rückseite.");
            return;
        }
        // Frames only start arriving after startPreview in surfaceCreated. Registering the
        // callback here ensures none are missed.
        mCamera.setPreviewCallback(this);
        preview.getHolder().addCallback(this);
    }

    /**
     * Hands the reason back to the caller. The test shows the main screen presenting it in a
     * dialog titled "Scan fehlgeschlagen".
     */
    private void Cancel(String message) {
        setResult(RESULT_CANCELED, new Intent().putExtra("cancelMessage", message));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview display can only be attached once the surface exists, which is why this
            // runs in the callback and not in onCreate.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Cancel("Die Kamera-Vorschau konnte nicht gestartet werden: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Preview frames default to NV21, whose first width*height bytes are the luminance plane
        // read by PlanarYUVLuminanceSource. For 640x480 that is 307200 of the 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            // scanIsLogin is echoed back from the starting intent so the caller knows whether the
            // scan was meant as a login.
            setResult(RESULT_OK, new Intent().putExtra("scanData", text).putExtra("scanIsLogin", getIntent().getBooleanExtra("scanIsLogin", false)));
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame yet
        }
    }

    @Override
    protected void onDestroy() {
        // The callback is removed before release so no frame is delivered to a released camera.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
        }
        super.onDestroy();
    }
}
