package gr.quavevan.android.AthensBook.lists;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable list descriptor, carried between screens in the "theList" intent extra.
 */
public class List implements Parcelable {

    private String listId;
    private String name;
    private int type;
    private int position;
    private String description;
    private long timestamp;
    
    /**
     * type starts at 1, while timestamp keeps Java's default of 0.
     */
    public List(){

        this.listId = null;
        this.name = null;
        this.type = 1;
        this.position = 0;
        this.description = null;
    }

    public List(String listId, String name, int type, int position, String description, long timestamp){

        this.setListId(listId);
        this.setName(name);
        this.setType(type);
        this.setPosition(position);
        this.setDescription(description);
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

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field must change both methods together, or values shift into the wrong fields.
     */
    public List(Parcel in){

        listId = in.readString();
        name = in.readString();
        type = in.readInt();
        position = in.readInt();
        description = in.readString();
        timestamp = in.readLong();
    }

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
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Strings may be null; Parcel writeString and readString carry null through unchanged.
        dest.writeString(this.listId);
        dest.writeString(this.name);
        dest.writeInt(this.type);
        dest.writeInt(this.position);
        dest.writeString(this.description);
        dest.writeLong(this.timestamp);
    }
}
