/*
 * Fills the cells of the subject-change grid with each subject's name in Gotham Medium and a lock
 * icon that appears only for subjects not marked "UNLOCKED". Unlike SubjectsAdapter, it sets the
 * lock image straight from resources without Picasso, and it hides the view instead of clearing
 * it.
 */
package com.telnevio.quizapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevio.quizapp.R;
import com.telnevio.quizapp.model.Subject;

import java.util.List;

public class SubjectsChangeAdapter extends BaseAdapter {


    private Context context;
    private final List<Subject> subjects;

    public SubjectsChangeAdapter(Context con, List<Subject> subs) {
        this.context = con;
        subjects = subs;
    }

    public int getCount() {

        return subjects.size();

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

            gridView = inflater.inflate(R.layout.change_subject, null);
        } else {
            gridView = convertView;
        }
        // set value into textview
        TextView textView = (TextView) gridView.findViewById(R.id.subjectlabel);
        textView.setTypeface(gotham);
        textView.setText(subjects.get(position).getSubject());

        ImageView imageView = (ImageView) gridView.findViewById(R.id.subjectlock);
        String lockStatus = subjects.get(position).getLockStatus();
        // The match is exact and case-sensitive, and a null status throws NullPointerException in
        // the switch.
        switch (lockStatus) {
            case "UNLOCKED":
                // GONE also frees the icon's space in the cell layout.
                imageView.setVisibility(View.GONE);
                break;
            default:
                // Visibility is set back explicitly because a recycled cell may have been hidden
                // for an unlocked subject.
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.lock);
                break;
        }
        return gridView;
    }
}
