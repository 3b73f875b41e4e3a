/*
 * Pairs one category with the file indexes that belong to it, as built by CategoryFileDAO; both
 * fields start null until set.
 */
package hk.edu.garderio.aic.basic.item;

import java.util.List;

public class CategoryFile {
    private Category category;
    private List<FileIndex> listFileIndex;

    public Category getCategory() {
        return category;
    }

    public List<FileIndex> getListFileIndex() {
        return listFileIndex;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setListFileIndex(List<FileIndex> listFileIndex) {
        this.listFileIndex = listFileIndex;
    }
}
