/*
 * Robolectric tests that work through lessons the way a trainee would: open the menu, tap the
 * lesson button, pick a lesson, then answer each question page and tap Continue. Every test except
 * the empty-list one first calls Fixtures.download for English material. The helpers chain
 * together: lessons() yields the list screen, answer() taps choices then Submit, and number()
 * fills the numeric field before submitting. The tests expect tap to return null when the same
 * screen stays, and use a non-null result as the next page.
 */
package hk.edu.garderio.aic.basic;

import static hk.edu.garderio.aic.basic.Ui.shows;
import static hk.edu.garderio.aic.basic.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;
import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.lesson.LessonListActivity;
import hk.edu.garderio.aic.basic.lesson.LessonQuestionActivity;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    /** The lesson list, opened from the menu's button. */
    private static Activity lessons() throws Exception {
        // setup() runs create, start and resume, so the menu's views exist and the button can be
        // clicked.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.menuBtn_Lesson).performClick();
        // The list gets up to 2000 ms to appear; the class check fails at once if the button
        // opened some other screen.
        Activity list = AppRunner.next(2000);
        assertEquals(LessonListActivity.class, list.getClass());
        return list;
    }

    /**
     * Every choice tap and the final Submit must leave the same screen in place. Returning the
     * activity lets a call chain straight into tap(…, "Continue").
     */
    private static Activity answer(Activity a, String... choices) throws Exception {
        for (String choice : choices) {
            assertNull(tap(a, choice));
        }
        assertNull(tap(a, "Submit"));
        return a;
    }

    /**
     * Enters the numeric answer and submits it with no choices, reusing the Submit step of
     * answer().
     */
    private static Activity number(Activity a, String value) throws Exception {
        ((EditText) a.findViewById(R.id.etAnswer)).setText(value);
        return answer(a);
    }

    @Test
    public void firstLessonRunsToItsEnd() throws Exception {
        Fixtures.download(1, AppUtils.englishLanguage);
        Activity page = tap(lessons(), "Recognising cardiac arrest");
        assertEquals(LessonQuestionActivity.class, page.getClass());
        shows(page, "is in cardiac arrest until proven otherwise");
        page = tap(page, "Continue");
        // A correct single choice followed by Continue moves to the next question page.
        page = tap(answer(page, "100 to 120 per minute"), "Continue");
        shows(page, "True or false");
        page = tap(answer(page, "False"), "Continue");
        // Both choices must be ticked before Submit for this multi-select question to count as
        // answered.
        page = tap(answer(page, "Unresponsive", "Not breathing normally"), "Continue");
        // "5.5" lies inside the accepted range, so the feedback echoes the answer and shows the
        // correct-range text.
        page = number(page, "5.5");
        shows(page, "Your Answer: 5.5");
        shows(page, "Correct: 5 to 6 cm.");
        // On the last page Continue stays on the same screen, shows the end message and removes
        // the Submit button.
        assertNull(tap(page, "Continue"));
        shows(page, "Congratulations - end of lesson reached");
        assertNull(Ui.find(page.getWindow().getDecorView(), "Submit"));
    }

    @Test
    public void secondLessonKeepsOrderForceJumpsAndJumpsBack() throws Exception {
        Fixtures.download(1, AppUtils.englishLanguage);
        Activity page = tap(lessons(), "Shockable rhythms and drugs");
        // The exact newline-separated text checks that the choices keep the order in which they
        // were written, with Submit last.
        shows(page, "1 mg IV or IO\n0.1 mg IV or IO\n10 mg IV or IO\nSubmit");
        page = tap(answer(page, "1 mg IV or IO"), "Continue");
        shows(page, "Ventricular fibrillation\nPulseless ventricular tachycardia\nAsystole\n");
        page = tap(answer(page, "Ventricular fibrillation"), "Continue");
        // "Review shockable rhythms" is a forced jump back to an earlier question, and "Next
        // question" then returns the trainee to where they left off.
        page = tap(page, "Review shockable rhythms");
        shows(page, "Which rhythms are shockable?");
        page = tap(answer(page, "Ventricular fibrillation", "Pulseless ventricular tachycardia"), "Continue");
        page = tap(page, "Next question");
        EditText number = page.findViewById(R.id.etAnswer);
        number.setText("2");
        // The keyboard's Done action submits the number without a tap on Submit.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shows(page, "Correct: every 2 minutes.");
        assertNull(tap(page, "Continue"));
        shows(page, "Congratulations - end of lesson reached");
    }

    @Test
    public void wrongAnswersRespondAndRepeatThePage() throws Exception {
        Fixtures.download(1, AppUtils.englishLanguage);
        Activity page = tap(tap(lessons(), "Recognising cardiac arrest"), "Continue");
        // A wrong choice shows its own response, and Continue repeats the same question instead of
        // moving on.
        answer(page, "60 to 80 per minute");
        shows(page, "Too slow: aim for 100 to 120 per minute.");
        page = tap(page, "Continue");
        shows(page, "What chest compression rate");
        page = tap(answer(page, "100 to 120 per minute"), "Continue");
        page = tap(answer(page, "False"), "Continue");
        // Picking only part of the correct set gives the omission message, while adding a wrong
        // choice shows that choice's own response.
        answer(page, "Unresponsive");
        shows(page, "You have omitted some correct answers.");
        page = tap(page, "Continue");
        answer(page, "Unresponsive", "Strong radial pulse");
        shows(page, "No: a pulse means the heart is beating.");
        page = tap(answer(tap(page, "Continue"), "Unresponsive", "Not breathing normally"), "Continue");
        // "." is not a number, so nothing is submitted and the question stays on screen without
        // feedback.
        number(page, ".");
        shows(page, "How deep should adult chest compressions be?");
        // 40 matches no response range, so the page shows a retry message and offers no Continue;
        // the trainee must answer again.
        number(page, "40");
        shows(page, "No response matches this answer. Please try again.");
        assertNull(Ui.find(page.getWindow().getDecorView(), "Continue"));
        // 3 falls in the too-shallow range, so its response appears and Continue repeats the
        // question.
        number(page, "3");
        shows(page, "Too shallow: push 5 to 6 cm.");
        page = tap(page, "Continue");
        shows(page, "How deep should adult chest compressions be?");
    }

    @Test
    public void noLessonsStoredShowsTheMessage() throws Exception {
        // Nothing is downloaded in this test, so the list is empty and shows the download hint.
        shows(lessons(), "No lessons found. Please download the materials first.");
    }
}
