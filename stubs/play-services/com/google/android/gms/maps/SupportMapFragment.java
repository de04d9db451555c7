package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * STAND-IN for Google Play services (Maps), which cannot run here: a fragment whose view is a plain
 * area (no tiles are drawn). Once its view exists it hands its GoogleMap to each getMapAsync callback,
 * on the main thread.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;
	private final ArrayList<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD0));
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		map = new GoogleMap(view);
		for (OnMapReadyCallback callback : waiting) {
			deliver(callback);
		}
		waiting.clear();
	}

	/**
	 * The thread is not checked here; SupportMapFragment requires getMapAsync on the main thread.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) {
			waiting.add(callback);
		} else {
			deliver(callback);
		}
	}

	private void deliver(final OnMapReadyCallback callback) {
		final GoogleMap ready = map;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(ready);
			}
		});
	}
}
