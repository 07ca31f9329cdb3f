/*
 * Immutable bus message carrying a congress id with a status and progress; CongressRemoveTask
 * posts one with status 1 and progress 0.
 */
package pl.bramevex.myconf.congress3;

public class CongressProgressEvent {

    private int congressId;
    private int status;
    private int progress;

    public CongressProgressEvent(int congressId, int status, int progress) {
        this.congressId = congressId;
        this.status = status;
        this.progress = progress;
    }

    public int getCongressId() {
        return congressId;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
