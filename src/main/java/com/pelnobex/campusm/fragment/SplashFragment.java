/*
 * Shows the splash layout and nothing more: onCreateView inflates it against the container without
 * attaching it, and the fragment manager adds the returned view.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;

public class SplashFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }
}
