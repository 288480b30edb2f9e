/*
 * Inflates the about layout and returns it as the fragment's view. Nothing in it is built or
 * changed in code.
 */
package com.raldalin.TorsaTro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldalin.TorsaTro.R;

/**
 * The "О приложении" tab: the app's name and what it is.
 */
public class AboutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager, which
        // adds it to the container itself.
        return inflater.inflate(R.layout.about, container, false);
    }
}
