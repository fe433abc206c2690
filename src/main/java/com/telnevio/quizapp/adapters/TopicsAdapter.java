/*
 * Fills topic grid cells with each Subtopic's title in 16sp Gotham Medium, choosing the language
 * from Statistics.getLanguage. English mode shows the main title. Any other language shows the
 * local title and falls back to the main one when the local title is missing.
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
import com.telnevio.quizapp.Statistics;
import com.telnevio.quizapp.model.Subtopic;

import java.util.List;

public class TopicsAdapter extends BaseAdapter {

    private String language;
    private Context context;
    private final List<Subtopic> topics;

    public TopicsAdapter(Context con, List<Subtopic> subs) {
        this.context = con;
        topics = subs;
    }

    public int getCount() {

        return topics.size();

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
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.topics_layout, null);
        } else {
            gridView = convertView;
        }
        // set value into textview

        TextView textView = (TextView) gridView
                .findViewById(R.id.grid_topics);
        textView.setTypeface(gotham);
        // setTextSize with one argument takes scaled pixels, so 16 here means 16sp.
        textView.setTextSize(16);

       // The language check ignores case, so "eng" also selects the main title, and a null
       // language would throw NullPointerException here.
       if(Statistics.getLanguage().equalsIgnoreCase("ENG")) {
            textView.setText(topics.get(position).getSubtopic());
        }else{
            String localTitle = topics.get(position).getSubtopiclocal();
           // The null test must come first so that equalsIgnoreCase is never called on null; a
           // null local title and an empty one, "", both fall back to getSubtopic.
           if( localTitle==null || localTitle.equalsIgnoreCase(""))
                textView.setText(topics.get(position).getSubtopic());
           else textView.setText(topics.get(position).getSubtopiclocal());
        }




        return gridView;
    }


}
