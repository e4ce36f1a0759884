/*
 * Drives the search screens with a freshly registered, signed-in user. Typing into SearchIndex
 * asks suggestion.php for suggestions of the screen's document type. Choosing a suggestion or
 * submitting from the keyboard opens SearchResult, whose rows open PreviewDocument or add the
 * document to the wishlist. results() waits until the loading view is gone, so each test sees the
 * search once it has finished.
 */
package app.norsara.v1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Suggestions of the chosen type, the documents found, a row's preview and wishlist button. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void signIn() throws Exception {
        String[] user = Backend.registerUser("Searcher", "secret1");
        // The intent Login started is read and dropped; only the sign-in state it left is needed.
        shadowOf(Backend.signIn(user[0], "secret1")).getNextStartedActivity();
    }

    /**
     * The "typeDocument" extra limits the suggestions to that type.
     */
    private static SearchIndex searchIndex(String type) {
        return Robolectric.buildActivity(SearchIndex.class, new Intent().putExtra("typeDocument", type)).setup().get();
    }

    /**
     * Checks the route first. Waiting for loading to become GONE covers both outcomes, a filled
     * list or the empty state.
     */
    private static SearchResult results(Intent intent) throws InterruptedException {
        assertEquals(SearchResult.class.getName(), intent.getComponent().getClassName());
        SearchResult result = Robolectric.buildActivity(SearchResult.class, intent).setup().get();
        Backend.await(() -> result.findViewById(R.id.loading).getVisibility() == View.GONE);
        return result;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void suggestionOpensTheDocumentsFound() throws Exception {
        SearchIndex index = searchIndex("xls");
        ((EditText) index.findViewById(R.id.inputSearch)).setText("hand");
        RecyclerView suggestions = index.findViewById(R.id.recyclerView);
        Backend.await(() -> suggestions.getChildCount() > 0);
        // Among xls documents, "hand" matches exactly one title.
        assertEquals(1, suggestions.getAdapter().getItemCount());
        assertEquals("Data Science Handbook (XLS)", text(suggestions.getChildAt(0), R.id.suggestionText));
        Map<String, String> asked = Backend.lastRequest("suggestion.php");
        assertEquals("xls", asked.get("type"));

        suggestions.getChildAt(0).findViewById(R.id.wrapSuggestion).performClick();
        Intent opened = shadowOf(index).getNextStartedActivity();
        // The chosen suggestion's full title becomes the query.
        assertEquals("Data Science Handbook (XLS)", opened.getStringExtra("query"));
        SearchResult result = results(opened);
        RecyclerView rows = result.findViewById(R.id.recyclerView);
        Backend.await(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        assertEquals("Data Science Handbook (XLS)", text(row, R.id.titleResult));
        // The reference shows the host of the document address, and the type is shown in upper
        // case.
        assertEquals("From : files.docfinder.example", text(row, R.id.referenceUrl));
        assertEquals("Type : XLS", text(row, R.id.docType));

        row.findViewById(R.id.wrapDocument).performClick();
        Intent preview = shadowOf(result).getNextStartedActivity();
        assertEquals(PreviewDocument.class.getName(), preview.getComponent().getClassName());
        // The row passes the document's code and address and its type in lower case, as
        // PreviewTest supplies them.
        assertEquals("D011", preview.getStringExtra("code"));
        assertEquals("https://files.docfinder.example/xls/data-science-handbook.xls", preview.getStringExtra("urlDocument"));
        assertEquals("xls", preview.getStringExtra("documentType"));

        int before = Backend.requests("add_user_wishlist.php").size();
        row.findViewById(R.id.btnWishlist).performClick();
        // The wishlist request is sent asynchronously, so it is awaited. The toast is polled
        // because it appears only after the reply.
        Map<String, String> added = Backend.awaitRequest("add_user_wishlist.php", before);
        assertEquals("D011", added.get("document_code"));
        assertEquals("sukses", added.get("answer"));
        Backend.await(() -> "Added to your wishlist".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void typedQueryListsTheDocumentsFoundOrTheEmptyState() throws Exception {
        SearchIndex index = searchIndex("pdf");
        EditText input = index.findViewById(R.id.inputSearch);
        input.setText("security");
        // The keyboard's search action submits the typed text without a suggestion being chosen.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResult result = results(shadowOf(index).getNextStartedActivity());
        RecyclerView rows = result.findViewById(R.id.recyclerView);
        Backend.await(() -> rows.getChildCount() > 0);
        assertEquals("Network Security Guide (PDF)", text(rows.getChildAt(0), R.id.titleResult));

        // A fresh SearchIndex keeps the second search separate from the first screen's started
        // intents.
        SearchIndex other = searchIndex("pdf");
        EditText query = other.findViewById(R.id.inputSearch);
        query.setText("nothing like this");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResult none = results(shadowOf(other).getNextStartedActivity());
        // No match shows the no-result view and hides the list.
        assertEquals(View.VISIBLE, none.findViewById(R.id.wrapNoResult).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.recyclerView).getVisibility());
    }

    /**
     * A query of spaces only must send no suggestion request and start no screen.
     */
    @Test
    public void emptyQuerySendsNothing() throws Exception {
        SearchIndex index = searchIndex("pdf");
        int before = Backend.requests("suggestion.php").size();
        EditText input = index.findViewById(R.id.inputSearch);
        input.setText("  ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Gives an asynchronous request time to show up before asserting that none was sent.
        Thread.sleep(300);
        assertEquals(before, Backend.requests("suggestion.php").size());
        assertEquals(null, shadowOf(index).getNextStartedActivity());
    }
}
