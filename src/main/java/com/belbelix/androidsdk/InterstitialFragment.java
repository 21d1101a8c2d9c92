package com.belbelix.androidsdk;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * The interstitial fragment: it shows the view it was created with.
 */
public class InterstitialFragment extends Fragment {

    View view;

    public InterstitialFragment() {}

    static InterstitialFragment newInstance(View view) {
        InterstitialFragment fragment = new InterstitialFragment();
        fragment.view = view;
        return fragment;
    }

    /**
     * The view is taken off any earlier parent first, since a view can have only one parent.
     * A fragment recreated by the system has no view and shows nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
        return view;
    }
}
