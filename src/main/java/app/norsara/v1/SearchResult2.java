/*
 * Immutable record of one document row. SearchResult fills it from each entry of the search
 * answer's Result array and hands the list to DocumentAdapter, which can read the private fields
 * only through these getters.
 */
package app.norsara.v1;

/**
 * One document as the lists show it: Wishlist builds it from user_wishlist.php and WishlistAdapter
 * reads it. rate is the document's download count.
 */
public class SearchResult2 {
    private final String title;
    private final String description;
    private final String url;
    private final String code;
    private final String fromQuery;
    private final String documentType;
    private final int rate;

    /**
     * Argument order follows the keys SearchResult reads: title, description, url, code,
     * fromQuery, type, then total_download as rate.
     */
    public SearchResult2(String title, String description, String url, String code, String fromQuery, String documentType, int rate) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.code = code;
        this.fromQuery = fromQuery;
        this.documentType = documentType;
        this.rate = rate;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getCode() {
        return code;
    }

    public String getFromQuery() {
        return fromQuery;
    }

    public String getDocumentType() {
        return documentType;
    }

    public int getRate() {
        return rate;
    }
}
