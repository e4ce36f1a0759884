/*
 * Feeds a grid of icon-and-label cells from two parallel arrays, icon resource ids and label
 * texts, matched by position. Each getView call inflates a new gridview_list row and sizes it by
 * screen class. It then applies the Proxima regular font and loads the icon through Glide.
 */
package app.norsara.v1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class GridAdapter extends BaseAdapter {
    int[] images;
    Context context;
    String[] labels;

    public GridAdapter(Context context, int[] icons, String[] labels) {
        this.context = context;
        this.images = icons;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        // The count comes from the icon array alone, so labels must hold at least as many entries
        // or getView throws ArrayIndexOutOfBoundsException.
        return images.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int screenSize = context.getResources().getConfiguration().smallestScreenWidthDp;

        Typeface PRegular = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaRegular.ttf");

        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.gridview_list, null);

        ImageView imgIcon   = row.findViewById(R.id.logoGridView);
        TextView title      = row.findViewById(R.id.textGridview);

        // On a display 1920 pixels tall, a screen whose smallest width is 600 dp or more gets rows
        // of at least 384 pixels and a 170-pixel icon. A narrower screen gets rows of 160 pixels.
        if( screenSize >= 600 ){
            // The context must be an Activity, because it is cast to one to reach the window
            // manager.
            row.setMinimumHeight( ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() / 5 );
            imgIcon.getLayoutParams().height = 170;
        }
        else{
            row.setMinimumHeight( ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() / 12 );
        }

        title.setTypeface(PRegular);

        Glide.with(context).load(images[position]).into(imgIcon);
        title.setText(labels[position]);
        return row;
    }
}
