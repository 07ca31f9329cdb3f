/*
 * Keeps a paged list of congress items for a list screen and turns list actions into downloads,
 * activation, removal and row updates. A LoadTask fills the list either from congresses stored on
 * the device (sorted by start date) or from a server listing fetched ten at a time, and
 * publishResult merges each page into congresses and positionById. The adapter is notified of
 * every change, and the target fragment hears of load results through TaskCallbacks. Progress
 * travels as CongressProgressEvent on the Otto bus, so the update callbacks, openCongress and
 * removeCongress change rows only indirectly, through statusUpdateEvent. setRetainInstance keeps
 * this state across activity recreation, and startLoading must run before any bus event arrives,
 * because the event handlers read request.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.DelB2MatchQuestionDialog;
import pl.bramevex.myconf.activities.NewAppVerQuestionDialog;
import pl.bramevex.myconf.calendar.B2MatchFileStore;
import pl.bramevex.myconf.cache.CongressDbUpdater;
import pl.bramevex.myconf.cache.CongressRemoveTask;
import pl.bramevex.myconf.cache.CongressUpdateTask;
import pl.bramevex.myconf.cache.UpdateErrors;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.AppUtils;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.congress3.CongressDownloadTask;
import pl.bramevex.myconf.congress3.CongressPage;
import pl.bramevex.myconf.congress3.CongressParser;
import pl.bramevex.myconf.congress3.CongressProgressEvent;
import pl.bramevex.myconf.congress3.StartMainAppEvent;
import pl.bramevex.myconf.congresslist.ParcelableOption;
import pl.bramevex.myconf.stats.DeleteStatsTask;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;

public class CongressListFragment extends Fragment implements CongressUpdateTask.OnFinishListener, CongressUpdateTask.OnProgressListener {

    /**
     * Version name of the installed app, read in onCreate and compared in openCongress with the
     * version a congress requires.
     */
    private String appVersion;

    private com.squareup.otto.Bus bus = BusProvider.getInstance();

    /**
     * Static, so shared by every instance: openCongress sets it to the id being opened and
     * activateCongress sets it back to null.
     */
    public static Integer congressInNbr;

    /**
     * The target fragment, cast in onAttach and cleared in onDetach, so every call through it is
     * guarded by a null check.
     */
    private TaskCallbacks callbacks;

    /**
     * Rows shown by the adapter; null before the first load and again right after startLoading.
     */
    ArrayList<CongressesFragment.CongressItem> congresses;

    /**
     * Maps a congress id to its index in congresses; every insert or removal must keep it in step
     * with the list, because the events find rows through it.
     */
    private HashMap<Integer, Integer> positionById;


    /**
     * Set when a load has been published; hasMore copies the last result's complete flag, and
     * loading spans onPreExecute to publishResult.
     */
    boolean loaded=false;

    boolean hasMore=false;

    boolean loading=false;

    private LoadTask loadTask;

    /**
     * Number of pages published since the last startLoading; in server mode it is also the page
     * index of the next request.
     */
    private int page=0;


    /**
     * Chooses the load path (isEnabled means stored congresses) and, in server mode, gives the
     * base request path through getLabel.
     */
    private ParcelableOption request;

    private CongressComparator comparator;


    /**
     * Set from outside; null is allowed, and then changes are kept without notifying any view.
     */
    private RecyclerView.Adapter adapter;


    public CongressListFragment() {
        this.comparator=new CongressComparator();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;

    }

    /**
     * Returns the list object itself, not a copy, so it may be null and it changes as pages
     * arrive.
     */
    public ArrayList<CongressesFragment.CongressItem> getItems() {
        return congresses;
    }


    public boolean isLoading() {
        return loading;
    }



    /**
     * Called by CongressDbUpdater when a server update ends; a failure posts status 1 for the
     * congress, so congress must not be null.
     */
    @Override
    public void onUpdateFinished(boolean success, Date file_date, Congress congress) {

        if (success) {

            // Statistics are shown only while the fragment still has a context and an adapter.
            if (getContext()!=null && adapter!=null) {

                CurrentCongress currentCongress = new CurrentCongress();

                currentCongress.setCongressId(congress.getId());
                currentCongress.setCongress(congress);

                CongressDownloadTask.showStatsIfEnabled(currentCongress, getContext());

            }


        }

        if (!success) {


            BusProvider.getInstance().post(new CongressProgressEvent(congress.getId(),
                    1, 0));


        }
    }

    /**
     * Posts status 1 when there is nothing to update; a null congress is ignored.
     */
    @Override
    public void onNoUpdate(Congress congress) {


        if (congress!=null) {


            BusProvider.getInstance().post(new CongressProgressEvent(congress.getId(),
                    1, 0));



        }



    }

    /**
     * Negative progress values are dropped; the others go out as status 2, which updateStatus
     * copies into the row.
     */
    @Override
    public void onProgress(int progress, Congress congress) {

        if (progress >= 0) {

            BusProvider.getInstance().post(new CongressProgressEvent(congress.getId(),
                    2, progress));

        }

    }



    /**
     * Restarts the list from page 0 for a new request. The previous task is cancelled so its
     * result is never published, and the state is cleared before the new task starts so that the
     * new pages don't append to old rows.
     */
    public void startLoading(ParcelableOption request, Context context) {

        if (loadTask!=null)
            loadTask.cancel(true);

        this.request = request;

        loaded=false;
        hasMore=false;
        page=0;
        congresses=null;
        positionById = null;

        // With congresses null the adapter sees an empty list until the first page is published.
        if (adapter!=null)
            adapter.notifyDataSetChanged();

        loadTask = new LoadTask(request, context);
        loadTask.execute();

    }




    /**
     * Starts the next page only while the last result was not flagged complete; it reuses the
     * request and the page counter kept by publishResult.
     */
    public void loadMore(Context context) {

        if (!hasMore) {

            loadTask = new LoadTask(request, context);
            loadTask.execute();

        }

    }




    /**
     * congressId must be in positionById, or the unboxing lookup throws. A congress stored locally
     * is marked 3 and opened at once; otherwise a status 2 event at 0 is posted before one of
     * three paths is taken.
     */
    public void openCongress(int congressId, Context context) {

        congressInNbr = congressId;

        int position = positionById.get(congressId);

        CongressesFragment.CongressItem item = congresses.get(position);
        Congress congress = item.getCongress();


        if (CongressPrefs.hasCongress(context, congress)) {

            //*** if already stored locally

            try {
                item.setStatus(3);

                if (adapter != null) {
                    adapter.notifyItemChanged(position);
                }

                activateCongress(new CurrentCongress(congressId, congress), context);

            } catch (Exception e) {
            }

        } else {

            //*** if ready to download

            bus.post(new CongressProgressEvent(congressId,
                    2, 0));

            // A stored version string means the congress was fetched before, so
            // CongressDownloadTask runs for it using the fragment's own context.
            String ver = CongressPrefs.getVersion(context, congress.getName());

            if (ver != null) {

                new CongressDownloadTask(getContext()
                        .getApplicationContext()).execute(congress, true);

            } else if (congress.getVersion()!=null &&
                    AppUtils.isNewerVersion(context, appVersion, congress.getVersion())) {

                // The congress needs a newer app, so a dialog opens and the row is set back to
                // status 1 instead of downloading.
                Intent intent = new Intent(context, NewAppVerQuestionDialog.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);

                bus.post(new CongressProgressEvent(congressId,
                        1, 0));


            } else {

                // Otherwise the congress is fetched from the configured servers, and this fragment
                // gets the update callbacks.
                queryServers(congress);

            }

        }

    }







    /**
     * Status 4 is posted first, which removes the row at once in the stored-congresses list. Then
     * the current-congress choice, b2match meetings and statistics are cleared. Last, the stored
     * data is dropped directly if another stored entry has the same name, or by CongressRemoveTask
     * if not.
     */
    public void removeCongress(Congress congress, Context context) {


        bus.post(new CongressProgressEvent(congress.getId(),
                4, 0));




        // If the congress being removed is the current one, the saved choice is cleared so that it
        // is not reopened.
        CurrentCongress currentCongress = CongressPrefs.loadCurrentCongress(context);



        if (congress.getId() == currentCongress.getCongressId()) {
            CongressPrefs.clearCurrentCongress(context);
        }


        //*** Delete stored meeting times, on congress deletion
        if (congress.getParams() != null) {


            // Both params are compared as strings: b2match must equal "true", and stats must equal
            // "on".
            if (congress.getParams().containsKey("b2match") &&
                    congress.getParams().get("b2match").equals("true")) {


                Map<String, Long> times = CongressPrefs.getMeetingEventIds(context, congress.getName());


                // With stored meeting event ids, the user decides in DelB2MatchQuestionDialog;
                // with none, the meetings and the b2match config are deleted here.
                if (times != null && times.size() > 0) {


                    Intent intent = new Intent(context, DelB2MatchQuestionDialog.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("cName",congress.getName());

                    startActivity(intent);


                } else {


                    CongressPrefs.clearMeetings(context, congress.getName(), false);
                    B2MatchFileStore.getInstance().deleteConfig(context, congress.getName());


                }

            }

        }


        if (congress.getParams() != null) {


            if (congress.getParams().containsKey("stats") &&
                    congress.getParams().get("stats").equals("on")) {


                new DeleteStatsTask(context).execute(congress.getName());


            }


        }



        // The count is by name: with more than one stored entry, only this entry and its user
        // conferences are cleared, and status 1 is posted at once.
        int count = CongressPrefs.countCongresses(congress.getName(), context);

        if (count > 1) {

            CongressPrefs.clearUserConferences(context, congress.getId());

            CongressPrefs.removeCongress(context, congress);

            bus.post(new CongressProgressEvent(congress.getId(),
                    1, 0));

        } else {

            CongressRemoveTask task = new CongressRemoveTask(
                    congress, context);

            task.execute();

        }



    }




    /**
     * Static so that download code can call it without a fragment instance. It saves the choice as
     * the current congress, then opens the agenda screen with the congress id and the dedicated
     * flag.
     */
    public static void activateCongress(CurrentCongress currentCongress, Context context) {

        congressInNbr = null;

        CongressPrefs.saveCurrentCongress(context, currentCongress);

        Intent intent = new Intent(context, AgendaSherlockFragmentActivity.class);

        intent.putExtra(MainActivity.congressKeyExtra, currentCongress.getCongressId());
        intent.putExtra(MainActivity.customCongressKeyExtra, currentCongress.getDedicated());
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
        // the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);


        // The StartMainAppEvent is posted after the start request, for listeners on the bus.
        BusProvider.getInstance().post(new StartMainAppEvent());

    }





    @Override
    public void onAttach(Context context) {

        AppLog.debug("Task","onAttach starts..");

        super.onAttach(context);


        // Fails early when no target fragment was set or it lacks TaskCallbacks, so later calls
        // can rely on the cast.
        if (!(getTargetFragment() instanceof TaskCallbacks)) {
            throw new IllegalStateException("Target fragment must implement the TaskCallbacks interface.");
        }

        callbacks = (TaskCallbacks)getTargetFragment();


    }





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // A retained instance keeps the lists, the page counter and the running LoadTask across
        // configuration changes; only the callbacks are swapped in onDetach and onAttach.
        setRetainInstance(true);

        appVersion = AppUtils.getVersionName(getContext());

        // Registration lasts until onDestroy, so events arrive even while the fragment is
        // detached.
        bus.register(this);

    }


    @Override
    public void onDetach() {
        super.onDetach();

        callbacks = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        bus.unregister(this);

        // The task is cancelled so it does not publish into a destroyed fragment.
        if (loadTask!=null) {
            loadTask.cancel(true);
        }

    }


    /**
     * Tells the user when the device is offline, then starts a server update. A synchronous
     * UpdateException is reported through onUpdateFinished(false), which resets the row to status
     * 1.
     */
    private void queryServers(Congress congress) {

        showOfflineMessage();


        // The server list comes from resources and goes to CongressDbUpdater together with the
        // congress.
        String[] m_servers = getContext().getResources().getStringArray(R.array.delta3_servers);


        CongressDbUpdater dbUpdater = new CongressDbUpdater(congress, m_servers);


        try {

            dbUpdater.update(getContext().getApplicationContext(),
                    CongressListFragment.this, CongressListFragment.this, null, true);

        } catch (UpdateErrors.UpdateException e) {
            e.printStackTrace();
            onUpdateFinished(false, null, congress);
        }


    }


    /**
     * Shows the message only when an activity is attached, the network is down and the activity
     * can give an anchor view for the Snackbar.
     */
    private void showOfflineMessage() {

        FragmentActivity activity = getActivity();

        if (activity!=null) {


            if (!HttpConnector.isNetworkAvailable(getActivity())) {

                if (activity instanceof CongressesFragment.CongressesCallbacks) {

                    CongressesFragment.CongressesCallbacks callbacks = (CongressesFragment.CongressesCallbacks) activity;
                    Snackbar.make(callbacks.getAnchorView(), R.string.download_no_internet_conn,
                            Snackbar.LENGTH_SHORT).show();

                }

            }

        }

    }


    /**
     * Removes the row for this id, if it exists. Every later row moves up by one, so their
     * positions are rewritten: with five rows, removing index 1 maps the ids at old indexes 2, 3
     * and 4 to 1, 2 and 3.
     */
    private void removeCongress(int congress_id) {

        if (positionById!=null &&
                congresses != null &&
                positionById.containsKey(congress_id)) {

            int position = positionById.get(congress_id);

            congresses.remove(position);

            positionById.remove(congress_id);

            for (int i = position; i < congresses.size(); i++) {

                positionById.put(congresses.get(i).getCongressId(), i);

            }

            if (adapter != null) {
                adapter.notifyItemRemoved(position);

                //*** notify when the last congress was removed
                if (callbacks!=null && congresses.size() == 0) {
                    callbacks.onListEmpty();
                }

            }

        }

    }




    /**
     * Updates a row in place; progress is copied only for status 2, so other statuses keep the
     * last progress value.
     */
    private void updateStatus(int congress_id, CongressProgressEvent event) {

        if (positionById!=null &&
                congresses != null &&
                positionById.containsKey(congress_id)) {

            int position = positionById.get(congress_id);

            congresses.get(position).setStatus(event.getStatus());

            if (event.getStatus()==2) {

                congresses.get(position).setProgress(event.getProgress());

            }

            if (adapter != null) {
                adapter.notifyItemChanged(position);
            }



        }



    }






    /**
     * Builds the full list from stored congresses, refreshed from the server first, and keeps it
     * sorted while inserting. It returns null as soon as the task is cancelled.
     */
    private LoadResult loadOffline(LoadResult loadResult, Context context, Cancellable cancellable) {


        AppLog.debug("Task", "readOfflineCongresses starts.." +
    "\nFragment: "+ request.getName() +"\n" +
                "context()="+context);


        loadResult.congresses = new ArrayList<>();

        loadResult.positionById = new HashMap<>();

        //*** read locally stored congresses

        Hashtable<Integer, Congress> congressesDb = CongressPrefs.loadCongresses(context);


        if (cancellable.isCancelled()) return null;


        // Replaces stored entries with fresh server copies where the request succeeds; on failure
        // the map keeps what was loaded.
        fetchMissingCongresses(congressesDb, context);

        if (congressesDb != null) {

            Iterator iterator = congressesDb.keySet().iterator();


            while (iterator.hasNext()) {


                Integer congress_id = (Integer) iterator.next();


                CongressesFragment.CongressItem item = new CongressesFragment.CongressItem(
                        congressesDb.get(congress_id),
                        3
                );


                //*** Find the insertion index that keeps the list sorted

                int index = Collections.binarySearch(loadResult.congresses, item, comparator);

                if (index < 0)
                    index = ~index;

                //*** Insert the element at the found index

                loadResult.congresses.add(index, item);


                if (cancellable.isCancelled()) return null;


            }


            if (loadResult.congresses != null) {


                // Positions are assigned only after all inserts, because each insert shifts the
                // indexes of the later items.
                for (int i = 0; i < loadResult.congresses.size(); i++) {


                    loadResult.positionById.put(loadResult.congresses.get(i).getCongressId(), i);


                }


            }


        }

        return loadResult;

    }



    /**
     * Fetches page page of size size from uri + page + "/" + size and builds rows, status 3 for
     * congresses stored locally and 1 for the others. Returns null on cancellation; parse errors
     * propagate to the caller.
     */
    private LoadResult loadFromUri(LoadResult loadResult, Context context, String uri, int page, int size, Cancellable cancellable) throws ParseException, JSONException {


        AppLog.debug("Task", "readCongressesFromUri starts.." +
                "\nFragment: "+ request.getName() +"\n" +
                "context()="+context);


        loadResult.congresses = new ArrayList<>();

        loadResult.positionById = new HashMap<>();

        String contents = CongressParser.requestFromMasterServer(uri + page + "/" + size, context);

        if (cancellable.isCancelled()) return null;


        ArrayList<Congress> congresses2 = parseCongresses(contents, context, true);

        if (cancellable.isCancelled()) return null;


        if (congresses2 != null) {


            for (Congress congress : congresses2) {

                boolean isDownloaded = CongressPrefs.hasCongress(context, congress);

                loadResult.congresses.add(new CongressesFragment.CongressItem(congress, isDownloaded ? 3 : 1));
                // Stored positions are global across pages because publishResult appends pages:
                // the third item of page 2 maps to 2 + 2*10 = 22. The 10 here must match the page
                // size given by LoadTask.
                loadResult.positionById.put(congress.getId(), loadResult.congresses.size() - 1 + page * 10);


                if (cancellable.isCancelled()) return null;


            }


        }

        return loadResult;

    }


    /**
     * Asks the server for the stored ids and overwrites the map entries with what comes back. Any
     * exception, including one from a null map or a failed request, is caught and ignored.
     */
    private void fetchMissingCongresses(Hashtable<Integer, Congress> congressesDb, Context context) {


        try {

            StringBuilder csv = new StringBuilder();

            int countDown = congressesDb.keySet().size();


            for (Integer congress_id : congressesDb.keySet()) {

                countDown--;


                // countDown leaves the comma off the last id, so ids 5, 9 and 12 give "5,9,12", in
                // the map's iteration order.
                if (countDown > 0) {

                    csv.append(congress_id).append(",");


                } else {

                    csv.append(congress_id);

                }

            }


            String contents = CongressParser.requestFromMasterServer(
                    "/availableCon2/resources/entities.tcongresses/ids/" + csv.toString(), context);

            // storeResult true also rewrites the stored copy of each congress already kept on the
            // device.
            ArrayList<Congress> congresses = parseCongresses(contents, context, true);

            if (congresses != null) {

                for (Congress congress : congresses) {

                    congressesDb.put(congress.getId(), congress);

                }


            }


        } catch (Exception e) {
            //just skip
        }


    }




    /**
     * Reads the tCongresses array into Congress objects. A missing required field or a bad date
     * throws and ends the whole parse. When storeResult is true, only congresses already stored
     * are saved again, so a server listing never adds new stored congresses.
     */
    private ArrayList<Congress> parseCongresses(String contents, Context context, boolean storeResult) throws ParseException, JSONException {


        ArrayList<Congress> result = new ArrayList<>();


        // Dates carry a numeric zone offset such as +0100; Locale.ENGLISH keeps parsing
        // independent of the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);


        JSONObject jsonRoot = new JSONObject(contents);
        JSONArray congressesJson = jsonRoot.getJSONArray("tCongresses");


        for (int i = 0; i < congressesJson.length(); i++) {


            JSONObject congressJson = congressesJson.getJSONObject(i);

            Congress congress;

            // Only the first entry of a non-empty ver array gives the required app version;
            // without it, the constructor without a version is used.
            if (congressJson.has("ver") && congressJson.getJSONArray("ver").length() > 0) {

                congress = new Congress(
                        formatter.parse(congressJson.getString("startDate")),
                        formatter.parse(congressJson.getString("endDate")),
                        congressJson.getString("path"),
                        congressJson.getInt("id"),
                        congressJson.getInt("localId"),
                        congressJson.getString("name"),
                        congressJson.getString("longname"),
                        congressJson.getString("place"),
                        congressJson.getJSONArray("ver").getJSONObject(0).getString("version")
                );

            } else {

                congress = new Congress(
                        formatter.parse(congressJson.getString("startDate")),
                        formatter.parse(congressJson.getString("endDate")),
                        congressJson.getString("path"),
                        congressJson.getInt("id"),
                        congressJson.getInt("localId"),
                        congressJson.getString("name"),
                        congressJson.getString("longname"),
                        congressJson.getString("place")
                );

            }




            congress.setJson(congressJson);



            // and_p holds keyV/valV pairs, which become the params read elsewhere, for example
            // b2match and stats; a duplicate key keeps its last value.
            if (congressJson.has("and_p") && congressJson.getJSONArray("and_p").length() > 0) {

                JSONArray paramsJson = congressJson.getJSONArray("and_p");

                HashMap<String, String> params = new HashMap<>(paramsJson.length());

                for (int j = 0; j < paramsJson.length(); j++) {

                    JSONObject paramJson = paramsJson.getJSONObject(j);
                    params.put(paramJson.getString("keyV"), paramJson.getString("valV"));

                }

                congress.setParams(params);
            }


            if (congressJson.has("icon")) {

                congress.setIcon(congressJson.getString("icon"));

            }

            if (congressJson.has("banner")) {

                congress.setBanner(congressJson.getString("banner"));

            }

            if (storeResult && CongressPrefs.hasCongress(context, congress)) {
                CongressPrefs.storeCongress(context, congress, congressJson.toString());
            }


            result.add(congress);


        }

        return result;
    }




    /**
     * Orders items by start date, newest first; it is used for the sorted inserts in loadOffline.
     */
    static class CongressComparator implements Comparator {




        @Override
        public int compare(Object object1, Object object2) {


            return compareByStartDate(
                    (CongressesFragment.CongressItem) object1,
                    (CongressesFragment.CongressItem) object2
            );


        }


        public int compareByStartDate(CongressesFragment.CongressItem o1, CongressesFragment.CongressItem o2) {

            // The arguments are swapped, so a congress starting later sorts before one starting
            // earlier.
            return o2.getCongress().getStartDate().compareTo(o1.getCongress().getStartDate());

        }



    }



    /**
     * Loads one result on a background thread and merges it into the fragment's fields on the main
     * thread. Cancelled tasks never reach publishResult, because AsyncTask calls onCancelled
     * instead of onPostExecute.
     */
    private class LoadTask extends AsyncTask<Void, Void, LoadResult> {

        ParcelableOption request;

        Context context;

        public LoadTask(ParcelableOption request, Context context) {

            this.request = request;

            this.context = context;

        }


        @Override
        protected void onPreExecute() {

            loading = true;

        }


        @Override
        protected LoadResult doInBackground(Void... params) {

            LoadResult result = new LoadResult();


            try {


                // The stored list comes in one pass and is always complete; the server list is
                // read page by page from the fragment's current page.
                if (request.isEnabled()) {


                    result = loadOffline(result, context, new CancelCheck(this));

                    if (isCancelled()) return null;


                    result.complete = true;


                } else {

                    result = loadFromUri(
                            result,
                            context,
                            request.getLabel(),
                            page,
                            10,
                            new CancelCheck(this));

                    if (isCancelled()) return null;


                    // A short page (fewer than 10 items) ends the paging; a full page of exactly
                    // 10 leaves complete false.
                    if (result.congresses != null && result.congresses.size() < 10) {
                        result.complete = true;
                    }


                }


            } catch (Exception e) {

                // Errors are returned rather than thrown so that publishResult can pass them to
                // onLoadFailed.
                result.error = e;

            }

            return result;

        }


        @Override
        protected void onPostExecute(LoadResult result) {

            publishResult(result);

        }

        /**
         * The first page replaces the list and the map; later pages are appended and merged. On
         * success it sets the flags, advances page and tells the callbacks.
         */
        protected void publishResult(LoadResult result) {

            loading = false;


            if (result.error == null) {


                if (congresses == null) {


                    congresses = result.congresses;


                } else {


                    congresses.addAll(result.congresses);


                }


                if (positionById == null) {

                    positionById = result.positionById;

                } else {

                    positionById.putAll(result.positionById);

                }


                loaded = true;
                hasMore = result.complete;
                page++;

                if (callbacks!=null) {
                    callbacks.onLoadFinished();
                }



                // Server pages are broadcast tagged with this fragment's hashCode, so other
                // instances refresh matching rows and this one ignores its own.
                if (!request.isEnabled()) {
                    bus.post(new CongressPage(result.congresses, CongressListFragment.this.hashCode()));
                }


            } else {

                // On failure the lists, page and flags stay as they were, so the same page can be
                // requested again.
                if (callbacks!=null) {

                    callbacks.onLoadFailed(result.error);

                }

            }

        }


    }


    /**
     * Carries one page of rows, their id-to-position map, the complete flag and any error from
     * doInBackground to publishResult.
     */
    public static class LoadResult {

        public boolean complete;

        public ArrayList<CongressesFragment.CongressItem> congresses;

        public HashMap<Integer, Integer> positionById;

        public Exception error;

    }


    public static class CancelCheck implements Cancellable {

        AsyncTask task;

        public CancelCheck(AsyncTask task) {
            this.task = task;
        }

        @Override
        public boolean isCancelled() {

            // With no task the check counts as cancelled, so a loader stops at once.
            return task!=null? task.isCancelled(): true;
        }
    }


    /**
     * Lets loaders poll for cancellation without depending on AsyncTask.
     */
    public interface Cancellable {

        boolean isCancelled();

    }

    /**
     * Implemented by the target fragment, which onAttach checks.
     */
    interface TaskCallbacks {

        void onLoadFinished();

        void onLoadFailed(Exception e);


        void onListEmpty();

    }



    /**
     * Copies fresh data from another instance's page into rows with the same ids; its own pages
     * are skipped by the hashCode tag.
     */
    @com.squareup.otto.Subscribe
    public void metadataUpdateEvent(CongressPage event) {


        // getTotal carries the sender's hashCode here, as set in publishResult.
        if (event.getTotal() != CongressListFragment.this.hashCode()) {

            ArrayList<CongressesFragment.CongressItem> list = event.getItems();


            if (positionById != null && congresses != null &&
                    !congresses.isEmpty() &&
                    list != null &&
                    !list.isEmpty()) {


                for (CongressesFragment.CongressItem item : list) {


                    Integer position = positionById.get(item.getCongressId());


                    if (position != null) {

                        congresses.get(position).update(item);

                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }


                    }


                }

            }



        }


    }



    /**
     * Needs request to be set by startLoading first. The stored-congresses list reloads on status
     * 3, so a newly stored congress appears in date order, and drops the row on status 4; the
     * server list only updates the matching row.
     */
    @com.squareup.otto.Subscribe
    public void statusUpdateEvent(CongressProgressEvent event) {


        if (request.isEnabled()) {

            if (event.getStatus() == 3) {

                startLoading(request, getContext());

            }

            if (event.getStatus() == 4) {

                removeCongress(event.getCongressId());

            }

        } else {

            updateStatus(event.getCongressId(), event);

        }


    }








}
