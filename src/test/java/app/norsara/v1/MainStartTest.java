/*
 * Walks the signed-out flows that start from MainStart or Login: registration by phone, password
 * reset by phone, and the terms and privacy links. Backend.phoneSignIn completes the phone step
 * and returns the intent of the screen that follows, or null when the phone step is refused.
 * open() checks that this intent targets the expected screen before building it. Results are
 * confirmed through Backend's recorded requests and by signing in with the new credentials.
 */
package app.norsara.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register by phone, reset password by phone, and the terms and privacy links, from MainStart. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Fails at once on a wrong route, and builds with the intent itself so that extras such as the
     * verified phone reach the screen.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Both links are view intents, so the data string carries the page address.
     */
    @Test
    public void termsAndPrivacyOpenTheirPages() {
        MainStart start = Robolectric.buildActivity(MainStart.class).setup().get();
        start.findViewById(R.id.terms).performClick();
        Intent terms = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.pagepal.example/terms", terms.getDataString());
        start.findViewById(R.id.privacy).performClick();
        assertEquals("https://www.pagepal.example/privacy", shadowOf(start).getNextStartedActivity().getDataString());
    }

    @Test
    public void registerByPhoneThenSignIn() throws Exception {
        // Using nanoTime keeps the phone and e-mail unused across runs against the same Backend.
        // The modulo keeps at most eight digits, for example 123456789012 % 100000000 = 56789012,
        // giving "+628156789012". There are no leading zeros, so the length can vary.
        String phone = "+6281" + (System.nanoTime() % 100000000);
        String email = "reg" + System.nanoTime() + "@mail.example";
        MainStart start = Robolectric.buildActivity(MainStart.class).setup().get();
        start.findViewById(R.id.btnRegister).performClick();
        Register register = open(Register.class, Backend.phoneSignIn(start, phone));
        // Register shows the number that the phone step verified.
        assertEquals(phone, ((TextView) register.findViewById(R.id.textPhone)).getText().toString());
        type(register, R.id.name, "Rina Putri");
        type(register, R.id.email, email);
        type(register, R.id.password, "mypassword");
        register.findViewById(R.id.btnRegister).performClick();
        Backend.await(register::isFinishing);
        // A successful registration finishes Register and opens Login.
        assertEquals(Login.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertEquals(phone, Backend.lastRequest("register.php").get("phone"));

        Login login = Backend.signIn(email, "mypassword");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The same e-mail again: the server's own text is shown.
        start.findViewById(R.id.btnRegister).performClick();
        // Appending "9" gives a number not used before, so only the e-mail is repeated.
        Register again = open(Register.class, Backend.phoneSignIn(start, phone + "9"));
        type(again, R.id.name, "Rina Putri");
        type(again, R.id.email, email);
        type(again, R.id.password, "mypassword");
        again.findViewById(R.id.btnRegister).performClick();
        TextView error = again.findViewById(R.id.textError);
        Backend.await(() -> error.getText().length() > 0);
        assertEquals("Email is already registered", error.getText().toString());
    }

    @Test
    public void phoneSignInErrorAndCancelAreToasted() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        // An empty number stops the phone step with the validity toast and yields no next screen.
        assertNull(Backend.phoneSignIn(login, ""));
        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.btnForgot).performClick();
        // A null number also yields no screen, but shows the prompt toast instead.
        assertNull(Backend.phoneSignIn(login, null));
        assertEquals("Please insert your phone number!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Covers the whole reset: the phone is checked, new passwords are matched, the server is
     * updated, and then the old and new passwords are tried.
     */
    @Test
    public void resetPasswordByPhone() throws Exception {
        String[] user = Backend.registerUser("Dewi", "oldpass1");
        MainStart start = Robolectric.buildActivity(MainStart.class).setup().get();
        start.findViewById(R.id.btnForgot).performClick();
        CheckPhoneNumberReset check = open(CheckPhoneNumberReset.class, Backend.phoneSignIn(start, user[1]));
        // CheckPhoneNumberReset finishes on its own once the server knows the number, and it
        // starts the new-password screen.
        Backend.await(check::isFinishing);
        CreateNewPasswordForgot reset = open(CreateNewPasswordForgot.class, shadowOf(check).getNextStartedActivity());

        type(reset, R.id.passwordOne, "newpass1");
        type(reset, R.id.passwordTwo, "newpass2");
        reset.findViewById(R.id.btnResetPassword).performClick();
        // Read right after the click, without waiting, because a mismatch is caught on the screen
        // before any request is sent.
        assertEquals("You password doesn't match", ((TextView) reset.findViewById(R.id.textError)).getText().toString());

        type(reset, R.id.passwordTwo, "newpass1");
        reset.findViewById(R.id.btnResetPassword).performClick();
        Backend.await(reset::isFinishing);
        assertEquals(Login.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        // The update is keyed by phone number, not e-mail.
        assertEquals(user[1], Backend.lastRequest("update_password.php").get("phone"));

        // After the reset, the old password is refused with the server's text and the new one
        // reaches MainActivity.
        assertEquals("Wrong password", ((TextView) Backend.signIn(user[0], "oldpass1").findViewById(R.id.textError)).getText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(Backend.signIn(user[0], "newpass1")).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A number the server does not know leaves the check screen open with the server's text, and
     * starts no next screen.
     */
    @Test
    public void unknownPhoneShowsTheServersText() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.btnForgot).performClick();
        CheckPhoneNumberReset check = open(CheckPhoneNumberReset.class, Backend.phoneSignIn(login, "+10000000001"));
        TextView error = check.findViewById(R.id.textError);
        Backend.await(() -> error.getText().length() > 0);
        assertEquals("Phone number is not registered", error.getText().toString());
        assertNull(shadowOf(check).getNextStartedActivity());
    }
}
