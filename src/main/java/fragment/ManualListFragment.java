package fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.Lecture;
import hk.edu.garderio.aic.basic.item.LectureDAO;
import hk.edu.garderio.aic.basic.manual.ManualPageViewerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of ManualListPageViewerActivity: the manual chapters of the language given as "lang"
 * in the arguments, filtered by name.
 */
public class ManualListFragment extends Fragment {

    public AppLanguage language;
    public List<Lecture> lectures;
    /**
     * The chapters shown, in list order, so a tapped row maps back to its chapter.
     */
    public final List<Lecture> shownLectures = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    public String query = "";

    public ManualListFragment() {
    }

    public ManualListFragment(AppLanguage language) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("lang", language);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manual_list, container, false);
        language = (AppLanguage) requireArguments().getSerializable("lang");
        lectures = new LectureDAO(language).getLectures(requireContext());

        ListView listView = view.findViewById(R.id.lvManual);
        // Shown by the list itself whenever no chapter is listed.
        listView.setEmptyView(view.findViewById(R.id.tvNoManual));
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onChapterClicked);
        // A query given before the view existed is applied now.
        filter(query);
        return view;
    }

    /**
     * Lists the chapters whose name contains the query, ignoring case; an empty query lists all.
     */
    public void filter(String query) {
        this.query = query;
        if (adapter == null) {
            return;
        }
        String lowerQuery = query.toLowerCase();
        shownLectures.clear();
        adapter.clear();
        for (Lecture lecture : lectures) {
            if (lecture.getName().toLowerCase().contains(lowerQuery)) {
                shownLectures.add(lecture);
                adapter.add(lecture.getName());
            }
        }
    }

    /**
     * Opens the chapter in ManualPageViewerActivity, whose "lid" is the 1-based position in the
     * full, unfiltered list.
     */
    private void onChapterClicked(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ManualPageViewerActivity.class);
        intent.putExtra("lid", lectures.indexOf(shownLectures.get(position)) + 1);
        intent.putExtra("lang", language);
        startActivity(intent);
    }
}
