package gr.quavevan.android.AthensBook.lists;

/**
 * Holder for a bookmarked POI: identity fields (list id, type, POI id), display and contact fields,
 * and coordinates. ListController dispatches on type: 14 and 17 open a details screen, and other
 * types open the map.
 */
public class PoiRecord {

    private String listId;
    private int type;
    private int poiId;

    private String name;
    private String area;
    private String street;
    private String telephone;
    private String category;
    private String metadata2;
    private String metadata3;
    private String slug;

    private double latitude;
    private double longitude;
    
    /**
     * Leaves every string null and both coordinates at 0.0, so the fields must be set before the
     * record is displayed.
     */
    public PoiRecord(){

    }

    /**
     * Short form holding only list id, type and POI id. The text fields stay null and the coordinates
     * stay 0.0.
     */
    public PoiRecord(String listId, int type, int poiId){

        this.setListId(listId);
        this.setType(type);
        this.setPoiId(poiId);
    }

    /**
     * slug is the last argument, after latitude and longitude, even though it is declared before
     * them.
     */
    public PoiRecord(String listId, int type, int poiId, String name, String area, String street, String telephone,
                     String category, String metadata2, String metadata3, double latitude, double longitude, String slug){

        this.setListId(listId);
        this.setType(type);
        this.setPoiId(poiId);

        this.setName(name);
        this.setArea(area);
        this.setStreet(street);
        this.setTelephone(telephone);
        this.setCategory(category);
        this.setMetadata2(metadata2);
        this.setMetadata3(metadata3);

        this.setLatitude(latitude);
        this.setLongitude(longitude);

        this.setSlug(slug);
    }

    public String getListId() {
        return this.listId;
    }

    /**
     * AddToListAdapter overwrites this with a list id before each insert or delete, so the value
     * can change after construction.
     */
    public void setListId(String listId) {
        this.listId = listId;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPoiId() {
        return this.poiId;
    }

    public void setPoiId(int poiId) {
        this.poiId = poiId;
    }

    public String getTelephone() {
        return this.telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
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

    public String getMetadata2() {
        return this.metadata2;
    }

    public void setMetadata2(String metadata2) {
        this.metadata2 = metadata2;
    }

    public String getMetadata3() {
        return this.metadata3;
    }

    public void setMetadata3(String metadata3) {
        this.metadata3 = metadata3;
    }

    public String getArea() {
        return this.area;
    }

    public void setArea(String area) {
        this.area = area;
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

    public String getSlug() {
        return this.slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
