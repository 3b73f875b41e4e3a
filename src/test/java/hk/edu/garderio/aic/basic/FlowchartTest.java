/*
 * Drives flowchart screens opened from the English manual's flowchart tab. path turns a chart's
 * upperLayout into one string, so each test can compare the trail of questions and of labelled or
 * bare arrows after choice clicks and back steps. The tests check movement down and back up the
 * tree, which option rows and choice buttons show for nodes with different choice counts, and what
 * the file button starts. That may be a PDF viewer, another chart, or, once Fixtures.update has
 * served a changed index as version 1.1, the calculator. Each test starts from a tab freshly
 * opened by the @Before method.
 */
package hk.edu.garderio.aic.basic;

import static hk.edu.garderio.aic.basic.Ui.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;
import hk.cuhk.edu.aic.basic.R;

@RunWith(RobolectricTestRunner.class)
public class FlowchartTest {

    /**
     * The flowchart tab from which charts are opened by title; fileButtonOpensALinkedCalculator
     * reopens it after updating the material.
     */
    private Activity tab;

    @Before
    public void openAlgorithmTab() throws Exception {
        // The English manual must be downloaded before the flowchart tab is opened from the menu.
        Fixtures.download(1, AppUtils.englishLanguage);
        MyApplication.setListExpanded(true);
        tab = MaterialTabsTest.openFromMenu(R.id.menuBtn_flowchart);
    }

    /**
     * Starts the chart that tapping the title launches, then lets 300 ms of queued work run so
     * upperLayout is filled before path reads it.
     */
    private AlgorithmActivity open(String title) throws Exception {
        AlgorithmActivity chart = (AlgorithmActivity) AppRunner.start(MaterialTabsTest.tap(tab, title));
        AppRunner.idle(300);
        return chart;
    }

    /** The texts down the page: questions, and the answers on the arrows between them. */
    private static String path(AlgorithmActivity chart) {
        StringBuilder out = new StringBuilder();
        // Children are question TextViews or arrow views; any child that is not a TextView is cast
        // to LinearLayout.
        for (int i = 0; i < chart.upperLayout.getChildCount(); i++) {
            View child = chart.upperLayout.getChildAt(i);
            if (child instanceof TextView) {
                out.append(((TextView) child).getText()).append('|');
            } else if (((LinearLayout) child).getChildCount() > 1) {
                out.append("-> ").append(((TextView) ((LinearLayout) child).getChildAt(1)).getText()).append('|');
            } else {
                out.append("->|");
            }
        }
        return out.toString();
    }

    @Test
    public void choicesLeadDownTheTreeAndBackReturnsUp() throws Exception {
        AlgorithmActivity chart = open("Adult cardiac arrest");
        assertEquals("Unresponsive and not breathing normally?|", path(chart));
        // At the entry node the back button is fully transparent.
        assertEquals(0f, chart.backButton.getAlpha(), 0f);

        // Three first choices: Yes, then Shockable, then a click from the shock step that adds a
        // bare arrow before the reassessment question.
        click(chart, R.id.fcBtn1);
        click(chart, R.id.fcBtn1);
        click(chart, R.id.fcBtn1);
        assertEquals("Unresponsive and not breathing normally?|-> Yes|"
                + "Call for help, start CPR 30:2 and attach the defibrillator.\nIs the rhythm shockable?|"
                + "-> Shockable (VF/pVT)|Give 1 shock and resume CPR for 2 minutes.\n"
                + "Adrenaline and amiodarone after the 3rd shock.|->|"
                + "Reassess the rhythm. Return of spontaneous circulation?|", path(chart));
        assertEquals("Yes", chart.choiceButton1.getText().toString());
        assertEquals("No", chart.choiceButton2.getText().toString());

        // Two system back presses return to the shock step. A third returns to the rhythm
        // question, whose second button offers the non-shockable branch again.
        chart.onBackPressed();
        chart.onBackPressed();
        AppRunner.idle(300);
        assertTrue(path(chart).endsWith("-> Shockable (VF/pVT)|Give 1 shock and resume CPR for 2 minutes.\n"
                + "Adrenaline and amiodarone after the 3rd shock.|"));
        chart.onBackPressed();
        AppRunner.idle(300);
        assertEquals("Unresponsive and not breathing normally?|-> Yes|"
                + "Call for help, start CPR 30:2 and attach the defibrillator.\nIs the rhythm shockable?|", path(chart));
        assertEquals("Non-shockable (PEA/asystole)", chart.choiceButton2.getText().toString());

        // The non-shockable branch, then choice 1, reaches the same reassessment question through
        // the adrenaline step.
        click(chart, R.id.fcBtn2);
        click(chart, R.id.fcBtn1);
        assertTrue(path(chart).endsWith("Give adrenaline 1 mg as soon as possible.|->|"
                + "Reassess the rhythm. Return of spontaneous circulation?|"));

        // Three presses of the on-screen back button climb to the entry node, where that button is
        // disabled and the next system back finishes the activity.
        click(chart, R.id.fcBtnBack);
        click(chart, R.id.fcBtnBack);
        click(chart, R.id.fcBtnBack);
        assertEquals("Unresponsive and not breathing normally?|", path(chart));
        assertFalse(chart.backButton.isEnabled());
        chart.onBackPressed();
        assertTrue(chart.isFinishing());
    }

    @Test
    public void leavesShowNoChoicesAndRowsFollowTheChoiceCount() throws Exception {
        AlgorithmActivity chart = open("Adult cardiac arrest");
        // Choice 2 at the entry node reaches a leaf: the first option row is gone, and the file
        // button is invisible rather than gone.
        click(chart, R.id.fcBtn2);
        assertTrue(path(chart).endsWith("-> No|Place in the recovery position and reassess breathing|"));
        assertEquals(View.GONE, chart.optionRow1.getVisibility());
        assertEquals(View.INVISIBLE, chart.fileButton.getVisibility());

        // The choking chart's entry node shows the second row, with the third button visible and
        // the fourth invisible. After choice 2 the node's choices fit in the first row, so the
        // second row is gone.
        chart = open("Choking adult");
        assertEquals(View.VISIBLE, chart.optionRow2.getVisibility());
        assertEquals(View.VISIBLE, chart.choiceButton3.getVisibility());
        assertEquals(View.INVISIBLE, chart.choiceButton4.getVisibility());
        click(chart, R.id.fcBtn2);
        assertEquals(View.GONE, chart.optionRow2.getVisibility());
        assertEquals("Becomes unconscious", chart.choiceButton2.getText().toString());
    }

    @Test
    public void fileButtonOpensTheLinkedFile() throws Exception {
        AlgorithmActivity chart = open("Adult cardiac arrest");
        // At the cardiac arrest entry node, the file button starts the PDF viewer for fid 1.
        click(chart, R.id.fcBtnFile);
        Intent pdf = shadowOf(chart).getNextStartedActivity();
        assertEquals(ViewPdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(1, pdf.getIntExtra("fid", 0));

        chart = open("Choking adult");
        // In the choking chart, choice 3 reaches a node whose file button is visible and starts
        // another AlgorithmActivity for fid 3; once started, that chart shows its own entry
        // question.
        click(chart, R.id.fcBtn3);
        assertEquals(View.VISIBLE, chart.fileButton.getVisibility());
        click(chart, R.id.fcBtnFile);
        Intent linked = shadowOf(chart).getNextStartedActivity();
        assertEquals(AlgorithmActivity.class.getName(), linked.getComponent().getClassName());
        assertEquals(3, linked.getIntExtra("fid", 0));
        AlgorithmActivity next = (AlgorithmActivity) AppRunner.start(linked);
        assertEquals("Unresponsive and not breathing normally?|", path(next));
    }

    @Test
    public void fileButtonOpensALinkedCalculator() throws Exception {
        // Fixtures.update serves the flowchart index with the last field of the "keep watching"
        // row changed from 0 to 7 as version 1.1 and installs it. The tab is reopened so that it
        // reads the updated index.
        Fixtures.update(AppUtils.englishLanguage, "material/en/flowchart_index.csv",
                "keep watching,,,,,,0,0,0,0,0,0,0", "keep watching,,,,,,0,0,0,0,0,0,7");
        tab = MaterialTabsTest.openFromMenu(R.id.menuBtn_flowchart);
        AlgorithmActivity chart = open("Choking adult");
        click(chart, R.id.fcBtn1);
        click(chart, R.id.fcBtnFile);
        // After choice 1 in the choking chart, the file button now starts CalculateActivity, which
        // stays open and shows the calculator title.
        Activity calc = AppRunner.start(shadowOf(chart).getNextStartedActivity());
        assertEquals(CalculateActivity.class, calc.getClass());
        assertFalse(calc.isFinishing());
        assertEquals(calc.getString(R.string.menu_calculator), ((TextView) calc.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void chartWithoutAnEntryNodeClosesOnBack() throws Exception {
        // The tapped chart's intent gets fid 1 before it starts; with no entry node in that chart,
        // a single system back finishes the activity.
        AlgorithmActivity chart = (AlgorithmActivity) AppRunner.start(MaterialTabsTest.tap(tab, "Adult cardiac arrest")
                .putExtra("fid", 1));
        chart.onBackPressed();
        assertTrue(chart.isFinishing());
    }
}
