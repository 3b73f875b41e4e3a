/*
 * Displays one lesson page taken from the starting intent and lets the learner answer it. onCreate
 * reads the page, renders its HTML content, loads the page's answers and builds controls suited to
 * the page's numeric answer type. Content answers become buttons that jump straight to another
 * page, while the other types add a submit button that runs checkAnswer. checkAnswer picks a
 * response, hides the options and wires the continue button through setupContinueButton. Each jump
 * starts a fresh instance of this activity and finishes the current one, so the lesson advances
 * one screen at a time. The answer list's order is shared state: after shuffling, index i of
 * lessonAnswerList must match index i of the radio button or check box lists.
 */
package hk.edu.garderio.aic.basic.lesson;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LessonQuestionActivity extends AppCompatActivity {

    private LessonPageDAO lessonPageDAO;
    private LessonAnswerDAO lessonAnswerDAO;

    /**
     * Passed unchanged to every page opened from here, so the action bar keeps the same title
     * through the whole lesson.
     */
    String title;
    /**
     * Stays null when the intent lacks the extra. onCreate then shows a not-found message and
     * returns before any answer views or submit button exist.
     */
    LessonPage lessonPage = null;

    TextView tvDescription;
    TextView tvResponse;
    LinearLayout llAnswer;
    LinearLayout llResponse;
    Button btnContinue;
    Button btnSubmit = null;

    /**
     * Compared with the page's answer type after it is parsed as an int. True/false pages are
     * handled exactly like single-choice pages, and any other code falls to the not-supported
     * message.
     */
    final int ANSWER_TYPE_CHOOSE_ONCE = 1;
    final int ANSWER_TYPE_MULTIPLE_CHOICE = 2;
    final int ANSWER_TYPE_TRUE_FALSE = 3;
    final int ANSWER_TYPE_CONTENT = 4;
    final int ANSWER_TYPE_NUMERIC = 5;
    final int ANSWER_TYPE_CHOOSE_ONCE_WITHOUT_RANDOMIZE = 6;
    final int ANSWER_TYPE_MULTIPLE_CHOICE_WITHOUT_RANDOMIZE = 7;

    /**
     * May be shuffled in place before the option views are built, so a view's position in
     * radioButtonList or checkBoxList is the index of its answer here.
     */
    List<LessonAnswer> lessonAnswerList;
    /**
     * Only created for the single-choice types; it stays null for other pages.
     */
    List<RadioButton> radioButtonList;
    List<CheckBox> checkBoxList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_question);

        title = getIntent().getStringExtra("title");
        lessonPage = (LessonPage) getIntent().getSerializableExtra("lessonPage");

        // view
        tvDescription = findViewById(R.id.tvDescription);
        tvResponse = findViewById(R.id.tvResponse);
        llAnswer = findViewById(R.id.llAnswer);
        llResponse = findViewById(R.id.llResponse);
        btnContinue = findViewById(R.id.btnContinue);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title is only applied when a page arrived, so the not-found screen keeps the
            // default action bar title.
            if (lessonPage != null)
                getSupportActionBar().setTitle(title);
        }

        // dao
        lessonPageDAO = new LessonPageDAO(AppUtils.englishLanguage);
        lessonAnswerDAO = new LessonAnswerDAO(AppUtils.englishLanguage);

        if (lessonPage == null)
        {
            tvDescription.setText(R.string.text_lesson_question_not_found);
            return;
        }

        // Page content is stored as HTML and rendered as styled text.
        tvDescription.setText(htmlToSpanned(lessonPage.getPageContent()));

        lessonAnswerList = lessonAnswerDAO.getLessonAnswerList(this, lessonPage.getLpid());
        generateAnswerView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home)
        {
            // The action bar's up arrow behaves like the back key and closes this page.
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void generateAnswerView()
    {
        LinearLayout.LayoutParams params;
        RadioGroup radioGroup;

        CheckBox checkBox;
        TextView textView;
        LinearLayout linearLayout;

        // The stored answer type must be an integer string, because Integer.parseInt throws on
        // anything else.
        int answerType = Integer.parseInt(lessonPage.getAnswerType());

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        switch (answerType)
        {
            case ANSWER_TYPE_CONTENT:
                // No submit step for content pages: each answer's button jumps directly to the
                // page named by its jumps id.
                for (final LessonAnswer lessonAnswer : lessonAnswerList)
                {
                    // The target page is looked up while the buttons are built, so one lookup runs
                    // per answer even if no button is ever clicked.
                    final LessonPage jumpLessonPage = lessonPageDAO.getLessonPage(this, lessonAnswer.getJumps());

                    // getDimensionPixelSize rounds the dimension to whole pixels for the top and
                    // bottom margins.
                    int buttonMargin = getResources().getDimensionPixelSize(R.dimen.lesson_answer_button_margin);

                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, buttonMargin, 0, buttonMargin);

                    Button button = new Button(this);
                    button.setText(lessonAnswer.getAnswer());
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_normal));
                    button.setBackgroundColor(Color.DKGRAY);
                    button.setTextColor(Color.WHITE);
                    button.setAllCaps(false);
                    button.setLayoutParams(params);
                    button.setOnClickListener(view -> {
                        jumpNextActivity(jumpLessonPage);
                    });

                    llAnswer.addView(button);
                }
                break;

            case ANSWER_TYPE_CHOOSE_ONCE: case ANSWER_TYPE_TRUE_FALSE:
            case ANSWER_TYPE_CHOOSE_ONCE_WITHOUT_RANDOMIZE:
                radioButtonList = new ArrayList<>(); // For checking radio button is selected
                // Inflating with llAnswer as root attaches the group directly. The lookup by id
                // below depends on only one radio group existing in this activity.
                layoutInflater.inflate(R.layout.item_lesson_radiogroup, llAnswer);
                radioGroup = findViewById(R.id.radioGroup);

                // Shuffling happens before any button is created, so the list order and the
                // on-screen order stay the same.
                if (answerType != ANSWER_TYPE_CHOOSE_ONCE_WITHOUT_RANDOMIZE)
                    Collections.shuffle(lessonAnswerList);

                for (LessonAnswer lessonAnswer : lessonAnswerList)
                {
                    // The dimension is already in pixels for the display's density.
                    int bottomMargin = (int) getResources().getDimension(R.dimen.lesson_answer_radio_button_margin_bottom);

                    params = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, bottomMargin);

                    RadioButton radioButton = new RadioButton(this);
                    radioButton.setText(htmlToSpanned(lessonAnswer.getAnswer()));
                    radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_normal));
                    radioButton.setLayoutParams(params);

                    // Adding the buttons to one RadioGroup lets the group keep at most one of them
                    // checked.
                    radioGroup.addView(radioButton);

                    radioButtonList.add(radioButton);
                }

                generateSubmitButton();
                break;

            case ANSWER_TYPE_MULTIPLE_CHOICE_WITHOUT_RANDOMIZE: case ANSWER_TYPE_MULTIPLE_CHOICE:

                // The list is cleared rather than replaced when it already exists, so it holds
                // exactly one check box per answer built below.
                if (checkBoxList == null)
                {
                    checkBoxList = new ArrayList<>(); // For checking which checkboxes are selected
                }
                else
                {
                    checkBoxList.clear();
                }

                if (answerType != ANSWER_TYPE_MULTIPLE_CHOICE_WITHOUT_RANDOMIZE)
                    Collections.shuffle(lessonAnswerList);

                for (LessonAnswer lessonAnswer : lessonAnswerList)
                {
                    // Inflated without a parent. The row layout must keep the check box as child 0
                    // and the label as child 1, or the casts below fail.
                    View view = layoutInflater.inflate(R.layout.item_lesson_checkbox_option, null);
                    linearLayout = (LinearLayout) view;
                    checkBox = (CheckBox) linearLayout.getChildAt(0);
                    textView = (TextView) linearLayout.getChildAt(1);

                    checkBoxList.add(checkBox);
                    textView.setText(lessonAnswer.getAnswer());
                    // A tap anywhere on the row toggles its check box, not only a tap on the box
                    // itself.
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CheckBox checkBox = (CheckBox)((LinearLayout) view).getChildAt(0);
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    });
                    llAnswer.addView(view);
                }

                generateSubmitButton();
                break;

            case ANSWER_TYPE_NUMERIC:
                System.out.println("ANSWER_TYPE_NUMERIC");
                layoutInflater.inflate(R.layout.item_numeric_edittext, llAnswer);

                // The edit text comes from the layout inflated into llAnswer just above.
                EditText editText = findViewById(R.id.etAnswer);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int imeAction, KeyEvent keyEvent) {
                        // Any editor action submits. btnSubmit is assigned by generateSubmitButton
                        // below, which runs before the user can type, and performClick's result
                        // reports the action as handled.
                        return btnSubmit.performClick(); // Because the function "onClick" is inside method "generateSubmitButton"
                    }
                });

                generateSubmitButton();
                break;

            default:
                // Unknown answer types get only this message and no submit button.
                textView = new TextView(this);
                textView.setText(R.string.text_lesson_answer_type_not_support);
                llAnswer.addView(textView);
        }
    }

    private void generateSubmitButton()
    {
        // A new button is created and stored each time, then appended after the options already
        // added to llAnswer.
        btnSubmit = new Button(this);
        btnSubmit.setBackgroundColor(ContextCompat.getColor(this, R.color.holo_blue_dark));
        btnSubmit.setTextColor(ContextCompat.getColor(this, R.color.white));
        btnSubmit.setText(R.string.submit);
        btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_normal));
        btnSubmit.setAllCaps(false);
        btnSubmit.setOnClickListener(view -> {
            // The keyboard is hidden before checking so that it does not cover the response panel.
            hideSoftInputFromWindow();
            checkAnswer();
        });
        llAnswer.addView(btnSubmit);
    }

    private void hideSoftInputFromWindow()
    {
        // With nothing focused there is no window token to pass, so the keyboard step is skipped.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reuses this activity class for the next page and finishes the current one, so back never
     * returns to an earlier page of the lesson.
     */
    private void jumpNextActivity(LessonPage lessonPage)
    {
        Intent intent = new Intent(this, LessonQuestionActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("lessonPage", lessonPage);
        startActivity(intent);
        // The fade animation has to be set right after startActivity to apply to this transition.
        overridePendingTransition(R.anim.intent_fade_in, R.anim.intent_fade_out);
        finish();
    }

    /**
     * The jump id uses sentinels: -1 ends the lesson in place, 0 reloads the current page, and any
     * other value is looked up as a page id. Each call replaces the button's previous listener.
     */
    private void setupContinueButton(int jumpId)
    {
        if (btnContinue == null)
            return;

        // The button can be hidden by showNoResponse, so it is shown again before use.
        if (btnContinue.getVisibility() == View.GONE)
            btnContinue.setVisibility(View.VISIBLE);

        btnContinue.setOnClickListener(view -> {
            // No navigation happens here; the description is replaced and both panels are hidden,
            // leaving only the message.
            if (jumpId == -1) {
                // Reserved for end of lessonPage
                System.out.println("Reserved for end of lessonPage");
                tvDescription.setText(htmlToSpanned("<p><b>Congratulations - end of lesson reached</b></p>"));
                llAnswer.setVisibility(View.GONE);
                llResponse.setVisibility(View.GONE);
            }
            else if (jumpId == 0) {
                // Reload the current page
                jumpNextActivity(lessonPage);
            }
            else {
                LessonPage jumpPage = lessonPageDAO.getLessonPage(this, jumpId);
                jumpNextActivity(jumpPage);
            }
        });
    }

    /**
     * The response text is already HTML. A null target page is mapped to the -1 sentinel, which
     * shows the end-of-lesson message.
     */
    private void showResponse(String response, LessonPage jumpLessonPage) // Display LessonPage content
    {
        tvResponse.setText(htmlToSpanned(response));

        // Remove all answer options (Radio Group)
        llAnswer.setVisibility(View.GONE);

        if (jumpLessonPage == null) // End of the lesson
            setupContinueButton(-1);
        else
            setupContinueButton(jumpLessonPage.getLpid());

        llResponse.setVisibility(View.VISIBLE);
    }

    /**
     * The chosen answer's own jumps value goes straight to setupContinueButton, so a stored -1 or
     * 0 gets the sentinel meaning there.
     */
    private void showResponse(String selectedAnswer, LessonAnswer lessonAnswer) // Display LessonAnswer content
    {
        // The answer text and the stored response are joined by a line break. For example, "4" and
        // "<p>Right</p>" become "Your Answer: 4<br/><p>Right</p>".
        String response = "Your Answer: " + selectedAnswer + "<br/>" + lessonAnswer.getResponse();

        tvResponse.setText(htmlToSpanned(response));

        // Remove all answer options (Radio Group)
        llAnswer.setVisibility(View.GONE);

        setupContinueButton(lessonAnswer.getJumps());

        llResponse.setVisibility(View.VISIBLE); // Show response
    }

    /**
     * The answer options stay visible, so the learner can change the numeric input and submit
     * again.
     */
    private void showNoResponse()
    {
        tvResponse.setText(getResources().getString(R.string.text_lesson_answer_not_found));

        // Hide Continue button
        btnContinue.setVisibility(View.GONE);

        llResponse.setVisibility(View.VISIBLE); // Show response
    }

    private void checkAnswer()
    {
        int answerType = Integer.parseInt(lessonPage.getAnswerType());

        switch (answerType)
        {
            case ANSWER_TYPE_CHOOSE_ONCE: case ANSWER_TYPE_TRUE_FALSE:
            case ANSWER_TYPE_CHOOSE_ONCE_WITHOUT_RANDOMIZE:
            {
                // Check which radio button has been selected
                LessonAnswer selectedAnswer = null;
                // Takes the first checked button and reads its answer at the same index. If none
                // is checked, nothing is shown.
                for (int i = 0; i < radioButtonList.size(); i++)
                {
                    RadioButton radioButton = radioButtonList.get(i);

                    if (radioButton.isChecked()) {
                        selectedAnswer = lessonAnswerList.get(i);
                        break;
                    }

                }

                if (selectedAnswer != null)
                    showResponse(selectedAnswer.getAnswer(), selectedAnswer);
            }
            break;

            case ANSWER_TYPE_NUMERIC:
            {
                EditText answerEditText = findViewById(R.id.etAnswer);

                // Empty input, and text that is no number such as "." alone, are ignored silently.
                if (answerEditText.getText().toString().isEmpty())
                    return;

                float userInput;
                try {
                    userInput = Float.parseFloat(answerEditText.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                LessonAnswer selectedAnswer = null;

                // Answers are tried in list order and the first match wins. For example, with the
                // answer "1:5" an input of 3 matches because 1 <= 3 <= 5, and both ends of the
                // range count.
                for (LessonAnswer answer : lessonAnswerList)
                {
                    // Answer Format A. x:y
                    //               B. z
                    String[] numArr = answer.getAnswer().split(":");

                    // Splitting on ':' gives one part for a single value. A single value needs
                    // exact float equality, so "2.5" only matches an input that parses to 2.5.
                    // Stored answers must parse as numbers.
                    if (numArr.length == 1)
                    {
                        // Answer Format B. z
                        if (userInput == Float.parseFloat(answer.getAnswer()))
                        {
                            selectedAnswer = answer;
                            break;
                        }
                    }
                    else
                    {
                        // Answer Format A. x:y
                        float startNum = Float.parseFloat(numArr[0]);
                        float endNum = Float.parseFloat(numArr[1]);

                        if ((startNum <= userInput) && (userInput <= endNum)) {
                            selectedAnswer = answer;
                            break;
                        }
                    }
                }

                if (selectedAnswer != null)
                    showResponse(answerEditText.getText().toString(), selectedAnswer);
                else
                    showNoResponse();
            }
            break;

            case ANSWER_TYPE_MULTIPLE_CHOICE_WITHOUT_RANDOMIZE:
            case ANSWER_TYPE_MULTIPLE_CHOICE:
            {
                int countSelected = 0;
                // Starts at -2 so an empty selection can be told apart from a real jump id.
                int selectedJumpId = -2; // -2: nothing selected; 0: stay on the current page
                boolean correct = false;
                StringBuilder response = new StringBuilder("<p>Your Answer:</p>");

                for (int i = 0; i < checkBoxList.size(); i++)
                {
                    CheckBox checkBox = checkBoxList.get(i);
                    if (checkBox.isChecked())
                    {
                        LessonAnswer selectedAnswer = lessonAnswerList.get(i);
                        // Skips the first three characters of the stored response, so it must be
                        // at least that long. For example, "<p>Wrong</p>" becomes "Wrong</p>".
                        response.append("<p>").append(selectedAnswer.getAnswer()).append(" - ").append(selectedAnswer.getResponse().substring(3));

                        // After any checked answer has picked the current page, later checked
                        // answers only add their text to the response.
                        if (selectedJumpId == 0)
                        {
                            continue; // Jump already fixed to the current page
                        }

                        // A checked answer with jumps 0 fixes the result to the current page,
                        // whatever the other choices are.
                        if (selectedAnswer.getJumps() == 0) // stay on the current page
                        {
                            selectedJumpId = selectedAnswer.getJumps();
                            continue;
                        }

                        if (selectedJumpId == -2) {
                            selectedJumpId = selectedAnswer.getJumps();
                        }
                        else {
                            // A checked answer whose jump differs takes over the jump, unless its
                            // response is exactly "<p>Correct</p>" ignoring case. Either way the
                            // flag is set and the answer is not counted. Example: A jumps 5
                            // "<p>Correct</p>" and B jumps 7 "<p>Wrong</p>" leave jump 7, flag
                            // true and count 1.
                            if (selectedAnswer.getJumps() != selectedJumpId) {
                                if (!selectedAnswer.getResponse().equalsIgnoreCase("<p>Correct</p>"))
                                    selectedJumpId = selectedAnswer.getJumps();

                                correct = true;
                                continue;
                            }
                        }

                        // Counts checked answers that agree with the jump recorded so far.
                        countSelected++;
                    }
                }

                // With nothing checked, submit does nothing and the options stay on screen.
                if (selectedJumpId == -2)
                {
                    break;
                }

                LessonPage jumpPage;

                if (selectedJumpId == 0)
                {
                    // Showing the current page as the target makes the continue button reload this
                    // same page.
                    jumpPage = lessonPage;
                }
                else
                {
                    if (correct)
                    {
                        // When the flag is set, the recorded jump is followed without the
                        // completeness check below. A null lookup result would be shown as the end
                        // of the lesson.
                        jumpPage = lessonPageDAO.getLessonPage(this, selectedJumpId);
                    }
                    else
                    {
                        // Counts every answer on the page that shares the recorded jump and
                        // gathers the distinct values of their ';'-separated option strings.
                        int countGoodAnswer = 0;
                        List<String> optionValues = new ArrayList<>();

                        for (LessonAnswer answer : lessonAnswerList)
                        {
                            if (answer.getJumps() == selectedJumpId)
                            {
                                countGoodAnswer++;

                                // Options are separated by ';'
                                String[] options = answer.getOption().split(";");
                                for (String option : options)
                                {
                                    if (!optionValues.contains(option))
                                    {
                                        optionValues.add(option);
                                    }
                                }
                            }
                        }
                        System.out.println("countSelected: " + countSelected + ", " + countGoodAnswer);

                        // When "FORCE_JUMP" option is found, jump to particular LessonPage no matter what choice is selected.
                        if (countSelected == countGoodAnswer || optionValues.contains("FORCE_JUMP"))
                            jumpPage = lessonPageDAO.getLessonPage(this, selectedJumpId);
                        else {
                            // Show response
                            response.append("<p><b>You have omitted some correct answers.</b></p>");
                            jumpPage = lessonPage;
                        }
                    }
                }

                showResponse(response.toString(), jumpPage);
            }
            break;
        }
    }

    private Spanned htmlToSpanned(String text)
    {
        // Converts stored HTML into styled text for the description, the radio labels and the
        // responses.
        return Html.fromHtml(text);
    }
}
