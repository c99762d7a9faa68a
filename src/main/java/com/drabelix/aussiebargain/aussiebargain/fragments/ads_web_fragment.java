/*
 * Hosts the fragment_ads_web_fragment layout with no code of its own beyond inflation.
 */
package com.drabelix.aussiebargain.aussiebargain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drabelix.aussiebargain.aussiebargain.R;

public class ads_web_fragment extends Fragment {

    /**
     * Restoring the fragment calls this no-argument constructor by reflection, so it must stay
     * public.
     */
    public ads_web_fragment() {
        // Required empty public constructor
    }

    /**
     * The container adds the returned view, so attachToRoot must stay false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ads_web_fragment, container, false);
    }
}
