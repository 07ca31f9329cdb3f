/*
 * Fetches signed text from the master servers and turns a congress list JSON document into
 * Congress objects. requestFromMasterServer tries the configured server URLs, checks the signature
 * and strips everything up to the first ';'. parseCongresses reads the "tCongresses" array and
 * builds one Congress per entry. Each Congress gets the raw entry, a parameter map from "and_p",
 * and an icon and banner when present. When asked, it rewrites stored copies of congresses that
 * CongressPrefs already knows.
 */
package pl.bramevex.myconf.congress3;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.common.network.HttpConnectorException;
import pl.bramevex.myconf.congress.CongressPrefs;

public class CongressParser {

    public static String requestFromMasterServer(String query, Context context) {
        // A null response skips verification and is returned as null. A response that fails
        // verification throws HttpConnectorException instead of being returned.
        String ret = HttpConnector.getContentFromAnyUrl(query, context.getResources().getStringArray(R.array.master_servers), null);

        if (ret != null) {
            if (!HttpConnector.verifySignature(context, ret)) {
                throw new HttpConnectorException("Server response failed authentication.");
            }

            // The signed response carries its signature before the first ';'
            ret = ret.substring(ret.indexOf(';') + 1);
        }

        return ret;
    }

    public static ArrayList<Congress> parseCongresses(String json, Context context, boolean reinitOpts) throws ParseException, JSONException {
        ArrayList<Congress> result = new ArrayList<>();
        // Dates must carry a numeric offset, for example "2017-05-10T09:00:00+0200", because the
        // pattern's unquoted Z parses offsets like +0200. Text in another form throws
        // ParseException.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

        JSONObject root = new JSONObject(json);
        JSONArray congresses = root.getJSONArray("tCongresses");

        // A missing required key or a bad date in any entry throws out of the method, so callers
        // get either the full list or no list.
        for (int i = 0; i < congresses.length(); i++) {
            JSONObject entry = congresses.getJSONObject(i);

            Congress congress;

            // Only the first element of "ver" supplies the version. With no "ver" key or an empty
            // array, version stays null.
            if (entry.has("ver") && entry.getJSONArray("ver").length() > 0) {
                congress = new Congress(
                        dateFormatter.parse(entry.getString("startDate")),
                        dateFormatter.parse(entry.getString("endDate")),
                        entry.getString("path"),
                        entry.getInt("id"),
                        entry.getInt("localId"),
                        entry.getString("name"),
                        entry.getString("longname"),
                        entry.getString("place"),
                        entry.getJSONArray("ver").getJSONObject(0).getString("version")
                );
            } else{
                congress = new Congress(
                        dateFormatter.parse(entry.getString("startDate")),
                        dateFormatter.parse(entry.getString("endDate")),
                        entry.getString("path"),
                        entry.getInt("id"),
                        entry.getInt("localId"),
                        entry.getString("name"),
                        entry.getString("longname"),
                        entry.getString("place")
                );
            }

            congress.setJson(entry);

            // Each element is an object with keyV and valV. A repeated key keeps the last value.
            // With no "and_p" or an empty array, params stays null.
            if (entry.has("and_p") && entry.getJSONArray("and_p").length() > 0) {
                JSONArray and_p = entry.getJSONArray("and_p");
                HashMap<String, String> params = new HashMap<>(and_p.length());

                for (int j = 0; j < and_p.length(); j++) {
                    JSONObject param = and_p.getJSONObject(j);
                    params.put(param.getString("keyV"), param.getString("valV"));
                }

                congress.setParams(params);
            }

            if(entry.has("icon")){
                String iconPath = entry.getString("icon");
                congress.setIcon(iconPath);
            }

            if(entry.has("banner")){
                String bannerPath = entry.getString("banner");
                congress.setBanner(bannerPath);
            }

            // This never adds new congresses to CongressPrefs. It only refreshes the stored JSON
            // of ones already there, and only when reinitOpts is true.
            if (reinitOpts && CongressPrefs.hasCongress(context, congress)) {
                CongressPrefs.storeCongress(context, congress, entry.toString());
            }

            result.add(congress);
        }

        return result;
    }
}
