/*
 * Parses a key=value settings file into global values and an ordered list of branches, each with
 * images and buttons. isUser selects UserSettings.txt in the data folder, or AppSettings.txt in
 * the assets. The chosen branch index lives in a separate file, read with the settings and written
 * by WriteBranchChosen. PaintScreen builds the main screen for Branch[AktBranch], so ReadSettings
 * must have run with a valid index first.
 */
package at.dorvimex.CharlyDApp.globals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class Settings {

    /**
     * Filled from a "Button=icon;label;data" line.
     */
    public static class BranchButton {
        public int Icon;
        public String Label, Data;
    }

    /**
     * Bez comes from the Branch line. An empty image name means none, and DoLogin skips it when
     * downloading.
     */
    public static class Branch {
        public String Bez, AppTitle = "", Header = "", Footer = "", Background = "";
        public BranchButton[] Buttons = new BranchButton[0];
    }

    /**
     * AktBranch is -1 when no branch has been chosen. AnzBranches always equals Branch.length.
     */
    public int AktBranch, AnzBranches, OptOvrBrowser;
    public Branch[] Branch;
    public String BranchBez, Server, PushServer, PushKunde, UserName, Passwort;
    private final GlobalMethods mGlobal;

    public Settings(GlobalMethods global) {
        mGlobal = global;
        ClearSettings();
    }

    /**
     * Resetting before each parse stops values from a previous file carrying over.
     */
    public void ClearSettings() {
        AktBranch = -1;
        AnzBranches = 0;
        OptOvrBrowser = 0;
        Branch = new Branch[0];
        BranchBez = Server = PushServer = PushKunde = UserName = Passwort = "";
    }

    /**
     * User files are read from the data folder; main files come from the packaged assets.
     */
    private InputStream Open(boolean isUser, String name) throws IOException {
        return isUser ? new FileInputStream(mGlobal.AppDataFolder + name) : mGlobal.getAssets().open(name);
    }

    public boolean ReadSettings(boolean isUser) {
        ClearSettings();
        try {
            Branch branch = null;
            // The split is at the first '=', so values may contain '=' (for example a=1). Key and
            // value are trimmed, lines without '=' are skipped and unknown keys are ignored.
            for (String line : mGlobal.ReadLines(Open(isUser, isUser ? "UserSettings.txt" : "AppSettings.txt"))) {
                int pos = line.indexOf('=');
                if (pos < 0)
                    continue;
                String key = line.substring(0, pos).trim(), value = line.substring(pos + 1).trim();
                switch (key) {
                    case "Server": Server = value; break;
                    case "PushServer": PushServer = value; break;
                    case "PushKunde": PushKunde = value; break;
                    case "BranchBez": BranchBez = value; break;
                    case "OptOvrBrowser": OptOvrBrowser = mGlobal.StL(value); break;
                    case "UserName": UserName = value; break;
                    case "Passwort": Passwort = value; break;
                    // Each Branch line starts a new branch, and the branch keys below it apply to
                    // that branch. The array grows by one per branch.
                    case "Branch":
                        branch = new Branch();
                        branch.Bez = value;
                        Branch = Arrays.copyOf(Branch, ++AnzBranches);
                        Branch[AnzBranches - 1] = branch;
                        break;
                    // A branch key before any Branch line hits a null branch. That exception is
                    // caught below and the call returns false, as the parser test expects.
                    case "AppTitle": branch.AppTitle = value; break;
                    case "Header": branch.Header = value; break;
                    case "Footer": branch.Footer = value; break;
                    case "Background": branch.Background = value; break;
                    case "Button":
                        // The limit of 3 keeps any ';' in the data. "2;Web;a=1;b=2" gives icon 2,
                        // label Web and data "a=1;b=2". "8;Scan" gives empty data, and a value
                        // without ';' throws on parts[1].
                        String[] parts = value.split(";", 3);
                        BranchButton button = new BranchButton();
                        button.Icon = mGlobal.StL(parts[0]);
                        button.Label = parts[1];
                        button.Data = parts.length > 2 ? parts[2] : "";
                        branch.Buttons = Arrays.copyOf(branch.Buttons, branch.Buttons.length + 1);
                        branch.Buttons[branch.Buttons.length - 1] = button;
                        break;
                }
            }
        } catch (Exception e) {
            mGlobal.DoLog("ReadSettings: " + e);
            return false;
        }
        // The stored index is taken as it is. Without the file, AktBranch stays -1.
        List<String> chosen = mGlobal.ReadFile(isUser ? "UserBranch.txt" : "MainBranch.txt");
        if (!chosen.isEmpty())
            AktBranch = mGlobal.StL(chosen.get(0));
        // Succeeds only when at least one branch was defined.
        return AnzBranches > 0;
    }

    public void WriteBranchChosen(boolean isUser) {
        mGlobal.WriteFile(isUser ? "UserBranch.txt" : "MainBranch.txt", "" + AktBranch, false);
    }

    /**
     * Reads the image from the same source as the settings of that kind.
     */
    private Bitmap LoadImage(boolean isUser, String name) throws IOException {
        InputStream in = Open(isUser, name);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }

    /**
     * Builds a RelativeLayout with the branch background scaled to screen width and a vertical
     * column of buttons drawn over it. The column has login fields and buttons, or a logout button
     * for a user screen. Any failure, such as AktBranch being -1 or an image that cannot be read,
     * is logged and returns null.
     */
    public RelativeLayout PaintScreen(boolean isUser, ImageView header, ImageView footer, ScrollView scrollView, Context context, View.OnClickListener listener, boolean changePictures) {
        try {
            Branch branch = Branch[AktBranch];
            mGlobal.CW = context.getResources().getDisplayMetrics().widthPixels;
            // With changePictures false, the header and footer keep their current images.
            if (changePictures) {
                header.setImageBitmap(LoadImage(isUser, branch.Header));
                footer.setImageBitmap(LoadImage(isUser, branch.Footer));
            }
            RelativeLayout layout = new RelativeLayout(context);
            Bitmap bitmap = LoadImage(isUser, branch.Background);
            ImageView background = new ImageView(context);
            background.setId(10013);
            background.setImageBitmap(bitmap);
            // Keeps the aspect ratio at full screen width. A 1000x500 image on a 1080-pixel screen
            // gets height 540. Multiplying before dividing avoids truncating the ratio to 0.
            int height = bitmap.getHeight() * mGlobal.CW / bitmap.getWidth();
            // The scaled height travels in the tag for code that lays out around the background.
            background.setTag(height);
            layout.addView(background, new RelativeLayout.LayoutParams(mGlobal.CW, height));
            LinearLayout controls = new LinearLayout(context);
            controls.setOrientation(LinearLayout.VERTICAL);
            // Added after the background, so it is drawn on top; both sit at the top-left.
            layout.addView(controls, new RelativeLayout.LayoutParams(mGlobal.CW, RelativeLayout.LayoutParams.WRAP_CONTENT));
            // Fixed ids in the 10000s mark the built-in controls. Branch buttons below use their
            // array index 0..n-1 as id, so listeners look them up by position.
            if (isUser) {
                mGlobal.AddButton(controls, 10001, "Abmelden", listener);
            } else {
                mGlobal.AddField(controls, 10011, "Benutzername", InputType.TYPE_CLASS_TEXT);
                mGlobal.AddField(controls, 10012, "Passwort", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mGlobal.AddButton(controls, 10004, "Anmelden", listener);
                mGlobal.AddButton(controls, 10005, "QR-Anmeldung", listener);
            }
            for (int id = 0; id < branch.Buttons.length; id++)
                mGlobal.AddButton(controls, id, branch.Buttons[id].Label, listener);
            // The branch switcher appears only when there is more than one branch, labelled with
            // BranchBez.
            if (AnzBranches > 1)
                mGlobal.AddButton(controls, 10003, BranchBez, listener);
            mGlobal.AddButton(controls, 10006, "Einstellungen", listener);
            mGlobal.AddButton(controls, 10002, "Desktop", listener);
            return layout;
        } catch (Exception e) {
            mGlobal.DoLog("PaintScreen: " + e);
            return null;
        }
    }
}
