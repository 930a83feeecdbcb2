/*
 * Keeps a trip logbook in FBuch.txt and shows every trip with its driven kilometres and a running
 * total. Saving a trip validates the two odometer readings and appends one tab-separated line.
 * ShowTrips then rereads the whole file and rebuilds the list, so the display always reflects what
 * is stored. The field order written in onClick (date, start, end, purpose) must match the order
 * ShowTrips splits on.
 */
package at.dorvimex.CharlyDApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.dorvimex.CharlyDApp.globals.GlobalMethods;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FBuchActivity extends Activity implements View.OnClickListener {

    private GlobalMethods mGlobal;
    private EditText mDate, mStart, mEnd, mPurpose;
    private TextView mTrips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Fahrtenbuch");
        mGlobal = (GlobalMethods) getApplicationContext();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mDate = mGlobal.AddField(layout, View.NO_ID, "Datum", InputType.TYPE_CLASS_DATETIME);
        // Defaults to today's date as dd.MM.yyyy. The user may overwrite it, and whatever text is
        // in the field is stored unchanged.
        mDate.setText(new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        mStart = mGlobal.AddField(layout, View.NO_ID, "Kilometerstand Beginn", InputType.TYPE_CLASS_NUMBER);
        mEnd = mGlobal.AddField(layout, View.NO_ID, "Kilometerstand Ende", InputType.TYPE_CLASS_NUMBER);
        mPurpose = mGlobal.AddField(layout, View.NO_ID, "Zweck", InputType.TYPE_CLASS_TEXT);
        mGlobal.AddButton(layout, View.NO_ID, "Speichern", this);
        mTrips = new TextView(this);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(mTrips);
        layout.addView(scrollView);
        setContentView(layout);
        ShowTrips();
    }

    /**
     * Rebuilds the full list from the file on each call. A missing file yields no trips and just
     * "Gesamt: 0 km".
     */
    private void ShowTrips() {
        String text = "";
        int total = 0;
        for (String line : mGlobal.ReadFile("FBuch.txt")) {
            // A limit of 4 keeps any tabs inside the purpose in the last field.
            String[] trip = line.split("\t", 4);
            // Example: start 1000 and end 1042 give 42 km. StL turns a non-numeric reading into 0
            // instead of throwing.
            int km = mGlobal.StL(trip[2]) - mGlobal.StL(trip[1]);
            total += km;
            text += trip[0] + ": " + trip[1] + " bis " + trip[2] + " = " + km + " km, " + trip[3] + "\n";
        }
        mTrips.setText(text + "Gesamt: " + total + " km");
    }

    @Override
    public void onClick(View v) {
        int start, end;
        try {
            start = Integer.parseInt(mStart.getText().toString().trim());
            end = Integer.parseInt(mEnd.getText().toString().trim());
        } catch (NumberFormatException e) {
            new AlertDialog.Builder(this).setMessage("Bitte geben Sie beide Kilometerstände ein!").setPositiveButton("OK", null).show();
            return;
        }
        // Equal readings are accepted as a 0 km trip; only a falling odometer is rejected.
        if (end < start) {
            new AlertDialog.Builder(this).setMessage("Der Kilometerstand am Ende ist kleiner als am Beginn!").setPositiveButton("OK", null).show();
            return;
        }
        mGlobal.WriteFile("FBuch.txt", mDate.getText() + "\t" + start + "\t" + end + "\t" + mPurpose.getText() + "\n", true);
        // Clears the per-trip fields but keeps the date for the next entry.
        mStart.setText("");
        mEnd.setText("");
        mPurpose.setText("");
        ShowTrips();
    }
}
