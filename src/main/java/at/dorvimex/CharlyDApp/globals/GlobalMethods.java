/*
 * Serves as the Application object that every screen reaches by casting getApplicationContext. It
 * holds shared state: the app data folder, the options, and two Settings objects, one for the
 * built-in configuration and one for the logged-in user. It also provides helpers for building
 * form views, reading and writing UTF-8 text files in the data folder, HTTP POST and download, and
 * logging. DoLogin chains these: it posts the credentials, checks the status line, writes
 * UserSettings.txt, parses it through UserSettings and downloads each branch's images into the
 * data folder.
 */
package at.dorvimex.CharlyDApp.globals;

import android.app.Application;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GlobalMethods extends Application {

    /**
     * AppDataFolder is set in onCreate and ends with a slash, so file names are appended directly.
     * CW holds the screen width in pixels and is set by Settings.PaintScreen.
     */
    public String AppDataFolder, ProgramFolder;
    public int CW;
    /**
     * These objects are built during field initialisation, before onCreate sets AppDataFolder.
     * They only keep the reference and read the folder when they do file work later.
     */
    public Options Options = new Options(this);
    /**
     * MainSettings is filled from AppSettings.txt in the assets by ReadSettings(false).
     * UserSettings is filled from UserSettings.txt in the data folder by ReadSettings(true).
     */
    public Settings MainSettings = new Settings(this), UserSettings = new Settings(this);

    @Override
    public void onCreate() {
        super.onCreate();
        AppDataFolder = getFilesDir() + "/CharlyDApp/";
        // Creates the folder before any ReadFile or WriteFile call needs it.
        new File(AppDataFolder).mkdirs();
    }

    /**
     * Returns 0 for anything unparsable, including null, which fails inside the try. Example: " 42
     * " gives 42, and "4.2" gives 0.
     */
    public int StL(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public void DoLog(String text) {
        Log.d("CharlyDApp", text);
    }

    /**
     * Callers share one listener and tell buttons apart by the id set here.
     */
    public void AddButton(LinearLayout layout, int id, String label, View.OnClickListener listener) {
        Button button = new Button(layout.getContext());
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    public EditText AddField(LinearLayout layout, int id, String hint, int inputType) {
        EditText field = new EditText(layout.getContext());
        field.setId(id);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    /**
     * Decodes UTF-8, drops line terminators and closes the stream after the last line.
     */
    public List<String> ReadLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine())
            lines.add(line);
        reader.close();
        return lines;
    }

    /**
     * A missing or unreadable file gives an empty list, so callers treat an absent file as empty.
     */
    public List<String> ReadFile(String name) {
        try {
            return ReadLines(new FileInputStream(AppDataFolder + name));
        } catch (IOException e) {
            return new ArrayList<String>();
        }
    }

    /**
     * With append true the text goes to the end of the file; with false it replaces the file. Text
     * is written verbatim, so callers add their own newlines. Failures are logged and reported as
     * false.
     */
    public boolean WriteFile(String name, String text, boolean append) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(AppDataFolder + name, append), "UTF-8");
            writer.write(text);
            writer.close();
            return true;
        } catch (IOException e) {
            DoLog("WriteFile " + name + ": " + e);
            return false;
        }
    }

    /**
     * Removes the logged-in user's settings and chosen branch. Whether each delete succeeded is
     * not checked.
     */
    public void DeleteUserFiles() {
        new File(AppDataFolder + "UserSettings.txt").delete();
        new File(AppDataFolder + "UserBranch.txt").delete();
    }

    /**
     * The timeout in milliseconds applies separately to connecting and to reading. The response
     * lines are joined with "\n", so a trailing newline is dropped. Any IOException, including an
     * HTTP error status raised by getInputStream, yields an empty string.
     */
    public String INSimpleWebPOSTRequest(String url, String data, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.getOutputStream().write(data.getBytes("UTF-8"));
            return String.join("\n", ReadLines(connection.getInputStream()));
        } catch (IOException e) {
            DoLog("POST " + url + ": " + e);
            return "";
        }
    }

    /**
     * Copies the response in 8 KB chunks into the data folder, replacing any existing file of that
     * name.
     */
    public boolean DownloadFile(String url, String name) {
        try {
            InputStream in = new URL(url).openStream();
            FileOutputStream out = new FileOutputStream(AppDataFolder + name);
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count > 0; count = in.read(buffer))
                out.write(buffer, 0, count);
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            DoLog("GET " + url + ": " + e);
            return false;
        }
    }

    /**
     * Returns 0 on success. A server refusal is returned as its digit 1 to 3. Other codes: 4 means
     * UserSettings.txt could not be written, 5 means no valid status line, 6 means the settings
     * could not be parsed or had no branch, and 7 means a branch image download failed. An empty
     * SrvIn falls back to MainSettings.Server, so MainSettings must already be read.
     */
    public int DoLogin(String SrvIn, String UserIn, String PwdIn) {
        String server = SrvIn.equals("") ? MainSettings.Server : SrvIn;
        String[] answer;
        try {
            // The split keeps the status line apart from the rest of the body. URLEncoder with a
            // charset name can throw UnsupportedEncodingException, an IOException, which maps to
            // 5.
            answer = INSimpleWebPOSTRequest(server + "/", "txtName=" + URLEncoder.encode(UserIn, "UTF-8") + "&txtPW=" + URLEncoder.encode(PwdIn, "UTF-8") + "&app=1", 10000).split("\n", 2);
        } catch (IOException e) {
            return 5;
        }
        // The trimmed first line must be a single digit from 0 to 3. A failed POST returns "",
        // which fails this check and gives 5.
        if (!answer[0].trim().matches("[0-3]"))
            return 5;
        if (StL(answer[0]) != 0)
            return StL(answer[0]);
        // The rest of the response after the status line is appended to the credentials. That file
        // is what ReadSettings(true) parses next.
        if (!WriteFile("UserSettings.txt", "Server=" + server + "\nUserName=" + UserIn + "\nPasswort=" + PwdIn + "\n" + (answer.length > 1 ? answer[1] : ""), false))
            return 4;
        if (!UserSettings.ReadSettings(true))
            return 6;
        // Each non-empty header, footer or background name is fetched from the server under the
        // same name into the data folder, where PaintScreen loads it for user screens. The first
        // failure stops with 7, and files already fetched remain.
        for (Settings.Branch branch : UserSettings.Branch)
            for (String image : new String[] {branch.Header, branch.Footer, branch.Background})
                if (!image.equals("") && !DownloadFile(server + "/" + image, image))
                    return 7;
        return 0;
    }
}
