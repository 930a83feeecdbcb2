package at.dorvimex.CharlyDApp;

import android.app.Activity;

public class AnhaengerActivity extends Activity {
}
