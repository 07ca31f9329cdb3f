/*
 * Extends Person with a set of role labels and provides two comparators. One orders speakers by
 * last name using the default locale's collation, and the other orders them by id, which
 * SpeakerProvider uses to keep its list sorted for binary search.
 */
package pl.bramevex.myconf.speakers;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

public class Speaker extends Person {

    private HashSet<String> roles;

    public Speaker(int id, String firstName, String lastName, String photoLocation, String email, String phone, String link) {
        super(id, firstName, lastName, photoLocation, email, phone, link);
        roles = new HashSet<String>();
    }

    /**
     * The copy gets its own role set, so roles added to it leave the original's set unchanged.
     */
    public Speaker(Speaker speaker) {
        super(speaker);
        roles = new HashSet<String>(speaker.roles);
    }

    public void addRole(String role) {
        // Roles form a HashSet, so adding the same label twice keeps a single copy.
        roles.add(role);
    }

    public HashSet<String> getRoles() {
        return roles;
    }


    public static class NameComparator implements Comparator {
        private Collator collator;

        public NameComparator() {
            collator = Collator.getInstance(Locale.getDefault());
        }

        public int compare(Object arg0, Object arg1) {
            return compareByName((Speaker) arg0, (Speaker) arg1);
        }

        /**
         * Only last names are compared, so speakers who share a last name compare equal whatever
         * their first names are. Passing a non-Speaker to compare throws ClassCastException.
         */
        public int compareByName(Speaker leftSpeaker, Speaker rightSpeaker) {
            return collator.compare(leftSpeaker.getLastName(), rightSpeaker.getLastName());
        }
    }

    public static class IdComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            return compareById((Speaker) arg0, (Speaker) arg1);
        }

        /**
         * Explicit comparisons avoid int overflow; for example, subtracting 1 from
         * Integer.MIN_VALUE wraps to a positive result and would order the ids wrongly.
         */
        public int compareById(Speaker leftSpeaker, Speaker rightSpeaker) {
            int leftValue = leftSpeaker.getId();
            int rightValue = rightSpeaker.getId();
            if (leftValue == rightValue) {
                return 0;
            } else if (leftValue < rightValue) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
