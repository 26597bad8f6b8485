package com.renvirex.xmobile.platform1;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows the loading bar after the given delay (ms) and hides it once the task is cancelled.
 * The delay runs on the main thread, so the serial AsyncTask queue is not held up. cancel() on a
 * finished task calls no callback, so while shown the bar checks isCancelled() every 100 ms.
 */
public class AsyncDisplayProgressDialogAfterGivenDuration extends AsyncTask<Integer, Void, Void> {

    private final ProgressBar progressBar;
    private int delay;

    /**
     * Reschedules itself every 100 ms while the task is not cancelled. Once cancelled it hides the
     * bar and stops posting, which ends the loop.
     */
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            if (isCancelled()) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.postDelayed(this, 100);
            }
        }
    };

    public AsyncDisplayProgressDialogAfterGivenDuration(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    protected Void doInBackground(Integer... duration) {
        // Only the first argument is read. The value is handed to the main thread through
        // onPostExecute.
        delay = duration[0];
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // delay is in ms. With 0 the bar shows on the next main-loop pass.
        progressBar.postDelayed(update, delay);
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute when cancel() comes before the background step ends, so
        // the poll never starts.
        progressBar.setVisibility(View.GONE);
    }
}
