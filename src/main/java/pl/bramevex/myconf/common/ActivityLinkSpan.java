/*
 * A clickable span that finds the nearest ancestor of the clicked view whose id hosts a fragment
 * and shows the person's description fragment in that container through the activity's
 * FragmentHost.
 */
package pl.bramevex.myconf.common;

import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewParent;

import pl.bramevex.myconf.agenda.PersonDescriptionFragment;
import pl.bramevex.myconf.navigation.FragmentHost;

/**
 * A person's name that opens the person's description in the pane of the text clicked.
 */
public class ActivityLinkSpan extends ClickableSpan {

    private int personId;
    private MainActivity activity;
    private String text;

    /**
     * activity must also implement FragmentHost, because onClick casts it.
     */
    public ActivityLinkSpan(int personId, MainActivity activity, String text) {
        this.personId = personId;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(View widget) {
        AppLog.debug("ActivityLinkSpan", "open person " + personId + " " + text);
        // 0 means no container found; if no ancestor qualifies, 0 is passed on to showFragment and
        // newInstance.
        int containerId = 0;
        ViewParent parent = widget.getParent();
        while (containerId == 0 && parent instanceof View) {
            int id = ((View) parent).getId();
            if (id != View.NO_ID && activity.getSupportFragmentManager().findFragmentById(id) != null)
                containerId = id;
            parent = parent.getParent();
        }
        ((FragmentHost) activity).showFragment(containerId, PersonDescriptionFragment.newInstance(personId, containerId), 0, "Child");
    }
}
