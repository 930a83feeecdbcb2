/*
 * Builds the start screen from settings held in the shared application object. It draws either the
 * logged-in user configuration (UserSettings) or the bundled default (MainSettings), and every tap
 * on the generated views goes through ButtonClickDispatcher. onCreate reads options and settings,
 * paints the screen with PaintScreen, installs a layout listener that rescales a background image,
 * registers for push messages and requests missing permissions. Taps end in intents for mail,
 * phone, SMS, maps, web views or other activities, while logins run off the UI thread and then
 * repaint. IsUser selects which settings object drives the title, the screen and the button data,
 * so it must be set before DoRePaint runs.
 */
package at.dorvimex.CharlyDApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.dorvimex.CharlyDApp.globals.GlobalMethods;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    /**
     * mContainerLayout is the fixed host from the XML layout; mDynamicLayout holds the view tree
     * returned by PaintScreen and is swapped out on each successful repaint.
     */
    private RelativeLayout mContainerLayout, mDynamicLayout;
    private ScrollView mScrollView;
    /**
     * True when UserSettings drives the screen and the button data, false when MainSettings does;
     * it is assigned only in onCreate's branch where the main settings were read successfully, and
     * later by logout and login.
     */
    private Boolean IsUser;
    /**
     * Obtained by casting getApplicationContext, so the application class declared for the app
     * must be GlobalMethods or the cast throws at startup.
     */
    private GlobalMethods mGlobal;
    private ImageView mHeaderImage, mFooterImage;
    /**
     * Progress dialog of a running login, kept in a field so onPostExecute and onDestroy can
     * dismiss it.
     */
    private ProgressDialog PD;
    /**
     * Context used to build the progress dialog from inside the AsyncTask; set to this activity in
     * onCreate.
     */
    private Context PDContext;
    /**
     * Index chosen in the settings dialog, 0 for the integrated browser and 1 for the standard
     * browser; the list callback writes it and the OK button reads it.
     */
    private int ShowSettingsSelected;
    /**
     * Request code handed to requestPermissions for the single batched permission request in
     * onCreate.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContainerLayout = findViewById(R.id.rlContent);
        mHeaderImage = findViewById(R.id.ivHeader);
        mFooterImage = findViewById(R.id.ivFooter);
        mScrollView = findViewById(R.id.scrvContent);

        // The data folder path ends with a slash so file names can be appended directly, as
        // PushregExec does with PushReg.txt.
        mGlobal = (GlobalMethods) getApplicationContext();
        mGlobal.AppDataFolder =  this.getFilesDir() + "/CharlyDApp/";
        FirebaseApp.initializeApp(this);

        File appfolder = new File(mGlobal.AppDataFolder);
        // mkdir creates only the last level, which is enough because getFilesDir already exists.
        if(!appfolder.exists()) {
            appfolder.mkdir();
        }

        // Points at the APK asset tree through the android_asset URL scheme; the error text below
        // names the settings file relative to it.
        mGlobal.ProgramFolder = "file:///android_asset/";

        PDContext = this;

        // Clearing before reading keeps values left in the long-lived application object from
        // mixing with freshly read options when the activity is recreated.
        mGlobal.Options.ClearOptions();
        mGlobal.Options.ReadOptions();
        // If the bundled main settings cannot be read, an error is shown and the activity finishes
        // once it is dismissed; nothing inside this if/else is painted, but the listener, push and
        // permission steps below still run.
        if (!mGlobal.MainSettings.ReadSettings(false)) {
            MessageBox("Fataler Fehler", "Fataler Fehler: " + mGlobal.ProgramFolder + "AppSettings.txt konnte nicht gelesen werden, bitte installieren Sie die App erneut!").setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        } else {
            IsUser = false;
            // Success here means stored user data exists. AktBranch is reset to 0 when out of
            // range, for example AktBranch 3 with AnzBranches 2 becomes 0, so the Branch lookup
            // below stays inside the array.
            if (mGlobal.UserSettings.ReadSettings(true)) {
                if (mGlobal.UserSettings.AktBranch < 0)
                    mGlobal.UserSettings.AktBranch = 0;
                else if (mGlobal.UserSettings.AktBranch >= mGlobal.UserSettings.AnzBranches)
                    mGlobal.UserSettings.AktBranch = 0;

                setTitle(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].AppTitle);
                mDynamicLayout = mGlobal.UserSettings.PaintScreen(true, mHeaderImage, mFooterImage, mScrollView, this, this, true);
                // A null layout means the stored user data could not be painted; the user files
                // are deleted and IsUser stays false, so the main settings are painted below
                // instead.
                if (mDynamicLayout == null) {
                    mGlobal.DeleteUserFiles();
                } else {
                    IsUser = true;
                    mContainerLayout.addView(mDynamicLayout);

                }
            } else {
                mGlobal.DeleteUserFiles();
            }

            // Fallback to the main settings. With at most one branch index 0 is used; with several
            // and none chosen yet (-1), branch 0 is painted first and the chooser dialog is
            // opened, which lists MainSettings because IsUser is still false.
            if (!IsUser) {
                if (mGlobal.MainSettings.AnzBranches <= 1)
                    mGlobal.MainSettings.AktBranch = 0;
                else if (mGlobal.MainSettings.AktBranch == -1) {
                    mGlobal.MainSettings.AktBranch = 0;
                    ChooseBranch();
                }
                setTitle(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].AppTitle);
                mDynamicLayout = mGlobal.MainSettings.PaintScreen(false, mHeaderImage, mFooterImage, mScrollView, this, this, true);
                if (mDynamicLayout != null)
                    mContainerLayout.addView(mDynamicLayout);
                // Gives the scroll view itself the initial focus, so no generated input field
                // holds it when the screen first appears.
                mScrollView.setFocusableInTouchMode(true);
                mScrollView.requestFocus();
            }
        }

        // Runs after every layout pass. Resizing is skipped while the username or password field
        // has focus, and in landscape. Each findViewById sits in a try because those fields exist
        // only on some screens, and a missing one throws inside the cast or the hasFocus call.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean DoIt = true;
                try {
                    // username field
                    if (((EditText) findViewById(10011)).hasFocus())
                        DoIt = false;
                } catch (Exception ex) { }
                try {
                    // password field
                    if (((EditText) findViewById(10012)).hasFocus())
                        DoIt = false;
                    // The orientation test follows the password lookup in the same try, so it
                    // takes effect only on screens that have a password field.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        DoIt = false;
                } catch (Exception ex) { }
                if (DoIt) {
                    try {
                        // background image
                        ImageView image = findViewById(10013);
                        // Target height is the larger of the scroll view height and the minimum
                        // height stored in the image's tag. For example, a scroll view of 800 with
                        // tag "1200" gives 1200, and a scroll view of 1500 gives 1500; the width
                        // comes from mGlobal.CW.
                        int NewHgth = (mScrollView.getHeight() > mGlobal.StL(image.getTag().toString()) ? mScrollView.getHeight() : mGlobal.StL(image.getTag().toString()));
                        // setLayoutParams requests another layout pass, which calls this listener
                        // again; re-laying out only when the height differs stops that from
                        // repeating endlessly.
                        if (image.getHeight() != NewHgth) {
                            RelativeLayout.LayoutParams LPar = new RelativeLayout.LayoutParams(mGlobal.CW, NewHgth);
                            LPar.setMargins(0, 0, 0, 0);
                            image.setLayoutParams(LPar);
                            image.setScaleType(ImageView.ScaleType.MATRIX);
                            Matrix matrix = image.getImageMatrix();
                            // These are the sizes measured in the last layout, minus padding,
                            // because the new layout params do not apply until the next pass.
                            int imageWidth = image.getWidth() - image.getPaddingLeft() - image.getPaddingRight();
                            int imageHeight = image.getHeight() - image.getPaddingTop() - image.getPaddingBottom();
                            // Compute the scale
                            float widthScale, heightScale;
                            widthScale = (float) imageWidth / image.getDrawable().getIntrinsicWidth();
                            heightScale = (float) imageHeight / image.getDrawable().getIntrinsicHeight();
                            float scale;
                            // The cross-multiplied test is true exactly when heightScale exceeds
                            // widthScale, so the larger scale always wins and the image covers the
                            // view. A 1000x500 drawable in a 400x800 view gives 800000 > 200000,
                            // so scale 1.6 yields 1600x800, filling the height and clipping the
                            // width.
                            if ((image.getDrawable().getIntrinsicWidth() * imageHeight) > (image.getDrawable().getIntrinsicHeight() * imageWidth))
                                scale = heightScale;
                            else
                                scale = widthScale;
                            // Only scaling is set and no translation, so the image stays anchored
                            // at the top-left and any overflow is cut off at the right or bottom.
                            matrix.setScale(scale, scale);
                            image.setImageMatrix(matrix);
                        }
                    } catch (Exception ex) { }
                }
            }
        });


        // Extras are taken before the push setup so the "Move" check further down can use them.
        Bundle intentExtras = getIntent().getExtras();
        try {
                Log.d("AppPush:", "Start Reg");
                String cid = getString(R.string.default_notification_channel_id);
                String cname = getString(R.string.default_notification_channel_name);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from API 26 (O); on older versions no channel
                // is created and the id and name read from resources stay unused.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(
                            new NotificationChannel(cid, cname, NotificationManager.IMPORTANCE_HIGH)
                    );
                }
                Log.d("AppPush:", "Post init");
                // Logs every extra passed to the activity, one line per key, under the AppPush
                // tag.
                if (getIntent().getExtras() != null) {

                    for (String key : getIntent().getExtras().keySet()) {
                        Object value = getIntent().getExtras().get(key);
                        Log.d("AppPush", "Key: " + key + " Value: " + value);
                    }
                }
                // Subscribes to a fixed messaging topic on every onCreate. The completion callback
                // shows a toast with OK or NOK and does not retry. Any exception in this block is
                // only printed.
                FirebaseMessaging.getInstance().subscribeToTopic("fsvw1")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                String msg = "OK";
                                if (!task.isSuccessful()) {
                                    msg = "NOK";
                                }
                                Log.d("AppPush:", msg);

                                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e){
                e.printStackTrace();
            }


        // When the activity is started with the extra "Move" equal to "message", the messages
        // activity is opened. A missing key yields null, and the resulting exception is swallowed
        // by the empty catch.
        if(intentExtras != null)
        {
            String name = intentExtras.getString("Move");
            try {
                if (name.equals("message")) {
                    CreateNachrichtenIntent();
                }
            } catch (Exception e) {

            }

        }

        // Each of the four permissions is checked separately, and only the ones not yet granted go
        // into a single request dialog; when all are granted, nothing is requested.
        int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionExtStor = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWExtStor = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCallPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        List<String> listPermissionsNeeded = new ArrayList<String>();
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (permissionExtStor != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionWExtStor != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionCallPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }

    /**
     * Single-choice dialog that mirrors Options.ExternalBrowser. The selection is held in
     * ShowSettingsSelected until OK stores it and writes the options; Cancel leaves the options
     * unchanged.
     */
    public void ShowSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Einstellungen");
        final CharSequence[] items = new CharSequence[] {"Integrierter Browser", "Standard-Browser" };
        if (mGlobal.Options.ExternalBrowser)
            ShowSettingsSelected = 1;
        else
            ShowSettingsSelected = 0;
        builder.setSingleChoiceItems(items, ShowSettingsSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ShowSettingsSelected = item;
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (ShowSettingsSelected == 0 )
                    mGlobal.Options.ExternalBrowser = false;
                else
                    mGlobal.Options.ExternalBrowser = true;
                mGlobal.Options.WriteOptions();
            }
        });
        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is redirected to the home screen instead of finishing this activity, so it stays
        // alive in its task; the Menu key opens the browser settings.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Home
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            ShowSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The background step does nothing; all painting happens in onPostExecute on the UI thread,
     * which only postpones the repaint. IsUser is captured at call time. Unlike DoRePaint, this
     * does not clear UserSettings or call PushregExec, and a null layout leaves the old views in
     * place.
     */
    public void DoRePaintThreaded(final boolean changePictures) {
        final Boolean isUser = this.IsUser;
        AsyncTask<Void, Void, RelativeLayout> task = new AsyncTask<Void, Void, RelativeLayout>() {
            @Override
            protected RelativeLayout doInBackground(Void... params) {
                return null;
            }
            @Override
            protected void onPostExecute(RelativeLayout newLayout) {
                if (isUser) {
                    setTitle(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].AppTitle);
                    newLayout = mGlobal.UserSettings.PaintScreen(true, mHeaderImage, mFooterImage, mScrollView, MainActivity.this, MainActivity.this, changePictures);
                } else {
                    setTitle(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].AppTitle);
                    newLayout = mGlobal.MainSettings.PaintScreen(false, mHeaderImage, mFooterImage, mScrollView, MainActivity.this, MainActivity.this, changePictures);
                }
                if (newLayout == null)
                    mGlobal.DoLog("DoRePaint.PaintScreen==null");
                else {
                    mDynamicLayout = newLayout;
                    mContainerLayout.removeAllViews();
                    mContainerLayout.addView(newLayout);
                    mContainerLayout.invalidate();
                }
            }
        };
        task.execute();
    }

    /**
     * Repaints from whichever settings IsUser selects; when PaintScreen returns null, the previous
     * views stay. In main mode UserSettings is cleared first, so the following PushregExec finds
     * an empty user name and registers with the main customer. An exception skips PushregExec and
     * is only logged.
     */
    public void DoRePaint(boolean changePictures) {
        try {
            if (IsUser) {
                setTitle(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].AppTitle);
                mDynamicLayout = mGlobal.UserSettings.PaintScreen(true, mHeaderImage, mFooterImage, mScrollView, this, this, changePictures);
                if (mDynamicLayout == null) {
                    mGlobal.DoLog("DoRePaint.PaintScreen==null");
                } else {
                    mContainerLayout.removeAllViews();
                    mContainerLayout.addView(mDynamicLayout);
                    mContainerLayout.invalidate();
                }
            } else {
                setTitle(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].AppTitle);
                mGlobal.UserSettings.ClearSettings();
                mDynamicLayout = mGlobal.MainSettings.PaintScreen(false, mHeaderImage, mFooterImage, mScrollView, this, this, changePictures);
                if (mDynamicLayout == null) {
                    mGlobal.DoLog("DoRePaint.PaintScreen==null");
                } else {
                    mContainerLayout.removeAllViews();
                    mContainerLayout.addView(mDynamicLayout);
                    mContainerLayout.invalidate();
                }
            }
            PushregExec();

        } catch (Exception e) {
            mGlobal.DoLog("DoRePaint exception: " + e.getLocalizedMessage() + " / " + e.getMessage());
        }
    }

    /**
     * Lists the Bez of every branch of the active settings. Picking one stores AktBranch, persists
     * it through WriteBranchChosen with the flag matching user or main mode, and repaints without
     * changing the pictures. Dismissing the dialog keeps the current index. Only the user variant
     * vibrates on selection.
     */
    public void ChooseBranch() {
        if (IsUser) {
            String[] StrBez = new String[mGlobal.UserSettings.AnzBranches];
            for(int a = 0; a < mGlobal.UserSettings.AnzBranches; a++)
                StrBez[a] = mGlobal.UserSettings.Branch[a].Bez;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mGlobal.UserSettings.BranchBez);
            builder.setItems(StrBez, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BtnVibrate();
                    if ((which >= 0) && (which < mGlobal.UserSettings.AnzBranches)) {
                        mGlobal.UserSettings.AktBranch = which;
                        mGlobal.UserSettings.WriteBranchChosen(true);
                        DoRePaint(false);
                    }
                }
            });
            builder.show();
        } else {
            String[] StrBez = new String[mGlobal.MainSettings.AnzBranches];
            for(int a = 0; a < mGlobal.MainSettings.AnzBranches; a++)
                StrBez[a] = mGlobal.MainSettings.Branch[a].Bez;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mGlobal.MainSettings.BranchBez);
            builder.setItems(StrBez, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ((which >= 0) && (which < mGlobal.MainSettings.AnzBranches)) {
                        mGlobal.MainSettings.AktBranch = which;
                        mGlobal.MainSettings.WriteBranchChosen(false);
                        DoRePaint(false);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Vibrates for 25 ms on each button press; any failure, such as a missing vibrator service, is
     * only logged.
     */
    public void BtnVibrate() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(25);
        } catch (Exception ex) {
            mGlobal.DoLog("Vibrate on ButtonPress Exception: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Every view generated by PaintScreen gets this activity as its click listener, so the view id
     * alone decides what happens.
     */
    @Override
    public void onClick(View v) {
        BtnVibrate();
        ButtonClickDispatcher(v.getId());
    }


    /**
     * Returns true only when startActivity did not throw, for example when no app handles the URI.
     * The error flag decides whether the user sees a message, which lets callers try a fallback
     * silently, as CreateFacebookIntent does.
     */
    public boolean CreateStdIntent(String action, String data, boolean error) {
        try {
            Intent viewIntent = new Intent(action, Uri.parse(data));
            startActivity(viewIntent);
            return true;
        } catch (Exception e) {
            if (error)
                MessageBox("Fehler", "Systemaufruf nicht erfolgreich, Daten: " + data + ", Action:" + action);
        }
        return false;
    }

    /**
     * scanIsLogin tells ScanActivity whether the scan is for login; onActivityResult reads the
     * flag back from the result intent, not from this request. Every activity here is started with
     * request code 0, so results are told apart only by their extras.
     */
    public void CreateQRIntent(boolean forLogin) {
        try {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("scanIsLogin", forLogin);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            MessageBox("Fehler", "QR-Code Scanner konnte nicht aufgerufen werden, Daten: " + e.getMessage());
        }
    }

    public void CreateAnhaengerIntent() {
        try {
            Intent intent = new Intent(this, AnhaengerActivity.class);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            MessageBox("Fehler", "Anhänger-Berechnung konnte nicht aufgerufen werden, Daten: " + e.getMessage());
        }
    }

    public void CreateQRIDIntent() {
        try {
            Intent intent = new Intent(this, QRIDActivity.class);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            MessageBox("Fehler", "QRID konnte nicht aufgerufen werden, Daten: " + e.getMessage());
        }
    }

    public void CreateNachrichtenIntent() {
        try {
            Intent intent = new Intent(this, NachrichtenActivity.class);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            MessageBox("Fehler", "Nachrichten konnten nicht aufgerufen werden, Daten: " + e.getMessage());
        }
    }

    public void CreateFBuchIntent() {
        try {
            Intent intent = new Intent(this, FBuchActivity.class);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            MessageBox("Fehler", "Fahrtenbuch konnte nicht aufgerufen werden, Daten: " + e.getMessage());
        }
    }

    /**
     * The browser option decides between an external VIEW intent and the in-app WebViewActivity;
     * if starting the in-app viewer throws, it is logged and the external browser is used instead.
     */
    public void CreateWebViewIntent(String link) {
        if (mGlobal.Options.ExternalBrowser) {
            CreateStdIntent(Intent.ACTION_VIEW, link, true);
        } else {
            try {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("webviewLink", link);
                startActivityForResult(intent, 0);
            } catch (Exception e) {
                mGlobal.DoLog("WebViewer Activity Aufruf Fehler");
                CreateStdIntent(Intent.ACTION_VIEW, link, true);
            }
        }
    }

    /**
     * Always uses the in-app viewer, whatever Options.ExternalBrowser says, because the POST body
     * is handed over as an extra.
     */
    public void CreateWebViewIntent(String link, String postData) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("webviewLink", link);
        intent.putExtra("webviewPost", postData);
        startActivityForResult(intent, 0);
    }

    public final void CreateFacebookIntent(String pageId) {
        String urlPageName = pageId;
        if (urlPageName.indexOf('/') >= 0)
            urlPageName = urlPageName.substring(urlPageName.indexOf('/') + 1);
        String facebookUrl = (pageId.startsWith("p") ? pageId : "page/" + pageId);
        facebookUrl = "fb://" + facebookUrl;
        if (!CreateStdIntent(Intent.ACTION_VIEW, facebookUrl, false))
            CreateStdIntent(Intent.ACTION_VIEW, "http://www.facebook.com/" + urlPageName, true);
    }

    /**
     * context must be an Activity. The keyboard is hidden only when the currently focused view is
     * an EditText, using the given field's window token.
     */
    public static void hideSoftKeyboard(Context context, EditText editText) {
        Activity activity = (Activity) context;
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Fixed ids are handled first. Any other non-negative id is an index into the current branch's
     * Buttons, and that button's Icon selects the action; Icon values not listed do nothing.
     */
    public void ButtonClickDispatcher(int id) {
        // 10001 logout, 10002 desktop, 10006 settings, 10003 branches, 10004 login, 10005 QR login,
        // 10011 username field, 10012 password field
        if (id == 10001) {
            mGlobal.DeleteUserFiles();
            IsUser = false;
            DoRePaint(true);
        } else if (id == 10002) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (id == 10006) {
            ShowSettings();
        } else if (id == 10003) {
            ChooseBranch();
        } else if (id == 10004) {
            // Username is checked before password; the first empty field gets focus and a message.
            // The login gets an empty server string.
            hideSoftKeyboard(this, findViewById(10012));
            if (((EditText) findViewById(10011)).getText().toString().equals("")) {
                MessageBox("Benutzername", "Bitte geben Sie den Benutzernamen ein!");
                findViewById(10011).requestFocus();
            } else if (((EditText) findViewById(10012)).getText().toString().equals("")) {
                MessageBox("Passwort", "Bitte geben Sie das Passwort ein!");
                findViewById(10012).requestFocus();
            } else {
                DoLoginThreaded("", ((EditText) findViewById(10011)).getText().toString(), ((EditText) findViewById(10012)).getText().toString());
            }
        } else if (id == 10005) {
            CreateQRIntent(true);
        } else {
            if (id < 0)
                return;
            if (IsUser) {
                // OptOvrBrowser 1 forces the external browser and 2 the in-app one, while other
                // values keep the user's choice; the override changes only the in-memory option
                // and is not written.
                if (mGlobal.UserSettings.OptOvrBrowser == 1)
                    mGlobal.Options.ExternalBrowser = true;
                else if (mGlobal.UserSettings.OptOvrBrowser == 2)
                    mGlobal.Options.ExternalBrowser = false;

                if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 1) {
                    CreateStdIntent(Intent.ACTION_SENDTO, "mailto:" + mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Data, true);
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 2) {
                    CreateWebViewIntent(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Data);
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 3) {
                    CreateStdIntent(Intent.ACTION_CALL, "tel:" + mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Data, true);
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 4) {
                    CreateStdIntent(Intent.ACTION_VIEW, "sms:" + mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Data, true);
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 5) {
                    // Icon 5 posts the stored credentials to the settings' Server and icon 6 to
                    // the button's Data, each with a slash appended. Uri.encode escapes the
                    // values, for example "a b&c" becomes "a%20b%26c", so they cannot break the
                    // form fields.
                    CreateWebViewIntent(mGlobal.UserSettings.Server + "/", "txtName=" + Uri.encode(mGlobal.UserSettings.UserName) + "&txtPW=" + Uri.encode(mGlobal.UserSettings.Passwort) + "&auto=1");
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 6) {
                    CreateWebViewIntent(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Data + "/", "txtName=" + Uri.encode(mGlobal.UserSettings.UserName) + "&txtPW=" + Uri.encode(mGlobal.UserSettings.Passwort) + "&auto=1");
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 7) {
                    CreateStdIntent(Intent.ACTION_VIEW, "http://maps.google.com/maps?q=" + mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Data, true);
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 8) {
                    CreateQRIntent(false);
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 9) {
                    CreateWebViewIntent(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Data);
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 10) {
                    MessageBox("RDP starten (not implemented): " + mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Data);
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 11) {
                    CreateFacebookIntent(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Data);
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 14) {
                    CreateAnhaengerIntent();
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 15) {
                    CreateFBuchIntent();
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 17) {
                    CreateNachrichtenIntent();
                } else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[id].Icon == 18) {
                    CreateQRIDIntent();
                }
            } else {
                // Same mapping as in user mode, read from MainSettings; icon 18 has no action
                // here.
                if (mGlobal.MainSettings.OptOvrBrowser == 1)
                    mGlobal.Options.ExternalBrowser = true;
                else if (mGlobal.MainSettings.OptOvrBrowser == 2)
                    mGlobal.Options.ExternalBrowser = false;

                if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 1) {
                    CreateStdIntent(Intent.ACTION_SENDTO, "mailto:" + mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Data, true);
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 2) {
                    CreateWebViewIntent(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Data);
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 3) {
                    CreateStdIntent(Intent.ACTION_CALL, "tel:" + mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Data, true);
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 4) {
                    CreateStdIntent(Intent.ACTION_VIEW, "sms:" + mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Data, true);
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 5) {
                    CreateWebViewIntent(mGlobal.MainSettings.Server + "/", "txtName=" + Uri.encode(mGlobal.MainSettings.UserName) + "&txtPW=" + Uri.encode(mGlobal.MainSettings.Passwort) + "&auto=1");
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 6) {
                    CreateWebViewIntent(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Data + "/", "txtName=" + Uri.encode(mGlobal.MainSettings.UserName) + "&txtPW=" + Uri.encode(mGlobal.MainSettings.Passwort) + "&auto=1");
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 7) {
                    CreateStdIntent(Intent.ACTION_VIEW, "http://maps.google.com/maps?q=" + mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Data, true);
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 8) {
                    CreateQRIntent(false);
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 9) {
                    CreateWebViewIntent(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Data);
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 10) {
                    MessageBox("RDP starten (not implemented): " + mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Data);
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 11) {
                    CreateFacebookIntent(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Data);
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 14) {
                    CreateAnhaengerIntent();
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 15) {
                    CreateFBuchIntent();
                } else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[id].Icon == 17) {
                    CreateNachrichtenIntent();
                }
            }
        }
    }

    /**
     * Shows a progress dialog, runs mGlobal.DoLogin in the background, then acts on its result
     * code. Back cannot close the dialog because setCancelable is false, but its Abbrechen button
     * cancels the task; onPostExecute then does not run.
     */
    public void DoLoginThreaded(final String SrvIn, final String UserIn, final String PwdIn) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                PD = new ProgressDialog(PDContext);
                PD.setTitle("Anmeldung läuft");
                PD.setMessage("Bitte warten...");
                PD.setIndeterminate(true);
                PD.setCancelable(false);
                PD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
                PD.setButton(ProgressDialog.BUTTON_NEGATIVE, "Abbrechen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                PD.show();
            }
            @Override
            protected Integer doInBackground(Void... params) {
                return mGlobal.DoLogin(SrvIn, UserIn, PwdIn);
            }
            @Override
            protected void onPostExecute(Integer result) {
                if (PD != null)
                    PD.dismiss();
                // 0 means success; 1 to 7 show a specific message, and any other code is ignored
                // without feedback.
                switch (result) {
                    case 0:
                        // IsUser is set first so that ChooseBranch and DoRePaint below work on
                        // UserSettings.
                        IsUser = true;
                        if (mGlobal.UserSettings.AnzBranches <= 1) {
                            mGlobal.UserSettings.AktBranch = 0;
                        } else if (mGlobal.UserSettings.AktBranch == -1) {
                            // With several user branches and none chosen, the branch whose Bez
                            // matches the current main branch's Bez is chosen, and the last match
                            // wins if more than one fits. Without a match, branch 0 is painted and
                            // the chooser opens; DoRePaint runs at once, and a later pick repaints
                            // again.
                            if ((mGlobal.MainSettings.AktBranch >= 0) && (!mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Bez.equals(""))) {
                                for(int a = 0; a < mGlobal.UserSettings.AnzBranches; a++) {
                                    if (mGlobal.UserSettings.Branch[a].Bez.equals(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Bez))
                                        mGlobal.UserSettings.AktBranch = a;
                                }
                            }
                            if (mGlobal.UserSettings.AktBranch == -1) {
                                mGlobal.UserSettings.AktBranch = 0;
                                ChooseBranch();
                            }
                        }
                        DoRePaint(true);
                        break;
                    case 1: MessageBox("Konfiguration nicht gefunden, bitte kontaktieren Sie Beispiel Software!"); break;
                    case 2: MessageBox("Benutzername konnte nicht gefunden werden!"); break;
                    case 3: MessageBox("Das Passwort ist nicht korrekt!"); break;
                    case 4: MessageBox("Fehler beim speichern der Daten, bitte versuchen Sie es erneut!"); break;
                    case 5: MessageBox("Unerwartete Antwort vom Server, bitte versuchen Sie es erneut!"); break;
                    case 6: MessageBox("Konnte Einstellungen nicht lesen, bitte melden Sie sich erneut an!"); break;
                    case 7: MessageBox("Fehler beim Laden weiterer Daten vom Server!"); break;
                    default:
                        break;
                }
            }
        };
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are told apart by their extras: scanData carries a scanned code, and
        // cancelMessage carries a scan error shown after a cancel.
        if (resultCode == RESULT_OK) {
            if ((intent != null) && (intent.getExtras().containsKey("scanData"))) {
                String URL = intent.getExtras().getString("scanData");
                String ScanURL = URL;
                if (URL != null) {
                    // The server part ends before "/?" or, failing that, before "?". For
                    // "srv/?txtName=u1&txtPW=x1&auto=1", SrvStr is "srv"; skipping "txtName=" (8
                    // chars) gives UserNm "u1", and skipping "txtPW=" (6 chars) gives PassWd "x1".
                    // Values are taken as they stand, without URL decoding.
                    int ISLen = URL.indexOf("/?") >= 0 ? URL.indexOf("/?") : URL.indexOf("?");
                    if (intent.getBooleanExtra("scanIsLogin", false)) {
                        Boolean loginOK = true;
                        String SrvStr = (ISLen >= 0 ? URL.substring(0, ISLen) : "");
                        String UserNm = "";
                        String PassWd = "";
                        if (URL.indexOf("txtName") >= 0) {
                            URL = URL.substring(URL.indexOf("txtName") + 8);
                            if (URL.indexOf("&") >= 0) {
                                UserNm = URL.substring(0, URL.indexOf("&")).trim();
                                URL = URL.substring(URL.indexOf("&") + 1);
                                if (URL.indexOf("txtPW") >= 0) {
                                    URL = URL.substring(URL.indexOf("txtPW") + 6);
                                    if (URL.indexOf("&") >= 0)
                                        PassWd = URL.substring(0, URL.indexOf("&")).trim();
                                    else
                                        PassWd = URL.trim();
                                } else {
                                    loginOK = false;
                                }
                            } else {
                                loginOK = false;
                            }
                        } else {
                            loginOK = false;
                        }
                        // A login needs all three parts non-empty; otherwise the scanned text is
                        // opened in the web view unchanged.
                        if ((loginOK) && ((SrvStr.equals("")) || (UserNm.equals("")) || (PassWd.equals("")))) {
                            loginOK = false;
                        }
                        if (loginOK) {
                            DoLoginThreaded(SrvStr, UserNm, PassWd);
                        } else {
                            CreateWebViewIntent(ScanURL);
                        }
                    } else {
                        // A scan not made for login is opened as a link, through the browser
                        // choice of CreateWebViewIntent.
                        CreateWebViewIntent(URL);
                    }
                }
            }
        } else if ((resultCode == RESULT_CANCELED) && ((intent != null) && (intent.getExtras().containsKey("cancelMessage")))) {
            String ErrMsg = intent.getExtras().getString("cancelMessage");
            if (ErrMsg != null)
                MessageBox("Scan fehlgeschlagen", ErrMsg);
        }
    }

    /**
     * Shows the message with no title.
     */
    public void MessageBox(String Nachricht) {
        showMessageBox(null, Nachricht);
    }

    /**
     * Returns the shown dialog so callers can attach listeners, as onCreate does to finish after a
     * fatal error.
     */
    public AlertDialog MessageBox(String Title, String Nachricht) {
        return showMessageBox(Title, Nachricht);
    }

    private AlertDialog showMessageBox(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    @Override
    protected void onDestroy() {
        // Dismisses a login dialog that is still open, so it is not leaked with the destroyed
        // window.
        if (PD != null)
            PD.dismiss();
        super.onDestroy();
    }

    /**
     * Reads the first line of PushReg.txt in the data folder as the token and posts a register
     * action to MainSettings.PushServer, with 3000 as the request time limit. When a user is
     * logged in (non-empty UserName), the user name and the user's PushKunde are sent; otherwise
     * "LEER" and the main PushKunde. mcust always carries the main PushKunde. A missing file or a
     * failed request is only logged.
     */
    public void PushregExec() {
        new AsyncTask<Void, Void, String> (){
            @Override
            protected String doInBackground(Void... params) {
                String regStatus = "";
                try {
                    File file = new File(mGlobal.AppDataFolder + "PushReg.txt");
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String tokenmessage = reader.readLine();
                    reader.close();
                    Log.d("AppPush:", "token:" + tokenmessage);
                    String urlString = mGlobal.MainSettings.PushServer;
                    String loguser = "LEER";
                    String cust = mGlobal.MainSettings.PushKunde;
                    if (!mGlobal.UserSettings.UserName.equals("")) {
                        loguser = mGlobal.UserSettings.UserName;
                        cust = mGlobal.UserSettings.PushKunde;
                    }

                    String dataString = "action=register&user=" + loguser + "&os=AN&regid=" + tokenmessage + "&cust=" + cust + "&mcust=" + mGlobal.MainSettings.PushKunde;
                    regStatus = mGlobal.INSimpleWebPOSTRequest(urlString, dataString, 3000);
                    Log.d("AppPush:", "regstatus:" + regStatus);
                } catch (Exception e) {
                    Log.d("Err", e.toString());
                }
                return regStatus;
            }
        }.execute();
    }
}
