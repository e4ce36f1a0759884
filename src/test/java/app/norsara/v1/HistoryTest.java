/*
 * Drives the History screen against the running backend. Each test signs in a fresh user, seeds or
 * skips previews and downloads through the backend's scripts, then pumps the main looper until
 * Volley's answers are rendered.
 */
package app.norsara.v1;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Previewed and downloaded documents, newest first, or the empty state. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        // Once per class; Backend.start returns at once if the server already listens.
        Backend.start();
    }

    @Test
    public void seenDocumentsAreListedNewestFirst() throws Exception {
        String userCode = Backend.signedInUser("Historian");
        Backend.post("search/android/user_preview.php", "user_code", userCode, "document_code", "D002", "fromQuery", "data");
        // Posted after the preview, so this download of D016 is the newer entry and is expected as
        // the first row.
        Backend.post("search/android/user_download.php", "user_code", userCode, "document_code", "D016", "fromQuery", "guide");
        History history = Robolectric.buildActivity(History.class).setup().get();
        RecyclerView rows = history.findViewById(R.id.recyclerView);
        // Waits for both rows; asserting earlier would see an empty list, since answers arrive on
        // the main looper.
        Backend.await(() -> rows.getChildCount() == 2);
        assertEquals("Java Programming Basics (SVG)", ((TextView) rows.getChildAt(0).findViewById(R.id.titleResult)).getText().toString());
        assertEquals("Data Science Handbook (PDF)", ((TextView) rows.getChildAt(1).findViewById(R.id.titleResult)).getText().toString());
        // Confirms the history request carried the signed-in user's code.
        assertEquals(userCode, Backend.lastRequest("user_history.php").get("user_code"));
    }

    @Test
    public void noHistoryShowsTheEmptyState() throws Exception {
        // A new user has no previews or downloads.
        Backend.signedInUser("Newcomer");
        History history = Robolectric.buildActivity(History.class).setup().get();
        Backend.await(() -> history.findViewById(R.id.wrapNoHistory).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.recyclerView).getVisibility());
    }
}
