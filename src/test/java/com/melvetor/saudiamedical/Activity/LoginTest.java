/*
 * Tests login, saved sessions, the splash screen and logout against the clinic stub. Each test
 * either launches MainActivity as the home screen would or builds a screen directly. Session state
 * is read through a fresh UserSessionManager on the application context, so the test sees what the
 * screens stored. Failure paths read the shown alert text. The non-JSON reply test also records
 * crashes around the login and then checks that a later crash still reaches the system handler.
 */
package com.melvetor.saudiamedical.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.melvetor.saudiamedical.ClinicTestBase;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.SplashCounter;
import com.melvetor.saudiamedical.Util.UserSessionManager;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class LoginTest extends ClinicTestBase {

    private MainActivity launch() {
        // Uses the real launcher action and category, so MainActivity gets the same intent it gets
        // from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static MainActivity logIn(MainActivity activity, String prn, String password) {
        ((EditText) activity.findViewById(R.id.etxtPRN)).setText(prn);
        ((EditText) activity.findViewById(R.id.etxtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    private static UserSessionManager session() {
        return new UserSessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void logInOpensSplashWithTitleCasedNameAndSavesSession() {
        ShadowActivity login = shadowOf(logIn(launch(), "1001", "secret1"));
        // Login waits on a server reply, so the test waits for the next activity before reading
        // it.
        waitFor(() -> login.peekNextStartedActivity() != null);

        Intent next = login.getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        MainModel user = next.getParcelableExtra("MainModel");
        assertEquals("Ahmed Ali Hassan", user.getEmpName());
        assertEquals("ahmed.ali@mail.example", user.getEmail());
        // Both the login flag and the stored PRN are checked, so the session holds the user as
        // well as the flag.
        assertTrue(session().isUserLoggedIn());
        assertEquals("1001", session().getUserDetails().getPRN());
    }

    @Test
    public void savedSessionSkipsLoginAndSplashPlaysOnlyOnce() {
        session().createUserLoginSession(user1001());
        MainActivity login = launch();
        Intent splash = shadowOf(login).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // With a saved session, the login screen forwards to the splash and finishes at once.
        assertTrue(login.isFinishing());

        SplashActivity first = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertNotNull(first.findViewById(R.id.imgSplash));
        // The splash counter records that the splash has played once.
        assertEquals(1, SplashCounter.getCounter());
        // Advances the main looper by 2 seconds so that the splash's delayed start of the list
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(AppointmentsActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // The second splash with the same intent starts the list immediately, without a delay, and
        // passes the same user on.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        Intent list = shadowOf(second).getNextStartedActivity();
        assertEquals(AppointmentsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("1001", ((MainModel) list.getParcelableExtra("MainModel")).getPRN());
    }

    @Test
    public void logoutFromListClearsSessionAndOpensLogin() {
        session().createUserLoginSession(user1001());
        Intent intent = new Intent().putExtra("MainModel", user1001());
        AppointmentsActivity list = Robolectric.buildActivity(AppointmentsActivity.class, intent).setup().get();

        // Logout starts the login screen from the application context, so the intent is read from
        // the application's shadow and not the list's.
        shadowOf(list).clickMenuItem(R.id.menu_logout);

        assertFalse(session().isUserLoggedIn());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyFieldShowsAlert() {
        // A password of a single space counts as empty.
        logIn(launch(), "1001", " ");
        assertEquals("Please Enter Username and Password", alertMessage());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        logIn(launch(), "1001", "wrong");
        assertEquals("Invalid PRN or Password", alertMessage());
        assertFalse(session().isUserLoggedIn());
    }

    @Test
    public void replyThatIsNotJsonShowsConnectionMessage() throws Exception {
        // Crash recording starts before the reply that cannot be parsed as JSON.
        recordCrashes();
        serveFixedReply("<html>Service Unavailable</html>");
        logIn(launch(), "1001", "secret1");
        assertEquals("Error while Connecting to the Server", alertMessage());
        assertLaterCrashReachesSystemHandler();
    }

    @Test
    public void checkLoginOpensSplashWithStoredUser() {
        session().createUserLoginSession(user1001());
        assertTrue(session().checkLogin());
        // checkLogin returns true and starts the splash from the application context with the
        // stored user.
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("1001", ((MainModel) splash.getParcelableExtra("MainModel")).getPRN());
    }
}
