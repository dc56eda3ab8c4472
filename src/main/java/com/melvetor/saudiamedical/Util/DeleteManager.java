/*
 * Drives deleting one appointment from the confirm step to the result. onClickDelete logs an
 * analytics event and shows a Yes/No dialog that cannot be dismissed any other way. Yes hands the
 * shared MainModel and AppointmentModel to a DeleteParser that has this object as its listener,
 * under a progress dialog. The parser's replies come back through the two didReceivedSDeleteStatus
 * overloads: a status of "s" reports true to OnDeleted, and every other reply shows an alert and
 * reports false. If no listener is set, replies only show alerts.
 */
package com.melvetor.saudiamedical.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.melvetor.saudiamedical.Model.AppointmentModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Parser.DeleteParser;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;

/**
 * Deletes one appointment for the screen that shows it: asks to confirm, runs DeleteParser under a
 * progress dialog and reports the outcome through OnDeleted.
 */
public class DeleteManager implements DeleteParser.deleteAppointmentListener {

    /**
     * Hosts every dialog this class shows, and its simple class name becomes part of the analytics
     * label.
     */
    private Activity activity;
    private MainModel mainModel;
    private AppointmentModel appointmentModel;
    private OnDeleted listener;

    public DeleteManager(Activity activity, MainModel mainModel, AppointmentModel appointmentModel) {
        this.activity = activity;
        this.mainModel = mainModel;
        this.appointmentModel = appointmentModel;
    }

    public void setListener(OnDeleted listener) {
        this.listener = listener;
    }

    public void onClickDelete() {
        // The label ends in the hosting screen's class name, for example
        // Delete@AppointmentsDetailsActivity, so deletes started from different screens are
        // counted apart.
        MedicalApp.getInstance().trackEvent("UX", "Click", "Delete@" + activity.getClass().getSimpleName());

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle("Alert");
        // Neither a touch outside nor Back closes the dialog, so it ends only through Yes or No.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Are you sure you want to delete this appointment?");
        alertDialog.setIcon(R.drawable.alert_purple_48dp);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The indeterminate progress dialog is passed to DeleteParser and not kept here,
                // so this class never dismisses it.
                ProgressDialog progressDialog = ProgressDialog.show(activity, "Please wait ...", "Deleting ...", true);
                DeleteParser deleteParser = new DeleteParser(progressDialog);
                deleteParser.deleteAppointment(mainModel, appointmentModel);
                // Registers this object so that the parser's replies reach the
                // didReceivedSDeleteStatus overloads below.
                deleteParser.setListener(DeleteManager.this);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The one-argument reply carries only an error text, so it always ends in the failure alert.
     */
    @Override
    public void didReceivedSDeleteStatus(String error) {
        displayAlert(error);
    }

    @Override
    public void didReceivedSDeleteStatus(String status, String error) {
        // Only the exact status "s" counts as deleted; a null or any other status falls through to
        // the error alert.
        if ("s".equals(status)) {
            if (listener != null) {
                listener.isDeleted(true);
            }
        } else {
            displayAlert(error);
        }
    }

    /**
     * Shows the message with a single OK button and reports false straight away. It does not wait
     * for OK, so the listener runs while the alert is still on screen.
     */
    private void displayAlert(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.alert_purple_48dp);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
        if (listener != null) {
            listener.isDeleted(false);
        }
    }

    /**
     * Implemented by the screen that owns the delete: it receives true only after an "s" reply and
     * false after any error alert.
     */
    public interface OnDeleted {
        void isDeleted(boolean isDeleted);
    }
}
