/*
 * Installs a congress that ships inside the app's "ca" assets folder the first time the app runs.
 * ensureCustomAppLoaded checks for the bundled assets and installs only when CongressPrefs holds
 * no congresses. Installing reads ca/metadata.json into a Congress, then unzips that congress's
 * database out of assets through DatabaseHelper. It then registers the congress with
 * CongressCleaner and saves it as the current congress. One lazily created instance is shared, and
 * both getInstance and installDatabase are synchronized.
 */
package pl.bramevex.myconf.customapp;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.bramevex.myconf.cache.CongressCleaner;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.congress3.Congress;

public final class CustomAppManager {

    /**
     * Created on the first getInstance call; getInstance is synchronized so two threads cannot
     * each create one.
     */
    private static CustomAppManager instance = null;

    private CustomAppManager() {
    }

    public synchronized static CustomAppManager getInstance() {
        if (instance == null) {
            instance = new CustomAppManager();
        }
        return instance;
    }

    /**
     * Returns true whenever the bundled assets are present, whether they are installed now or were
     * already loaded earlier, and false only when "ca" does not hold exactly two files. The
     * install branch runs only while CongressPrefs reports no saved congresses.
     */
    public boolean ensureCustomAppLoaded(Context context) {
        if (hasBundledAssets(context) && CongressPrefs.loadCongresses(context).isEmpty()) {
            // readMetadata yields null if the metadata file cannot be read or its first entry
            // cannot be parsed.
            Congress congress = readMetadata(context);
            installDatabase(context, congress);
            CurrentCongress currentCongress = new CurrentCongress(congress.getId(), congress, true);
            // Saved only after the database copy and install have been attempted, so the current
            // congress is recorded even when installDatabase returned early or logged a failure.
            CongressPrefs.saveCurrentCongress(context, currentCongress);
            return true;
        } else if (hasBundledAssets(context) && !CongressPrefs.loadCongresses(context).isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    // A custom app bundles exactly two files in the "ca" assets folder
    private boolean hasBundledAssets(Context context) {
        try {
            AssetManager assetManager = context.getAssets();
            String files[] = assetManager.list("ca");
            return files != null && files.length == 2;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins the file's lines into one string before parsing; dropping the line breaks is harmless
     * for JSON. Every exception is only logged. If parsing fails before the Congress is built, the
     * result is null. If it fails later, for example inside the "and_p" loop, a partly filled
     * Congress is returned.
     */
    private Congress readMetadata(Context context) {
        Congress congress = null;
        // Expects a numeric RFC 822 offset such as +0200 after the seconds. Locale.ENGLISH keeps
        // parsing independent of the device's default locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        BufferedReader reader = null;
        try {
            AssetManager assetManager = context.getAssets();

            reader = new BufferedReader( new InputStreamReader(assetManager.open("ca/metadata.json")));

            StringBuilder builder = new StringBuilder();
            String input;
            while((input = reader.readLine()) != null) {
                builder.append(input);
            }
            input = builder.toString();
            JSONObject rootObj = new JSONObject(input);
            // Only the first entry of the "tCongresses" array is used. A missing array or a
            // missing required key throws JSONException, which the generic catch below absorbs.
            JSONObject casObj = rootObj.getJSONArray("tCongresses").getJSONObject(0);
            // The version comes from the first element of "ver". When "ver" is absent or empty,
            // the constructor without a version is used instead.
            if (casObj.has("ver") && casObj.getJSONArray("ver").length() > 0) {
                congress = new Congress(df.parse(casObj.getString("startDate")),
                        df.parse(casObj.getString("endDate")), casObj.getString("path"),
                        casObj.getInt("id"), casObj.getInt("localId"), casObj.getString("name"),
                        casObj.getString("longname"), casObj.getString("place"), casObj.getJSONArray("ver").getJSONObject(0).getString("version"));
            } else {
                congress = new Congress(df.parse(casObj.getString("startDate")),
                        df.parse(casObj.getString("endDate")), casObj.getString("path"),
                        casObj.getInt("id"), casObj.getInt("localId"), casObj.getString("name"),
                        casObj.getString("longname"), casObj.getString("place"));
            }
            congress.setJson(casObj);

            // Each "and_p" element is a keyV/valV pair flattened into the map. If a key repeats,
            // the later element overwrites the earlier one, and the params stay unset when the
            // array is missing or empty.
            if (casObj.has("and_p") && casObj.getJSONArray("and_p").length() > 0) {
                JSONArray arrayObj = casObj.getJSONArray("and_p");
                HashMap<String, String> params = new HashMap<String, String>(arrayObj.length());
                for (int i = 0; i < arrayObj.length(); i++) {
                    JSONObject paramObj = arrayObj.getJSONObject(i);
                    params.put(paramObj.getString("keyV"), paramObj.getString("valV"));
                }
                congress.setParams(params);
            }
            // Icon and banner are optional and are set only when their keys exist.
            if (casObj.has("icon")) {
                congress.setIcon(casObj.getString("icon"));
            }
            if (casObj.has("banner")) {
                congress.setBanner(casObj.getString("banner"));
            }

        } catch (IOException e) {
            AppLog.debug("CustomAppManager", e.getMessage());
        } catch (Exception e) {
            AppLog.debug("CustomAppManager", e.getMessage());
        } finally {
            // Runs on success and on every caught failure, so the asset stream is released in all
            // cases.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AppLog.debug("CustomAppManager", e.getMessage());
                }
            }
        }

        return congress;
    }

    /**
     * The database file is named after the congress name and is unzipped from "ca/<name>.zip". If
     * the file already exists, the copy is skipped but installCongress still runs. If the copy
     * fails, the method returns without installing.
     */
    private synchronized void installDatabase(Context ctx, Congress congress) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(ctx, congress.getName());
        if (!dbHelper.copyDatabaseIfMissing(ctx, congress.getName(), "ca"))
            return;

        CongressCleaner cleaner = new CongressCleaner(ctx);
        try {
            // Install failures are logged and not rethrown, so the caller goes on to save the
            // current congress regardless.
            cleaner.installCongress(congress);
        } catch (Exception e) {
            AppLog.debug("CustomAppManager", e.getMessage());
        }
    }
}
