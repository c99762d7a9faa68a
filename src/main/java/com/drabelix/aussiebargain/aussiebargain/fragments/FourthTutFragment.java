/*
 * Shows the fourth tutorial page from a static layout with no further setup.
 */
package com.drabelix.aussiebargain.aussiebargain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drabelix.aussiebargain.aussiebargain.R;

/**
 * Fourth tutorial page.
 */

public class FourthTutFragment extends Fragment {

    /**
     * attachToRoot is false because the container attaches the returned view itself; passing true
     * would add it twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fourth_tut, container, false);
    }
}
