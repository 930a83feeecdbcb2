/*
 * Works out which driving-licence class covers a towing vehicle and its trailer, using the two
 * permissible total masses entered in kg. onCreate builds a form of two number fields, a button
 * and a result text through the shared GlobalMethods helpers. onClick reads both fields, runs an
 * ordered chain of mass limits and writes one verdict into the result text.
 */
package at.dorvimex.CharlyDApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.dorvimex.CharlyDApp.globals.GlobalMethods;

public class AnhaengerActivity extends Activity implements View.OnClickListener {

    private EditText mVehicle, mTrailer;
    private TextView mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Anhänger-Berechnung");
        GlobalMethods mGlobal = (GlobalMethods) getApplicationContext();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mVehicle = mGlobal.AddField(layout, View.NO_ID, "Zugfahrzeug: zulässige Gesamtmasse in kg", InputType.TYPE_CLASS_NUMBER);
        mTrailer = mGlobal.AddField(layout, View.NO_ID, "Anhänger: zulässige Gesamtmasse in kg", InputType.TYPE_CLASS_NUMBER);
        mGlobal.AddButton(layout, View.NO_ID, "Berechnen", this);
        mResult = new TextView(this);
        layout.addView(mResult);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        int vehicle, trailer;
        // Both fields must hold whole numbers. An empty or non-numeric field throws, shows the
        // dialog and leaves the previous verdict on screen.
        try {
            vehicle = Integer.parseInt(mVehicle.getText().toString().trim());
            trailer = Integer.parseInt(mTrailer.getText().toString().trim());
        } catch (NumberFormatException e) {
            new AlertDialog.Builder(this).setMessage("Bitte geben Sie beide Massen in kg ein!").setPositiveButton("OK", null).show();
            return;
        }
        // The checks run in this order, so each later branch can rely on the earlier ones having
        // failed. For vehicle 2000 and trailer 1501, the trailer is over 750 and the sum 3501 is
        // over 3500, so class B fails. The sum is within 4250, so the result is code 96. With
        // trailer 2251 the sum is 4251, so the result falls through to BE.
        if (vehicle > 3500)
            mResult.setText("Klasse B reicht nicht: das Zugfahrzeug hat über 3500 kg.");
        else if (trailer <= 750 || vehicle + trailer <= 3500)
            mResult.setText("Klasse B");
        else if (vehicle + trailer <= 4250)
            mResult.setText("Klasse B mit Code 96");
        else if (trailer <= 3500)
            mResult.setText("Klasse BE");
        else
            mResult.setText("Klasse BE reicht nicht: der Anhänger hat über 3500 kg.");
    }
}
