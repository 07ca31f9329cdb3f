/*
 * Drives the database update of one congress: it reads the remote version, compares it through an
 * UpdateCheck and, when a newer version exists, hands over to a CongressUpdateTask. That task
 * calls back here to fetch the version and to unzip the downloaded archive into a temporary file.
 * The congress and the request params are fixed at construction, and the task reads them directly.
 * Implementing UpdateErrors lets the nested exception types be named without qualification.
 */
package pl.bramevex.myconf.cache;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.ZipUtils;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress3.Congress;

public class CongressDbUpdater implements UpdateErrors {
    final Congress congress;
    /**
     * Extra request parameters, passed unchanged to every HttpConnector call both here and in
     * CongressUpdateTask.
     */
    final String[] params;

    public CongressDbUpdater(Congress congress, String[] params) {
        this.congress = congress;
        this.params = params;
    }

    /**
     * Fetches the version text from "/sqlites/<congress name>/version". Without a network
     * connection no request is made, so content stays null and a VersionException is thrown, just
     * as when the server returns nothing. The text comes back untrimmed, and callers trim it.
     */
    String fetchVersion(String[] params, Context context) throws UpdateErrors.VersionException {
        String versionFileName = "/sqlites/" + this.congress.getName() + "/version";
        String content = null;
        if(HttpConnector.isNetworkAvailable(context)) {
            content = HttpConnector.getContentFromAnyUrl(versionFileName, params, null);
        }
        if (content == null) {
            throw new VersionException(versionFileName + " returned null");
        }
        AppLog.warning( this.getClass().getCanonicalName(), "getCurrentCongressVersion" );
        return content;
    }

    public String getStoredVersion(Context context) {
        return CongressPrefs.getVersion(context, congress.getName());
    }

    /**
     * Starts an UpdateCheck with this updater; its outcome reaches the caller only through the
     * callback.
     */
    public void checkVersion(Context context, UpdateCheck.UpdateCheckCallback callback) throws UpdateErrors.VersionException {
        UpdateCheck updateCheckAsyncTask = new UpdateCheck(context, this, callback);
        updateCheckAsyncTask.execute();
    }

    public void update(final Context context, final CongressUpdateTask.OnProgressListener progressListener, final CongressUpdateTask.OnFinishListener finishListener,  final Date date, final boolean reinstall) throws UpdateErrors.VersionException {
        checkVersion(context, new UpdateCheck.UpdateCheckCallback() {
            @Override
            public void onResult(UpdateCheck.UpdateCheckResult result) {
                // A missing result, a missing version or no newer version all end in onNoUpdate.
                // Otherwise the version already fetched is passed on, so the task does not fetch
                // it again.
                if(result == null || result.getVersion() == null ||  !result.isUpdateAvailable()){
                    finishListener.onNoUpdate(congress);
                }
                else {
                    startUpdateTask(context, result.getVersion(), progressListener, finishListener, date, reinstall);
                }

            }
        });
    }

    public void startUpdateTask(Context context, String version, CongressUpdateTask.OnProgressListener progressListener, CongressUpdateTask.OnFinishListener finishListener, final Date updateDate, final boolean reinstall) {
        CongressUpdateTask task = new CongressUpdateTask(context, this, version, progressListener, finishListener, updateDate, reinstall);
        task.execute();
    }

    /**
     * Unzips the whole archive in memory, writes the result to tmp_<congress>_<version> in the
     * private tmpsqlites folder and returns that path; for example, congress "abc" at version "7"
     * gives tmp_abc_7. Unzip and write failures both become an ArchiveException, while a failure
     * to close the stream is only logged.
     */
    String unzipAndSave(Context context, ByteArrayOutputStream archive, String congressName, String version) throws ArchiveException {
        ByteArrayOutputStream buffer = null;
        try {
            buffer = unzip(archive);
            archive.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new ArchiveException("Could not unzipp sqlite file. Congress: " + congressName + " version: " + version);
        }

        String tmpName = context.getDir("tmpsqlites", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + tempFileName(congressName, version);
        File tmpFile = new File(tmpName);
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(tmpFile));
            buffer.writeTo(os);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ArchiveException("Could not save temporary unzipped sqlite file. Congress: " + congressName
                    + " version: " + version + " file to write: " + tmpName);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tmpName;
    }

    private String tempFileName(String congressName, String congressVersion) {
        return "tmp_" + congressName + "_" + congressVersion;
    }

    private ByteArrayOutputStream unzip(ByteArrayOutputStream archive) throws IOException {
        return ZipUtils.unzip(archive.toByteArray());
    }

}
