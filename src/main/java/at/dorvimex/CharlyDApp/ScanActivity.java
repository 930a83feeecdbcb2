package at.dorvimex.CharlyDApp;

import android.app.Activity;

public class ScanActivity extends Activity {
}
