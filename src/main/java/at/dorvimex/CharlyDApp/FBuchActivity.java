package at.dorvimex.CharlyDApp;

import android.app.Activity;

public class FBuchActivity extends Activity {
}
