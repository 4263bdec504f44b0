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
     * Created in a(...) and set to null again in o(), so n() must tolerate a null receiver.
     */
    private BroadcastReceiver receiver;

    @Override
    public final View a(final LayoutInflater inflater,
            final ViewGroup container) {

        final View view = inflater.inflate(R.layout.activity_info, container,
                false);

        this.receiver = new BatteryInfoReceiver(this, view);
        return view;
    }

    @Override
    public final void b(final Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public final void m() {
        super.m();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state as soon as it is registered.
        this.t.registerReceiver(this.receiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public final void n() {
        super.n();
        // Skips unregistering when no receiver exists, such as after o() has cleared it.
        if (this.receiver != null) {
            this.t.unregisterReceiver(this.receiver);
        }
    }

    public static InfoFragment newInstance(final boolean state) {

        final InfoFragment fragment = new InfoFragment();
        final Bundle args = new Bundle();
        args.putBoolean("state", state);
        fragment.a(args);
        return fragment;
    }

    @Override
    public final void o() {
        this.receiver = null;

        super.o();
    }
}
