/*
 * Shows search suggestions in a RecyclerView and turns a tap into a search. createSuggestionHolder
 * inflates suggestion_list rows, bindSuggestion fills a row and attaches its click handler, and
 * setItems swaps the content. A tap opens SearchResult with the suggestion as the query, then
 * finishes the activity that hosts the list.
 */
package app.norsara.v1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionHolder> {
    private List<SuggestionItem> items;
    /**
     * Passed unchanged as the "type" extra of every SearchResult started from this list.
     */
    private String type;

    public SuggestionAdapter(List<SuggestionItem> items, String type) {
        this.items = items;
        this.type = type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SuggestionHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createSuggestionHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(SuggestionHolder holder, int position) {
        bindSuggestion(holder, position);
    }

    public class SuggestionHolder extends RecyclerView.ViewHolder {
        TextView text;
        LinearLayout wrapper;

        public SuggestionHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.suggestionText);
            wrapper = itemView.findViewById(R.id.wrapSuggestion);
        }
    }

    public void bindSuggestion(SuggestionHolder holder, int position) {
        // The font is read from assets again on every bind.
        Typeface PRegular = Typeface.createFromAsset(holder.itemView.getContext().getAssets(), "fonts/ProximaRegular.ttf");

        final SuggestionItem suggestion = items.get(position);

        // Html.fromHtml turns markup such as "<b>tax</b>" into the plain text "tax", and only that
        // plain text is displayed.
        String text = Html.fromHtml(suggestion.getText()).toString();
        holder.text.setText(text);
        holder.text.setTypeface(PRegular);

        holder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SearchResult.class);
                intent.putExtra("type", type);
                // The query sent on is the raw text, trimmed, not the converted text on screen;
                // for "<b>tax</b> " it is "<b>tax</b>".
                intent.putExtra("query", suggestion.getText().trim());
                // The row's context must be an Activity, because after this start it is cast to
                // one and finished.
                v.getContext().startActivity(intent);

                ((Activity) v.getContext()).finish();
            }
        });
    }

    public void setItems(List<SuggestionItem> items) {
        // The adapter edits the list given to its constructor in place, so that list must support
        // clear and addAll, and the caller sees the change.
        this.items.clear();
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    public SuggestionHolder createSuggestionHolder(ViewGroup parent, int type) {
        View suggestionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_list, parent, false);
        return new SuggestionHolder(suggestionView);
    }
}
