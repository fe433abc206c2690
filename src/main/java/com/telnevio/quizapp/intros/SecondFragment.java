/*
 * Shows the second intro slide by inflating one layout, with no state of its own.
 */
package com.telnevio.quizapp.intros;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevio.quizapp.R;

public class SecondFragment extends Fragment {


    /**
     * The framework needs this no-argument constructor to restore the fragment.
     */
    public SecondFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The false flag stops a double attach, since the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

}
