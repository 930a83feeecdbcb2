package at.dorvimex.CharlyDApp;

import android.app.Activity;

public class NachrichtenActivity extends Activity {
}
