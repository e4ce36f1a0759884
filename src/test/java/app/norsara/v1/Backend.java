package app.norsara.v1;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in as the tests use it: started once (stubs/backend/start.sh, its own process),
 * asked directly for setup, and read back through its request log.
 */
final class Backend {
    static final File DIR = new File(System.getProperty("backend.dir", "target/backend"));
    private static boolean started;

    private Backend() {
    }

    static synchronized void start() throws Exception {
        if (started || listening()) {
            started = true;
            return;
        }
        DIR.mkdirs();
        Process server = new ProcessBuilder("bash", System.getProperty("backend.src", "stubs/backend") + "/start.sh", DIR.getPath())
                .redirectErrorStream(true).redirectOutput(new File(DIR, "server.out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long deadline = System.currentTimeMillis() + 60_000;
        while (!listening()) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("backend stand-in did not start: " + new String(Files.readAllBytes(new File(DIR, "server.out").toPath())));
            }
            Thread.sleep(200);
        }
        started = true;
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Posts a form to one of the backend's scripts, as test setup, and returns the answer. */
    static String post(String path, String... pairs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.docfinder.example/api/" + path).openConnection();
        connection.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8")).append('&');
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The forms that the named script has received, oldest first. */
    static List<Map<String, String>> requests(String script) throws IOException {
        List<Map<String, String>> forms = new ArrayList<>();
        File log = new File(DIR, "requests.log");
        if (!log.exists()) return forms;
        for (String line : Files.readAllLines(log.toPath())) {
            String[] parts = line.split("\t", -1);
            if (!parts[0].endsWith("/" + script)) continue;
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : parts[1].split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            form.put("answer", parts[2]);
            forms.add(form);
        }
        return forms;
    }

    static Map<String, String> lastRequest(String script) throws IOException {
        List<Map<String, String>> forms = requests(script);
        return forms.isEmpty() ? null : forms.get(forms.size() - 1);
    }

    /** Runs the main looper until the script has received more than count requests; returns the last. */
    static Map<String, String> awaitRequest(String script, int count) throws InterruptedException {
        await(() -> {
            try {
                return requests(script).size() > count;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            return lastRequest(script);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the version code the server answers; null restores its own 38. */
    static void setVersion(String version) throws IOException {
        File file = new File(DIR, "version");
        if (version == null) file.delete();
        else Files.write(file.toPath(), version.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there), or fails. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in time");
            Thread.sleep(50);
        }
    }

    /** Signs in through the Login screen and waits for its answer; returns the screen. */
    static Login signIn(String email, String password) throws Exception {
        Login login = org.robolectric.Robolectric.buildActivity(Login.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.email)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        await(() -> login.isFinishing() || login.findViewById(R.id.textError).getVisibility() == android.view.View.VISIBLE);
        return login;
    }

    /**
     * Answers the phone sign-in stand-in that the activity started for a result: types the number
     * (or presses Back when it is null), hands the result back, and returns what the activity
     * started then.
     */
    static android.content.Intent phoneSignIn(android.app.Activity from, String phone) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        com.facebook.accountkit.ui.AccountKitActivity kit = org.robolectric.Robolectric.buildActivity(
                com.facebook.accountkit.ui.AccountKitActivity.class, request.intent).setup().get();
        android.view.ViewGroup screen = (android.view.ViewGroup) ((android.view.ViewGroup) kit.findViewById(android.R.id.content)).getChildAt(0);
        if (phone == null) {
            kit.onBackPressed();
        } else {
            ((android.widget.EditText) screen.getChildAt(0)).setText(phone);
            screen.getChildAt(1).performClick();
        }
        shadowOf(from).receiveResult(request.intent, shadowOf(kit).getResultCode(), shadowOf(kit).getResultIntent());
        return shadowOf(from).getNextStartedActivity();
    }

    /** Registers a new user and signs in through Login; returns the user's code as the server made it. */
    static String signedInUser(String name) throws Exception {
        String[] user = registerUser(name, "secret1");
        shadowOf(signIn(user[0], "secret1")).getNextStartedActivity();
        return com.scottyab.aescrypt.AESCrypt.decrypt("ENCRYPTION_KEY_PLACEHOLDER",
                org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).getString("user_code", ""));
    }

    /** Registers a user with a unique e-mail and phone; returns {email, phone}. */
    static String[] registerUser(String name, String password) throws Exception {
        String id = Long.toString(System.nanoTime());
        String email = "user" + id + "@mail.example";
        String phone = "+62" + id.substring(id.length() - 9);
        String answer = post("users/register.php", "phone", phone, "name", name, "email", email,
                "password", com.scottyab.aescrypt.AESCrypt.encrypt("ENCRYPTION_KEY_PLACEHOLDER", password));
        if (!answer.equals("sukses")) throw new IllegalStateException(answer);
        return new String[]{email, phone};
    }
}
