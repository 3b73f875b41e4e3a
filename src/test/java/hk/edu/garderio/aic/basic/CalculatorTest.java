/*
 * Drives the calculator screens opened from the calculator tab, with English material downloaded
 * and lists expanded, by entering text, clicking buttons and comparing shown answers, ranges and
 * field errors with values computed here. The one-input screen is checked with Winter's formula
 * and the PaO2/FiO2 ratio in both units, including the answer cap and the error texts for empty,
 * non-numeric and out-of-range input. One test replaces the formula row so that evaluation fails.
 * Calculate2Activity's Glasgow total is checked against spinner selections, and
 * CalculateProActivity's three-step A-a gradient against its forward, back and validation paths.
 */
package hk.edu.garderio.aic.basic;

import static hk.edu.garderio.aic.basic.Ui.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import app.util.AppUtils;
import hk.cuhk.edu.aic.basic.R;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * The calculator tab, opened again before each test; open starts a calculator from it by
     * title.
     */
    private Activity tab;

    @Before
    public void openCalculatorTab() throws Exception {
        Fixtures.download(1, AppUtils.englishLanguage);
        MyApplication.setListExpanded(true);
        tab = MaterialTabsTest.openFromMenu(R.id.menuBtn_calculator);
    }

    private Activity open(String title) throws Exception {
        // tap returns the intent the tab starts for that title; the idle lets the new screen
        // finish setting up.
        Activity calc = AppRunner.start(MaterialTabsTest.tap(tab, title));
        AppRunner.idle(100);
        return calc;
    }

    /**
     * Answers are compared as two-decimal strings in Locale.US, so 15 / 0.21 = 71.428... becomes
     * "71.43" whatever the JVM locale.
     */
    private static String f(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void enter(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        // null when the field has no error set.
        return e == null ? null : e.toString();
    }

    /** Winter's formula: two answers, (1.5 x HCO3 + 8 -/+ 2), times 0.1333 in kPa. */
    @Test
    public void oneInputCalculatorInKpaAndMmhg() throws Exception {
        // Before any calculation the answer block is gone.
        Activity calc = open("Expected PaCO2 (Winter's formula)");
        assertEquals(View.GONE, calc.findViewById(R.id.callAnswer).getVisibility());
        assertEquals(">0.0 mmol/l", text(calc, R.id.caTvRange));
        enter(calc, R.id.caEtInput, "15.2");
        click(calc, R.id.caBtnCalculate);
        assertEquals(View.VISIBLE, calc.findViewById(R.id.callAnswer).getVisibility());
        // Example: HCO3 15.2 gives 1.5 x 15.2 + 8 - 2 = 28.8, and 28.8 x 0.1333 = 3.84 kPa; the
        // upper answer is 32.8 x 0.1333 = 4.37.
        assertEquals(f((1.5 * 15.2 + 8 - 2) * 0.1333), text(calc, R.id.caAns1));
        assertEquals(f((1.5 * 15.2 + 8 + 2) * 0.1333), text(calc, R.id.caAns2));

        // The input stays 15.2; in mmHg the same sums are shown without the factor, 28.80 and
        // 32.80.
        click(calc, R.id.caRbtnMmhg);
        click(calc, R.id.caBtnCalculate);
        assertEquals(f(1.5 * 15.2 + 8 - 2), text(calc, R.id.caAns1));
        assertEquals(f(1.5 * 15.2 + 8 + 2), text(calc, R.id.caAns2));
    }

    /** PaO2/FiO2 on air: one answer, capped at 100 kPa or 750 mmHg (bound type 3). */
    @Test
    public void answerCappedPerUnit() throws Exception {
        Activity calc = open("PaO2/FiO2 ratio on room air");
        assertEquals(">0.0 kPa", text(calc, R.id.caTvRange));
        enter(calc, R.id.caEtInput, "15");
        click(calc, R.id.caBtnCalculate);
        // 15 / 0.21 = 71.43 is under the 100 kPa cap; this screen shows one answer and keeps the
        // second invisible.
        assertEquals(f(15 / 0.21), text(calc, R.id.caAns1));
        assertEquals(View.INVISIBLE, calc.findViewById(R.id.caAns2).getVisibility());
        enter(calc, R.id.caEtInput, "30");
        click(calc, R.id.caBtnCalculate);
        // 30 / 0.21 = 142.86 is above the cap, so 100.00 is shown.
        assertEquals(f(100), text(calc, R.id.caAns1));

        click(calc, R.id.caRbtnMmhg);
        assertEquals(">0.0 mmHg", text(calc, R.id.caTvRange));
        click(calc, R.id.caBtnCalculate);
        // The input is still 30: in mmHg 142.86 is under the 750 cap.
        assertEquals(f(30 / 0.21), text(calc, R.id.caAns1));
        enter(calc, R.id.caEtInput, "200");
        click(calc, R.id.caBtnCalculate);
        // 200 / 0.21 = 952.38 exceeds 750, so the cap is shown.
        assertEquals(f(750), text(calc, R.id.caAns1));
    }

    @Test
    public void emptyNonNumericAndOutOfRangeInputsShowNoAnswer() throws Exception {
        Activity calc = open("PaO2/FiO2 ratio on room air");
        // 41 digits read as Infinity, which the formula cannot take.
        String[][] cases = {{"1" + "0".repeat(40), "The input is invalid"}, {"", "The input is empty"}, {".", "The input is not number"},
                {"0", "The input is invalid"}, {"-3", "The input is invalid"}};
        // Each case first shows an answer for 10, so the checks prove the bad input hides it
        // again.
        for (String[] c : cases) {
            enter(calc, R.id.caEtInput, "10");
            click(calc, R.id.caBtnCalculate);
            assertEquals(View.VISIBLE, calc.findViewById(R.id.callAnswer).getVisibility());
            enter(calc, R.id.caEtInput, c[0]);
            click(calc, R.id.caBtnCalculate);
            assertEquals(c[1], error(calc, R.id.caEtInput));
            assertEquals(View.GONE, calc.findViewById(R.id.callAnswer).getVisibility());
        }
        // Zero is rejected on the Winter's formula screen too, whose range is also shown as >0.0.
        calc = open("Expected PaCO2 (Winter's formula)");
        enter(calc, R.id.caEtInput, "0");
        click(calc, R.id.caBtnCalculate);
        assertEquals("The input is invalid", error(calc, R.id.caEtInput));
    }

    /** Winter's formula served with its second kPa and its first mmHg formula broken. */
    @Test
    public void formulaThatFailsShowsNoAnswer() throws Exception {
        // The second string, with both formulas cut short after "+", takes the first one's place
        // in the calculator index; the tab is opened again so the new row is read.
        Fixtures.update(AppUtils.englishLanguage, "material/en/calculator_index.csv",
                "0.1333,1.5 * HCO3 + 8.0 - 2.0,(1.5 * HCO3 + 8.0 + 2.0) * 0.1333", "0.1333,1.5 * HCO3 +,(1.5 * HCO3 +)");
        tab = MaterialTabsTest.openFromMenu(R.id.menuBtn_calculator);
        Activity calc = open("Expected PaCO2 (Winter's formula)");
        enter(calc, R.id.caEtInput, "15.2");
        click(calc, R.id.caBtnCalculate);
        // One failing formula is enough to hide the whole answer and mark the input invalid.
        assertEquals(View.GONE, calc.findViewById(R.id.callAnswer).getVisibility());
        assertEquals("The input is invalid", error(calc, R.id.caEtInput));
        // In mmHg the first formula is the broken one, and again no answer is shown.
        click(calc, R.id.caRbtnMmhg);
        click(calc, R.id.caBtnCalculate);
        assertEquals(View.GONE, calc.findViewById(R.id.callAnswer).getVisibility());
    }

    @Test
    public void glasgowTotalIsTheSumOfTheSelections() throws Exception {
        Calculate2Activity calc = (Calculate2Activity) open("Glasgow coma score");
        // With no change each spinner keeps its first item selected, giving 4 + 5 + 6 = 15.
        assertEquals(String.valueOf(4 + 5 + 6), text(calc, R.id.ca2Ans1));
        calc.firstSpinner.setSelection(1);
        calc.secondSpinner.setSelection(2);
        calc.thirdSpinner.setSelection(4);
        // Selections reach the total through callbacks posted to the looper, so the test idles
        // before reading it.
        AppRunner.idle(200);
        assertEquals("Opens eyes to sound (3)", calc.firstSpinner.getSelectedItem());
        // Index 1 of the first spinner scores 3, index 2 of the second 3 and index 4 of the third
        // 2, so the total is 8.
        assertEquals(String.valueOf(3 + 3 + 2), text(calc, R.id.ca2Ans1));
        calc.thirdSpinner.setSelection(5);
        AppRunner.idle(200);
        // One row further down, the third spinner scores 1, so the total drops to 7.
        assertEquals(String.valueOf(3 + 3 + 1), text(calc, R.id.ca2Ans1));
    }

    /** A-a gradient: PAO2 = FiO2 x (Patm - PH2O) - PaCO2 / 0.8, gradient PAO2 - PaO2, normal (age/4 + 4). */
    @Test
    public void aaGradientStepsAndBack() throws Exception {
        CalculateProActivity calc = (CalculateProActivity) open("A-a gradient");
        enter(calc, R.id.cp_step1_etVar1, "30");
        enter(calc, R.id.cp_step1_etVar2, "0.5");
        enter(calc, R.id.cp_step1_etVar3, "4");
        click(calc, R.id.cp_step1_BtnCalculate);
        assertEquals(View.VISIBLE, calc.step2Layout.getVisibility());
        assertEquals(View.GONE, calc.step1Layout.getVisibility());
        // PaO2 30, FiO2 0.5 and PaCO2 4 kPa with constants 101.3 and 6.3 give 0.5 x 95 - 5 = 42.5,
        // and a gradient of 12.5.
        double pao2 = 0.5 * (101.3 - 6.3) - 4 / 0.8;
        assertEquals(f(pao2), text(calc, R.id.cp_step2_ans_tvVar12));
        assertEquals(f(pao2 - 30), text(calc, R.id.cp_step2_ans_tvVar22));

        enter(calc, R.id.cp_step2_etVar3, "40");
        click(calc, R.id.cp_step2_BtnCalculate);
        assertEquals(View.VISIBLE, calc.step3Layout.getVisibility());
        assertEquals(f(pao2 - 30), text(calc, R.id.cp_step3_tvAns2));
        // Age 40 gives a normal gradient of 40 / 4 + 4 = 14 mmHg, shown in kPa as 14 x 0.1333 =
        // 1.87.
        assertEquals(f((40 / 4.0 + 4) * 0.1333), text(calc, R.id.cp_step3_tvAns22));

        // Back from step 3 returns to step 2; the idle lets the posted change of step finish.
        calc.onBackPressed();
        AppRunner.idle(600);
        assertEquals(View.VISIBLE, calc.step2Layout.getVisibility());
        // cp_back1 goes from step 2 to step 1 at once, with no idle needed.
        click(calc, R.id.cp_back1);
        assertEquals(View.VISIBLE, calc.step1Layout.getVisibility());
        assertEquals(View.GONE, calc.step2Layout.getVisibility());

        click(calc, R.id.cp_step1_RbtnMmhg);
        // In mmHg the PaCO2 range reads 7.5 - 150.
        assertEquals("7.5 - 150 mmHg", text(calc, R.id.cp_step1_rangeVar3));
        enter(calc, R.id.cp_step1_etVar1, "90");
        enter(calc, R.id.cp_step1_etVar2, "0.21");
        enter(calc, R.id.cp_step1_etVar3, "40");
        click(calc, R.id.cp_step1_BtnCalculate);
        // With mmHg constants 760 and 47: 0.21 x 713 - 50 = 99.73, and with PaO2 90 the gradient
        // is 9.73.
        pao2 = 0.21 * (760 - 47) - 40 / 0.8;
        assertEquals(f(pao2), text(calc, R.id.cp_step2_ans_tvVar12));
        assertEquals(f(pao2 - 90), text(calc, R.id.cp_step2_ans_tvVar22));
        // Age 40 is still in step 2's field, so step 3 shows 14.00 in mmHg without the factor.
        click(calc, R.id.cp_step2_BtnCalculate);
        assertEquals(f(40 / 4.0 + 4), text(calc, R.id.cp_step3_tvAns22));
        click(calc, R.id.cp_back2);
        assertEquals(View.VISIBLE, calc.step2Layout.getVisibility());
        // The first back returns from step 2 to step 1; the second, from step 1, finishes the
        // activity.
        calc.onBackPressed();
        AppRunner.idle(600);
        calc.onBackPressed();
        assertTrue(calc.isFinishing());
    }

    @Test
    public void aaGradientRejectsEmptyAndOutOfRangeInputs() throws Exception {
        CalculateProActivity calc = (CalculateProActivity) open("A-a gradient");
        // PaO2 is left empty while FiO2 1.5 and PaCO2 25 kPa are out of range, so all three fields
        // get an error at once and step 1 stays.
        enter(calc, R.id.cp_step1_etVar2, "1.5");
        enter(calc, R.id.cp_step1_etVar3, "25");
        click(calc, R.id.cp_step1_BtnCalculate);
        assertEquals("The input is empty", error(calc, R.id.cp_step1_etVar1));
        assertEquals("The input is invalid", error(calc, R.id.cp_step1_etVar2));
        assertEquals("The input is invalid", error(calc, R.id.cp_step1_etVar3));
        assertEquals(View.VISIBLE, calc.step1Layout.getVisibility());

        click(calc, R.id.cp_step1_RbtnMmhg);
        // In mmHg "x" is not a number and FiO2 0.2 and PaCO2 5 are out of range; currentStep stays
        // 0.
        enter(calc, R.id.cp_step1_etVar1, "x");
        enter(calc, R.id.cp_step1_etVar2, "0.2");
        enter(calc, R.id.cp_step1_etVar3, "5");
        click(calc, R.id.cp_step1_BtnCalculate);
        assertEquals("The input is not number", error(calc, R.id.cp_step1_etVar1));
        assertEquals("The input is invalid", error(calc, R.id.cp_step1_etVar2));
        assertEquals("The input is invalid", error(calc, R.id.cp_step1_etVar3));
        assertEquals(0, calc.currentStep);

        // PaCO2 7.5 mmHg, the lower end of the shown range, is accepted and step 2 opens.
        enter(calc, R.id.cp_step1_etVar1, "90");
        enter(calc, R.id.cp_step1_etVar2, "1");
        enter(calc, R.id.cp_step1_etVar3, "7.5");
        click(calc, R.id.cp_step1_BtnCalculate);
        assertEquals(View.VISIBLE, calc.step2Layout.getVisibility());
        click(calc, R.id.cp_step2_BtnCalculate);
        assertEquals("The input is empty", error(calc, R.id.cp_step2_etVar3));
        // A lone "." or "-" cannot be parsed, so it counts as not a number rather than empty or
        // invalid.
        for (String s : new String[]{".", "-"}) {
            enter(calc, R.id.cp_step2_etVar3, s);
            click(calc, R.id.cp_step2_BtnCalculate);
            assertEquals("The input is not number", error(calc, R.id.cp_step2_etVar3));
        }
        assertEquals(1, calc.currentStep);
    }
}
