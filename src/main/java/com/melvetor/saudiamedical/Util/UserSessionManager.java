package com.melvetor.saudiamedical.Util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melvetor.saudiamedical.Activity.MainActivity;
import com.melvetor.saudiamedical.Activity.SplashActivity;
import com.melvetor.saudiamedical.Model.MainModel;

// Define a SharedPreferences to store user parameters in your Android application
// Create login session
// Get stored session parameters
// Clear session details
// Quick check for login

public class UserSessionManager {
    /**
     * All preferences come from one file, so clearing this editor wipes every key in it.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREFER_NAME = "UserLoginPref";
    private static final String IS_USER_LOGIN = "IsUserLoggedIn";
    public static final String PAYROLL_NO = "payrollNo";
    public static final String EMP_NAME = "empName";
    public static final String TEL_NUM = "telNum";
    public static final String MOBILE_NUM = "mobileNum";
    public static final String EMAIL = "email";


    public UserSessionManager(Context context){
        this._context = context;
        // In private mode the file is readable only by this app.
        pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Writes all fields and the login flag in one synchronous commit, so readers never see the
     * flag without the details.
     */
    public void createUserLoginSession(MainModel activeUser){
        editor.putBoolean(IS_USER_LOGIN, true);
        editor.putString(PAYROLL_NO, activeUser.getPRN());
        editor.putString(EMP_NAME, activeUser.getEmpName());
        editor.putString(TEL_NUM, activeUser.getTelephoneNum());
        editor.putString(MOBILE_NUM, activeUser.getMobileNum());
        editor.putString(EMAIL, activeUser.getEmail());
        editor.commit();
    }

    /**
     * Launches the next screen as a side effect when logged in; callers should not call it just to
     * test the state.
     */
    public boolean checkLogin(){
        boolean isLogin = false;
        if(this.isUserLoggedIn()){
            // user is logged in, redirect him to the splash with his details, as the login screen does
            Intent i = new Intent(_context, SplashActivity.class);
            i.putExtra("MainModel", getUserDetails());
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting the Activity
            _context.startActivity(i);
            isLogin = true;
        }
        return isLogin;
    }

    /**
     * Every field is null when no session was ever saved; callers must handle that.
     */
    public MainModel getUserDetails(){
        MainModel activeUser = new MainModel();
        // user login information
        activeUser.setPRN(pref.getString(PAYROLL_NO, null));
        activeUser.setEmpName(pref.getString(EMP_NAME, null));
        activeUser.setTelephoneNum(pref.getString(TEL_NUM, null));
        activeUser.setMobileNum(pref.getString(MOBILE_NUM, null));
        activeUser.setEmail(pref.getString(EMAIL, null));
        return activeUser;
    }

    /**
     * Clears every preference in this file, not just the login flag, then opens the login screen
     * as a new task on top of a cleared stack.
     */
    public void logoutUser(){
        // clear all user login data from shared preferences
        editor.clear();
        editor.commit();

        // After logout redirect user to Loing Activity
        Intent i = new Intent(_context, MainActivity.class);

        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Staring Login Activity
        _context.startActivity(i);
    }

    public boolean isUserLoggedIn(){
        return pref.getBoolean(IS_USER_LOGIN, false);
    }
}
