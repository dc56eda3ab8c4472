/*
 * Login screen. It refuses devices below KitKat, sends a user already stored by UserSessionManager
 * straight to SplashActivity, and otherwise waits for onLoginClick. A login encrypts the password
 * with CryptLib, sends it with the PRN through MainParser behind a progress dialog, and hears back
 * through one of the didReceivedUserInfo callbacks. On success the returned MainModel is saved as
 * the session and passed to SplashActivity; other outcomes show a dialog. The PRN field carries
 * the entered value from the click to the callback.
 */
package com.melvetor.saudiamedical.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Parser.MainParser;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;
import com.melvetor.saudiamedical.Util.CryptLib;
import com.melvetor.saudiamedical.Util.UserSessionManager;

public class MainActivity extends AppCompatActivity implements MainParser.getUserInfo{

    EditText etxtPRN, etxtPassword;
    AlertDialog alertDialog;
    ProgressDialog progressDialog;
    String PRN, password,encryptedPassword;
    UserSessionManager sharedPrefSession;
    MainModel mainModel;
    public static final String INTERNET_CONNECTION_ERROR = "No Internet Connection";

    /**
     * Stays -1 if the package lookup fails.
     */
    int versionCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.setDefaultLanguage(getBaseContext(), "en");
        setContentView(R.layout.activity_main);

        // Below KitKat the app goes no further: OK logs an event and finishes this activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please upgrade your device to Android 4.4.1 or higher");
            alertDialog.setIcon(R.drawable.alert_purple_48dp);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    MedicalApp.getInstance().trackEvent("UX", "Click", "Older API Check");
                    dialog.dismiss();
                    MainActivity.this.finish();
                }
            });
            alertDialog.show();

        } else {
            try {
                // Read from this app's own package info.
                versionCode = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                exception(e);
            }

            // Only reached on supported devices; Retry recreates the activity so this check runs
            // again.
            if (!isOnline()) {
                try {
                    displayConnectionDialog(INTERNET_CONNECTION_ERROR);
                } catch (Exception e) {
                    exception(e);
                }
            } else {
                sharedPrefSession = new UserSessionManager(getApplicationContext());
                // A stored session skips the login form; finish keeps this screen off the back
                // stack.
                if (sharedPrefSession.isUserLoggedIn()) {
                    mainModel = sharedPrefSession.getUserDetails();
                    Intent userInfoIntent = new Intent(MainActivity.this, SplashActivity.class);
                    Bundle userInfoData = new Bundle();
                    userInfoData.putParcelable("MainModel", mainModel);
                    userInfoIntent.putExtras(userInfoData);
                    startActivity(userInfoIntent);
                    finish();
                }
            }
        }
    }

    public void onLoginClick(View view) {

        // Analytics label built from the button id name and class, e.g. btnLogin@MainActivity.
        MedicalApp.getInstance().trackEvent("UX", "Click",getResources().getResourceEntryName(R.id.btnLogin) + "@" + getClass().getSimpleName());

        // Looked up on each click; the failure dialog later uses etxtPassword, so it needs a click
        // to have run first.
        etxtPRN = (EditText) findViewById(R.id.etxtPRN);
        etxtPassword = (EditText) findViewById(R.id.etxtPassword);
        PRN = etxtPRN.getText().toString();
        password = etxtPassword.getText().toString();
        // Whitespace-only input counts as empty, but the untrimmed text is what gets sent, e.g. "
        // 123 " keeps its spaces.
        if (PRN.trim().length() > 0 && password.trim().length() > 0) {
            progressDialog = ProgressDialog.show(this, "Please wait ...", "Authenticating ...", true);
            // Reset so an earlier result is never reused; if encryptSimple throws, the request
            // still goes out with this null value.
            encryptedPassword = null;
            try
            {
                String myEncryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
                String myEncryptionIV ="1234123412341234";

                CryptLib _crypt = new CryptLib();
                encryptedPassword = _crypt.encryptSimple(password,myEncryptionKey, myEncryptionIV);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // The progress dialog is handed over to the parser along with two flags.
            MainParser mainParser = new MainParser(progressDialog,true,true);
            mainParser.getUserInfo(PRN, encryptedPassword);
            mainParser.setListener(this);
        } else {

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please Enter Username and Password");
            alertDialog.setIcon(R.drawable.alert_purple_48dp);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

        }
    }


    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void displayConnectionDialog(String connectionError) {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(connectionError);
        alertDialog.setIcon(R.drawable.wifi_off_purple_48dp);
        alertDialog.setButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                recreate();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void didReceivedUserInfo(MainModel userInfoModel, String enError) {
        if (userInfoModel != null) {
            // Puts the PRN typed at click time onto the returned model before it is saved, so the
            // stored session carries it.
            userInfoModel.setPRN(PRN);
            sharedPrefSession = new UserSessionManager(getApplicationContext());
            sharedPrefSession.createUserLoginSession(userInfoModel);
            Intent userInfoIntent = new Intent(MainActivity.this, SplashActivity.class);
            Bundle userInfoData = new Bundle();
            userInfoData.putParcelable("MainModel", userInfoModel);
            userInfoIntent.putExtras(userInfoData);
            // finish comes before startActivity here; both take effect, and this screen leaves the
            // back stack.
            finish();
            startActivity(userInfoIntent);
        } else {
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(enError);
            alertDialog.setIcon(R.drawable.alert_purple_48dp);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // After a failed login, OK clears the password and puts focus back on it so
                    // the user can retype it.
                    etxtPassword.getText().clear();
                    etxtPassword.requestFocus();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        // Drops the reference only; closing the dialog is left to the parser.
        progressDialog = null;
    }

    @Override
    public void didReceivedUserInfo(String exception) {
        displayExceptionDialog(exception);
        // The dialog's Retry recreates the activity; any session check then runs again.
        progressDialog = null;
    }

    /**
     * Same as the other activity's handler: track, wrap the default handler, print, and show a
     * Retry dialog.
     */
    private void exception(Exception e) {
        MedicalApp.getInstance().trackException(e);
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("Error"+Thread.currentThread().getStackTrace()[2], e.getLocalizedMessage());
                // Hands the crash on to the handler it replaced, so the app still ends and reports it
                if (previousHandler != null) previousHandler.uncaughtException(thread, e);
            }
        });
        e.printStackTrace();
        displayExceptionDialog(e.getMessage());

    }


    /**
     * Non-cancelable; Retry recreates the activity and runs onCreate again.
     */
    private void displayExceptionDialog(String exception) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(exception);
        alertDialog.setIcon(R.drawable.alert_purple_48dp);
        alertDialog.setButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                recreate();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

}
