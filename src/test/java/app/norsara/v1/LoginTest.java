/*
 * Exercises Login end to end. Registered users sign in through the backend and the stored
 * preferences are checked. localError types the fields, clicks and reads the error at once, so it
 * covers only checks made before any request. The login.php request log confirms what reached the
 * server.
 */
package app.norsara.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.scottyab.aescrypt.AESCrypt;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign in against the backend stand-in, and the local checks before any request. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void registeredUserReachesMainActivityWithFieldsStoredEncrypted() throws Exception {
        String[] user = Backend.registerUser("Ann Reader", "secret1");
        // signIn waits until Login finishes or shows its error.
        Login login = Backend.signIn(user[0], "secret1");

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
        String key = "ENCRYPTION_KEY_PLACEHOLDER";
        // The stored code must differ from the plain e-mail yet decrypt to it, so it is kept
        // encrypted.
        assertNotEquals(user[0], stored.getString("code", ""));
        assertEquals(user[0], AESCrypt.decrypt(key, stored.getString("code", "")));
        assertEquals("Ann Reader", AESCrypt.decrypt(key, stored.getString("name", "")));
        String userCode = AESCrypt.decrypt(key, stored.getString("user_code", ""));
        // The regex keeps only the user_code value of the logged JSON answer, e.g.
        // {"user_code":"U7"} gives U7, so the stored code must be exactly what the server issued.
        assertEquals(userCode, Backend.lastRequest("login.php").get("answer").replaceAll(".*\"user_code\":\"([^\"]*)\".*", "$1"));
    }

    @Test
    public void wrongPasswordShowsTheServersDetail() throws Exception {
        String[] user = Backend.registerUser("Ben", "secret1");
        Login login = Backend.signIn(user[0], "secret2");
        // The text comes from the server's answer, not a local check.
        assertEquals("Wrong password", ((TextView) login.findViewById(R.id.textError)).getText().toString());
        // null means no screen was started.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    private String localError(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // No looper run follows the click, so the error must be visible right after it, which only
        // a check made before any request can satisfy.
        login.findViewById(R.id.btnLogin).performClick();
        TextView error = login.findViewById(R.id.textError);
        assertEquals(View.VISIBLE, error.getVisibility());
        return error.getText().toString();
    }

    @Test
    public void localChecksComeBeforeTheRequest() throws Exception {
        int before = Backend.requests("login.php").size();
        // The network is still available here, so these two errors come from field checks.
        assertEquals("Please insert a valid password!", localError("ann@mail.example", "abc "));
        assertEquals("Please insert a valid email!", localError("ann@", "secret1"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the third case fail only on connectivity, with valid
        // fields.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("No internet connection!", localError("ann@mail.example", "secret1"));
        // An unchanged count shows none of the three attempts reached login.php.
        assertEquals(before, Backend.requests("login.php").size());
    }
}
