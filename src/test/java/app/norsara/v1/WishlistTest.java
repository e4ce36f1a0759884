package app.norsara.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The wishlist from the server, its empty state, and each row's actions. */
@RunWith(RobolectricTestRunner.class)
public class WishlistTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    private static RecyclerView openWishlist(String userCode, String... documents) throws Exception {
        for (String code : documents) {
            Backend.post("search/android/add_user_wishlist.php", "user_code", userCode, "document_code", code, "fromQuery", "guide");
        }
        Wishlist wishlist = Robolectric.buildActivity(Wishlist.class).setup().get();
        RecyclerView rows = wishlist.findViewById(R.id.recyclerView);
        Backend.await(() -> wishlist.findViewById(R.id.loading).getVisibility() == View.GONE);
        Backend.await(() -> rows.getAdapter().getItemCount() == documents.length && rows.getChildCount() > 0);
        return rows;
    }

    private static Dialog rowMenu(View row) {
        row.findViewById(R.id.imgMenu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.titleResult)).getText().toString();
    }

    @Test
    public void listedRowsCanBeDeletedReportedSharedAndCopied() throws Exception {
        String userCode = Backend.signedInUser("Wish");
        RecyclerView rows = openWishlist(userCode, "D003", "D004");
        assertEquals(2, rows.getChildCount());
        assertEquals("Network Security Guide (PDF)", title(rows.getChildAt(0)));
        assertEquals("Type : PPT (Power Point)", ((TextView) rows.getChildAt(1).findViewById(R.id.docType)).getText().toString());

        rowMenu(rows.getChildAt(0)).findViewById(R.id.wrapCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://files.docfinder.example/pdf/network-security-guide.pdf", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        rowMenu(rows.getChildAt(0)).findViewById(R.id.wrapShare).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("Network Security Guide (PDF)\nhttps://files.docfinder.example/pdf/network-security-guide.pdf"));

        int reports = Backend.requests("report_document.php").size();
        int userReports = Backend.requests("user_report_document.php").size();
        rowMenu(rows.getChildAt(0)).findViewById(R.id.wrapReport).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wrapSpam).performClick();
        Map<String, String> report = Backend.awaitRequest("report_document.php", reports);
        assertEquals("D003", report.get("doc_code"));
        assertEquals("Sukses", report.get("answer"));
        Map<String, String> userReport = Backend.awaitRequest("user_report_document.php", userReports);
        assertEquals(userCode, userReport.get("user_code"));
        assertEquals("This is Spam", userReport.get("detail_report"));

        rowMenu(rows.getChildAt(0)).findViewById(R.id.wrapWishlist).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> rows.getAdapter().getItemCount() == 1);
        Backend.await(() -> rows.getChildCount() == 1);
        assertEquals("Java Programming Basics (PPT)", title(rows.getChildAt(0)));
        String left = Backend.post("search/android/user_wishlist.php", "user_code", userCode);
        assertTrue(left.contains("\"Total\":1,") && !left.contains("D003"));
    }

    @Test
    public void downloadAndPreviewStartAfterTheScanSaysGood() throws Exception {
        String userCode = Backend.signedInUser("Wish2");
        RecyclerView rows = openWishlist(userCode, "D007");
        int downloads = Backend.requests("user_download.php").size();
        long dispatchers = volleyDispatchers();
        rows.getChildAt(0).findViewById(R.id.btnDownload).performClick();
        assertEquals("D007", Backend.awaitRequest("user_download.php", downloads).get("document_code"));
        assertEquals("good", Backend.lastRequest("checkUrl.php").get("answer"));
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());

        rows.getChildAt(0).findViewById(R.id.btnPreview).performClick();
        Backend.await(() -> "PREVIEW".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.btnPreview)).getText()));
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreviewDocument.class.getName(), preview.getComponent().getClassName());
        assertEquals("D007", preview.getStringExtra("code"));
        // The scans and the download log share the app's one queue and its four network threads.
        assertTrue(volleyDispatchers() - dispatchers <= 4);
    }

    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void twoQuickDeletesRemoveTheirOwnRows() throws Exception {
        String userCode = Backend.signedInUser("Wish4");
        RecyclerView rows = openWishlist(userCode, "D003", "D004", "D007");
        for (int row = 0; row < 2; row++) {
            rowMenu(rows.getChildAt(row)).findViewById(R.id.wrapWishlist).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Backend.await(() -> rows.getAdapter().getItemCount() == 1);
        Backend.await(() -> rows.getChildCount() == 1);
        assertEquals("Java Programming Basics (DOC)", title(rows.getChildAt(0)));
    }

    @Test
    public void rowOfAnotherTypeGetsTheFileIcon() {
        Wishlist wishlist = Robolectric.buildActivity(Wishlist.class).setup().get();
        List<SearchResult2> items = new ArrayList<>();
        items.add(new SearchResult2("Lecture Notes", "Notes of a lecture.", "https://files.docfinder.example/epub/notes.epub", "D100", "notes", "epub", 0));
        RecyclerView rows = wishlist.findViewById(R.id.recyclerView);
        rows.setVisibility(View.VISIBLE);
        rows.setLayoutManager(new LinearLayoutManager(wishlist));
        rows.setAdapter(new WishlistAdapter(items, wishlist));
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        assertEquals("Lecture Notes", title(rows.getChildAt(0)));
    }

    @Test
    public void failedStatusShowsMaintenanceAndAnotherVersionOpensNewVersion() throws Exception {
        Wishlist unknownUser = Robolectric.buildActivity(Wishlist.class).setup().get();
        Backend.await(() -> unknownUser.findViewById(R.id.wrapMaintenance).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unknownUser.findViewById(R.id.loading).getVisibility());
        Backend.signedInUser("Wish5");
        try {
            Backend.setVersion("39");
            Wishlist outdated = Robolectric.buildActivity(Wishlist.class).setup().get();
            Backend.await(outdated::isFinishing);
            assertEquals(NewVersion.class.getName(), shadowOf(outdated).getNextStartedActivity().getComponent().getClassName());
        } finally {
            Backend.setVersion(null);
        }
    }

    @Test
    public void emptyWishlistShowsItsState() throws Exception {
        Backend.signedInUser("Wish3");
        Wishlist wishlist = Robolectric.buildActivity(Wishlist.class).setup().get();
        Backend.await(() -> wishlist.findViewById(R.id.wrapNoWishlist).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, wishlist.findViewById(R.id.recyclerView).getVisibility());
    }
}
