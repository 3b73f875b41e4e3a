/*
 * Shows the stored English lessons as a vertical list grouped under category headings, or an
 * empty-state message when there are none. onCreate loads the lessons through LessonDAO before
 * building the view, because initRecyclerView branches on the list size. LessonAdapter groups the
 * lessons into LessonHeading objects and flattens them into one row sequence in which each heading
 * row is followed by its lessons. Row type, binding and count all rely on that same index
 * arithmetic. Tapping a lesson looks up its first page through LessonPageDAO, records an event and
 * opens LessonQuestionActivity.
 */
package hk.edu.garderio.aic.basic.lesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class LessonListActivity extends AppCompatActivity {

    LessonAdapter mLessonAdapter;
    RecyclerView recyclerView;
    List<Lesson> lessonList;
    Context context;

    private void initRecyclerView() {
        // Set up the recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // With no lessons the RecyclerView is removed from its parent and the empty view is filled
        // in and shown, so no adapter is set and mLessonAdapter stays null.
        if (lessonList.size() > 0) {
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
            mLessonAdapter = new LessonAdapter(lessonList);
            recyclerView.setAdapter(mLessonAdapter);
        } else {
            ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
            LinearLayout emptyView = findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
            ImageView emptyImage = findViewById(R.id.empty_image);
            emptyImage.setImageResource(R.drawable.ic_lesson);
            TextView emptyText = findViewById(R.id.empty_text_view);
            emptyText.setText(R.string.lesson_db_not_found);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_list);
        context = this;
        if (getSupportActionBar() != null)
            getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(true);

        // An empty or unparsable store yields an empty list here rather than null.
        lessonList = new LessonDAO(AppUtils.englishLanguage).getLessonList(this);

        initRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home)
            super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows are flattened so category 0's heading is at position 0, its lessons at 1 to n0, the
     * next heading at n0+1, and so on. Example: with A holding two lessons and B one, the rows are
     * 0 A, 1 and 2 A's lessons, 3 B, 4 B's lesson, five rows in all.
     */
    public class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Lesson> mLesson;
        private List<LessonHeading> lessonHeadingList;
        /**
         * Row count that updateTotalChapter fills once from the constructor.
         */
        private int totalLessonAdapter = 0;

        private LessonAdapter(List<Lesson> lesson) {
            mLesson = lesson;
            lessonHeadingList = new ArrayList<>();
            // Groups by category, ignoring case. A heading keeps the spelling of its first lesson,
            // headings appear in order of first appearance, and lessons keep their stored order
            // inside each group.
            for (Lesson lecture : mLesson) {
                boolean isNotAdd = false;
                for (LessonHeading lessonHeading : lessonHeadingList) {
                    if (lessonHeading.getCategory().equalsIgnoreCase(lecture.getCategory())) {
                        lessonHeading.getLessonList().add(lecture);
                        isNotAdd = true;
                    }
                }
                if (!isNotAdd) {
                    LessonHeading newLessonHeading = new LessonHeading();
                    newLessonHeading.setCategory(lecture.getCategory());
                    newLessonHeading.getLessonList().add(lecture);
                    lessonHeadingList.add(newLessonHeading);
                }
            }
            updateTotalChapter();
        }

        /**
         * Adds one row per lesson plus one per heading: 3 lessons plus 2 headings makes 5 in the
         * example. It adds onto the field instead of resetting it, so it must run only once.
         */
        private void updateTotalChapter(){
            for(LessonHeading lessonHeading:lessonHeadingList){
                totalLessonAdapter += lessonHeading.getLessonList().size();
            }
            totalLessonAdapter += lessonHeadingList.size();
            System.out.println("totalLessonAdapter: "+totalLessonAdapter);
        }

        @Override
        public int getItemViewType(int position) {
            // totalNumber tracks the position of the current heading. For position 3 in the
            // example: 3 is not 0; adding A's 2 lessons gives 2; 3 is above 2, so it becomes 3. At
            // B's turn 3 equals 3, giving heading type 0. Position 4 then reaches 3+1=4 and gives
            // lesson type 1.
            int totalNumber = 0;
            for (int i = 0; i < lessonHeadingList.size(); i++) {
                if (position == totalNumber) {
                    return 0;
                } else {
                    totalNumber += lessonHeadingList.get(i).getLessonList().size();
                    if (position <= totalNumber) {
                        return 1;
                    } else {
                        totalNumber += 1;
                    }
                }
            }
            // Reached only when position lies past the last group, and it then counts as a lesson
            // row.
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int position) {
            if (!(recyclerViewHolder instanceof ViewHolderLessonHeading)) {
                ViewHolderLecture viewHolderLesson = (ViewHolderLecture) recyclerViewHolder;
                // After adding group i's size, totalNumber is the position of that group's last
                // lesson, so position <= totalNumber places the row in group i. The index counts
                // back from the group end: position 2 gives 2-(2-2)-1=1 in A, and position 4 gives
                // 1-(4-4)-1=0 in B.
                int totalNumber = 0;
                for (int i = 0; i < lessonHeadingList.size(); i++) {
                    System.out.println("i, loop: " + i + ", " + totalNumber);
                    totalNumber += lessonHeadingList.get(i).getLessonList().size();
                    if (position <= totalNumber) {
                        List<Lesson> tempLecture = lessonHeadingList.get(i).getLessonList();
                        Lesson lecture = tempLecture.get(tempLecture.size() - (totalNumber - position) - 1);
                        String lessonName = lecture.getName();
                        viewHolderLesson.setText(lecture.getName());

                        // A new listener is set on every bind and replaces the old one, so a
                        // recycled row opens the lesson it now shows. startPage is used as the
                        // page id, and the extra is null when no stored page matches.
                        viewHolderLesson.ll.setOnClickListener(view -> {
                            LessonPage lessonPage = new LessonPageDAO(AppUtils.englishLanguage).getLessonPage(getApplicationContext(), lecture.getStartPage());
                            DatabaseHelper.saveEvent(context, "ABG Tutorial", "" + lecture.getLid());
                            Intent intent = new Intent(context, LessonQuestionActivity.class);
                            intent.putExtra("title", lessonName);
                            intent.putExtra("lessonPage", lessonPage);
                            startActivity(intent);
                        });
                        break;
                    } else {
                        totalNumber += 1;
                    }
                }
            } else {
                ViewHolderLessonHeading viewHolderHeading = (ViewHolderLessonHeading) recyclerViewHolder;
                int totalNumber = 0;
                // Same walk as for lessons. A heading belongs to the first group whose end is at
                // or past its position: position 3 passes A (end 2) and stops at B (end 4).
                for (int i = 0; i < lessonHeadingList.size(); i++) {
                    totalNumber += lessonHeadingList.get(i).getLessonList().size();
                    if (position <= totalNumber) {
                        viewHolderHeading.setText(lessonHeadingList.get(i).getCategory());
                        break;
                    } else {
                        totalNumber += 1;
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Type 0 from getItemViewType is a heading row; any other value gets a lesson row.
            if (viewType == 0) {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_lesson_heading, viewGroup, false);
                return new ViewHolderLessonHeading(v);
            } else {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_lesson, viewGroup, false);
                return new ViewHolderLecture(v);
            }
        }

        @Override
        public int getItemCount() {
            return totalLessonAdapter;
        }

        public class ViewHolderLessonHeading extends RecyclerView.ViewHolder {

            private TextView tv;

            private ViewHolderLessonHeading(View v) {
                super(v);
                tv = (TextView) v.findViewById(R.id.tvHeading);
            }

            public void setText(String text) {
                // findViewById returns null when the inflated layout lacks the view, and the text
                // is then left unset.
                if (tv == null) {
                    return;
                }
                tv.setText(text);
            }
        }

        public class ViewHolderLecture extends RecyclerView.ViewHolder {

            private TextView tv;
            private LinearLayout ll;

            private ViewHolderLecture(View v) {
                super(v);
                ll = (LinearLayout) v.findViewById(R.id.LinearLayoutItemLesson);
                tv = (TextView) v.findViewById(R.id.TextViewItemLessonName);
            }

            public void setText(String text) {
                // Same guard as the heading holder, for a layout without the lesson name view.
                if (tv == null) {
                    return;
                }
                tv.setText(text);
            }
        }
    }

    /**
     * Mutable group of lessons sharing one category. The adapter adds lessons directly to the list
     * that getLessonList returns.
     */
    public class LessonHeading {
        private String category;
        private List<Lesson> lessonList = new ArrayList<>();

        public String getCategory() {
            return category;
        }

        public List<Lesson> getLessonList() {
            return lessonList;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setLessonList(List<Lesson> lessonList) {
            this.lessonList = lessonList;
        }
    }
}
