/*
 * Groups file indexes under their categories for display, reading the categories and the files of
 * the given types through their DAOs for the same app language.
 */
package hk.edu.garderio.aic.basic.item;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class CategoryFileDAO {
    private final AppLanguage appLanguage;
    public CategoryFileDAO(AppLanguage appLanguage) {
        this.appLanguage = appLanguage;
    }
    /**
     * Returns null if either source is null or empty. Otherwise categories keep their stored
     * order, and each holds its files, in source order, matched on catid. Categories with no
     * matching file are left out, as are files whose catid matches no category. For example, 3
     * categories with 2 matching files, both in one category, give a single entry.
     */
    public List<CategoryFile> getCategoryFile (Context context, int[] types) {
        List<Category> listcategory = (new CategoryDAO(appLanguage)).getCategory(context);
        List<FileIndex> listFileIndex = (new FileIndexDAO(appLanguage)).getFileIndexListByType(context, types);
        List<CategoryFile> categoryFileList = null;

        if(listcategory != null && listFileIndex != null && listcategory.size() > 0 && listFileIndex.size() > 0){
            categoryFileList = new LinkedList<>();
            for (Category category: listcategory) {
                List<FileIndex> filesInCategory = new LinkedList<>();
                for (FileIndex file : listFileIndex) {
                    if(file.getCatid() == category.getId()) {
                        filesInCategory.add(file);
                    }
                }
                if(filesInCategory.size() > 0){
                    CategoryFile categoryFile = new CategoryFile();
                    categoryFile.setCategory(category);
                    categoryFile.setListFileIndex(filesInCategory);
                    categoryFileList.add(categoryFile);
                }

            }
        }

        return categoryFileList;
    }
}
