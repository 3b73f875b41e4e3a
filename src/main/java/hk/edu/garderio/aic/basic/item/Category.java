package hk.edu.garderio.aic.basic.item;

/**
 * A material category, filled by CategoryDAO from "catid" and "catname".
 */
public class Category {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
