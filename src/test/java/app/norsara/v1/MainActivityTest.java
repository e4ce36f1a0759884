/*
 * Drives MainActivity under Robolectric through its type grid, search bar, storage permission
 * callback, welcome dialog, version check, menu dialog, logout and account settings screens. Most
 * tests build the screen with home(), which sets the welcome preference first so the dialog stays
 * out of the way. Server effects are checked through Backend: a test counts the requests to an
 * endpoint before acting, then waits for the request after that count. The stored account is read
 * back from the "user" preferences by decrypting them with AESCrypt.
 */
package app.norsara.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.scottyab.aescrypt.AESCrypt;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Home, account settings, menu links and sign out, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * stored() compares decrypted preference values with plain text, so this has to be the key the
     * app uses to encrypt the "user" preferences.
     */
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    /**
     * Runs once per class, before any test, so every test below can reach Backend's endpoints.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Writing "already" = "yes" into the "welcome" preferences before setup keeps the welcome
     * dialog from opening. welcomeDialogShowsOnce shows that the dialog does not return once this
     * flag is set. setup() carries the activity through create, start and resume.
     */
    private static MainActivity home() {
        RuntimeEnvironment.getApplication().getSharedPreferences("welcome", Context.MODE_PRIVATE).edit().putString("already", "yes").apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Getting the next started activity also removes it from the shadow's queue, so repeated calls
     * walk through the intents in order. Explicit intents yield a class name and view or mail
     * intents yield their data string, so one assertion covers both kinds of menu entry. If
     * nothing was started, this throws on the null intent.
     */
    private static String opened(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    /**
     * A missing field is read as "" and still passed to decrypt; callers only ask for fields that
     * sign-in or a settings change has written.
     */
    private static String stored(String field) throws Exception {
        return AESCrypt.decrypt(KEY, RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getString(field, ""));
    }

    /**
     * Grid position 1 maps to "ppt", while the search bar button defaults to "pdf". After these
     * clicks, the last permission the activity asked for is write storage.
     */
    @Test
    public void homeOpensSearchByTypeAndAsksForStorage() throws Exception {
        MainActivity home = home();
        ((GridView) home.findViewById(R.id.gridView)).performItemClick(null, 1, 0);
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchIndex.class.getName(), search.getComponent().getClassName());
        assertEquals("ppt", search.getStringExtra("typeDocument"));
        home.findViewById(R.id.inputSearchIndex).performClick();
        assertEquals("pdf", shadowOf(home).getNextStartedActivity().getStringExtra("typeDocument"));
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * A denial leads to a fresh request only while the system says a rationale should be shown.
     * The shadow's last request object is compared by identity to tell whether a new request was
     * made.
     */
    @Test
    public void storageIsAskedAgainAfterADenialButNotAfterDontAskAgain() {
        MainActivity home = home();
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {android.content.pm.PackageManager.PERMISSION_DENIED};
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(home.getPackageManager());
        // The user's answer ends the request in flight, then reaches the callback.
        Runnable deny = () -> {
            org.robolectric.util.ReflectionHelpers.setField(home, "mHasCurrentPermissionsRequest", false);
            home.onRequestPermissionsResult(123, storage, denied);
        };
        // With the rationale flag true, the denial makes the activity ask again, so the last
        // request is a new object.
        packages.setShouldShowRequestPermissionRationale(storage[0], true);
        Object asked = shadowOf(home).getLastRequestedPermission();
        deny.run();
        Object askedAgain = shadowOf(home).getLastRequestedPermission();
        assertNotSame(asked, askedAgain);
        // With the flag false, which is the "don't ask again" state, the denial must not trigger a
        // request, so the same object remains.
        packages.setShouldShowRequestPermissionRationale(storage[0], false);
        deny.run();
        assertSame(askedAgain, shadowOf(home).getLastRequestedPermission());
    }

    /**
     * Builds the activity without home(), so the welcome flag is not set yet. Robolectric gives
     * each test fresh preferences.
     */
    @Test
    public void welcomeDialogShowsOnce() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertEquals("Welcome to DocFinder", ((TextView) welcome.findViewById(R.id.welcomeTitle)).getText().toString());
        // Clicking the button must both dismiss the dialog and store the flag, because the second
        // build below shows no dialog.
        welcome.findViewById(R.id.btnGotIt).performClick();
        assertFalse(welcome.isShowing());
        // Clears the remembered latest dialog, so a null afterwards means the second build opened
        // none.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Each build sends a check_version.php request. Counting the requests beforehand makes
     * awaitRequest wait for this build's own check. The sleep and idleMainLooper let the response
     * reach the main thread before isFinishing is checked.
     */
    @Test
    public void versionCheckKeepsHomeOnTheSameVersionAndOpensNewVersionOtherwise() throws Exception {
        int before = Backend.requests("check_version.php").size();
        MainActivity current = home();
        Backend.awaitRequest("check_version.php", before);
        Thread.sleep(300);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(current.isFinishing());
        try {
            // A version reply that ends in a newline must still count as the current version, so
            // the home screen stays open.
            Backend.setVersion("38\n");
            int checks = Backend.requests("check_version.php").size();
            MainActivity sameWithNewline = home();
            Backend.awaitRequest("check_version.php", checks);
            Thread.sleep(300);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertFalse(sameWithNewline.isFinishing());
            // A different version makes home finish and open NewVersion. Backend.await polls until
            // that happens.
            Backend.setVersion("39");
            MainActivity outdated = home();
            Backend.await(outdated::isFinishing);
            assertEquals(NewVersion.class.getName(), opened(outdated));
        } finally {
            // Restores Backend's default version even if an assertion fails, so later tests see
            // the normal reply.
            Backend.setVersion(null);
        }
    }

    /**
     * Each menu row is found by its resource name, clicked, and expected to open either a page
     * address, a mail address or an activity class.
     */
    @Test
    public void menuEntriesOpenTheirPages() {
        MainActivity home = home();
        home.findViewById(R.id.menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        String[][] entries = {
                {"wrapContactMenu", "https://www.docfinder.example/contact"},
                {"wrapAboutMenu", "https://www.docfinder.example/about"},
                {"wrapTermMenu", "https://www.docfinder.example/termsAndroid"},
                {"wrapPrivacyMenu", "https://www.docfinder.example/privacy"},
                {"wrapInstagram", "https://www.instagram.com/docfinder_founder/"},
                {"wrapTwitter", "https://www.twitter.com/docfindercom/"},
                {"wrapFacebook", "https://www.facebook.com/docfindercom/"},
                {"wrapCredit", Credits.class.getName()},
                {"wrapDownloadLaterMenu", Wishlist.class.getName()},
                {"wrapHistoryMenu", History.class.getName()},
                {"wrapSupport", "mailto:support@docfinder.example"},
        };
        for (String[] entry : entries) {
            // Uses getIdentifier so the table can hold plain names. The row name is passed as the
            // assertion message, so a failure names the entry.
            menu.findViewById(home.getResources().getIdentifier(entry[0], "id", home.getPackageName())).performClick();
            assertEquals(entry[0], entry[1], opened(home));
        }
        // Without a mail app the support entry says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu.findViewById(R.id.wrapSupport).performClick();
        assertEquals("Failed to open your email!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registers and signs in first, so the "user" preferences hold the account that logout has to
     * send and then erase.
     */
    @Test
    public void logoutSendsTheUsersCodeAndClearsTheStoredUser() throws Exception {
        String[] user = Backend.registerUser("Lia", "secret1");
        Backend.signIn(user[0], "secret1");
        // Read before logging out, because logout empties these preferences.
        String userCode = stored("user_code");
        int logouts = Backend.requests("user_logout.php").size();
        MainActivity home = home();
        home.findViewById(R.id.menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wrapLogout).performClick();

        Intent start = shadowOf(home).getNextStartedActivity();
        assertEquals(MainStart.class.getName(), start.getComponent().getClassName());
        // Masks out other flags, so only NEW_TASK together with CLEAR_TASK is required. Together
        // they make MainStart the only screen left in its task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getAll().isEmpty());
        // The request is awaited after the local checks, because it arrives asynchronously. Its
        // "answer" entry records that the server accepted it.
        Map<String, String> logout = Backend.awaitRequest("user_logout.php", logouts);
        assertEquals(userCode, logout.get("user_code"));
        assertEquals("sukses", logout.get("answer"));
    }

    /**
     * Opens the menu, then the settings dialog, then one entry in that dialog. The phone entry
     * starts a phone sign-in instead of a screen to build, so it returns null and the caller
     * continues with Backend.phoneSignIn. Any other entry's started activity is built with the
     * same intent, so its extras arrive.
     */
    private static android.app.Activity openSetting(MainActivity home, int entry) {
        home.findViewById(R.id.menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wrapSettings).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        if (entry == R.id.wrapPhoneSettings) return null;
        Intent next = shadowOf(home).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The settings screens finish themselves once the server accepts the change. Waiting for
     * isFinishing is how each step confirms success before the next step reads the stored fields.
     */
    private static void submit(android.app.Activity screen) throws InterruptedException {
        screen.findViewById(R.id.btnChange).performClick();
        Backend.await(screen::isFinishing);
    }

    /**
     * The steps are chained. After the e-mail change, the new address identifies the account for
     * the phone and password steps, so they must run in this order.
     */
    @Test
    public void accountSettingsReachTheServerAndTheStoredFieldsFollow() throws Exception {
        String[] user = Backend.registerUser("Sari", "secret1");
        Backend.signIn(user[0], "secret1");
        MainActivity home = home();

        android.app.Activity name = openSetting(home, R.id.wrapNameSettings);
        // The name screen shows the stored name in upper case.
        assertEquals("SARI", ((TextView) name.findViewById(R.id.textName)).getText().toString());
        ((EditText) name.findViewById(R.id.name)).setText("Sari Dewi");
        submit(name);
        assertEquals(user[0], Backend.lastRequest("change_name.php").get("email"));
        assertEquals("Sari Dewi", stored("name"));

        String newEmail = "new" + user[0];
        android.app.Activity email = openSetting(home, R.id.wrapEmailSettings);
        ((EditText) email.findViewById(R.id.email)).setText(newEmail);
        submit(email);
        // The e-mail is kept under the "code" preference field, which is why the new address is
        // read from there.
        assertEquals(newEmail, stored("code"));

        openSetting(home, R.id.wrapPhoneSettings);
        String newPhone = user[1] + "7";
        // Backend.phoneSignIn returns the intent that the phone step started. Building
        // ChangePhoneNumber from it passes the verified number on.
        Intent phoneScreen = Backend.phoneSignIn(home, newPhone);
        ChangePhoneNumber phone = Robolectric.buildActivity(ChangePhoneNumber.class, phoneScreen).setup().get();
        Backend.await(phone::isFinishing);
        assertEquals(newEmail, Backend.lastRequest("change_phone.php").get("email"));
        // Asks the server about the new number directly, to confirm the change reached the
        // account.
        assertEquals("sukses", Backend.post("users/check_phone_number.php", "phone", newPhone));

        android.app.Activity password = openSetting(home, R.id.wrapPasswordSettings);
        ((EditText) password.findViewById(R.id.password1)).setText("secret1");
        ((EditText) password.findViewById(R.id.password2)).setText("secret2");
        submit(password);
        // Signing in with the new password has to land on MainActivity, which proves the server
        // stored it.
        assertEquals(MainActivity.class.getName(), shadowOf(Backend.signIn(newEmail, "secret2")).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A wrong old password keeps the screen open. The error label is polled until the server's
     * text arrives, and that text is shown unchanged.
     */
    @Test
    public void wrongOldPasswordShowsTheServersText() throws Exception {
        String[] user = Backend.registerUser("Tono", "secret1");
        Backend.signIn(user[0], "secret1");
        android.app.Activity password = openSetting(home(), R.id.wrapPasswordSettings);
        ((EditText) password.findViewById(R.id.password1)).setText("notmine");
        ((EditText) password.findViewById(R.id.password2)).setText("secret2");
        password.findViewById(R.id.btnChange).performClick();
        TextView error = password.findViewById(R.id.textError);
        Backend.await(() -> error.getText().length() > 0);
        assertEquals("Your old password is wrong", error.getText().toString());
    }
}
