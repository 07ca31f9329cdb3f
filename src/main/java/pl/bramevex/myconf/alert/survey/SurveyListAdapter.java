/*
 * Shows survey cards in a RecyclerView and opens a survey's web page when its button is pressed.
 * RecyclerView calls onCreateViewHolder and onBindViewHolder, which delegate to inflateViewHolder
 * and bindSurvey. The holder caches the card's views, and binding fills them from the Survey at
 * that position and greys out inactive ones. The list is read by reference on every bind and
 * count.
 */
package pl.bramevex.myconf.alert.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.gson.model.surveys.Survey;

public class SurveyListAdapter extends RecyclerView.Adapter<SurveyListAdapter.SurveyViewHolder> {

    private Context context;
    /**
     * Must be non-null, since getItemCount calls size() on it.
     */
    private List<Survey> surveys;

    public SurveyListAdapter(Context context, List<Survey> surveys) {
        this.context = context;
        this.surveys = surveys;
    }

    /**
     * Only swaps the reference; RecyclerView shows the new items after the caller calls a notify
     * method such as notifyDataSetChanged.
     */
    public void setSurveys(List<Survey> surveys) {
        this.surveys = surveys;
    }

    public SurveyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself, while parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.external_surveys_elem_item,
                parent,
                false);
        return new SurveyViewHolder(v);
    }

    public void bindSurvey(SurveyViewHolder holder, int position) {

        final Survey survey = surveys.get(position);

        // Both branches set both views because holders are recycled; setting only one would carry
        // the previous survey's state onto this card.
        if (survey.isActive()) {
            holder.goButton.setEnabled(true);
            holder.disabledOverlay.setVisibility(View.GONE);
        } else {
            holder.disabledOverlay.setVisibility(View.VISIBLE);
            holder.goButton.setEnabled(false);
        }

        holder.titleView.setText(survey.getTitle());
        holder.descriptionView.setText(survey.getDescription());
        // A new listener is set on every bind so the click uses the survey now at this position,
        // not the one a recycled holder showed before.
        holder.goButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final String url = survey.getUrl();

                // Only http and https links are opened; any other URL does nothing on click.
                if (url.startsWith("http://") || url.startsWith("https://")) {

                    try {

                        if (HttpConnector.isNetworkAvailable(context)) {

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // NEW_TASK is required when startActivity is called from a Context
                            // that is not an Activity.
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(browserIntent);

                        } else {
                            Toast.makeText(context, context.getString(R.string.news_check_internet_conn), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        // Failures such as no app able to handle the link are only logged.
                        AppLog.debug("SurveyListAdapter", e.getMessage() != null ?
                                e.getMessage() : "Something wrong with calling browser");
                    }
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(SurveyViewHolder holder, int position) {
        bindSurvey(holder, position);
    }

    @Override
    public SurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return surveys.size();
    }

    /**
     * Holds the card's views, found once per inflated item so binding does no lookups.
     */
    public class SurveyViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView descriptionView;
        public TextView disabledOverlay;
        public Button goButton;

        public SurveyViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.extsurvey_title);
            descriptionView = (TextView) itemView.findViewById(R.id.extsurvey_description);
            this.disabledOverlay = (TextView) itemView.findViewById(R.id.extsurvey_disabled_screen);
            this.goButton = (Button) itemView.findViewById(R.id.extsurvey_button_go);
        }
    }
}
