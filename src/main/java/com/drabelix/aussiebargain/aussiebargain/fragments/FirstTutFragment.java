/*
 * Shows the first tutorial page and loads the drawer image into it with Glide.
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
 * First tutorial page.
 */

public class FirstTutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_first_tut, container, false);

        // Looked up in the freshly inflated root, because the view is not attached to the activity
        // yet.
        ImageView tutImage = rootView.findViewById(R.id.tutImageFirst);
        // Glide decodes the drawable in the background, so the view is returned before the image
        // is necessarily drawn.
        Glide.with(this.getContext())
                .load(R.drawable.drawer)
                .into(tutImage);

        return rootView;
    }
}
