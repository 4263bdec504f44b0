package com.quavonor.bubble.fragments;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavonor.bubble.R;

/**
 * Displays battery information, kept up to date by a receiver for battery
 * change broadcasts.
 */
public class InfoFragment extends Fragment {

    /**
     * Created in onCreateView(...) and set to null again in onDestroyView(), so onPause() must tolerate a null receiver.
     */
    private BroadcastReceiver receiver;

    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.activity_info, container,
                false);

        this.receiver = new BatteryInfoReceiver(this, view);
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state as soon as it is registered.
        getActivity().registerReceiver(this.receiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Skips unregistering when no receiver exists, such as after onDestroyView() has cleared it.
        if (this.receiver != null) {
            getActivity().unregisterReceiver(this.receiver);
        }
    }

    public static InfoFragment newInstance(final boolean state) {

        final InfoFragment fragment = new InfoFragment();
        final Bundle args = new Bundle();
        args.putBoolean("state", state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onDestroyView() {
        this.receiver = null;

        super.onDestroyView();
    }
}
