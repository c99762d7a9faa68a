/*
 * Supplies fragment_empty_list as its entire view.
 */
package com.drabelix.aussiebargain.aussiebargain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drabelix.aussiebargain.aussiebargain.R;

public class emptyListFragment extends Fragment {

    /**
     * Returned unattached, so the container can add it without a duplicate-parent error.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_empty_list, container, false);
    }
}
