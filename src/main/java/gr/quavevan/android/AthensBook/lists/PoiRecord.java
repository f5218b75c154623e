package gr.quavevan.android.AthensBook.lists;

/**
 * Holder for a bookmarked POI: identity fields (id, type, position), display and contact fields,
 * and coordinates. ListController dispatches on type: 14 and 17 open a details screen, and other
 * types open the map.
 */
public class PoiRecord {

    private String id;
    private int type;
    private int position;

    private String name;
    private String city;
    private String street;
    private String description;
    private String category;
    private String phone;
    private String website;
    private String info;

    private double latitude;
    private double longitude;
    
    /**
     * Leaves every string null and both coordinates at 0.0, so the fields must be set before the
     * record is displayed.
     */
    public PoiRecord(){

    }

    /**
     * Short form holding only id, type and position. The text fields stay null and the coordinates
     * stay 0.0.
     */
    public PoiRecord(String id, int type, int position){

        this.setId(id);
        this.setType(type);
        this.setPosition(position);
    }

    /**
     * info is the last argument, after latitude and longitude, even though it is declared before
     * them.
     */
    public PoiRecord(String id, int type, int position, String name, String city, String street, String description,
                     String category, String phone, String website, double latitude, double longitude, String info){

        this.setId(id);
        this.setType(type);
        this.setPosition(position);

        this.setName(name);
        this.setCity(city);
        this.setStreet(street);
        this.setDescription(description);
        this.setCategory(category);
        this.setPhone(phone);
        this.setWebsite(website);

        this.setLatitude(latitude);
        this.setLongitude(longitude);

        this.setInfo(info);
    }

    public String getId() {
        return this.id;
    }

    /**
     * AddToListAdapter overwrites this with a list id before each insert or delete, so the value
     * can change after construction.
     */
    public void setId(String id) {
        this.id = id;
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
    
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebsite() {
        return this.website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return this.street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getInfo() {
        return this.info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
