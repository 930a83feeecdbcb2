/*
 * Runs Robolectric tests against the app's screens and a local AppServer started once for the
 * class. The helpers start MainActivity, click and then drain the main looper, read the latest
 * dialog, flatten view text, and log in through the fixed control ids from PaintScreen. The tests
 * cover branch choice and persistence, options, login codes, every branch button, push handling,
 * QR scanning and QR-ID, the licence and logbook screens, WebView loading and the settings parser.
 */
package at.dorvimex.CharlyDApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import at.dorvimex.CharlyDApp.globals.GlobalMethods;
import at.dorvimex.CharlyDApp.globals.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static {
        // Starts the server once when the class loads. Any exception, such as the server already
        // running, is ignored.
        try {
            AppServer.main(null);
        } catch (Exception e) {
        }
    }

    private GlobalMethods mGlobal;

    @Before
    public void Setup() {
        // Runs AsyncTasks immediately on the calling thread, so background work has finished
        // before assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mGlobal = (GlobalMethods) RuntimeEnvironment.getApplication();
    }

    /**
     * Drives the full lifecycle (create, start, resume, visible) so onCreate work such as painting
     * and dialogs has happened.
     */
    private MainActivity Start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling the main looper runs everything the click posted, such as dialogs and repaints.
     */
    private void Click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if no dialog has been shown yet.
     */
    private String Message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Walks the view tree depth-first, adding each TextView's text plus "\n" (buttons and edit
     * fields count). A layout holding an empty field and a "Berechnen" button gives
     * "\nBerechnen\n".
     */
    private String Text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text += Text(((ViewGroup) view).getChildAt(i));
        return text;
    }

    private void Login(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(10011)).setText(user);
        ((EditText) activity.findViewById(10012)).setText(password);
        Click(activity.findViewById(10004));
    }

    @Test
    public void StartShowsMainScreenAndKeepsChosenBranch() throws Exception {
        MainActivity activity = Start();
        assertEquals("Beispiel Wien", activity.getTitle());
        // The branch buttons with index ids 0 and 13 exist. 10003 appears because the built-in
        // settings hold more than one branch, and 10013 is the background image.
        for (int id : new int[] {10013, 10011, 10012, 10004, 10005, 10003, 10006, 10002, 0, 13})
            assertNotNull(activity.findViewById(id));
        assertNull(activity.findViewById(10001));
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE)));
        // The first start leaves a branch-choice list open. Item 1 picks the second branch, and
        // the fresh start after it proves the choice was saved.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Beispiel Linz", activity.getTitle());
        assertEquals("Beispiel Linz", Start().getTitle());
        Thread[] worker = new Thread[1];
        // Here AsyncTasks run on a real thread. join waits for the background part, and idling the
        // looper then delivers its result to the UI.
        ShadowPausedAsyncTask.overrideExecutor(task -> (worker[0] = new Thread(task)).start());
        mGlobal.MainSettings.AktBranch = 0;
        activity.DoRePaintThreaded(true);
        worker[0].join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beispiel Wien", activity.getTitle());
        assertNotNull(activity.findViewById(13));
    }

    @Test
    public void SettingsDialogSavesBrowserChoice() {
        MainActivity activity = Start();
        // The menu key opens the options dialog. Item 1 is ticked and confirmed, then the options
        // are cleared and reread to prove they were stored in the file.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        Click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        mGlobal.Options.ClearOptions();
        mGlobal.Options.ReadOptions();
        assertTrue(mGlobal.Options.ExternalBrowser);
        // With the external browser on, button 1 leaves the app with a VIEW intent, while button 4
        // still opens the in-app WebView.
        Click(activity.findViewById(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/", intent.getDataString());
        Click(activity.findViewById(4));
        assertEquals(mGlobal.MainSettings.Server + "/", shadowOf(activity).getNextStartedActivity().getStringExtra("webviewLink"));
    }

    @Test
    public void LoginChoosesUserBranchKeepsItAndLogsOut() {
        MainActivity activity = Start();
        // Picks the second main branch, logs in, then picks the second user branch. A fresh start
        // keeps the user screen, and logout returns to the chosen main branch and deletes the
        // user's settings file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Login(activity, "anna", "geheim");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Anna - Graz", activity.getTitle());
        activity = Start();
        assertEquals("Anna - Graz", activity.getTitle());
        assertNull(activity.findViewById(10004));
        Click(activity.findViewById(10001));
        assertNotNull(activity.findViewById(10004));
        assertEquals("Beispiel Linz", activity.getTitle());
        assertFalse(new File(mGlobal.AppDataFolder + "UserSettings.txt").exists());
    }

    @Test
    public void LoginRefusedAndEmptyField() {
        MainActivity activity = Start();
        // An empty password is refused before any request; a wrong one gets the server's refusal
        // message.
        Login(activity, "anna", "");
        assertEquals("Bitte geben Sie das Passwort ein!", Message());
        Login(activity, "anna", "falsch");
        assertEquals("Das Passwort ist nicht korrekt!", Message());
        assertNull(activity.findViewById(10001));
    }

    @Test
    public void ButtonsStartTheirActions() {
        MainActivity activity = Start();
        Login(activity, "anna", "geheim");
        // Drops the intents started during login so the loop below sees only the button clicks.
        shadowOf(activity).clearNextStartedActivities();
        mGlobal.Options.ExternalBrowser = true;
        String[] expected = {
            "android.intent.action.SENDTO mailto:service@example.com",
            "WebViewActivity https://www.example.com/",
            "android.intent.action.CALL tel:+43123456",
            "android.intent.action.VIEW sms:+43123456",
            "WebViewActivity http://127.0.0.1:8787/ txtName=anna&txtPW=geheim&auto=1",
            "WebViewActivity https://mail.example.com/ txtName=anna&txtPW=geheim&auto=1",
            "android.intent.action.VIEW http://maps.google.com/maps?q=Stephansplatz 1, Wien",
            "ScanActivity null",
            "WebViewActivity https://www.example.com/aktionen",
            "RDP starten (not implemented): rdp.example.com",
            "android.intent.action.VIEW fb://page/beispiel",
            "AnhaengerActivity null",
            "FBuchActivity null",
            "NachrichtenActivity null",
            "QRIDActivity null",
            "android.intent.action.MAIN null"};
        // Ids 0 to 14 are the branch buttons, and index 15 maps to the desktop button 10002.
        for (int id = 0; id < expected.length; id++) {
            Click(activity.findViewById(id < 15 ? id : 10002));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Builds one comparable string per click. With no started intent, it uses the dialog
            // message. For an implicit intent, it uses action and data. For an explicit one, it
            // uses the class name without its leading dot plus webviewLink and any webviewPost.
            assertEquals(expected[id], intent == null ? Message() : intent.getComponent() == null ? intent.getAction() + " " + intent.getData() : intent.getComponent().getShortClassName().substring(1) + " " + intent.getStringExtra("webviewLink") + (intent.hasExtra("webviewPost") ? " " + intent.getStringExtra("webviewPost") : ""));
        }
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void PushTokenIsRegisteredAfterLogin() {
        // The token is stored before login. The test expects the server to have recorded it
        // together with the user name after the login.
        Robolectric.buildService(PushService.class).create().get().onNewToken("token-anna");
        Login(Start(), "anna", "geheim");
        assertTrue(AppServer.Registrations.stream().anyMatch(r -> r.get("regid").equals("token-anna") && r.get("user").equals("anna")));
    }

    @Test
    public void PushMessagesAreNotifiedAndListedNewestFirst() {
        View empty = Robolectric.buildActivity(NachrichtenActivity.class).setup().get().findViewById(android.R.id.content);
        // With no message file, the screen shows only the placeholder text.
        assertEquals("Keine Nachrichten vorhanden.\n", Text(empty));
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Erste", "text", "Hallo")));
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Zweite", "text", "Servus")));
        Notification notification = shadowOf((NotificationManager) mGlobal.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The notification's intent first starts one activity, which is skipped; the second
        // started activity is the message list.
        shadowOf(activity).getNextStartedActivity();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NachrichtenActivity.class.getName(), intent.getComponent().getClassName());
        String text = Text(Robolectric.buildActivity(NachrichtenActivity.class, intent).setup().get().findViewById(android.R.id.content));
        // The second message must come before the first, and each record's tabs must appear as
        // line breaks.
        assertTrue(text.matches("(?s).*\nZweite\nServus\n\n.*\nErste\nHallo\n"));
    }

    /**
     * Replaces Camera.open so the scanner takes its cancel path.
     */
    @Implements(Camera.class)
    public static class BrokenCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Clicks a scan button, builds the ScanActivity it requested and hands its result back to
     * MainActivity. When text is given, the text is drawn as a 640x480 QR matrix into the
     * luminance plane of an NV21-sized frame (640*480*3/2 bytes), with dark modules 0 and light
     * ones 255. The frame is then fed through the camera callback. With null, only the result left
     * by onCreate is returned.
     */
    private void Scan(MainActivity activity, int id, String text) throws Exception {
        Click(activity.findViewById(id));
        Intent request = shadowOf(activity).getNextStartedActivity();
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, request).setup().get();
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
            byte[] frame = new byte[640 * 480 * 3 / 2];
            for (int i = 0; i < 640 * 480; i++)
                frame[i] = (byte) (matrix.get(i % 640, i / 640) ? 0 : 255);
            shadowOf(scanner.mCamera).invokePreviewCallback(frame);
        }
        shadowOf(activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void QRLoginAndQRLink() throws Exception {
        MainActivity activity = Start();
        // Button 7 scans a plain link, which is opened in the WebView. Button 10005 scans a server
        // link carrying credentials, which logs in.
        Scan(activity, 7, "https://www.example.com/qr");
        assertEquals("https://www.example.com/qr", shadowOf(activity).getNextStartedActivity().getStringExtra("webviewLink"));
        Scan(activity, 10005, mGlobal.MainSettings.Server + "/?txtName=anna&txtPW=geheim");
        assertNotNull(activity.findViewById(10001));
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void QRScanWithBrokenCamera() throws Exception {
        MainActivity activity = Start();
        Scan(activity, 10005, null);
        // The camera error text reaches the main screen's dialog unchanged.
        assertEquals("Scan fehlgeschlagen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Die Kamera konnte nicht geöffnet werden: Fail to connect to camera service", Message());
    }

    @Test
    public void QRIDShowsUserName() throws Exception {
        MainActivity activity = Start();
        Login(activity, "anna", "geheim");
        Click(activity.findViewById(14));
        // Decodes the shown bitmap back to the user name, and checks that the name is the layout's
        // only text.
        QRIDActivity qrid = Robolectric.buildActivity(QRIDActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) qrid.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals("anna", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        assertEquals("anna\n", Text(layout));
    }

    private <T extends Activity> T Open(int id, Class<T> type) {
        MainActivity activity = Start();
        Click(activity.findViewById(id));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Assumes the form's children are the input fields first, then the button, then the result
     * view. It fills the first n fields, clicks child n and returns the text of child n+1, which
     * is the ScrollView holding the trip list for the logbook.
     */
    private String Enter(Activity screen, String... values) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < values.length; i++)
            ((EditText) layout.getChildAt(i)).setText(values[i]);
        Click(layout.getChildAt(values.length));
        return Text(layout.getChildAt(values.length + 1));
    }

    @Test
    public void TrailerLicenceByEuRules() {
        Activity screen = Open(11, AnhaengerActivity.class);
        // The cases sit on each limit. Vehicle 3500 with trailer 751 sums to 4251, which means BE.
        // 2000 with 1500 sums to 3500, which means B. 2000 with 2250 sums to 4250, which still
        // means code 96.
        String[][] cases = {
            {"3500", "750", "Klasse B"}, {"3501", "500", "Klasse B reicht nicht: das Zugfahrzeug hat über 3500 kg."},
            {"3500", "751", "Klasse BE"}, {"2000", "1500", "Klasse B"}, {"2000", "1501", "Klasse B mit Code 96"},
            {"2000", "2250", "Klasse B mit Code 96"}, {"2000", "2251", "Klasse BE"},
            {"2000", "3500", "Klasse BE"}, {"2000", "3501", "Klasse BE reicht nicht: der Anhänger hat über 3500 kg."}};
        for (String[] pair : cases)
            assertEquals(pair[2] + "\n", Enter(screen, pair[0], pair[1]));
        Enter(screen, "2000", "");
        assertEquals("Bitte geben Sie beide Massen in kg ein!", Message());
    }

    @Test
    public void LogbookKeepsTripsWithKmAndTotal() {
        Activity screen = Open(12, FBuchActivity.class);
        // Two trips are saved and a third with a falling reading is refused. Reopening the screen
        // shows the stored list with 42 + 58 = 100 km, and four empty values trigger the
        // missing-readings dialog.
        Enter(screen, "01.12.2026", "1000", "1042", "Kunde");
        Enter(screen, "02.12.2026", "1042", "1100", "Werkstatt");
        Enter(screen, "03.12.2026", "1100", "1090", "falsch");
        assertEquals("Der Kilometerstand am Ende ist kleiner als am Beginn!", Message());
        assertEquals("01.12.2026: 1000 bis 1042 = 42 km, Kunde\n02.12.2026: 1042 bis 1100 = 58 km, Werkstatt\nGesamt: 100 km\n", Enter(Open(12, FBuchActivity.class), "", "", "", ""));
        assertEquals("Bitte geben Sie beide Kilometerstände ein!", Message());
    }

    @Test
    public void WebViewShowsLink() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("webviewLink", "https://www.example.com/");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void SettingsParserReadsBranchesAndButtons() {
        // The file holds two branches with the second one chosen, and ';' inside button data is
        // preserved. A file with no branch, or with a branch key before any Branch line, must
        // fail.
        mGlobal.WriteFile("UserSettings.txt", "UserName=anna\nBranch=A\nAppTitle=Titel A\nButton=2;Web;https://example.com/?a=1;b=2\nButton=8;Scan\nBranch=B\n", false);
        mGlobal.WriteFile("UserBranch.txt", "1", false);
        Settings settings = mGlobal.UserSettings;
        assertTrue(settings.ReadSettings(true));
        assertEquals("anna", settings.UserName);
        assertEquals(2, settings.AnzBranches);
        assertEquals(1, settings.AktBranch);
        assertEquals("Titel A", settings.Branch[0].AppTitle);
        assertEquals(2, settings.Branch[0].Buttons[0].Icon);
        assertEquals("https://example.com/?a=1;b=2", settings.Branch[0].Buttons[0].Data);
        assertEquals("", settings.Branch[0].Buttons[1].Data);
        assertEquals(0, settings.Branch[1].Buttons.length);
        mGlobal.WriteFile("UserSettings.txt", "UserName=anna\n", false);
        assertFalse(settings.ReadSettings(true));
        mGlobal.WriteFile("UserSettings.txt", "AppTitle=ohne Filiale\n", false);
        assertFalse(settings.ReadSettings(true));
    }

    @Test
    public void DoLoginResultCodes() {
        // The built-in settings are read first so an empty server resolves. Each test user on the
        // local server produces one specific code, and an unknown path on the server gives 5.
        mGlobal.MainSettings.ReadSettings(false);
        assertEquals(1, mGlobal.DoLogin("", "leer", "x"));
        assertEquals(2, mGlobal.DoLogin("", "niemand", "x"));
        assertEquals(3, mGlobal.DoLogin("", "anna", "x"));
        assertEquals(5, mGlobal.DoLogin(mGlobal.MainSettings.Server + "/nichts", "anna", "geheim"));
        assertEquals(6, mGlobal.DoLogin("", "ohnefiliale", "x"));
        assertEquals(7, mGlobal.DoLogin("", "ohnebild", "x"));
    }
}
