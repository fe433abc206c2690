/*
 * Supplies grid cells that each show one adventure name from the constructor's list, drawn in the
 * Gotham Medium font. The grid asks getCount for the number of cells and getView for each cell.
 * The list is held by reference, so later changes to it show up the next time the grid redraws.
 */
package com.telnevio.quizapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevio.quizapp.R;

import java.util.List;

public class AdventuresAdapter extends BaseAdapter {


    private Context context;
    private final List<String> adventures;

    public AdventuresAdapter(Context con, List<String> adventures) {
        this.context = con;
        this.adventures = adventures;
    }

    /**
     * The count follows the list's current size, so an empty list gives an empty grid.
     */
    public int getCount() {

        return adventures.size();

    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        Typeface gotham
                = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Medium.otf");

        View gridView;
        // A recycled cell is reused instead of inflating change_adventure again, and its label is
        // always rewritten below, so no earlier name remains.
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.change_adventure, null);

        } else {
            gridView = convertView;
        }
        // set value into textview
        TextView textView = (TextView) gridView.findViewById(R.id.adventureLabel);
        textView.setTypeface(gotham);
        textView.setText(adventures.get(position));

        return gridView;
    }

}
