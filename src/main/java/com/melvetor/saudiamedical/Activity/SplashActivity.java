/*
 * Shows an animated splash image only when the counter read from SplashCounter is zero, then opens
 * AppointmentsActivity. On any later launch where the counter is above zero, it goes straight to
 * AppointmentsActivity. In both cases the MainModel received in this activity's own intent is
 * passed on unchanged under the same "MainModel" key.
 */
package com.melvetor.saudiamedical.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.AppConfig;
import com.melvetor.saudiamedical.Util.SplashCounter;

public class SplashActivity extends AppCompatActivity {

    MainModel mainModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.setDefaultLanguage(getBaseContext(), "en");

        SplashCounter splashCounter = new SplashCounter();
        int counter = splashCounter.getCounter();

        // Read before branching so both paths can forward it; getParcelableExtra gives null when
        // the intent has no such extra, and that null is forwarded as is.
        mainModel = getIntent().getParcelableExtra("MainModel");

        // The counter is raised before the animation starts, so only this first pass shows the
        // splash; a negative counter matches neither branch and leaves the activity with no
        // content.
        if(counter == 0) {
            splashCounter.setCounter(counter + 1);

            setContentView(R.layout.activity_splash);

            final ImageView splash = (ImageView) findViewById(R.id.imgSplash);
            Animation myanim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
            splash.setAnimation(myanim);
            myanim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Navigation waits for the scale animation to end rather than running right
                    // after setContentView.
                    transitToAppointments();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }else if(counter > 0) {
            transitToAppointments();
        }
    }

    /**
     * The bundle key must match the one read in onCreate; finish() removes the splash from the
     * back stack, so pressing Back in AppointmentsActivity does not return here.
     */
    private void transitToAppointments() {
        Intent intent = new Intent(this, AppointmentsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("MainModel", mainModel);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

}
