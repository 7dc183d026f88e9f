package unnamed;

/** A heading of the camera settings form; the rows whose category is this name follow it. */
public class SettingCategory {
    /**
     * The constructor always overwrites this, null included.
     */
    public String name = "";

    public SettingCategory(String name) {
        this.name = name;
    }
}
