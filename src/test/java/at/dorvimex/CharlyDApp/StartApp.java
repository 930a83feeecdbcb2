/*
 * Runs MainActivity under Robolectric and prints its title, then walks the view tree under
 * rlContent depth-first, printing each TextView in layout order.
 */
package at.dorvimex.CharlyDApp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void Start() {
        // setup() drives the activity through create, start and resume, so its layout exists
        // before the lookup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle());
        Print(activity.findViewById(R.id.rlContent));
    }

    private void Print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, so blank input fields print their prompt.
            System.out.println(text.getText().length() > 0 ? text.getText() : text.getHint());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                Print(((ViewGroup) view).getChildAt(i));
    }
}
