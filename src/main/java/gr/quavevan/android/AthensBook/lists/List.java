/*
 * Model of one bookmark list: id, name, two integer flags, a published URL and a timestamp. It can
 * travel in an Intent as a Parcelable. LBActivity reads it as the theList extra, and
 * ListController uses its name as the screen title and its id to load and map the list. The parcel
 * form is the six fields in a fixed order, written by writeToParcel and read back by the Parcel
 * constructor.
 */
package gr.quavevan.android.AthensBook.lists;

import android.os.Parcel;
import android.os.Parcelable;

public class List implements Parcelable {

    private String listId;
    private String name;
    private int editableFlag;
    private int publicFlag;
    private String publishedUrl;
    private long timestamp;
    
    /**
     * editableFlag starts at 1, while timestamp keeps Java's default of 0.
     */
    public List(){

        this.listId = null;
        this.name = null;
        this.editableFlag = 1;
        this.publicFlag = 0;
        this.publishedUrl = null;
    }

    public List(String listId, String name, int editableFlag, int publicFlag, String publishedUrl, long timestamp){

        this.setListId(listId);
        this.setName(name);
        this.setEditableFlag(editableFlag);
        this.setPublicFlag(publicFlag);
        this.setPublishedUrl(publishedUrl);
        this.setTimestamp(timestamp);
    }

    public String getListId() {
        return this.listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEditableFlag() {
        return this.editableFlag;
    }

    public void setEditableFlag(int editableFlag) {
        this.editableFlag = editableFlag;
    }

    public int getPublicFlag() {
        return this.publicFlag;
    }

    public void setPublicFlag(int publicFlag) {
        this.publicFlag = publicFlag;
    }

    public String getPublishedUrl() {
        return this.publishedUrl;
    }

    public void setPublishedUrl(String publishedUrl) {
        this.publishedUrl = publishedUrl;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * Reads the fields in the same order writeToParcel writes them: two strings, two ints, a
     * string, then a long. Changing one side without the other shifts every later value.
     */
    public List(Parcel in){

        listId = in.readString();
        name = in.readString();
        editableFlag = in.readInt();
        publicFlag = in.readInt();
        publishedUrl = in.readString();
        timestamp = in.readLong();
    }

    /**
     * Android finds this static field by name to rebuild List objects, and arrays of them, from a
     * parcel.
     */
    public static final Parcelable.Creator<List> CREATOR = new Parcelable.Creator<List>(){

        public List createFromParcel(Parcel in) {
            return new List(in);
        }

        public List[] newArray(int size) {
            return new List[size];
        }

    };

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.listId);
        dest.writeString(this.name);
        dest.writeInt(this.editableFlag);
        dest.writeInt(this.publicFlag);
        dest.writeString(this.publishedUrl);
        dest.writeLong(this.timestamp);
    }
}
