package fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.AlgorithmActivity;
import hk.edu.garderio.aic.basic.Calculate2Activity;
import hk.edu.garderio.aic.basic.CalculateActivity;
import hk.edu.garderio.aic.basic.CalculateProActivity;
import hk.edu.garderio.aic.basic.MyApplication;
import hk.edu.garderio.aic.basic.VideoPlayerActivity;
import hk.edu.garderio.aic.basic.ViewPdfActivity;
import hk.edu.garderio.aic.basic.item.CalculatorDAO;
import hk.edu.garderio.aic.basic.item.CalculatorProDAO;
import hk.edu.garderio.aic.basic.item.CategoryFile;
import hk.edu.garderio.aic.basic.item.CategoryFileDAO;
import hk.edu.garderio.aic.basic.item.ExpandableListAdapter;
import hk.edu.garderio.aic.basic.item.FileCalculator;
import hk.edu.garderio.aic.basic.item.FileCalculatorDAO;
import hk.edu.garderio.aic.basic.item.FileIndex;
import hk.edu.garderio.aic.basic.item.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of MainActivity: the downloaded materials of one file type, grouped by category. Each
 * tab only gives its file type (0 = all, 1 Quick Ref., 2 Algorithms, 3 Video, 4 Calculator).
 */
public abstract class MaterialListFragment extends Fragment {

    // Index order must match FileIndex type values 1..4, as in AlgorithmActivity.
    public static final String[] fileTypeNames = {"Quick Ref.", "Algorithms", "Video", "Calculator"};

    public ExpandableListView listView;
    public ArrayList<ListItem> groups;
    public ArrayList<ArrayList<ListItem>> children;

    /**
     * @return the file type listed by this tab, 0 for every type
     */
    public abstract int getFileType();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_material_list, container, false);
        listView = view.findViewById(R.id.elvMaterials);
        // Shown by the list itself whenever the adapter has no group.
        TextView emptyView = view.findViewById(R.id.tvNoMaterial);
        listView.setEmptyView(emptyView);
        listView.setOnChildClickListener(this::onFileClicked);
        loadMaterials();
        return view;
    }

    /**
     * Builds one category row per category and one list row per file under it. Nothing is listed
     * when no material has been downloaded (CategoryFileDAO then returns null).
     */
    public final void loadMaterials() {
        groups = new ArrayList<>();
        children = new ArrayList<>();
        List<CategoryFile> categoryFiles = new CategoryFileDAO(AppUtils.englishLanguage)
                .getCategoryFile(getActivity(), new int[]{getFileType()});
        if (categoryFiles != null) {
            for (CategoryFile categoryFile : categoryFiles) {
                groups.add(new ListItem(categoryFile.getCategory().getName(), "", AppUtils.categoryRowLayout));
                ArrayList<ListItem> files = new ArrayList<>();
                for (FileIndex file : categoryFile.getListFileIndex()) {
                    files.add(new ListItem(file.getFilename(), file.getUpdateDate(),
                            fileTypeNames[file.getType() - 1], file.getType(), file.getFid()));
                }
                children.add(files);
            }
        }
        listView.setAdapter(new ExpandableListAdapter(getActivity(), groups, children));

        // The "list_expand" setting opens every category at once.
        if (MyApplication.isListExpanded()) {
            for (int i = 0; i < groups.size(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * Opens the tapped file with the viewer of its type, passing its "fid" and "title".
     */
    private boolean onFileClicked(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        ListItem file = children.get(groupPosition).get(childPosition);
        Class<?> target;
        switch (file.realFileType) {
            case 1:
                target = ViewPdfActivity.class;
                break;
            case 2:
                target = AlgorithmActivity.class;
                break;
            case 3:
                target = VideoPlayerActivity.class;
                break;
            case 4:
                target = getCalculatorActivity(file.id);
                break;
            default:
                return false;
        }
        Intent intent = new Intent(getActivity(), target);
        intent.putExtra("fid", file.id);
        intent.putExtra("title", file.title);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
    }

    /**
     * The calculator page for a file: CalculateActivity when its calculator is in
     * calculator_index, CalculateProActivity when it is in calculatorpro_index, otherwise the
     * selection based Calculate2Activity.
     */
    public final Class<?> getCalculatorActivity(int fid) {
        Context context = getActivity();
        FileCalculator fileCalculator = new FileCalculatorDAO(AppUtils.englishLanguage).getFileCalculatorById(context, fid);
        if (fileCalculator != null) {
            int cid = fileCalculator.getCid();
            if (new CalculatorDAO(AppUtils.englishLanguage).getCalculatorById(context, cid) != null)
                return CalculateActivity.class;
            if (new CalculatorProDAO(AppUtils.englishLanguage).getCalculatorProById(context, cid) != null)
                return CalculateProActivity.class;
        }
        return Calculate2Activity.class;
    }
}
