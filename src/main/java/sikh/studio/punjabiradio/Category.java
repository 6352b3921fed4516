/*
 * Immutable pairing of a numeric id with a display name, both set in the constructor.
 */
package sikh.studio.punjabiradio;

public class Category {

    private int id;
    private String name;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
