/*
 * Base for one-shot background jobs that report percent progress and one integer result to an
 * IProgressUpdater. doInBackground publishes 0 and runs the subclass's task(); each publishPercent
 * reaches pUpPercent on the UI thread, and task's return, 0 for success or one of the negative
 * codes below, reaches pUpEnd through onPostExecute.
 */
package eu.lorvanix.windwisertools;

import android.os.AsyncTask;

abstract class SimpleAsyncTask extends AsyncTask<Void, Integer, Integer> {

    protected void publishPercent(int percent) { publishProgress(percent); }
    /**
     * Takes a fraction from 0 to 1 and truncates to whole percent: 3/7.0 = 0.4286 gives 42.
     */
    protected void publishPercent(double percent_d) { publishProgress( (int)(percent_d * 100.0)); }

    public static final int
        IO_EXCEPTION = -1,
        ABORTED = -2,
        FILE_NOT_FOUND = -3,
        FORMAT_ERROR = -4,
        FORMAT_UNKNOWN = -5;

    private IProgressUpdater updater;

    static String errcodeToString(int err_code) {
        if(err_code == IO_EXCEPTION)
            return "IO error";
        if(err_code == ABORTED)
            return "Aborted";
        if(err_code == FILE_NOT_FOUND)
            return "File not found";
        if(err_code == FORMAT_ERROR)
            return "Format error";
        if(err_code == FORMAT_UNKNOWN)
            return "Unknown format";
        return "Unknown error";
    }
    SimpleAsyncTask(IProgressUpdater updater) {
        this.updater = updater;
    }
    @Override
    protected Integer doInBackground(Void... params) {
        publishPercent(0);
        return task();
    }
    abstract int task();
    @Override
    protected void onProgressUpdate(Integer... progress) {
        updater.pUpPercent(progress[0]);
    }

    @Override
    protected void onPostExecute(Integer error) {
        updater.pUpEnd(error);
    }
}
