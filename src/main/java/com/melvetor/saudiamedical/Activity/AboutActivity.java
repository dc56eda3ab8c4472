/*
 * Shows a fixed About screen in English. The email line becomes a tappable mail link. Tapping the
 * phone line logs an analytics click, then opens the dialer with a number filled in but not yet
 * called.
 */
package com.melvetor.saudiamedical.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.setDefaultLanguage(getBaseContext(), "en");

        setContentView(R.layout.activity_about);

        setTitle("About");

        final TextView feedback = (TextView) findViewById(R.id.txtvEmailAddress);
        final TextView callHelp = (TextView) findViewById(R.id.txtvPhoneNumber);

        feedback.setText(Html.fromHtml("<a href=\"mailto:support@clinic.example\">support@clinic.example</a>"));
        // Html.fromHtml only styles the anchor; without LinkMovementMethod a tap on the link would
        // do nothing.
        feedback.setMovementMethod(LinkMovementMethod.getInstance());

        callHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The event label joins the view's resource entry name and this class name with
                // '@', giving "txtvPhoneNumber@AboutActivity".
                MedicalApp.getInstance().trackEvent("UX", "Click", getResources().getResourceEntryName(R.id.txtvPhoneNumber) + '@' + AboutActivity.this.getClass().getSimpleName());

                // ACTION_DIAL only fills in the dialer, so no call permission is needed and the
                // user still places the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:0100000000"));
                startActivity(callIntent);
            }

        });

    }

}
