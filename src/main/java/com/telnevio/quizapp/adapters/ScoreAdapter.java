/*
 * Builds leaderboard rows from a list of Score entries, each showing its rank, username and score
 * in the OogieBoogie font. The rank comes from the row position, so the rows appear in the order
 * of the list given to the constructor.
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
import com.telnevio.quizapp.model.Score;

import java.util.List;

public class ScoreAdapter extends BaseAdapter {


    private Context context;
    private final List<Score> scores;

    public ScoreAdapter(Context con, List<Score> score) {
        this.context = con;
        scores = score;
    }

    public int getCount() {

        return scores.size();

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
        Typeface oogieBoogie
                = Typeface.createFromAsset(context.getAssets(), "fonts/OogieBoogie.ttf");

        View gridView;
        // Reuses a recycled row when one is offered; all three fields are rewritten below.
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.leaeder_boards_view, null);
        } else {
            gridView = convertView;
        }
        // set value into textview
        TextView ind = (TextView) gridView.findViewById(R.id.index);
        ind.setTypeface(oogieBoogie);
        // Ranks start at 1: position 0 shows "1." and position 4 shows "5.".
        ind.setText((position+1)+".");

        TextView textView = (TextView) gridView.findViewById(R.id.username);
        textView.setTypeface(oogieBoogie);
        textView.setText(scores.get(position).username);

        TextView scoreView = (TextView) gridView.findViewById(R.id.score);
        scoreView.setTypeface(oogieBoogie);
        // Concatenating with the empty string turns the score into text, so 250 becomes "250";
        // setText with a bare int would instead look up a string resource by that id.
        scoreView.setText(""+scores.get(position).score);

        return gridView;
    }


}
