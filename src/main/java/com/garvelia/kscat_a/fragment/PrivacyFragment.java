/*
 * A Fragment that shows the fragment_privacy layout. The inflated view is returned unattached, so
 * the host container adds it itself.
 */
package com.garvelia.kscat_a.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garvelia.kscat_a.R;

public class PrivacyFragment extends Fragment {


    public PrivacyFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_privacy, container, false);
    }

}
