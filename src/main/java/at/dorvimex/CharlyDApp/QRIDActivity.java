/*
 * Shows the logged-in user's name as a QR code above the same name in plain text. It encodes
 * UserSettings.UserName with ZXing into a square bit matrix and copies it pixel by pixel into a
 * black-and-white bitmap.
 */
package at.dorvimex.CharlyDApp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.dorvimex.CharlyDApp.globals.GlobalMethods;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRIDActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("QR-ID");
        GlobalMethods mGlobal = (GlobalMethods) getApplicationContext();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(this);
        try {
            // The QR bitmap is 600 by 600 pixels.
            int size = 600;
            BitMatrix matrix = new QRCodeWriter().encode(mGlobal.UserSettings.UserName, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            // The pixel array is row-major: index i maps to x = i % size and y = i / size. For
            // example, i = 601 is pixel (1, 1).
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = matrix.get(i % size, i / size) ? Color.BLACK : Color.WHITE;
            image.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            // If encoding fails, the error is only logged. The image stays empty, but the name
            // text is still shown.
            mGlobal.DoLog("QRID: " + e);
        }
        layout.addView(image);
        TextView name = new TextView(this);
        name.setText(mGlobal.UserSettings.UserName);
        name.setGravity(Gravity.CENTER);
        layout.addView(name);
        setContentView(layout);
    }
}
