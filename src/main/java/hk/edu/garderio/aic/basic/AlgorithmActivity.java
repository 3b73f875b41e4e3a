/*
 * Walks a decision tree of question nodes loaded from the database, building a scrolling trail of
 * the questions asked and the answers given. onCreate finds the entry node for the "fid" extra and
 * calls displayAlgorithm. That method delegates to showAlgorithm to add or remove trail views,
 * then arranges the choice buttons for the node. A choice click stores its button text in
 * currentRecord, pushes the record on history and displays the linked child; back pops history and
 * redisplays the popped node while animating the removal of the last trail entry. The history,
 * links, currentRecord and animating fields are the state these methods share.
 */
package hk.edu.garderio.aic.basic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.Algorithm;
import hk.edu.garderio.aic.basic.item.AlgorithmDAO;
import hk.edu.garderio.aic.basic.item.AlgorithmRecord;
import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.FileAlgorithm;
import hk.edu.garderio.aic.basic.item.FileAlgorithmDAO;
import hk.edu.garderio.aic.basic.item.FileIndex;
import hk.edu.garderio.aic.basic.item.FileIndexDAO;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import animation.EaseOutInterpolator;

/**
 * The flow chart page is implemented in this activity. Each chosen answer appends the next node below the
 * previous path; going back removes the last node again.
 */
public class AlgorithmActivity extends AppCompatActivity {
    /**
     * Database file ID opened by the file button for the current node; 0 hides the button.
     */
    public int linkedFileId;
    public int fileId;
    /**
     * Number of choices of the current node; displayAlgorithm can handle 0 to 5, one per button in
     * choiceButtons.
     */
    public int choiceCount = 0;
    public int padding;
    /**
     * Record of the node on screen, holding its aid and its converted question. Its answer is
     * filled in only when a choice is clicked, just before the record is pushed on history.
     */
    public AlgorithmRecord currentRecord = null;
    public String[] fileTypeNames;

    public LinearLayout upperLayout;
    public LinearLayout optionRow1;
    public LinearLayout optionRow2;
    public LinearLayout optionRow3;
    public ImageButton backButton;
    public ImageButton fileButton;
    public Button choiceButton1;
    public Button choiceButton2;
    public Button choiceButton3;
    public Button choiceButton4;
    public Button choiceButton5;
    public Button choiceButton6;
    /**
     * Holds choiceButton1 to choiceButton5 in order, so index i matches links[i]; choiceButton6 is
     * kept out and only serves as a filler slot.
     */
    public ArrayList<Button> choiceButtons;
    public List<Algorithm> algorithms;
    public ScrollView scrollView;
    /**
     * Stack of answered records from the entry node down to the parent of the node on screen. Its
     * size also equals the number of arrow rows in the trail.
     */
    public ArrayList<AlgorithmRecord> history;
    /**
     * Child node IDs for the five choices of the current node, refreshed by showAlgorithm.
     */
    public int[] links;
    /**
     * Maps a name from fileTypeNames to the Intent that opens that kind of file.
     */
    public Hashtable<String, Intent> intentsByType;
    /**
     * Height of the first option row, taken once it reads nonzero and used to correct the scroll
     * when going back.
     */
    public int optionRowHeight = 0;
    /**
     * True while the back animation removes trail views; onBackClicked ignores clicks until the
     * last view is gone.
     */
    public boolean animating = false;

    /**
     * Link to the child node if the first choice button is clicked.
     *
     * @param view View, the view emitting the click event
     */
    private void onChoice1Clicked(View view) {
        // The button text becomes the answer label that the next arrow row shows. Choice handlers
        // do not check animating.
        currentRecord.setAnswer(choiceButton1.getText().toString());
        history.add(currentRecord);
        displayAlgorithm(links[0], false);
    }

    /**
     * Link to the child node if the second choice button is clicked.
     *
     * @param view View, the view emitting the click event
     */
    private void onChoice2Clicked(View view) {
        currentRecord.setAnswer(choiceButton2.getText().toString());
        history.add(currentRecord);
        displayAlgorithm(links[1], false);
    }

    /**
     * Link to the child node if the third choice button is clicked.
     *
     * @param view View, the view emitting the click event
     */
    private void onChoice3Clicked(View view) {
        currentRecord.setAnswer(choiceButton3.getText().toString());
        history.add(currentRecord);
        displayAlgorithm(links[2], false);
    }

    /**
     * Link to the child node if the fourth choice button is clicked.
     *
     * @param view View, the view emitting the click event
     */
    private void onChoice4Clicked(View view) {
        currentRecord.setAnswer(choiceButton4.getText().toString());
        history.add(currentRecord);
        displayAlgorithm(links[3], false);
    }

    /**
     * Link to the child node if the fifth choice button is clicked.
     *
     * @param view View, the view emitting the click event
     */
    private void onChoice5Clicked(View view) {
        currentRecord.setAnswer(choiceButton5.getText().toString());
        history.add(currentRecord);
        displayAlgorithm(links[4], false);
    }

    /**
     * Go to the parent node (history information is collected through the activity).
     *
     * @param view the view from which the method is called
     */
    private void onBackClicked(View view) {
        if (animating) return;
        // The popped record belongs to the parent of the node on screen, so its aid is the node to
        // return to; showAlgorithm then drops the last arrow row and question.
        int lastId = history.get(history.size() - 1).getAid();
        history.remove(history.size() - 1);
        displayAlgorithm(lastId, true);
    }

    /**
     * Link to other corresponding pages.
     *
     * @param view View, the view from which the method is called
     */
    private void onFileClicked(View view) {
        AppLanguage language = AppUtils.englishLanguage;
        FileIndexDAO fileIndexDAO = new FileIndexDAO(language);
        FileIndex fileIndex = fileIndexDAO.getFileIndexById(this, linkedFileId);
        if (fileIndex == null) return;
        // File types are 1-based, so types 1 to 4 map to "Quick Ref.", "Algorithms", "Video" and
        // "Calculator". "Video" has no Intent in intentsByType, so such a link does nothing.
        String type = fileTypeNames[fileIndex.getType() - 1];
        Intent intent = intentsByType.get(type);
        if (intent != null) {
            // The same Intent object is reused for each type, so fid is overwritten on every
            // click. CLEAR_TOP reuses an instance of the target activity already in the task and
            // closes the activities above it, instead of stacking a new one.
            intent.putExtra("fid", linkedFileId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Get the corresponding algorithm object based on the algorithm ID.
     *
     * @param aid algorithm ID
     * @return the corresponding algorithm object; if there is no such algorithm, return null
     */
    public final Algorithm findAlgorithm(int aid) {
        // Linear scan in list order; the first node with a matching aid wins.
        for (Algorithm item : algorithms) {
            if (item.getAid() == aid) {
                Log.i("Algorithm Act.", "success load algorithm " + aid);
                return item;
            }
        }
        Log.e("Algorithm Act.", "fail to load algorithm " + aid);
        return null;
    }

    /**
     * Update listener for the back animation: copies the animator's current int into the top
     * margin, then requests layout, because changing LayoutParams alone does not lay the view out
     * again.
     */
    public static void updateTopMargin(LinearLayout.LayoutParams params, ValueAnimator heightAnimator, View view, ValueAnimator valueAnimator) {
        params.topMargin = (Integer) heightAnimator.getAnimatedValue();
        view.requestLayout();
    }

    /**
     * Display the corresponding node and children node information, prepare one record data to facilitate history
     * collection.
     *
     * @param aid   algorithm ID
     * @param isBack boolean, true if back pressed; false otherwise
     */
    public final void showAlgorithm(int aid, boolean isBack) {
        Algorithm algorithm = findAlgorithm(aid);
        // For an unknown aid nothing changes, and displayAlgorithm then rearranges the buttons
        // using the previous choiceCount.
        if (algorithm == null) return;
        // Converts stored markup to HTML for Html.fromHtml: raw newlines are dropped, "</br>"
        // becomes a line break, and <b>/</b> are protected by placeholders while other &, < and >
        // are escaped. The order is required: "</br>" must be converted before < is escaped, and &
        // must be escaped before < and >, which introduce &. Example: "a</br><b>b</b> < c" becomes
        // "a<br /><b>b</b> &lt; c".
        String question = algorithm.getQuestion().replaceAll("\n", "").replaceAll("</br>",
                "\n").replaceAll("<b>", "#BOLD#").replaceAll("</b>", "#/BOLD#").replaceAll("&", "&amp;").replaceAll(
                "<", "&lt;").replaceAll(">", "&gt;").replaceAll("#BOLD#", "<b>").replaceAll("#/BOLD#",
                "</b>").replaceAll("\n", "<br />");

        // Back path: each forward step added an arrow row followed by a question, so the last two
        // children of upperLayout belong to the node being left.
        if (isBack) {
            animating = true;
            AnimatorSet animatorSet = new AnimatorSet();
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("alpha", 0);
            // view is the question of the node being left and view2 is the arrow row above it;
            // totalRemoveViewHeight spans both, from view2's top to view's bottom.
            final View view = upperLayout.getChildAt(upperLayout.getChildCount() - 1);
            final View view2 = upperLayout.getChildAt(upperLayout.getChildCount() - 2);
            int totalRemoveViewHeight = view.getBottom() - view2.getTop();

            System.out.println("view2.getTop(): " + view2.getTop());
            System.out.println("view.getBottom(): " + view.getBottom());
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, holder);
            objectAnimator.setDuration(120);
            // Each view is removed from upperLayout only when its fade has finished.
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    upperLayout.removeView(view);
                }
            });

            LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) view2.getLayoutParams());
            // While the arrow row fades, its top margin animates from its current value to 40 px.
            ValueAnimator heightAnimator = ValueAnimator.ofInt(layoutParams.topMargin, 40);
            heightAnimator.addUpdateListener(valueAnimator -> updateTopMargin(layoutParams, heightAnimator, view2, valueAnimator));
            heightAnimator.setDuration(120);


            ObjectAnimator objectAnimator2 = ObjectAnimator.ofPropertyValuesHolder(view2, holder);
            objectAnimator2.setDuration(120);
            objectAnimator2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    upperLayout.removeView(view2);
                    // Clearing animating here re-enables back clicks once the arrow row has been
                    // removed.
                    animating = false;
                }
            });

            animatorSet.playTogether(objectAnimator, objectAnimator2, heightAnimator);
            animatorSet.start();

            // diff is how far the removed question's bottom lies below the visible bottom of the
            // scroll view; zero or less means it was fully in view.
            int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
            System.out.println("diff: " + diff);
            System.out.println("totalRemoveViewHeight: " + totalRemoveViewHeight);
            // Example with totalRemoveViewHeight 300 and optionRowHeight 120: diff -50 scrolls by
            // -300, or by -180 if the options were hidden; diff 100 scrolls by -200, or by -80; a
            // diff above 300 does not scroll.
            if (diff <= 0) {
                // optionRow1 still reflects the node being left, because displayAlgorithm sets the
                // parent's rows only after showAlgorithm returns. When the options were hidden,
                // the scroll up is shortened by optionRowHeight to allow for the option row the
                // parent shows again.
                if (optionRow1.getVisibility() == View.GONE) {
                    scrollView.postDelayed(() -> scrollUpWithoutOptions(totalRemoveViewHeight), 60);
                } else {
                    scrollView.postDelayed(() -> scrollUpWithOptions(totalRemoveViewHeight), 60);
                }
            } else if (diff <= totalRemoveViewHeight) {
                if (optionRow1.getVisibility() == View.GONE) {
                    scrollView.postDelayed(() -> scrollDownWithoutOptions(diff, totalRemoveViewHeight), 60);
                } else {
                    scrollView.postDelayed(() -> scrollDownWithOptions(diff, totalRemoveViewHeight), 60);
                }
            }

        } else {
            AnimatorSet animatorSet = new AnimatorSet();
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("alpha", 1);
            // Forward path: every node except the entry node gets an arrow row above its question,
            // labelled with the answer that led there.
            if (history.size() >= 1) {
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER);

                ImageView imageView = new ImageView(this);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.vector_down_arrow));
                linearLayout.addView(imageView);
                String answer = history.get(history.size() - 1).getAnswer();
                // No label is added for an empty answer or for "next" in any case, so those steps
                // show only the arrow.
                if (!answer.isEmpty() && !answer.equalsIgnoreCase("next")) {
                    TextView textView = new TextView(this);
                    textView.setText(history.get(history.size() - 1).getAnswer());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_small));
                    textView.setTextColor(Color.BLACK);
                    linearLayout.addView(textView);
                }
                // Starts transparent and fades to alpha 1 through the shared holder; each
                // playTogether call adds to the same set.
                linearLayout.setAlpha(0);
                upperLayout.addView(linearLayout);
                ObjectAnimator objectAnimator2 = ObjectAnimator.ofPropertyValuesHolder(linearLayout, holder);
                animatorSet.playTogether(objectAnimator2);
            }
            TextView textView = new TextView(this);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setPadding(padding, padding, padding, padding);

            textView.setText(Html.fromHtml(question));
            Log.i("Test", getResources().getDimension(R.dimen.textSize_normal) + "");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_normal));
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundResource(R.drawable.bg_algorithm_question);
            // The entry question appears at once; later questions fade in.
            if (history.size() > 0) {
                textView.setAlpha(0);
                ObjectAnimator objectAnimator3 = ObjectAnimator.ofPropertyValuesHolder(textView, holder);
                animatorSet.playTogether(objectAnimator3);
            }
            upperLayout.addView(textView);
            animatorSet.setDuration(100);
            animatorSet.start();
            // The scroll is posted to run later on the UI thread, after the views added here can
            // be laid out.
            scrollView.postDelayed(() -> scrollToBottom(), 50);
        }

        // All five texts and links are copied even when the node has fewer choices;
        // displayAlgorithm hides the unused buttons.
        choiceButton1.setText(algorithm.getChoice1());
        choiceButton2.setText(algorithm.getChoice2());
        choiceButton3.setText(algorithm.getChoice3());
        choiceButton4.setText(algorithm.getChoice4());
        choiceButton5.setText(algorithm.getChoice5());
        linkedFileId = algorithm.getLinkToFile();
        links[0] = algorithm.getLink1();
        links[1] = algorithm.getLink2();
        links[2] = algorithm.getLink3();
        links[3] = algorithm.getLink4();
        links[4] = algorithm.getLink5();
        choiceCount = algorithm.getNumberOfChoice();
        currentRecord = new AlgorithmRecord(aid, question, "");
    }

    /**
     * Display the corresponding node and children node information.
     *
     * @param aid   algorithm ID
     * @param isBack boolean, true if back pressed; false otherwise
     */
    public void displayAlgorithm(int aid, boolean isBack) {
        // showAlgorithm must run first, because it sets choiceCount, links and linkedFileId, which
        // the code below reads.
        showAlgorithm(aid, isBack);

        // All five buttons are hidden, then the first choiceCount are shown; a choiceCount above 5
        // would index past the list.
        for (int i = 0; i < choiceButtons.size(); i++) {
            choiceButtons.get(i).setVisibility(View.GONE);
        }
        for (int i = 0; i < choiceCount; i++) {
            choiceButtons.get(i).setVisibility(View.VISIBLE);
        }
        // With no choices the first button becomes INVISIBLE instead of GONE, but all option rows
        // are hidden below in any case.
        if (choiceCount == 0) choiceButtons.get(0).setVisibility(View.INVISIBLE);
        // With 3 choices the fourth slot stays INVISIBLE, so unlike GONE it still takes up space
        // next to the third; the sixth button does the same for 5 choices.
        if (choiceCount == 3) {
            choiceButtons.get(3).setText("X");
            choiceButtons.get(3).setVisibility(View.INVISIBLE);
        }
        if (choiceCount == 5) {
            // the sixth button is not part of the choice list
            choiceButton6.setText("X");
            choiceButton6.setVisibility(View.INVISIBLE);
        }

        // Visible rows follow pairs of choices: 1 or 2 choices show one row, 3 or 4 show two rows,
        // and 5 show all three.
        if (choiceCount == 0) {
            optionRow1.setVisibility(View.GONE);
            optionRow2.setVisibility(View.GONE);
            optionRow3.setVisibility(View.GONE);
        } else if (choiceCount <= 2) {
            optionRow1.setVisibility(View.VISIBLE);
            optionRow2.setVisibility(View.GONE);
            optionRow3.setVisibility(View.GONE);
        } else if (choiceCount <= 4) {
            optionRow1.setVisibility(View.VISIBLE);
            optionRow2.setVisibility(View.VISIBLE);
            optionRow3.setVisibility(View.GONE);
        } else {
            optionRow1.setVisibility(View.VISIBLE);
            optionRow2.setVisibility(View.VISIBLE);
            optionRow3.setVisibility(View.VISIBLE);
        }
        // getHeight can still read 0 before the first layout pass, so the <= 0 test lets later
        // calls measure again.
        if (optionRowHeight <= 0 && optionRow1.getVisibility() == View.VISIBLE) {
            optionRowHeight = optionRow1.getHeight();
            Log.i("optionRowHeight", optionRowHeight + "");
        }

        // The back button fades in once history is nonempty, and fades out and is disabled at the
        // entry node. The alpha checks keep the fade from restarting on every step.
        if (history.size() >= 1) {
            if (backButton.getAlpha() != 1f) {
                backButton.setEnabled(true);
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(backButton, "alpha", 1);
                objectAnimator.setDuration(120);
                objectAnimator.setInterpolator(new EaseOutInterpolator());
                objectAnimator.start();
            }
        } else if (backButton.getAlpha() >= 1f) {
            backButton.setEnabled(false);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(backButton, "alpha", 0);
            objectAnimator.setDuration(120);
            objectAnimator.setInterpolator(new EaseOutInterpolator());
            objectAnimator.start();
        }

        // INVISIBLE keeps the file button's space in the layout.
        fileButton.setVisibility(linkedFileId == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // history is null when onCreate found no entry node and returned early.
        if (history != null && history.size() >= 1) {
            // Routing the system back press through the back button reuses the animating guard and
            // the same pop logic.
            backButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_algorithm);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Padding of each question box in pixels: 16 dp on tablets, 8 dp otherwise.
        padding = AppUtils.dpToPx(this, getResources().getBoolean(R.bool.isTablet) ? 16.0F : 8.0F);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        // fid is 0 when the extra is absent.
        fileId = intent.getIntExtra("fid", 0);
        links = new int[5];
        Log.i("Algorithm Act.", "fid: " + fileId);

        AppLanguage language = AppUtils.englishLanguage;
        FileAlgorithmDAO fileAlgorithmDAO = new FileAlgorithmDAO(language);
        FileAlgorithm fileAlgorithm = fileAlgorithmDAO.getFileAlgorithmById(this, fileId);
        AlgorithmDAO algorithmDAO = new AlgorithmDAO(language);
        algorithms = algorithmDAO.getAlgorithmList(this);
        // Without the file's entry node or any nodes, the page stays blank and no views or
        // listeners are set up.
        if (fileAlgorithm == null || algorithms == null || algorithms.size() <= 0) return;

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        upperLayout = (LinearLayout) findViewById(R.id.llUpper);
        choiceButton1 = (Button) findViewById(R.id.fcBtn1);
        choiceButton2 = (Button) findViewById(R.id.fcBtn2);
        choiceButton3 = (Button) findViewById(R.id.fcBtn3);
        choiceButton4 = (Button) findViewById(R.id.fcBtn4);
        choiceButton5 = (Button) findViewById(R.id.fcBtn5);
        choiceButton6 = (Button) findViewById(R.id.fcBtn6);
        optionRow1 = (LinearLayout) findViewById(R.id.llOptionRow1);
        optionRow2 = (LinearLayout) findViewById(R.id.llOptionRow2);
        optionRow3 = (LinearLayout) findViewById(R.id.llOptionRow3);
        backButton = (ImageButton) findViewById(R.id.fcBtnBack);
        fileButton = (ImageButton) findViewById(R.id.fcBtnFile);
        choiceButton6.setVisibility(View.INVISIBLE);
        choiceButtons = new ArrayList<>();
        choiceButtons.add(choiceButton1);
        choiceButtons.add(choiceButton2);
        choiceButtons.add(choiceButton3);
        choiceButtons.add(choiceButton4);
        choiceButtons.add(choiceButton5);

        // Indexed by file type minus 1 in onFileClicked.
        fileTypeNames = new String[4];
        fileTypeNames[0] = "Quick Ref.";
        fileTypeNames[1] = "Algorithms";
        fileTypeNames[2] = "Video";
        fileTypeNames[3] = "Calculator";
        intentsByType = new Hashtable<>();
        intentsByType.put("Quick Ref.", new Intent(this, ViewPdfActivity.class));
        intentsByType.put("Algorithms", new Intent(this, AlgorithmActivity.class));
        intentsByType.put("Calculator", new Intent(this, CalculateActivity.class));

        choiceButton1.setOnClickListener(view -> this.onChoice1Clicked(view));
        choiceButton2.setOnClickListener(view -> this.onChoice2Clicked(view));
        choiceButton3.setOnClickListener(view -> this.onChoice3Clicked(view));
        choiceButton4.setOnClickListener(view -> this.onChoice4Clicked(view));
        choiceButton5.setOnClickListener(view -> this.onChoice5Clicked(view));
        backButton.setOnClickListener(view -> this.onBackClicked(view));
        fileButton.setOnClickListener(view -> this.onFileClicked(view));

        history = new ArrayList<>();
        // history must exist before the first display, which reads its size; the entry node is the
        // aid stored for the file.
        this.displayAlgorithm(fileAlgorithm.getAid(), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up calls the superclass back handler directly, so it leaves the page instead of
            // stepping back one node.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void scrollDownWithoutOptions(int diff, int totalRemoveViewHeight) {
        // Positive amounts scroll down, negative amounts scroll up; this one is called by the back
        // path when the options were hidden.
        scrollView.smoothScrollBy(0, diff - totalRemoveViewHeight + optionRowHeight);
    }

    private void scrollDownWithOptions(int diff, int totalRemoveViewHeight) {
        scrollView.smoothScrollBy(0, diff - totalRemoveViewHeight);
    }

    private void scrollToBottom() {
        // Jumps to the end of the scroll content so the newest question is in view.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollUpWithoutOptions(int totalRemoveViewHeight) {
        scrollView.smoothScrollBy(0, -totalRemoveViewHeight + optionRowHeight);
    }

    private void scrollUpWithOptions(int totalRemoveViewHeight) {
        scrollView.smoothScrollBy(0, -totalRemoveViewHeight);
    }
}
