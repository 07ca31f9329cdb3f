/*
 * Shows a conference's speakers as a sorted, searchable list whose rows carry a photo or coloured
 * role badges. onCreateView starts loadTask on a new thread. loadTask reads the speakers from the
 * congress database under that congress's read lock, sorts them by name, stores them in
 * loadedSpeakers and allSpeakers, and posts message 1 to uiHandler. The handler copies the list
 * into displayedSpeakers, attaches SpeakerAdapter, restores the saved scroll row and swaps the
 * progress bar for the list. Submitting a search runs SpeakerFilter over allSpeakers, and
 * collapsing the search view reloads from the database. Tapping a row asks a FragmentHost activity
 * to show that person's details, and tapping an avatar opens a role legend.
 */
package pl.bramevex.myconf.agenda;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.common.QueryNormalizer;
import pl.bramevex.myconf.common.TimeUtils;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.speakers.Speaker;
import pl.bramevex.myconf.speakers.SpeakerProvider;

/**
 * Retained across configuration changes, so the adapter, speaker lists and scroll position survive
 * activity recreation, while views are rebuilt in onCreateView.
 */
public class SpeakersFragment extends CongressSimpleFragment {

    /**
     * Pixel sizes computed in onCreateView; borderSpacing is two border widths and widens the
     * badges that take a full row of the role grid.
     */
    private int avatarSize;
    private int borderWidth;
    private int borderSpacing;

    private ProgressBar	progressBar;
    private SpeakerAdapter adapter;
    private SpeakerFilter speakerFilter;

    /**
     * Read from the "detail_id" argument; passed to showFragment and to PersonDescriptionFragment
     * when a row is tapped.
     */
    private int detailId = 0;
    /**
     * First visible row to restore after loading; set to -1 once it has been applied, so later
     * reloads leave the scroll position alone.
     */
    private int listPosition;

    // Auto-refresh on activity resume
    public static boolean reloadOnResume = false;

    private SearchView searchView;

    /**
     * Creating the fragment through this method matters because onCreate reads the arguments
     * bundle without a null check.
     */
    public static SpeakersFragment newInstance(int detailId) {
        SpeakersFragment f = new SpeakersFragment();
        Bundle args = new Bundle();
        args.putInt("detail_id", detailId);
        f.setArguments(args);
        return f;
    }

    /**
     * Enables the search menu; retaining the instance keeps loaded data when the activity is
     * recreated.
     */
    public SpeakersFragment() {
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    private ListView speakersList;
    /**
     * The role legend now on screen, or null; each path that hides it also clears this field so it
     * is never hidden twice.
     */
    private Crouton legendPopup;
    private int roleTextSizeSmall, roleTextSizeMedium, roleTextSizeLarge;
    private int roleIconSize;
    private int roleColorS, roleColorA, roleColorC, roleColorD;
    private final int version = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application context is enough here, since it is only used to convert dp to pixels.
        Context ctx = getActivity().getApplicationContext();
        avatarSize = (int)TimeUtils.dpToPx(48, ctx);
        roleIconSize = (int)TimeUtils.dpToPx(24, ctx);

        // Rounding up keeps the border at least one pixel: at density 1.0, 0.5dp is 0.5px and
        // becomes 1; at density 3.0 it is 1.5px and becomes 2, which gives borderSpacing 4.
        borderWidth = (int) Math.ceil(TimeUtils.dpToPx(0.5f, ctx));
        borderSpacing = 2 * borderWidth;

        roleTextSizeSmall = (int)getResources().getDimension(R.dimen.peopleRolesSTextsize);
        roleTextSizeMedium = (int)getResources().getDimension(R.dimen.peopleRolesMTextsize);
        roleTextSizeLarge = (int)getResources().getDimension(R.dimen.peopleRolesLTextsize);

        View fragmentView = inflater.inflate(R.layout.agenda_speakers_view, container, false);
        speakersList = (ListView) fragmentView.findViewById(R.id.speakerslist);

        speakersList.setFastScrollEnabled(true);
        speakersList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The position is recorded only when scrolling stops, which avoids an update on
                // every fling frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    listPosition = view.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        speakersList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the list dismisses an open role legend.
                if (legendPopup != null) {
                    Crouton.hide(legendPopup);
                    legendPopup = null;
                }
                // Returning false lets the list still handle the touch, so scrolling and row
                // clicks keep working.
                return false;
            }
        });

        progressBar	= (ProgressBar) fragmentView.findViewById(R.id.speakers_progress_large);

        AnimationHelper.applyAnimation(speakersList, 1, 100);
        AnimationHelper.applyAnimation(progressBar, 2, 50);

        // A load starts each time the view is built; its result reaches the UI through uiHandler,
        // not from this thread.
        Thread thr = new Thread(loadTask);
        thr.start();

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Because the instance is retained, listPosition may already hold a value; a saved state,
        // when present, overrides it.
        if (savedInstanceState != null && savedInstanceState.containsKey("listPosition")) {
            listPosition = savedInstanceState.getInt("listPosition");
        }

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The adapter is created only once per retained instance, but it gets the new activity's
        // inflater on every attach, since getView inflates rows with it.
        if (adapter == null) {
            adapter = new SpeakerAdapter();
        }

        adapter.setInflater(activity.getLayoutInflater());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Bundle args = getArguments();
        // This fails if the fragment was built without arguments, so use newInstance.
        detailId = args.getInt("detail_id");

        Resources res = getResources();
        roleColorS = res.getColor(R.color.role_icon_bg_col1);
        roleColorA = res.getColor(R.color.role_icon_bg_col2);
        roleColorC = res.getColor(R.color.role_icon_bg_col3);
        roleColorD = res.getColor(R.color.role_icon_bg_col4);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is static, so it is shared by every instance; it is cleared after one reload is
        // started.
        if (reloadOnResume) {
            Thread thr = new Thread(loadTask);
            thr.start();
            reloadOnResume = false;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current row is saved only when the list view exists, so onActivityCreated finds no
        // key otherwise.
        if (speakersList != null) {
            listPosition = speakersList.getFirstVisiblePosition();
            outState.putInt("listPosition", listPosition);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Serializes loadTask runs started from onCreateView, onResume and search collapse, so they
     * never write the speaker lists at the same time.
     */
    private Object loadLock = new Object();

    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {

            synchronized(loadLock) {

                // With no activity attached, the task does nothing and sends no message, so the
                // list stays in its previous state.
                Context context = getActivity();
                if (context != null) {

                    Context ctx =  context.getApplicationContext();

                    // Holds the per-congress read lock for as long as the database is open; it is
                    // released only after closeDatabase.
                    ReentrantReadWriteLock.ReadLock l = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
                    l.lock();

                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(ctx, congress.getCongress().getName());
                    SQLiteDatabase db = databaseHelper.getDatabase();

                    // A null result skips sorting and leaves both lists null; the adapter then
                    // reports zero rows.
                    loadedSpeakers = SpeakerProvider.getSpeakers(ctx, db);

                    if (loadedSpeakers != null) {
                        Collections.sort(loadedSpeakers, new Speaker.NameComparator());
                    }

                    // allSpeakers refers to the same list as loadedSpeakers; SpeakerFilter
                    // searches it and returns it directly for an empty query.
                    allSpeakers = loadedSpeakers;

                    databaseHelper.closeDatabase();

                    l.unlock();

                    // Message code 1 is the only code the handler acts on.
                    Message m = uiHandler.obtainMessage();
                    m.what = 1;

                    uiHandler.sendMessage(m);
                }
            }

        }
    };

    /**
     * Created with no looper argument, so it is bound to the thread that constructs the fragment;
     * all view changes after a load happen there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            case 1:
                // The adapter works on a new list built by copySpeakers, not on loadedSpeakers
                // itself.
                displayedSpeakers = copySpeakers(loadedSpeakers);

                speakersList.setAdapter(adapter);

                if (speakersList != null && speakersList.getAdapter() != null) {

                    // The saved row is applied only if it exists in the new data. For example, a
                    // saved position of 40 with 30 rows is skipped and kept for a later load.
                    if (listPosition >= 0 && listPosition < speakersList.getAdapter().getCount()) {
                        speakersList.setSelection(listPosition);
                        listPosition = -1;
                    }
                };

                adapter.notifyDataSetChanged();

			    // The click listener is attached only once data is present, so a tap always
			    // indexes a filled displayedSpeakers.
			    speakersList.setOnItemClickListener(itemClickListener);

                progressBar.setVisibility(View.GONE);
                speakersList.setVisibility(View.VISIBLE);
                break;
            }
        }
    };

    // Speaker colection backup while filtering
    private ArrayList<Speaker>	loadedSpeakers;
    private ArrayList<Speaker>	displayedSpeakers;
    private ArrayList<Speaker>  allSpeakers;

    /**
     * Returns null for null input; otherwise returns a new list, in the same order, with one new
     * Speaker built from each element.
     */
    private static ArrayList<Speaker> copySpeakers(ArrayList<Speaker> in) {

        ArrayList<Speaker> out = null;

        if (in != null) {
            out = new ArrayList<Speaker>(in.size());

            for (Speaker inSpeaker : in) {
                out.add(new Speaker(inSpeaker));
            }
        }

        return out;
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // The position indexes displayedSpeakers, so after a search it picks from the filtered
            // results.
            int person_id = adapter.getSpeakerId(position);

            Activity parent_activity = getActivity();
            FragmentHost parent_host = null;

            // Clicks do nothing unless the hosting activity implements FragmentHost.
            if (parent_activity instanceof FragmentHost) {
                parent_host = (FragmentHost)parent_activity;

                parent_host.showFragment(detailId, PersonDescriptionFragment.newInstance(person_id, detailId), 0, null);
            }

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Search is offered only above API level 7 (ECLAIR_MR1); on older devices no menu items are
     * added here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        FragmentActivity ac = this.getActivity();
        if(ac instanceof SpeakersSherlockFragmentActivity) {
            Log.e("onCreateOptionsMenu", ""+ac.getSupportFragmentManager().getBackStackEntryCount());
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            inflater.inflate(R.menu.filter_speakers_fragment, menu);

            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_filter_people));
            searchView.setQueryHint(getActivity().getString(R.string.filter_hint));

            // Filtering runs only on submit; each text change is consumed without effect.
            SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String arg0) {
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {

                    // The length is checked before trimming. "Ko" shows a hint toast, but "ab "
                    // has three characters and is filtered as "ab".
                    if (query != null && query.length() >= 3) {
                        adapter.getFilter().filter(query.trim());
                    } else if (query != null && query.length() < 3) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
            };

            MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_filter_people), new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search view reloads from the database; this replaces the
                    // filtered list with the full sorted list.
                    Thread thr = new Thread(loadTask);
                    thr.start();

                    return true;
                }
            });

            searchView.setOnQueryTextListener(queryListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Speakers adapter
     */
    private class SpeakerAdapter extends BaseAdapter implements Filterable {


        /**
         * Set from onAttach; getView needs it before the first row is built.
         */
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return displayedSpeakers != null ? displayedSpeakers.size() : 0;
        }

        /**
         * Both return the position, not the speaker; use getSpeakerId and the other accessors to
         * read data.
         */
        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * These accessors index displayedSpeakers, so they follow the current filter and throw for
         * a position outside it.
         */
        public int getSpeakerId(int pos) {
            return displayedSpeakers.get(pos).getId();
        }

        public String getFirstName(int pos) {
            return displayedSpeakers.get(pos).getFirstName();
        }

        public String getLastName(int pos) {
            return displayedSpeakers.get(pos).getLastName();
        }

        public String getPhotoUrl(int pos) {
            return displayedSpeakers.get(pos).getPhotoLocation();
        }

        /**
         * Returns the row view for the given position, inflating a new one when no view is recycled,
         * and binds the speaker's data to it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Rows use the view-holder pattern: child views are looked up once and cached in the
            // row's tag for reuse by recycled rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.speakers_element_list, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.nameText = (TextView) convertView.findViewById(R.id.speaker_name);
                viewHolder.extraText = (TextView) convertView.findViewById(R.id.person_extra);
                viewHolder.photoImage = (ImageView) convertView.findViewById(R.id.speaker_list_icon);
                viewHolder.photoSwitcher = (ViewSwitcher) convertView.findViewById(R.id.speaker_list_icon_container);
                viewHolder.rolesGrid = (GridLayout) convertView.findViewById(R.id.speaker_list_icon_gridview);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                Speaker current = displayedSpeakers.get(position);

                viewHolder.nameText.setText(current.getFirstName() + " " + current.getLastName());
                // A null drawable means no photo is available, so a placeholder icon is shown and
                // bindRoles shows the role badges.
                Drawable speakerPhoto = ImageLoader.loadDrawable(current.getPhotoLocation(), getActivity());

                if (speakerPhoto != null) {
                    viewHolder.photoImage.setImageDrawable(speakerPhoto);
                } else {
                    viewHolder.photoImage.setImageResource(R.drawable.person_no_image_icon);
                }

                // Clearing the text matters for recycled rows, which would otherwise keep the
                // previous speaker's phone number.
                if (current.getPhone() != null && current.getPhone().length() > 0) {
                    viewHolder.extraText.setText(current.getPhone());
                } else {
                    viewHolder.extraText.setText("");
                }

                // The click handler reads its speaker from this tag, so it always acts on the
                // speaker last bound to the row.
                viewHolder.photoSwitcher.setTag(current);
                viewHolder.photoSwitcher.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Only one legend is shown at a time; an open one is hidden before a new
                        // one is built.
                        if (legendPopup != null) {
                            Crouton.hide(legendPopup);
                            legendPopup = null;
                        }

                        Speaker current = (Speaker) view.getTag();
                        View legend = null;

                        if (current.getRoles() != null) {
                            try {
                                legend = createRolesLegend(current);

                                Crouton popup = Crouton.make(getActivity(), legend);
                                legendPopup = popup;

                                // With infinite duration the legend stays until the list is
                                // touched, its close button is tapped or another avatar is tapped.
                                popup.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build());
                                popup.show();
                            } catch (Exception e) {
                            }
                        }
                    }
                });

                bindRoles(viewHolder.photoSwitcher, viewHolder.rolesGrid, current, speakerPhoto);
            } catch (Exception e) {
            }

            return convertView;
        }

        /**
         * Maps a role's first letter to a colour: S, A, C and D each have a colour, and any other
         * letter, including an empty string, falls back to the S colour.
         */
        private int pickRoleColor(Context context, String role) {

            int color = 0;

            switch (role) {
                case "S":
                    color = ContextCompat.getColor(context, R.color.role_icon_bg_col1);
                    break;

                case "A":
                    color = ContextCompat.getColor(context, R.color.role_icon_bg_col2);
                    break;

                case "C":
                    color = ContextCompat.getColor(context, R.color.role_icon_bg_col3);
                    break;

                case "D":
                    color = ContextCompat.getColor(context, R.color.role_icon_bg_col4);
                    break;

                default:
                    color = ContextCompat.getColor(context, R.color.role_icon_bg_col1);
            }

            return color;

        }

        /**
         * Builds a legend with one square badge per role, showing the capitalised first letter,
         * followed by a label with the rest of the string. For example, "Cabc" gives a badge "C"
         * in the third colour and the label "abc".
         */
        private View createRolesLegend(Speaker current) throws RolesNotFoundException {

            if (current == null || current.getRoles() == null || current.getRoles().size() <= 0) {
                throw new RolesNotFoundException("There is no roles related with the contactinfo id: " + current.getId());
            }

            LayoutInflater inflater = getLayoutInflater(null);

            View legendCrouton = inflater.inflate(R.layout.roles_legend_crouton, null);
            ImageView closeBtn = (ImageView)legendCrouton.findViewById(R.id.close_iv);
            LinearLayout container = (LinearLayout)legendCrouton.findViewById(R.id.roles_container_ll);

            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (legendPopup != null) {
                        Crouton.hide(legendPopup);
                        legendPopup = null;
                    }
                }
            });

            // The array is sized to the role count, so toArray fills it in place.
            String[] rolesArr = new String[current.getRoles().size()];

            try {
                rolesArr = current.getRoles().toArray(rolesArr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Badges are squares of roleIconSize with a one-eighth gap, and labels have a
            // one-third gap. At 3x density roleIconSize is 72px, so the gaps are 9px and 24px.
            LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(roleIconSize, roleIconSize);
            lp.setMargins(0, 0, roleIconSize / 8, 0);

            LinearLayout.LayoutParams lp2 =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, roleIconSize);
            lp2.setMargins(0, 0, roleIconSize / 3, 0);

            Context ctx = getActivity().getApplicationContext();

            for(int i = 0; i < rolesArr.length; i++) {

                // An empty role string gives an empty badge and label in the default colour.
                String txt = rolesArr[i].length() > 0 ? rolesArr[i].substring(1) : "";
                String color = (rolesArr[i].length() > 0 ? rolesArr[i].substring(0, 1) : "").toUpperCase();

                int col = pickRoleColor(getActivity(), color);

                RobotoLightTextView tv = new RobotoLightTextView(ctx);

                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.WHITE);
                tv.setText((rolesArr[i].length() > 0 ? rolesArr[i].substring(0, 1) : "").toUpperCase());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeSmall);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setLayoutParams(lp);
                tv.setBackgroundColor(col);

                container.addView(tv);

                RobotoLightTextView tvDesc = new RobotoLightTextView(ctx);

                tvDesc.setGravity(Gravity.CENTER);
                tvDesc.setTextColor(Color.WHITE);
                tvDesc.setText(txt);
                tvDesc.setBackgroundColor(0x00FFFFFF);
                tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeSmall);
                tvDesc.setTypeface(null, Typeface.BOLD);
                tvDesc.setLayoutParams(lp2);

                container.addView(tvDesc);
            }

            return legendCrouton;
        }

        // Bind person's roles - if there is no photo, show roles instead
        private void bindRoles(ViewSwitcher vs, GridLayout gl, Speaker current, Drawable speakerPhoto) {

            // First we must check which view already being displayed
            if (vs.getCurrentView() instanceof ImageView) {
                // Moves the switcher off its ImageView child first, so the single showNext below
                // always starts from the same child; that flip shows the image, either the photo
                // or the placeholder.
                vs.showNext();
            }
            // If there is speaker photo - we don't need to show roles here
            if (speakerPhoto != null) {
                vs.showNext();
            } else {
                // Recycled rows still hold the previous speaker's badges, so they are cleared
                // before new ones are added.
                gl.removeAllViews();

                // Check if speaker have't any roles
                if (current.getRoles() == null || current.getRoles().size() <= 0) {
                    vs.showNext();
                } else {

                    FragmentActivity activity = getActivity();
                    if (activity != null) {

                        String[] rolesArr = new String[current.getRoles().size()];

                        try {
                            rolesArr = current.getRoles().toArray(rolesArr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Draws at most four badges, and their size depends on the role count. One
                        // role gives a single tall, wide badge with large text. Two roles give two
                        // tall badges with medium text. Three roles give two small squares with
                        // the third spanning two columns. Four or more give four squares, and the
                        // fourth shows "..." when there are more.
                        for(int i = 0; i < rolesArr.length && i < 4; i++) {

                            RobotoLightTextView tv = new RobotoLightTextView(activity);
                            GridLayout.LayoutParams lp =  new GridLayout.LayoutParams();

                            tv.setGravity(Gravity.CENTER);
                            tv.setTextColor(Color.WHITE);
                            tv.setText(rolesArr[i].length() > 0 ? rolesArr[i].substring(0, 1) : "");
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeSmall);

                            // The spanning badge's width of avatarSize plus borderSpacing, plus
                            // its own margins, equals two squares with theirs. At 3x density that
                            // is 148+4 = 152px, against (72+4)×2 = 152px.
                            lp.setMargins(borderWidth, borderWidth, borderWidth, borderWidth);
                            tv.setHeight(roleIconSize);
                            tv.setWidth(roleIconSize);

                            String color = (rolesArr[i].length() > 0 ? rolesArr[i].substring(0, 1) : "").toUpperCase();
                            int col = pickRoleColor(getActivity(), color);

                            switch (i) {

                                case 0:
                                    tv.setBackgroundColor(col);

                                    if (rolesArr.length < 3) {
                                        tv.setHeight(avatarSize);
                                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeMedium);
                                    }

                                    if (rolesArr.length < 2) {
                                        tv.setWidth(avatarSize + borderSpacing);
                                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeLarge);
                                    }

                                    break;

                                case 1:
                                    tv.setBackgroundColor(col);

                                    if (rolesArr.length < 3) {
                                        tv.setHeight(avatarSize);
                                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeMedium);
                                    }

                                    break;

                                case 2:
                                    tv.setBackgroundColor(col);

                                    if (rolesArr.length < 4) {
                                        tv.setWidth(avatarSize + borderSpacing);
                                        lp.columnSpec = GridLayout.spec(0, 2);
                                    }
                                    break;

                                case 3:
                                    tv.setBackgroundColor(col);

                                    if (rolesArr.length > 4) {
                                        tv.setText("...");
                                    }
                                    break;

                                default:

                                    break;
                            }

                            tv.setLayoutParams(lp);

                            gl.addView(tv);
                        }
                    }
                }
            }
        }

        public void setInflater(LayoutInflater inflater_new) {
            inflater = inflater_new;
        }

        /**
         * Created lazily and stored in a fragment field, so every call returns the same filter.
         */
        @Override
        public Filter getFilter() {
            if (speakerFilter == null)
                speakerFilter = new SpeakerFilter();

            return speakerFilter;
        }

        /**
         * Cached child views of one row, kept as the row view's tag.
         */
        class ViewHolder {
            TextView nameText;
            TextView extraText;
            ImageView photoImage;
            ViewSwitcher photoSwitcher;
            GridLayout rolesGrid;
        }
    }

    /**
     * Following android.widget.Filter, performFiltering runs on a worker thread and publishResults
     * runs on the UI thread.
     */
    class SpeakerFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // No constraint - restore copy
            if (constraint == null || constraint.length() == 0) {
                // An empty query returns the allSpeakers list itself, not a copy.
                results.values = allSpeakers;
                results.count = allSpeakers.size();
            } else {
                ArrayList<Speaker> foundPersons = new ArrayList<Speaker>();

                // Both the query and each name are lowercased and normalized the same way before
                // comparing.
                String prefix = constraint.toString().toLowerCase();

                prefix = QueryNormalizer.normalize(prefix);

                for (int i = 0; i < allSpeakers.size(); i++) {

                    // Last name and first name are joined with no separator, so a match can cross
                    // the join. For "Anna Nowak" the text is "nowakanna", which contains "kann".
                    String nameCompose = (allSpeakers.get(i).getLastName()+allSpeakers.get(i).getFirstName()).toLowerCase();

                    nameCompose = QueryNormalizer.normalize(nameCompose);

                    if(nameCompose.contains(prefix)){
                        foundPersons.add(new Speaker(allSpeakers.get(i)));
                    }
                }

                results.values = foundPersons;
                results.count = foundPersons.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // loadedSpeakers is also set to the result, so it holds the filtered list until the
            // next load replaces it.
            displayedSpeakers = (ArrayList<Speaker>) results.values;
            loadedSpeakers = (ArrayList<Speaker>) results.values;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Thrown by createRolesLegend for a speaker without roles; the avatar click handler catches
     * it, and no legend is shown.
     */
    public static class RolesNotFoundException extends Exception {
        public RolesNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }
}
