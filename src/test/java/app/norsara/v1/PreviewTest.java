/*
 * Builds PreviewDocument with the extras a search row passes and checks the shortened title and
 * the viewer address loaded into the WebView. It then checks that opening the preview is recorded
 * on the server and shows up in the user's history. A click on the download button must queue one
 * DownloadManager request for the document and record the download at two endpoints. Each
 * endpoint's request count is taken before the action, so the awaits match this test's own
 * requests.
 */
package app.norsara.v1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The viewer is loaded and the preview recorded; the download button queues and records it. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void previewLoadsTheViewerAndDownloadIsQueuedAndRecorded() throws Exception {
        String[] user = Backend.registerUser("Viewer", "secret1");
        // A newly registered user has no history, so the history total below must be exactly 1.
        Backend.signIn(user[0], "secret1");
        String url = "https://files.docfinder.example/pdf/java-programming-basics.pdf";
        int previews = Backend.requests("user_preview.php").size();
        Intent intent = new Intent().putExtra("title", "Java Programming Basics (PDF)").putExtra("urlDocument", url)
                .putExtra("description", "An introduction to Java").putExtra("code", "D001")
                .putExtra("documentType", "pdf").putExtra("fromQuery", "java").putExtra("phoneCode", "");
        PreviewDocument preview = Robolectric.buildActivity(PreviewDocument.class, intent).setup().get();

        // The title of 29 characters is shown as its first 23 characters followed by "...".
        assertEquals("Java Programming Basics...", ((TextView) preview.findViewById(R.id.textTitle)).getText().toString());
        // The document address is passed with Uri.encode, so its colon and slashes cannot break
        // the viewer's query string. The type is added as a separate parameter.
        assertEquals("https://www.docviewer.example/viewer_android?url=" + Uri.encode(url) + "&type=pdf",
                shadowOf((WebView) preview.findViewById(R.id.webView)).getLastLoadedUrl());
        Map<String, String> recorded = Backend.awaitRequest("user_preview.php", previews);
        assertEquals("sukses", recorded.get("answer"));
        // Uses the user_code sent with the preview request to ask for that user's history, which
        // has to hold this one document.
        String history = Backend.post("search/android/user_history.php", "user_code", recorded.get("user_code"));
        assertEquals(true, history.contains("\"total\":1,") && history.contains("\"documentCode\":\"D001\""));

        int downloads = Backend.requests("user_download.php").size();
        int logs = Backend.requests("downloadDocument.php").size();
        preview.findViewById(R.id.imgDownload).performClick();
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is queued, and its URI is the urlDocument extra.
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(Uri.parse(url), shadowOf(shadowOf(manager).getRequest(0)).getUri());
        // One endpoint records the download for the user and the other logs it by document code.
        // Both are awaited past their earlier counts.
        assertEquals("sukses", Backend.awaitRequest("user_download.php", downloads).get("answer"));
        assertEquals("D001", Backend.awaitRequest("downloadDocument.php", logs).get("documentCode"));
    }
}
