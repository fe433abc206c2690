/*
 * Shows the first intro slide by inflating a fixed layout, and holds no state of its own.
 */
package com.telnevio.quizapp.intros;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevio.quizapp.R;

public class FirstFragment extends Fragment {


    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public FirstFragment() {
        // Required empty public constructor
    }


    /**
     * Passing the container lets layout params resolve, and false leaves attaching the view to the
     * fragment manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false);
    }

}
