/*
 * Supplies fragment_category as its entire view.
 */
package com.drabelix.aussiebargain.aussiebargain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drabelix.aussiebargain.aussiebargain.R;

public class categoryFragment extends Fragment {

    /**
     * Inflated unattached; the framework adds the view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_category, container, false);
    }
}
