/*
 * Lists stored push messages from Nachrichten.txt, newest first. Each record's tab separators
 * become line breaks, and records are separated by a blank line.
 */
package at.dorvimex.CharlyDApp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import at.dorvimex.CharlyDApp.globals.GlobalMethods;

import java.util.Collections;
import java.util.List;

public class NachrichtenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Nachrichten");
        List<String> messages = ((GlobalMethods) getApplicationContext()).ReadFile("Nachrichten.txt");
        // Messages are appended in arrival order, so reversing puts the newest first. ReadLines
        // builds a new ArrayList, so reversing it in place is allowed.
        Collections.reverse(messages);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(messages.isEmpty() ? "Keine Nachrichten vorhanden." : String.join("\n\n", messages).replace('\t', '\n'));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }
}
