/*
 * Wraps one suggestion text, which SuggestionAdapter both displays and sends on as a search query.
 */
package app.norsara.v1;

public class SuggestionItem {
    public String text;

    public SuggestionItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
