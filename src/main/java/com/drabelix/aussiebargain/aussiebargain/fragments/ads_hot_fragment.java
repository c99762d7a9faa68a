/*
 * Hosts the fragment_ads_hot_fragment layout, and all of its content comes from that layout.
 */
package com.drabelix.aussiebargain.aussiebargain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drabelix.aussiebargain.aussiebargain.R;
import com.google.android.gms.ads.AdView;

public class ads_hot_fragment extends Fragment {

    private AdView hotAd;

    /**
     * The framework recreates fragments through this public no-argument constructor when it
     * restores them, so it must remain.
     */
    public ads_hot_fragment() {
        // Required empty public constructor
    }

    /**
     * The layout is inflated without attaching, because the container adds the view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ads_hot_fragment, container, false);
    }
}
