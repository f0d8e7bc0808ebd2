/*
 * Builds one GridView page per category id. A page takes the resource entry name of its id, loads
 * the string array with that name, and turns each entry into text in its own cell. A tap passes
 * the raw code string, not the rendered text, to the listener. That listener can be set or changed
 * after pages exist, because the click handler reads the field when the tap happens. The ViewPager
 * creates and removes pages through instantiateItem and destroyItem.
 */
package com.peldanor.android.keyboard.view.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * One page a category, in the order of the given R.integer category ids. A page is a grid of the
 * string-array named like its category: hex code points, a sequence joined by "_".
 */
public class EmojiPagerAdapter extends PagerAdapter {

    public interface ClickListener {
        void onItemClickListener(String emoji);
    }

    private final Context context;
    private final List<Integer> categories;
    /**
     * While this is null, taps are ignored.
     */
    private ClickListener clickListener;

    public EmojiPagerAdapter(Context context, List<Integer> categories) {
        this.context = context;
        this.categories = categories;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the GridView itself, so comparing identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Resources resources = context.getResources();
        // The integer resource's entry name is reused as an array name; if no array has that name,
        // getIdentifier returns 0 and getStringArray throws.
        String category = resources.getResourceEntryName(categories.get(position));
        final String[] codes = resources.getStringArray(
                resources.getIdentifier(category, "array", context.getPackageName()));
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        // Each column is 48 dp, converted to pixels, so at density 2.0 it is 96 px; AUTO_FIT fits
        // as many columns as the grid's width allows.
        grid.setColumnWidth((int) (48 * resources.getDisplayMetrics().density));
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return codes.length;
            }

            @Override
            public Object getItem(int i) {
                return codes[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                // Recycled cells are reused; text, size and gravity are set on every call, so a
                // reused cell shows only the current entry.
                TextView emoji = convertView == null ? new TextView(context) : (TextView) convertView;
                StringBuilder text = new StringBuilder();
                for (String code : codes[i].split("_")) {
                    // Each part separated by "_" is read as hex and becomes one code point, so
                    // "41_42" gives "AB"; a part that is not hex throws NumberFormatException.
                    text.appendCodePoint(Integer.parseInt(code, 16));
                }
                emoji.setText(text);
                // The size is given in scaled pixels.
                emoji.setTextSize(26);
                emoji.setGravity(Gravity.CENTER);
                return emoji;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                if (clickListener != null) {
                    // The listener gets the raw entry, such as "41_42", not the decoded text.
                    clickListener.onItemClickListener(codes[i]);
                }
            }
        });
        // The grid must be added and returned as the same object, so that isViewFromObject matches
        // it and destroyItem removes it.
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
