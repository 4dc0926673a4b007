/*
 * Base for fragments hosted in FunctionActivity that configure its shared toolbar with a title, a
 * back arrow and, on Lollipop and later, a 4dp elevation. setupToolbar makes the arrow behave like
 * the back key, so FunctionActivity's onBackPressed runs, while setupToolbarWithBackAction hands
 * the click to a caller's listener instead. Both cast the host to FunctionActivity, so subclasses
 * only work inside it, and onCreate enables options menu callbacks for them.
 */
package com.dallavan.voicerecorder.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.activity.FunctionActivity;
import com.dallavan.voicerecorder.core.DisplayUtils;

public class ToolbarFragment extends Fragment {

    public interface OnNavigationClickListener {
        void onNavigationClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    protected void setupToolbar(int titleResId) {
        FunctionActivity activity = (FunctionActivity) getActivity();
        Toolbar toolbar = activity.getToolbar();
        toolbar.setTitle(titleResId);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going through onBackPressed lets FunctionActivity leave selection mode before
                // finishing.
                getActivity().onBackPressed();
            }
        });
        // setElevation exists only from API 21, so older devices get a flat toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(DisplayUtils.dpToPx(getActivity(), 4));
        }
    }

    protected void setupToolbarWithBackAction(int titleResId, final OnNavigationClickListener listener) {
        FunctionActivity activity = (FunctionActivity) getActivity();
        Toolbar toolbar = activity.getToolbar();
        toolbar.setTitle(titleResId);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener the arrow is shown but clicking it does nothing.
                if (listener != null) {
                    listener.onNavigationClick();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(DisplayUtils.dpToPx(getActivity(), 4));
        }

    }
}
