/*
 * Downloads, checks and installs a new congress database in the background, and reports progress
 * and the outcome to the listeners. runUpdate fetches the version if none was given, downloads the
 * compressed database and has CongressDbUpdater unzip it to a temporary file. It then validates
 * that file, moves it over the live database under the congress's write lock, validates again and
 * saves the version, and finally either reinstalls the congress or installs images and
 * conferences. Most failures, and an unchanged version, call cancel(true), so AsyncTask delivers
 * the result to onCancelled instead of onPostExecute.
 */
package pl.bramevex.myconf.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.congress3.CongressDownloadTask;

public class CongressUpdateTask extends AsyncTask<Void, Integer, CongressUpdateTask.TaskResult> implements HttpConnector.ProgressListener {

    /**
     * Outcome of runUpdate: success separates finished from failed, and exception holds the cause
     * when there is one, though it can also be null on failure.
     */
    class TaskResult {
        public Exception exception;
        public boolean success;

        public TaskResult(Exception e, boolean s) {
            exception = e;
            success = s;
        }
        
    }

    public interface OnFinishListener {
        void onUpdateFinished(boolean successIndicator, Date updateDate, Congress congress);
        void onNoUpdate(Congress congress);
    }

    public interface OnProgressListener {
        /**
         * progressValue runs from 0 to 100 through the stages, with the codes -1 for installation
         * started, -3 for installation succeeded and -2 for installation failed.
         */
        void onProgress(int progressValue, Congress congress);
    }
    
    private Context context = null;
    private CongressDbUpdater updater = null;
    private String version = null;
    private OnProgressListener progressListener = null;
    private OnFinishListener finishListener = null;
    private Date updateDate;
    private boolean reinstall = false;

    public CongressUpdateTask(Context context, CongressDbUpdater updater, String version,
                       OnProgressListener progressListener,
                       OnFinishListener finishListener, Date updateDate, boolean reinstall) {
        
        this.context = context;
        this.updater = updater;
        // Trimmed like a fetched version, so the URL and the saved version carry no surrounding
        // whitespace.
        if (version != null) {
            version = version.trim();
        }
        this.version = version;
        this.progressListener = progressListener;
        this.finishListener = finishListener;
        this.updateDate = updateDate;
        this.reinstall = reinstall;
    }
    
    @Override
    protected TaskResult doInBackground(Void... params) {
        return runUpdate(params);
    }

    protected void onProgressUpdate(Integer... values) {
        notifyProgress(values);
    }

    protected void onCancelled(TaskResult result) {
        notifyCancelled(result);
    }

    protected void onPostExecute(TaskResult result) {
        notifyFinished(result);
    }
    
    protected TaskResult runUpdate(Void... params) {

        publishProgress(0);
        TaskResult result;
        // A null version means no check has run yet, so the remote version is fetched and compared
        // with the stored one. An equal version cancels the task with a successful result, which
        // notifyCancelled turns into onNoUpdate.
        if (version == null) {
            try {
                String myVersion = updater.getStoredVersion(context);
                version = updater.fetchVersion(updater.params, context);
                version = version.trim();
                if (myVersion.equals(version)) {
                    cancel(true);
                    return new TaskResult(null, true);
                }
            } catch (UpdateErrors.VersionException e) {
                e.printStackTrace();
                cancel(true);
                return new TaskResult(e, false);
            }
        }
        // For example, congress "abc" at version "7" gives /sqlites/abc/7.compress. This task is
        // passed as the progress listener, so download progress arrives in onProgress.
        String urlPath = "/sqlites/" + this.updater.congress.getName() + "/" + version + ".compress";
        ByteArrayOutputStream archive = HttpConnector.downloadContent(urlPath, updater.params, this);
        if (archive == null) {
            cancel(true);
            result = new TaskResult(null, false);
        } else {
            publishProgress(80);
            String newDbFileName;
            try {
                newDbFileName = updater.unzipAndSave(context, archive, updater.congress.getName(), version);
                // This return does not call cancel, so the failure goes through onPostExecute
                // rather than onCancelled; both paths end in notifyFinished.
                if (newDbFileName == null) {
                    return new TaskResult(null, false);
                }
                try {
                    // The temporary file is checked before it touches the live database and is
                    // deleted when it is invalid, so an invalid download does not replace the
                    // current one.
                    DbValidator validator = DbValidator.create(context, newDbFileName);
                    boolean validationResult = validator.isValid();
                    if (!validationResult) {
                        File file = new File(newDbFileName);
                        file.delete();
                        cancel(true);
                        return new TaskResult(new UpdateErrors.UpdateException("Invalid database " + newDbFileName), false);
                    }
                }
                catch(NullPointerException e)
                {
                    cancel(true);
                    return new TaskResult(e, false);
                }
                catch(SecurityException es)
                {
                    cancel(true);
                    return new TaskResult(es, false);
                }
                catch (UpdateErrors.UpdateException e) {
                    cancel(true);
                    return new TaskResult(e, false);
                }
                
                publishProgress(85); // processing downloaded database 
                // The congress's write lock keeps DbInstaller and every other read-lock holder out
                // while the file is swapped and checked again. The finally block releases it on
                // each path, including the early return inside.
                ReentrantReadWriteLock rw = DatabaseLocks.getLock(updater.congress.getName());
                ReentrantReadWriteLock.WriteLock writeLock = rw.writeLock();
                boolean success = false;
                try {
                    writeLock.lock();
                    success = moveDatabase(context, updater.congress.getName(), newDbFileName);
                    if (success) {
                        try {
                            // The database is validated again at its final path. The version is
                            // saved only when this check passes, so a failed check leaves the
                            // stored version unchanged.
                            String newDbAbsolutePath = context.getDatabasePath(updater.congress.getName()).getAbsolutePath();
                            DbValidator validator = DbValidator.create(context, newDbAbsolutePath);
                            success = validator.isValid();
                        } catch (UpdateErrors.UpdateException e) {
                            File file = context.getDatabasePath(updater.congress.getName());
                            file.delete();
                            cancel(true);
                            return new TaskResult(e, false);
                        }
                        if(success){
                            CongressPrefs.saveVersion(context, version, updater.congress.getName());
                        }
                    } else {
                        // When the rename fails, the leftover temporary copy is removed here.
                        File file = new File(newDbFileName);
                        file.delete();
                    }
                } finally {
                    writeLock.unlock();
                }
                if (!success) {
                    cancel(true);
                    return new TaskResult(new UpdateErrors.UpdateException("Could not install the database " + newDbFileName), false);
                }
                
            } catch (UpdateErrors.ArchiveException e) {
                e.printStackTrace();
                cancel(true);
                return new TaskResult(e, false);
            }
            
            publishProgress(90);
            // With reinstall, CongressCleaner installs the congress again and notifyFinished also
            // informs CongressDownloadTask. Otherwise only images and conferences are refreshed,
            // and their outcome shows only in the -3 or -2 progress code, not in the result.
            if (reinstall) {
                try {
                    CongressCleaner cleaner = new CongressCleaner(context);
                    cleaner.installCongress(updater.congress);
                } catch (Exception e) {
                    result = new TaskResult(e, false);
                    return result;
                }
            } else {
                publishProgress(-1); // installation started
                DbInstaller dbInstaller = new DbInstaller(updater.congress, context);
                if(dbInstaller.installDatabase()){
                    publishProgress(-3);
                }
                else {
                    publishProgress(-2);
                }
            }
            publishProgress(100);
            result = new TaskResult(null, true);
        }
        return result;
    }

    /**
     * Receives every path that called cancel(true). Only a null result or a successful one, such
     * as an unchanged remote version, leads to onNoUpdate.
     */
    protected void notifyCancelled(TaskResult result) {
        Log.e("UpdateCongressAT", "onCancelled");
        if (result != null && !result.success) { // a failed update is reported as finished without success
            notifyFinished(result);
            return;
        }
        if (finishListener != null) {
            finishListener.onNoUpdate(updater.congress);
        } else {
            AppLog.debug("UpdateCongressAT", "onCancelled: onFinishListener is null");
        }
    }

    /**
     * With reinstall, CongressDownloadTask gets the exception first (null on success), and then
     * the finish listener gets the success flag.
     */
    protected void notifyFinished(TaskResult result) {
        if (reinstall) {
            CongressDownloadTask.onDownloadFinished(context, result.exception, updater.congress, false);
        }
        if (finishListener != null) {
            finishListener.onUpdateFinished(result.success, updateDate, updater.congress);
        } else {
            AppLog.debug("UpdateCongressAT", "onPostExecute: onFinishListener is null");
        }
    }

    protected void notifyProgress(Integer... values) {
        if (progressListener != null) {
            progressListener.onProgress(values[0], updater.congress);
        }
    }

    /**
     * Cuts the database path at its last separator to get the folder, creates the folder if
     * needed, then renames the temporary file onto the database path. It returns the result of
     * File.renameTo, which is false when the rename could not be done.
     */
    private boolean moveDatabase(Context context, String dbName, String newDbFileName) {
        String currentDbPath = context.getDatabasePath(dbName).getAbsolutePath();
        String directoryPath = currentDbPath.substring(0, currentDbPath.lastIndexOf(File.separator));
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        String absolutePath = context.getDatabasePath(dbName).getAbsolutePath();
        File f = new File(absolutePath);
        File n = new File(newDbFileName);

        return n.renameTo(f);
    }

    @Override
    public void onProgress(int progress) {
        // Scales download progress from 0-100 into the first 80 steps, so 50 becomes 40 and 80 to
        // 100 stay free for the later stages.
        double downloadingProgress = 0.8 * progress; // 80% is downloading 
        publishProgress((int) downloadingProgress);
    }
}
