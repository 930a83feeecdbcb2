package at.dorvimex.CharlyDApp;

import android.app.Activity;

public class QRIDActivity extends Activity {
}
