/*
 * Overlay that shows a progress spinner with text while something loads and, after a failure, a
 * retry area that restarts the loading. show and cancel control the whole overlay, fail switches
 * it to the retry area and stores the listener, and a tap on the overlay or the retry area calls
 * that listener and puts the progress view back with the text the layout started with.
 */
package com.lanbenor.findapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanbenor.findapp.R;

public class LoadingDialog extends FrameLayout {
    private ProgressBar loaddialog_progressbar;
    private TextView loaddialog_progress_text;
    private View loaddialog_progress_layout;
    private View loaddialog_retry_layout;
    private boolean isLoading;
    private ClickListener clickListener;
    private String loadingText;

    public interface ClickListener {
        void onClick();
    }

    public LoadingDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LoadingDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingDialog(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates into this frame itself, and routes taps on the whole overlay and on the retry area
     * to retryClick, so a tap anywhere restarts.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_loading_dialog, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                retryClick();
            }
        });

        loaddialog_retry_layout = findViewById(R.id.loaddialog_retry_layout);
        loaddialog_retry_layout.setVisibility(View.GONE);
        loaddialog_retry_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                retryClick();
            }
        });

        loaddialog_progress_layout = findViewById(R.id.loaddialog_progress_layout);
        loaddialog_progressbar = (ProgressBar) findViewById(R.id.loaddialog_progressbar);
        loaddialog_progress_text = (TextView) findViewById(R.id.loaddialog_progress_text);
        isLoading = true;
        // The text in the layout when it was inflated is kept, so a later setText for progress can
        // be undone when retry restores it.
        loadingText = (loaddialog_progress_text.getText() != null) ? loaddialog_progress_text.getText().toString() : "";
    }

    /**
     * The retry area is always hidden on a tap, but the listener runs and progress comes back only
     * after fail has supplied a listener; before that a tap just hides the already hidden retry
     * area.
     */
    private void retryClick() {
        loaddialog_retry_layout.setVisibility(GONE);
        if (clickListener != null) {
            clickListener.onClick();
            setText(loadingText);
            startProgress();
        }
    }

    private void startProgress() {
        loaddialog_progress_layout.setVisibility(View.VISIBLE);
    }

    private void stopProgress() {
        loaddialog_progress_layout.setVisibility(View.GONE);
    }

    public void setText(String string) {
        loaddialog_progress_text.setText(string);
    }

    /**
     * Must be called with the action that retries the load; it replaces any earlier listener,
     * hides the spinner and shows the retry area.
     */
    public void fail(ClickListener listener) {
        this.clickListener = listener;
        stopProgress();
        isLoading = false;
        loaddialog_retry_layout.setVisibility(View.VISIBLE);
    }

    public void cancel() {
        setVisibility(GONE);
    }

    /**
     * Makes the overlay visible and shows the progress area, but does not hide a retry area left
     * by fail.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        startProgress();
    }

}
