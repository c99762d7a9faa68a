/*
 * Shows the second tutorial page and loads the click_view image into it with Glide.
 */
package com.drabelix.aussiebargain.aussiebargain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.drabelix.aussiebargain.aussiebargain.R;
import com.bumptech.glide.Glide;

/**
 * Second tutorial page.
 */

public class SecondTutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_second_tut, container, false);

        // The ID must belong to fragment_second_tut, since the lookup searches only the inflated
        // root.
        ImageView tutImage = rootView.findViewById(R.id.tutImageSecond);
        // Glide loads asynchronously and sets the image when decoding finishes, after onCreateView
        // has returned.
        Glide.with(this.getContext())
                .load(R.drawable.click_view)
                .into(tutImage);

        return rootView;
    }
}
