package eu.lorvanix.windwisertools;

import android.os.AsyncTask;

/**
 * Runs task() again and again while it returns 0 and cancel() was not called; results are sent to
 * the updater as strings.
 */
abstract class StringAsyncTask extends AsyncTask<Void, String, Integer>{

    private IStringUpdater updater;
    private volatile boolean cancelled;
    private volatile boolean running;

    public static final int
            CANCELLED = 1,
            IO_EXCEPTION = -1,
            ABORTED = -2,
            FILE_NOT_FOUND = -3;

    protected void publish(String s) { publishProgress(s); }

    StringAsyncTask(IStringUpdater updater) {
        this.updater = updater;
        running = false;
    }

    /**
     * Runs on the caller's thread within execute(), so isRunning() is true as soon as the task is
     * started, and a cancel() made before the background thread starts is kept.
     */
    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer res;
        do {
            res = task();
        } while(res == 0 && cancelled == false);
        running = false;
        // A cancel wins over any task result, so the caller sees CANCELLED, even for a run that
        // failed.
        return cancelled ? CANCELLED : res;
    }

    abstract int task();

    /**
     * Only sets a flag; a running task() is not interrupted, and the loop stops after it returns.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onProgressUpdate(String... d) {
        updater.update(d[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        updater.updateEnd(result);
    }
}
