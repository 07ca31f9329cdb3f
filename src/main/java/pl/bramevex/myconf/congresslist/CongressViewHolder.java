/*
 * Caches the child views of one congress row in a RecyclerView list, looking each one up once when
 * the holder is built so that binding code can reach them through plain getters instead of
 * repeated findViewById calls. The holder sets no content itself; whatever binds the data writes
 * the date, name, place, logo and status views through these references.
 */
package pl.bramevex.myconf.congresslist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import pl.bramevex.efa2017.R;

public class CongressViewHolder extends RecyclerView.ViewHolder {
    private TextView dateLabel;
    private ImageView logoImage;
    private TextView nameLabel;
    private TextView placeLabel;
    private ViewSwitcher statusSwitcher;
    private ProgressBar progressBar;
    private ImageButton moreButton;
    private ImageView statusIcon;

    public CongressViewHolder(View itemView) {
        super(itemView);

        // Each id is searched only inside itemView. An id absent from the inflated row layout
        // yields null here, and the matching getter then returns null.
        dateLabel = (TextView) itemView.findViewById(R.id.congress_date_label);
        logoImage = (ImageView) itemView.findViewById(R.id.congress_logo_image);
        nameLabel = (TextView) itemView.findViewById(R.id.congress_name_label);
        placeLabel = (TextView) itemView.findViewById(R.id.congress_place_label);
        statusSwitcher = (ViewSwitcher) itemView.findViewById(R.id.congress_status_switcher);
        statusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
        progressBar = (ProgressBar) itemView.findViewById(R.id.congress_status_progressBar);
        moreButton = (ImageButton) itemView.findViewById(R.id.congress_more_button);
    }

    public TextView getDateLabel() {
        return dateLabel;
    }

    public ImageView getLogoImage() {
        return logoImage;
    }

    public TextView getNameLabel() {
        return nameLabel;
    }

    public TextView getPlaceLabel() {
        return placeLabel;
    }

    public ViewSwitcher getStatusSwitcher() {
        return statusSwitcher;
    }

    public ImageView getStatusIcon() {
        return statusIcon;
    }

    public ProgressBar getProgressBar(){
        return progressBar;
    }

    public ImageButton getMoreButton(){
        return moreButton;
    }


}
