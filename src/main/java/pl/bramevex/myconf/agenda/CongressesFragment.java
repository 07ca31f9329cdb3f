/*
 * Shows a filterable list of congresses and keeps it in step with a headless CongressListFragment,
 * which owns the congress list and the loading flags. At view setup the fragment finds or adds
 * that loader by a tag built from containerType. It builds one filter button per option and
 * chooses a layout manager. It then starts or resumes a load and switches between progress bar,
 * list and message as the loader reports back through TaskCallbacks. CongressAdapter reads the
 * loader's congresses directly, CongressItem precomputes date text, and CongressMenu turns a row's
 * status into popup actions that call back into the loader. Refresh requests also arrive as Otto
 * bus events while the view exists.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.CongressesSeeAll;
import pl.bramevex.myconf.dialogs.CongressInfoDialog;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.events.CongressesRefreshEvent;
import pl.bramevex.myconf.congresslist.ParcelableOption;
import pl.bramevex.myconf.congresslist.CongressViewHolder;

/**
 * Implements TaskCallbacks so the loader can report results, and requires the host context to
 * implement CongressesCallbacks, which onAttach enforces.
 */
public class CongressesFragment extends Fragment implements CongressListFragment.TaskCallbacks {
    /**
     * Prefix of the loader fragment's tag, so fragments with different container types get
     * separate loaders; also passed to the host callbacks.
     */
    private String containerType;
    /**
     * Filter options from the arguments; index i here matches child i of filtersLayout and the
     * value of currentFilter.
     */
    private ParcelableOption[] filters;
    private HorizontalScrollView filtersScroll;
    private LinearLayout filtersLayout;
    //congresses view
    private ContentLoadingProgressBar progressBar;
    private TextView hintText;
    private Button seeAllButton;
    private RecyclerView congressList;
    private CongressListFragment loaderFragment;
    private CongressesCallbacks callbacks;
    private CongressAdapter adapter;
    /**
     * Column count, used only when createLayoutManager falls back to a grid.
     */
    private int spanCount = 2;
    /**
     * How near the end a scroll must reach to ask for more; with 1 and 10 items, it fires once
     * position 9 is the last visible.
     */
    private int visibleThreshold = 1;
    private com.squareup.otto.Bus bus = BusProvider.getInstance();
    /**
     * Index into filters and into filtersLayout's children; saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private int currentFilter = 0;
    /**
     * Also read by CongressAdapter through getLayoutType: 2 picks the list item layouts, any other
     * value the rect layouts.
     */
    private int layoutType = 1;
    /**
     * The default 4 hits the default branch in onActivityCreated, so the whole header is shown.
     */
    private int hideHeader = 4;
    /**
     * Appended to containerType to form the loader fragment's tag.
     */
    private final static String TASK_FRAGMENT = "_task_fragment";
    private final static String TYPE_SAVED = "container_view_type";
    private final static String FILTERS_SAVED = "filters";
    private final static String CURR_LAYOUT = "curr_layout";
    private final static String CURR_FILTER = "curr_filter";
    private final static String LAYOUT_TYPE = "layout_type";
    private final static String HIDE_HEADER = "hide_header";
    /**
     * Tag for the info dialog that CongressMenu shows through the loader's activity.
     */
    private final static String INFO_DIALOG_TAG = "info_dialog_fragment";

    public CongressesFragment() {
    }

    private int getLayoutType(){
        return layoutType;
    }

    /**
     * Arguments survive recreation, so onCreate reads the values back from there; filters must not
     * be null, because onCreate reads its length.
     */
    public static CongressesFragment newInstance(String containerType, ParcelableOption[] filters) {
        CongressesFragment fragment = new CongressesFragment();
        Bundle args = new Bundle();
        args.putString(CongressesFragment.TYPE_SAVED, containerType);
        args.putParcelableArray(CongressesFragment.FILTERS_SAVED, filters);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds on newInstance and adds two ints; onCreate checks for them with containsKey, so
     * fragments made by newInstance keep the field defaults.
     */
    public static CongressesFragment newInstanceWithOptions(String containerType, ParcelableOption[] filters, int layoutType, int hideHeader) {
        CongressesFragment fragment = CongressesFragment.newInstance(containerType, filters);
        Bundle args = fragment.getArguments();
        args.putInt(CongressesFragment.LAYOUT_TYPE, layoutType);
        args.putInt(CongressesFragment.HIDE_HEADER, hideHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read before the arguments, so a LAYOUT_TYPE argument replaces a restored
        // layout type.
        if (savedInstanceState != null) {
            currentFilter = savedInstanceState.getInt(CURR_FILTER);
            layoutType = savedInstanceState.getInt(CURR_LAYOUT);
        }
        if (getArguments() != null) {
            containerType = getArguments().getString(TYPE_SAVED);
            Parcelable[] temp = getArguments().getParcelableArray(FILTERS_SAVED);
            // getParcelableArray returns Parcelable[], and a direct array cast throws
            // ClassCastException when the runtime array type is Parcelable[]; copyOf with a target
            // class builds a real ParcelableOption[].
            filters = Arrays.copyOf(temp, temp.length, ParcelableOption[].class);

            if (getArguments().containsKey(LAYOUT_TYPE)){
                layoutType = getArguments().getInt(LAYOUT_TYPE);
            }

            if (getArguments().containsKey(HIDE_HEADER)){
                hideHeader = getArguments().getInt(HIDE_HEADER);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_congresses, container, false);
        //actions
        seeAllButton = (Button)view.findViewById(R.id.see_all_button);
        //filters
        filtersScroll = (HorizontalScrollView) view.findViewById(R.id.congresses_filters_hsv);
        filtersLayout = (LinearLayout)view.findViewById(R.id.congresses_filters);
        //congresses view
        progressBar = (ContentLoadingProgressBar)view.findViewById(R.id.congresses_loading_progressbar);
        hintText = (TextView)view.findViewById(R.id.congresses_hint_text);

        congressList = (RecyclerView) view.findViewById(R.id.congresses_recyclerview);
        // Stops the RecyclerView from taking part in nested scrolling with its scrolling parent.
        congressList.setNestedScrollingEnabled(false);
        // Registration is paired with unregister in onDestroyView, so refreshFragment, which
        // touches the views, only runs while they exist.
        bus.register(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 1 hides the whole header, 2 hides the filters, 3 hides the see-all button
        switch (hideHeader){
            case 1:
                seeAllButton.setVisibility(View.GONE);
                filtersScroll.setVisibility(View.GONE);
                break;
            case 2:
                filtersScroll.setVisibility(View.GONE);
                break;
            case 3:
                seeAllButton.setVisibility(View.GONE);
                addFilterButtons(filters, filtersLayout);
                break;
            // Any other value, including the default 4, keeps both the button and the filters.
            default:
                addFilterButtons(filters, filtersLayout);
                break;
        }

        // Looking up by tag first reuses a loader that is already in the manager, with its loaded
        // data and flags, for example after the activity is recreated.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        loaderFragment = (CongressListFragment) fm.findFragmentByTag(containerType + TASK_FRAGMENT);
        if (loaderFragment == null) {
            loaderFragment = new CongressListFragment();
            loaderFragment.setTargetFragment(this, 0);
            // The loader has no container and no view; commitAllowingStateLoss lets the add go
            // through even after state was saved, at the risk that the transaction is lost on
            // restore.
            fm.beginTransaction().add(loaderFragment, containerType + TASK_FRAGMENT).commitAllowingStateLoss();
        }
        // The adapter and the loader refer to each other; onDestroyView clears the loader's
        // reference so it no longer holds the adapter, and through it this fragment.
        adapter = new CongressAdapter(loaderFragment, this);
        loaderFragment.setAdapter(adapter);
        congressList.setAdapter(adapter);
        congressList.setLayoutManager(createLayoutManager(getContext()));
        congressList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Gated on the loader's hasMore and loading flags, so scrolling while a load is
                // running asks for nothing.
                if (!loaderFragment.hasMore && !loaderFragment.loading) {
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                    // Stays 0 for layout managers that are not linear or grid.
                    int lastPosition = 0;
                    if (lm instanceof LinearLayoutManager){
                        lastPosition = ((LinearLayoutManager)lm).findLastVisibleItemPosition();
                    }else if (lm instanceof GridLayoutManager){
                        lastPosition = ((GridLayoutManager)lm).findLastVisibleItemPosition();
                    }

                    // For example, with 12 rows and a threshold of 1, the call happens once
                    // lastPosition reaches 11.
                    if (lm.getItemCount() - visibleThreshold <= lastPosition) {
                        loaderFragment.loadMore(getContext());
                    }
                }
            }
        });

        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CongressesSeeAll.class);
                // Hands the full filter array to the see-all activity under the same key used in
                // the arguments.
                intent.putExtra(FILTERS_SAVED, filters);
                startActivity(intent);
            }
        });

        // The loaded flag tells a first show apart from reattaching to a loader that already has
        // data; isLoading avoids a second load when one is already running; filters must be
        // non-empty for the index.
        if (!loaderFragment.loaded) {
            showLoading();
            if (!loaderFragment.isLoading()) {
                loaderFragment.startLoading(filters[currentFilter], getContext());
            }
        }else{
            showList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the filter index and the layout type are kept; the list itself lives in the loader
        // fragment.
        outState.putInt(CURR_FILTER, currentFilter);
        outState.putInt(CURR_LAYOUT, layoutType);
    }

    /**
     * Called when a load yields no items, while notifyClosed runs when items arrive; the null
     * check covers the time after onDetach clears callbacks.
     */
    private void notifyOpened(){
        if (callbacks != null){
            callbacks.onContainerOpened(containerType);
        }
    }

    private void notifyClosed(){
        if (callbacks != null){
            callbacks.onContainerClosed(containerType);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement CongressesCallbacks fails at attach time, with its
            // toString in the rethrown message.
            callbacks = (CongressesCallbacks)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter from the loader, since the adapter belongs to views that are being
        // destroyed.
        loaderFragment.setAdapter(null);
        bus.unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Adds one button per filter in array order; click handling maps a child's index in target
     * back to a filter index, so target must hold only these buttons.
     */
    private void addFilterButtons(ParcelableOption[] filters, LinearLayout target){
        Button curr;
        for (int i = 0; i < filters.length; i++){
            ParcelableOption fil = filters[i];
            // The borderless button style attribute is used from API 11 on; older devices get a
            // plain Button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                curr = new Button(getActivity(), null, android.R.attr.borderlessButtonStyle);
            }else{
                curr = new Button(getActivity());
            }
            curr.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            // API 23 brought the setTextAppearance and theme-aware getColorStateList forms; older
            // devices use the context-taking and one-argument forms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                curr.setTextAppearance(android.R.style.TextAppearance_Small);
                curr.setTextColor(getResources().getColorStateList(R.color.congresses_filters_text_color, null));
            }else{
                curr.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
                curr.setTextColor(getResources().getColorStateList(R.color.congresses_filters_text_color));
            }
            curr.setText(fil.getName());
            // Removes the text transformation so filter names are shown as given and not altered,
            // for example uppercased by the button style.
            curr.setTransformationMethod(null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            curr.setLayoutParams(params);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The activated state marks the currently selected filter; it exists only from API
                // 11, hence the guard.
                if (i == currentFilter) {
                    curr.setActivated(true);
                } else {
                    curr.setActivated(false);
                }
            }
            curr.setOnClickListener(filterClickListener);
            target.addView(curr);
        }
    }

    private void showLoading(){
        hintText.setVisibility(View.GONE);
        congressList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * After a failed load, any earlier items stay visible; the message is shown only when the
     * loader holds no items.
     */
    private void showListOrMessage(String msg){
        if (loaderFragment.congresses != null && loaderFragment.congresses.size() > 0){
            showList();
        }else{
            showMessage(msg);
        }
    }

    private void showMessage(String msg) {
        hintText.setText(msg);
        progressBar.setVisibility(View.GONE);
        congressList.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
    }

    private void showList() {
        hintText.setVisibility(View.GONE);
        congressList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    // 1 is a horizontal list, 2 a vertical list, anything else a grid
    private RecyclerView.LayoutManager createLayoutManager(Context context){
        RecyclerView.LayoutManager layoutManager;
        switch(layoutType){
            case 1:
                layoutManager = new LinearLayoutManager(context);
                ((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
                break;
            case 2:
                layoutManager = new LinearLayoutManager(context);
                ((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
                break;
            default:
                layoutManager = new GridLayoutManager(context, spanCount);
                break;
        }
        return layoutManager;
    }

    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click on the already selected filter does nothing; the index comes from the
            // button's position among filtersLayout's children.
            if (currentFilter != filtersLayout.indexOfChild(v)) {
                Button filter = (Button) v;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    filter.setActivated(true);
                    // Must run before currentFilter is overwritten, because the old index is what
                    // finds the previously active button.
                    filtersLayout.getChildAt(currentFilter).setActivated(false);
                }
                currentFilter = filtersLayout.indexOfChild(filter);
                loadFilterAt(currentFilter);
            }
        }
    };

    /**
     * Always shows the progress bar first; the loader later answers through onLoadFinished,
     * onLoadFailed or onListEmpty.
     */
    private void loadFilterAt(int position){
        showLoading();
        loaderFragment.startLoading(filters[position], getContext());
    }

    /**
     * Loads an arbitrary filter without touching currentFilter or the button states, so a later
     * refresh event reloads filters[currentFilter] again.
     */
    public void loadFilter(ParcelableOption filter){
        showLoading();
        loaderFragment.startLoading(filter, getContext());
    }

    @Override
    public void onLoadFinished() {
        // A non-empty result refreshes the adapter and reports the container closed; an empty
        // result shows the no-items text and reports it opened.
        if (loaderFragment.getItems() != null && !loaderFragment.getItems().isEmpty()) {
            adapter.notifyDataSetChanged();
            showList();
            notifyClosed();
        }else{
            // The context can be null when the loader reports after this fragment has been
            // detached, so the view update is skipped then.
            if (getContext() != null) {
                showMessage(getContext().getString(R.string.congresses_no_items));
                notifyOpened();
            }
        }
    }

    @Override
    public void onLoadFailed(Exception e) {
        if (getContext() != null) {
            showListOrMessage(getContext().getString(R.string.congresses_problem_text));
        }
    }

    @Override
    public void onListEmpty() {
        if (getContext() != null) {
            showMessage(getContext().getString(R.string.congresses_no_items));
            notifyOpened();
        }
    }

    @com.squareup.otto.Subscribe
    public void refreshFragment(CongressesRefreshEvent event){
        showLoading();
        loaderFragment.startLoading(filters[currentFilter], getContext());
    }

    /**
     * Rows 0 to size-1 are congresses from the loader's list; position size is a progress row
     * whenever getItemCount includes it.
     */
    public static class CongressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private CongressListFragment loaderFragment;
        private CongressesFragment fragment;
        /**
         * These are constant variables, which is what lets them serve as case labels in the
         * switches below.
         */
        private final int itemViewType = 0, progressViewType = 1;
        /**
         * One shared set of options: the same placeholder for loading, empty URI and failure, a
         * reset before loading so a recycled row does not show the old logo, and memory plus disk
         * caching.
         */
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .displayer(new SimpleBitmapDisplayer())
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.grey_c4me_placeholder)
                .showImageForEmptyUri(R.drawable.grey_c4me_placeholder)
                .showImageOnFail(R.drawable.grey_c4me_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        /**
         * Holds the progress row's view; it needs no binding.
         */
        public static class ProgressViewHolder extends RecyclerView.ViewHolder{
            public ProgressViewHolder(View itemView) {
                super(itemView);
            }
        }

        public CongressAdapter(CongressListFragment loaderFragment, CongressesFragment fragment){
            this.loaderFragment = loaderFragment;
            this.fragment = fragment;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Layout type 2 pairs with the vertical list manager in createLayoutManager; every
            // other type uses the rect layouts.
            switch(viewType){
                case itemViewType:
                    View view;
                    if (fragment.getLayoutType() == 2){
                        view = inflater.inflate(R.layout.congress_list_item, parent, false);
                    }else{
                        view = inflater.inflate(R.layout.congress_rect_item, parent, false);
                    }
                    vh = new CongressViewHolder(view);

                    break;
                case progressViewType:
                // Unknown view types fall through to the progress layout.
                default:
                    if (fragment.getLayoutType() == 2){
                        view = inflater.inflate(R.layout.congress_list_progress, parent, false);
                    }else{
                        view = inflater.inflate(R.layout.congress_rect_progress, parent, false);
                    }
                    vh = new ProgressViewHolder(view);

            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Progress rows are left as inflated.
            switch (holder.getItemViewType()) {
                case itemViewType:
                    bindItem((CongressViewHolder) holder, position);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Zero when there is no loader or list; otherwise the congress count plus one extra
            // row when hasMore is false, so 5 congresses and hasMore false give 6 rows.
            return loaderFragment == null || loaderFragment.congresses == null ? 0 :
                    loaderFragment.congresses.size() + (loaderFragment.hasMore ? 0 : 1 );
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = itemViewType;
            // Only the position right after the last congress becomes the progress row.
            if (position == loaderFragment.congresses.size()){
                viewType = progressViewType;
            }
            return viewType;
        }

        private void bindItem(final CongressViewHolder holder, int position){
            final CongressItem item = loaderFragment.congresses.get(position);
            Congress congress = item.getCongress();
            // The click handler reads the item from the tag at click time, so it always gets the
            // item last bound to this recycled view.
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CongressItem item = (CongressItem) v.getTag();
                    loaderFragment.openCongress(item.getCongressId(), v.getContext());
                }
            });
            holder.getNameLabel().setText(congress.getLongName());
            holder.getDateLabel().setText(item.getDateText());
            holder.getPlaceLabel().setText(congress.getPlace());

            // An icon counts as missing when null, empty or the literal text "null"; then the
            // placeholder is set directly, with no image loader call.
            if (congress.getIcon() != null && !congress.getIcon().isEmpty() && !"null".equals(congress.getIcon())){
                ImageLoader.getInstance().displayImage(congress.getIcon(), holder.getLogoImage(), imageOptions);
            }else{
                holder.getLogoImage().setImageResource(R.drawable.grey_c4me_placeholder);
            }

            // CongressMenu's constructor reads its item from this tag, so the tag must be set
            // before any click.
            holder.getMoreButton().setTag(item);
            holder.getMoreButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageButton moreButton = (ImageButton)v;
                    new CongressMenu(moreButton, loaderFragment).showMenu();
                }
            });

            // Statuses 3 and 4 show the offline pin icon, 2 shows progress and 1 hides the
            // switcher; showNext runs only when the wanted child is the next one, so a switcher
            // already showing it stays put.
            switch(item.getStatus()){
                case 1:
                    holder.getStatusSwitcher().setVisibility(View.GONE);
                    break;
                case 2:
                    holder.getProgressBar().setProgress(item.getProgress());
                    holder.getStatusSwitcher().setVisibility(View.VISIBLE);
                    if (holder.getStatusSwitcher().getNextView().getId() == R.id.congress_status_progressBar) {
                        holder.getStatusSwitcher().showNext();
                    }
                    break;
                case 3:
                    holder.getStatusSwitcher().setVisibility(View.VISIBLE);
                    holder.getStatusIcon().setImageResource(R.drawable.ic_offline_pin_black_24px);
                    if (holder.getStatusSwitcher().getNextView().getId() == R.id.status_icon) {
                        holder.getStatusSwitcher().showNext();
                    }
                    break;
                case 4:
                    holder.getStatusSwitcher().setVisibility(View.VISIBLE);
                    holder.getStatusIcon().setImageResource(R.drawable.ic_offline_pin_black_24px);
                    if (holder.getStatusSwitcher().getNextView().getId() == R.id.status_icon) {
                        holder.getStatusSwitcher().showNext();
                    }
                    break;
            }
        }
    }

    /**
     * Wraps a Congress with a status code (the same codes used by the row binding and the popup
     * menu), a progress value and date text computed once.
     */
    public static class CongressItem{
        /**
         * Static and shared by all items; month names follow the device's default locale.
         */
        private static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy MMM d", Locale.getDefault());
        private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
        private static final SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());

        Congress congress;
        String dateText;
        int status;
        int progress;

        public CongressItem(Congress congress, int status){
            this.congress = congress;
            this.status = status;
            // Each new item sets the shared formatters to this zone, so all date texts are
            // rendered in it whatever the device's zone.
            TimeZone tz = TimeZone.getTimeZone("Europe/Warsaw");
            fullDateFormat.setTimeZone(tz);
            monthDayFormat.setTimeZone(tz);
            dayFormat.setTimeZone(tz);
            this.dateText = formatDateRange(congress);
        }

        /**
         * Replaces the congress with a copy of the other item's and recomputes the date text;
         * status and progress stay as they were.
         */
        public void update(CongressItem item){
            this.congress = Congress.copy(item.getCongress());
            this.dateText = formatDateRange(this.congress);
        }

        public Congress getCongress(){
            return congress;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public String getDateText() {
            return dateText;
        }

        public int getCongressId(){
            return congress.getId();
        }

        /**
         * Same month gives "MMM d - d", different months give "MMM d - MMM d", and a start outside
         * the current year adds the year to the start only; months are compared by month field
         * alone, so two dates in the same month of different years count as the same month.
         */
        private String formatDateRange(Congress congress){
            Date startDate = congress.getStartDate();
            Date endDate = congress.getEndDate();
            SimpleDateFormat format = monthDayFormat;
            if (!isCurrentYear(startDate)){
                format = fullDateFormat;
            }
            String dateFormat;
            if (getMonth(startDate) != getMonth(endDate)){
                dateFormat = format.format(startDate) + " - " + monthDayFormat.format(endDate);
            }else{
                dateFormat = format.format(startDate) + " - " + dayFormat.format(endDate);
            }
            return dateFormat;
        }

        private int getMonth(Date date){
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.MONTH);
        }

        /**
         * Compared with the year at call time; the text is built once per construction or update,
         * so it does not change when the year turns.
         */
        private boolean isCurrentYear(Date date){
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        }
    }

    /**
     * Built for each click on a row's more button; it takes the item from the button's tag and
     * sends every action to the loader fragment.
     */
    public static class CongressMenu{
        ImageButton anchorButton;
        CongressItem item;
        CongressListFragment loaderFragment;

        public CongressMenu(ImageButton anchorButton, CongressListFragment loaderFragment){
            this.anchorButton = anchorButton;
            this.item = (CongressItem)anchorButton.getTag();
            this.loaderFragment = loaderFragment;
        }

        public void showMenu(){
            PopupMenu popup = new PopupMenu(anchorButton.getContext(), anchorButton);
            addMenuItems(item.getStatus(), popup);
            popup.setOnMenuItemClickListener(new MenuItemClickHandler());
            popup.show();
        }

        /**
         * Item ids: 0 Start, 1 Info, 2 Download & start, 3 Remove; the third argument sets the
         * order; a status outside 1 to 4 adds nothing.
         */
        private void addMenuItems(int status, PopupMenu popup){
            switch (status) {
                case 1:
                    popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "Info");
                    popup.getMenu().add(Menu.NONE, 2, 1, "Download & start");
                    break;
                case 2:
                case 4:
                    popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "Info");
                    break;
                case 3:
                    popup.getMenu().add(Menu.NONE, 0, Menu.NONE, "Start");
                    popup.getMenu().add(Menu.NONE, 1, 1, "Info");
                    popup.getMenu().add(Menu.NONE, 3, 2, "Remove");
                    break;
            }
        }

        class MenuItemClickHandler implements PopupMenu.OnMenuItemClickListener{
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean ok = true;
                // Start and Download & start both go through openCongress; an unknown id returns
                // false, so the click counts as not handled.
                switch (item.getItemId()){
                    case 0:
                    case 2:
                        loaderFragment.openCongress(CongressMenu.this.item.getCongressId(), anchorButton.getContext());
                        break;
                    case 1:
                        DialogFragment newFrag = CongressInfoDialog.newInstance(
                                CongressMenu.this.item.getCongress().getIcon(),
                                CongressMenu.this.item.getCongress().getBanner(),
                                CongressMenu.this.item.getCongress().getLongName(),
                                CongressMenu.this.item.getDateText(),
                                CongressMenu.this.item.getCongress().getPlace());
                        // The dialog is shown through the loader fragment's activity, so the
                        // loader must still be attached when the item is clicked.
                        newFrag.show(
                                loaderFragment.getActivity().getSupportFragmentManager(),
                                INFO_DIALOG_TAG);
                        break;
                    case 3:
                        loaderFragment.removeCongress(CongressMenu.this.item.congress, anchorButton.getContext());
                        break;
                    default:
                        ok = false;

                }
                return ok;
            }
        }

    }

    /**
     * Host contract checked in onAttach: onContainerOpened runs when a load yields no items, and
     * onContainerClosed when items arrive.
     */
    public interface CongressesCallbacks{

        View getAnchorView();

        void onContainerOpened(String containerType);

        void onContainerClosed(String containerType);


    }
}
