package app.norsara.v1;

/**
 * A document of the user's history. The constructor takes the fields in the order History reads
 * them from user_history.php.
 */
public class HistoryItem extends SearchResult2 {
    public HistoryItem(String title, String description, String type, String url, String code, String fromQuery, int totalDownload) {
        super(title, description, url, code, fromQuery, type, totalDownload);
    }
}
