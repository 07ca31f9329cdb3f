/*
 * Exceptions of the update flow; archive and version failures extend UpdateException, so catching
 * UpdateException covers all three.
 */
package pl.bramevex.myconf.cache;

public interface UpdateErrors {

    class UpdateException extends Exception {
        public UpdateException(String message) {
            super(message);
        }
    }

    class ArchiveException extends UpdateException {
        public ArchiveException(String message) {
            super(message);
        }
    }

    class VersionException extends UpdateException {
        public VersionException(String message) {
            super(message);
        }
    }

}
