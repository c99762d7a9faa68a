/*
 * Supplies fragment_search_cat as its entire view.
 */
package com.drabelix.aussiebargain.aussiebargain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drabelix.aussiebargain.aussiebargain.R;

public class searchCatFragment extends Fragment {

    /**
     * The framework needs this public no-argument constructor to recreate the fragment on restore.
     */
    public searchCatFragment() {
        // Required empty public constructor
    }


    /**
     * Inflated without attaching; the container adds it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_cat, container, false);
    }
}
