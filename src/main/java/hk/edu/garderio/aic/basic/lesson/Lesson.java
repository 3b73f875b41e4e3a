/*
 * Plain data holder for one lesson that LessonDAO fills from stored JSON: an id, a display name, a
 * category the list groups by, and the page id the lesson opens on.
 */
package hk.edu.garderio.aic.basic.lesson;

public class Lesson {
    private int lid;
    private String name;
    private String category;
    /**
     * Matched against a lesson page's lpid when the lesson is tapped in the list.
     */
    private int startPage;

    public String getCategory() {
        return category;
    }

    public int getLid() {
        return lid;
    }

    public String getName() {
        return name;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }
}
