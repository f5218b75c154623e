/*
 * Carries one recorded list change as seven private fields, each set through a plain setter with
 * no checks or conversion. So the values allowed for actionId, poiCat, poiId and processedState
 * are kept only by the code that fills it.
 */
package gr.quavevan.android.AthensBook.lists;

/**
 * Mutable holder for one row of the changes table. Every field keeps Java's default (0 or null)
 * until it is set.
 */
public class ListSnapshot {

    /**
     * The only long field; the other numeric fields are int.
     */
    private long timestamp;
    private String listId;
    private int actionId;
    private int poiCat;
    private int poiId;
    private String rename;
    private int processedState;


    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getListId() {
        return this.listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public int getActionId() {
        return this.actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getPoiCat() {
        return this.poiCat;
    }

    public void setPoiCat(int poiCat) {
        this.poiCat = poiCat;
    }

    public int getPoiId() {
        return this.poiId;
    }

    public void setPoiId(int poiId) {
        this.poiId = poiId;
    }

    /**
     * rename is the one field that has a setter but no getter here.
     */
    public void setRename(String rename) {
        this.rename = rename;
    }

    public int getProcessedState() {
        return this.processedState;
    }

    public void setProcessedState(int processedState) {
        this.processedState = processedState;
    }

}
