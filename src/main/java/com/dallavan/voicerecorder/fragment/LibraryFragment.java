/*
 * Shows the library screen by inflating its layout and, once the view exists, using the inherited
 * setupToolbar to title the toolbar with the library string.
 */
package com.dallavan.voicerecorder.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.voicerecorder.R;

public class LibraryFragment extends ToolbarFragment {
    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here, since the fragment manager adds it
        // itself.
        return inflater.inflate(R.layout.fragment_library, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setupToolbar(R.string.library);
    }
}
