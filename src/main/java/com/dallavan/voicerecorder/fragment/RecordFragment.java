/*
 * Drives the recording screen. Button taps start RecordService through an Intent, or send pause,
 * resume and stop requests to RecordService.handler. State and progress messages come back through
 * the static handler, which updates the time text, the animated start button and a saving dialog.
 * onResume rebuilds the controls from RecordService's static fields (recording, paused,
 * elapsedSeconds, hasPendingSegments). The resumed flag is true only between onResume and onPause.
 */
package com.dallavan.voicerecorder.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.service.RecordService;

public class RecordFragment extends Fragment implements View.OnClickListener {
    /**
     * Codes the static handler accepts besides the RecordService requests: MSG_UPDATE_TIME carries
     * elapsed seconds in arg1, and MSG_STOPPED carries the saved file path in obj.
     */
    public static final int MSG_UPDATE_TIME = 1;
    public static final int MSG_RECORDING_STARTED = 2;
    public static final int MSG_PAUSED = 3;
    public static final int MSG_SAVING = 4;
    public static final int MSG_STOPPED = 5;

    private TextView timeView;
    private View startButton;
    private View pauseButton;
    private View resumeButton;
    private View stopButton;

    /**
     * Static so other components can post to the fragment; each onCreate replaces it with a
     * handler bound to the newest instance, and that instance's onDestroy clears it.
     */
    public static Handler handler;
    /**
     * Kept so onDestroy can tell whether the static handler still belongs to this instance.
     */
    private Handler ownHandler;

    private AnimationDrawable recordAnim;
    /**
     * Elapsed seconds at the last pause request; the pause button ignores taps while
     * RecordService.elapsedSeconds still equals it, so a pause at second 0 is ignored, and after
     * pausing at 5 a second tap at 5 sends nothing.
     */
    private int pausedAt = 0; //seconds

    /**
     * Non-null only while a dialog is shown, so show and hide calls never stack two dialogs.
     */
    private ProgressDialog savingDialog;

    public static boolean resumed = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = ownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        // Seconds are turned into milliseconds for formatDuration, so 65 becomes
                        // 65000.
                        timeView.setText(AppUtils.formatDuration(msg.arg1 * 1000));
                        break;
                    case MSG_RECORDING_STARTED:
                    // The same requests this fragment sends to RecordService.handler. Received
                    // here, pause and resume only update the UI, while stop runs the full stop
                    // flow.
                    case RecordService.MSG_RESUME:
                        showRecordingState();
                        break;
                    case MSG_PAUSED:
                    case RecordService.MSG_PAUSE:
                        showPausedState();
                        break;
                    case MSG_SAVING:
                        showSavingDialog();
                        break;
                    case MSG_STOPPED:
                        hideSavingDialog();
                        // The saved file path is placed into the toast text.
                        String path = msg.obj.toString();
                        Toast.makeText(getActivity().getApplicationContext(),
                                getString(R.string.msg_stop_recording, path),
                                Toast.LENGTH_LONG).show();
                        break;
                    case RecordService.MSG_STOP:
                        stopRecording();
                        break;
                }
            }
        };
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        timeView = view.findViewById(R.id.text_time_record);
        startButton = view.findViewById(R.id.btn_start_record);
        pauseButton = view.findViewById(R.id.btn_pause_record);
        resumeButton = view.findViewById(R.id.btn_resume_record);
        stopButton = view.findViewById(R.id.btn_stop_record);

        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        resumeButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        return view;
    }

    private void stopRecording() {
        // Acts only when the display differs from the start time text; startRecording sets that
        // text, so a stop before the first time update is ignored.
        if (!timeView.getText().toString().equals(getString(R.string.start_time))) {
            Message msg = new Message();
            msg.what = RecordService.MSG_STOP;
            RecordService.handler.sendMessage(msg);

            // The three visibility calls after this override any resume button showPausedState
            // revealed, leaving only the start button.
            showPausedState();
            resumeButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // postDelayed queues the reset on the view's UI thread, so the display returns
                    // to the start time 1000 ms after the stop.
                    timeView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            timeView.setText(R.string.start_time);
                        }
                    }, 1000);
                }
            }).start();
        }
    }

    private void startRecording() {
        // A new recording counts its pauses from zero, like elapsedSeconds.
        pausedAt = 0;
        Intent intent = new Intent(getActivity(), RecordService.class);
        // RecordService reports its progress back through the static handler once started.
        getActivity().startService(intent);
        timeView.setText(getString(R.string.start_time));
        showRecordingState();
    }

    private void showRecordingState() {
        // getBackground returns the drawable just set, so the cast and start run the recording
        // animation.
        startButton.setBackgroundResource(R.drawable.btn_record_anim);
        recordAnim = (AnimationDrawable) startButton.getBackground();
        recordAnim.start();

        resumeButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
    }

    private void showPausedState() {
        // Only a running animation switches pause to resume; with no animation, as on a first
        // onResume where recordAnim is null, the buttons keep their visibility and only the icon
        // is reset.
        if (recordAnim != null && recordAnim.isRunning()) {

            recordAnim.stop();
            pauseButton.setVisibility(View.GONE);
            resumeButton.setVisibility(View.VISIBLE);
        }
        startButton.setBackgroundResource(R.drawable.ic_record_1);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Recording and running shows the animation; recording but paused shows the last elapsed
        // time with resume; not recording shows the final time.
        if (RecordService.recording) {
            if (!RecordService.paused) {
                showRecordingState();
            } else {
                showPausedState();
                timeView.setText(AppUtils.formatDuration(RecordService.elapsedSeconds * 1000));
                // Set explicitly because showPausedState reveals resume only when the animation
                // was running.
                resumeButton.setVisibility(View.VISIBLE);
            }
            stopButton.setVisibility(View.VISIBLE);
        } else {
            showPausedState();
            timeView.setText(AppUtils.formatDuration(RecordService.elapsedSeconds * 1000));
            // The finished duration is shown once, then reset so the next recording starts from 0.
            RecordService.elapsedSeconds = 0;

            pauseButton.setVisibility(View.GONE);
            resumeButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);

            // The saving dialog stays up while the service still has segments pending; onPause
            // dismisses it and this step reshows it.
            if (RecordService.hasPendingSegments) {
                showSavingDialog();
            } else {
                hideSavingDialog();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;

        // Dismissed here so the dialog does not remain while the fragment is off screen; onResume
        // brings it back if saving continues.
        hideSavingDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference to this fragment, unless a newer one has replaced it.
        if (handler == ownHandler) {
            handler = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_record:
                // A start tap is ignored while the service reports it is recording.
                if (!RecordService.recording) {
                    startRecording();
                }
                break;
            case R.id.btn_pause_record:
                // Skips a repeat pause in the same elapsed second (see pausedAt).
                if (pausedAt != RecordService.elapsedSeconds) {
                    //send msg to service
                    Message msg = new Message();
                    msg.what = RecordService.MSG_PAUSE;
                    RecordService.handler.sendMessage(msg);

                    //update ui
                    showPausedState();
                    pausedAt = RecordService.elapsedSeconds;
                }
                break;
            case R.id.btn_resume_record:
                //send msg to service to resume recording
                Message msg = new Message();
                msg.what = RecordService.MSG_RESUME;
                // The service is not checked first; the resume request is sent on every tap of the
                // visible button.
                RecordService.handler.sendMessage(msg);

                //hide resume button
                showRecordingState();
                break;
            case R.id.btn_stop_record:
                // A stop tap acts only while the service reports recording.
                if (RecordService.recording) {
                    stopRecording();
                }
                break;
        }
    }

    private void showSavingDialog() {
        if (savingDialog == null) {
            savingDialog = new ProgressDialog(getActivity());
            savingDialog.setMessage(getString(R.string.dialog_saving_file));
            // Not cancelable, so it closes only through hideSavingDialog, on MSG_STOPPED or
            // onPause.
            savingDialog.setCancelable(false);
            savingDialog.show();
        }
    }

    private void hideSavingDialog() {
        if (savingDialog != null) {
            savingDialog.dismiss();
            savingDialog = null;
        }
    }
}
