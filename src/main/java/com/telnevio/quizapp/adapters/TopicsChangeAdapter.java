/*
 * Fills the cells of the topic-change grid with each Subtopic's title in Gotham Medium. When
 * Statistics.getLanguage is ENG, ignoring case, the main title is shown. Otherwise the local title
 * is shown, unless it is null or empty, in which case the main title is used. The subtopic list is
 * held by reference and read on each getView call.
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

public class TopicsChangeAdapter extends BaseAdapter {


    private Context context;
    private final List<Subtopic> subtopics;
    public TopicsChangeAdapter(Context con, List<Subtopic> topics){
        this.context = con;
        subtopics = topics;
    }

    public int getCount(){

        return subtopics.size();

    }
    public Object getItem(int position){
        return null;
    }
    public long getItemId(int position){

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
        // Inflates change_topic only when no recycled cell is offered; the label is rewritten
        // below either way.
        if (convertView == null) {

            gridView = inflater.inflate(R.layout.change_topic, null);
        } else {
            gridView = convertView;
        }
        // set value into textview
        TextView textView = (TextView) gridView.findViewById(R.id.topiclabel);
        textView.setTypeface(gotham);

        if(Statistics.getLanguage().equalsIgnoreCase("ENG"))
            textView.setText(subtopics.get(position).getSubtopic());
        else{
            String localTitle = subtopics.get(position).getSubtopiclocal();

                   // Checking for null before calling equalsIgnoreCase avoids a
                   // NullPointerException, and an empty local title, "", also falls back to the
                   // main title.
                   if( localTitle==null || localTitle.equalsIgnoreCase(""))
                    textView.setText(subtopics.get(position).getSubtopic());
                   else textView.setText(subtopics.get(position).getSubtopiclocal());
              }

        return gridView;
    }


}
