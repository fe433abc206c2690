/*
 * Shows the third intro slide from a single layout, holding no state.
 */
package com.telnevio.quizapp.intros;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevio.quizapp.R;

public class ThirdFragment extends Fragment {


    /**
     * This constructor is needed for the framework to re-create the fragment.
     */
    public ThirdFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The container supplies layout params, and the fragment manager does the attaching.
        return inflater.inflate(R.layout.fragment_third, container, false);
    }

}
