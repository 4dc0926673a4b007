/*
 * Common base for support-library fragments; it adds nothing to Fragment.
 */
package com.dallavan.voicerecorder.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

}
