/*
 * Lists the English e-lectures from ELectureDAO vertically, or shows an empty view when there are
 * none. The adapter locks an item until every eid in its preliminary array is in the app's
 * viewed-ids list. A locked item is grey, and tapping it shows a dialog naming its prerequisites.
 * An unlocked item opens a web, PDF or video activity chosen by its type. Opening a lecture
 * records its eid, recomputes the lock flags, persists the list and logs an event. Returning with
 * request code 1 calls notifyDataSetChanged so that the new colours appear.
 */
package hk.edu.garderio.aic.basic;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;
import hk.edu.garderio.aic.basic.item.ELecture;
import hk.edu.garderio.aic.basic.item.ELectureDAO;

import java.util.LinkedList;
import java.util.List;

public class ELectureListActivity extends AppCompatActivity {
    public List<ELecture> lectures;
    public RecyclerView recyclerView;
    public ELectureAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_view);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayout emptyView = findViewById(R.id.empty_view);

        // Always reads the English-language table, whatever language the rest of the app is using.
        lectures = new ELectureDAO(AppUtils.englishLanguage).getELectureList(this);
        if (lectures.size() <= 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            initRecyclerView();
        }
    }

    public final void initRecyclerView() {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ELectureAdapter(this, lectures);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every lecture is launched with request code 1, and rebinding here picks up the flags
        // that markLectureViewed recomputed.
        if (requestCode == 1) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Items stay grey until all their preliminary eids are in MyApplication.getViewedELectureIds().
     * prerequisitesMet holds one flag per lecture, at the same index as in lectures.
     */
    public static class ELectureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ELectureListActivity activity;
        public final List<Boolean> prerequisitesMet = new LinkedList<>(); // Track met prerequisites

        public static class ELectureViewHolder extends RecyclerView.ViewHolder {
            public final LinearLayout itemLayout;
            public final TextView nameText;

            public ELectureViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.linearLayout);
                nameText = itemView.findViewById(R.id.tvName);
            }
        }

        /**
         * The same list object the activity holds, so positions here match the activity's order.
         */
        public List<ELecture> lectures;

        public ELectureAdapter(ELectureListActivity activity, List<ELecture> lectures) {
            this.activity = activity;
            this.lectures = lectures;
            // Dynamically initialize prerequisitesMet based on lectures size
            for (int i = 0; i < this.lectures.size(); i++) {
                this.prerequisitesMet.add(false); // Initially, no prerequisites are met
            }
            // Must run after the list has been filled with false, because it updates by set(i),
            // which throws if index i does not exist yet.
            updatePrerequisiteStates();
        }

        /**
         * isClickable is the flag captured at bind time. Types 7, 1 and 3 open WebViewActivity,
         * ViewPdfActivity and VideoPlayerActivity with eLecturePath prepended to the lecture path.
         * Any other type does nothing and is not marked as viewed.
         */
        private void onItemClick(boolean isClickable, ELecture lecture, View v) {
            if (isClickable) {
                String masterPath = MyApplication.eLecturePath;
                if (lecture.getType() == 7) {
                    Intent viewIntent = new Intent(activity, WebViewActivity.class);
                    viewIntent.putExtra("title", lecture.getName());
                    viewIntent.putExtra("path", masterPath + lecture.getPath());
                    activity.startActivityForResult(viewIntent, 1);
                    markLectureViewed(lecture.getEid());
                } else if (lecture.getType() == 1) {
                    Intent viewIntent = new Intent(activity, ViewPdfActivity.class);
                    viewIntent.putExtra("title", lecture.getName());
                    viewIntent.putExtra("path", masterPath + lecture.getPath());
                    activity.startActivityForResult(viewIntent, 1);
                    markLectureViewed(lecture.getEid());
                } else if (lecture.getType() == 3) {
                    Intent video = new Intent(activity, VideoPlayerActivity.class);
                    video.putExtra("path", masterPath + lecture.getPath());
                    video.putExtra("description", lecture.getName());
                    activity.startActivityForResult(video, 1);
                    markLectureViewed(lecture.getEid());
                }
            } else {
                // Names every prerequisite eid found in this list, viewed or not, one per line,
                // and skips eids with no matching lecture. For example, preliminary [3, 8] with
                // only eid 3 present lists one name.
                StringBuilder prerequisiteNamesBuilder = new StringBuilder();
                for (int i = 0; i < lecture.getPreliminary().length; i++) {
                    int pre = lecture.getPreliminary()[i];
                    for (int j = 0; j < lectures.size(); j++) {
                        if (lectures.get(j).getEid() == pre) {
                            if (prerequisiteNamesBuilder.length() > 0) {
                                prerequisiteNamesBuilder.append("\n");
                            }
                            prerequisiteNamesBuilder.append(lectures.get(j).getName());
                            break;
                        }
                    }
                }
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle("Warning")
                        .setMessage("Please view the follow E-Lecture first\n\n" + prerequisiteNamesBuilder.toString())
                        .setPositiveButton(android.R.string.ok, ELectureAdapter::onWarningConfirm)
                        .create();
                alertDialog.show();
            }
        }

        public static void onWarningConfirm(DialogInterface dialog, int whichButton) {
            // Do nothing
        }

        /**
         * An empty preliminary array counts as met. For example, preliminary [2, 5] with viewed
         * ids [2] gives false, and it becomes true once 5 is viewed. Each int is boxed to Integer
         * for contains, so the comparison is by value.
         */
        public void updatePrerequisiteStates() {
            List<Integer> viewedELecture = MyApplication.getViewedELectureIds();
            for (int i = 0; i < lectures.size(); i++) {
                ELecture lecture = lectures.get(i);
                boolean isMet = true;
                int[] preliminaries = lecture.getPreliminary();
                if (preliminaries.length > 0) {
                    for (int pre : preliminaries) {
                        if (!viewedELecture.contains(pre)) {
                            isMet = false;
                            break;
                        }
                    }
                }
                prerequisitesMet.set(i, isMet); // Update the prerequisite status in the list
            }
        }

        /**
         * Recomputes the flags and persists only when the eid is new, but saves an event on every
         * call, so reopening a viewed lecture still logs an eLecture event with the eid as text.
         * No redraw happens here; the colours refresh in onActivityResult.
         */
        public void markLectureViewed(int eid) {
            List<Integer> viewedELecture = MyApplication.getViewedELectureIds();
            if (!viewedELecture.contains(eid)) {
                viewedELecture.add(eid);
                updatePrerequisiteStates(); // Update prerequisites when a lecture is viewed
                // Persist the viewed E-Lecture list
                DatabaseHelper.updateDefault(activity);
            }
            DatabaseHelper.saveEvent(activity, "eLecture", eid + "");
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_common_recycler_view, parent, false);

            return new ELectureViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            ELectureViewHolder holder = (ELectureViewHolder) viewHolder;
            ELecture lecture = lectures.get(position);
            // The flag is copied into the click lambda at bind time, so a row keeps that state
            // until notifyDataSetChanged rebinds it.
            boolean isMet = prerequisitesMet.get(position);
            holder.nameText.setText(lecture.getName());
            holder.itemLayout.setOnClickListener(v -> onItemClick(isMet, lecture, v));
            if (!prerequisitesMet.get(position)) {
                holder.nameText.setTextColor(Color.GRAY);
            } else {
                holder.nameText.setTextColor(Color.BLACK);
            }
        }
        @Override
        public int getItemCount() {
            return lectures.size();
        }
    }
}
