/*
 * Shows one formula-driven calculator. onCreate reads the "title" and "fid" extras, looks up a
 * file record, and loads the calculator it points to into fields holding formulas, labels, input
 * limits and result bounds. The kPa/mmHg radio group picks which pair of formula strings is used
 * and which range hint is shown. calculate runs from the button or the Enter key. It checks the
 * typed number against the limit for calcType, puts it in place of var1 in the formula text,
 * evaluates that with a BeanShell Interpreter, clamps the results by boundType and shows them with
 * two decimals. The view fields are bound in onCreate before loadCalculator or calculate write to
 * them.
 */
package hk.edu.garderio.aic.basic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bsh.EvalError;
import bsh.Interpreter;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.Calculator;
import hk.edu.garderio.aic.basic.item.CalculatorDAO;
import hk.edu.garderio.aic.basic.item.FileCalculator;
import hk.edu.garderio.aic.basic.item.FileCalculatorDAO;

import java.util.Locale;

public class CalculateActivity extends AppCompatActivity {

    public TextView titleView;
    public TextView questionDescView, inputDescView, ansDescView, ansDesc2View;
    public TextView ans1View, ans2View, rangeView, toTextView;
    public EditText inputEdit;

    public RadioGroup unitGroup;
    public RadioButton kpaButton, mmhgButton;
    public Button calculateButton;

    public ScrollView scrollView;
    public LinearLayout answerLayout;

    /**
     * equation1 and equation3 are the kPa formulas for the first and second answer; equation2 and
     * equation4 are the mmHg ones, as paired in calculate.
     */
    public String equation1, equation2, equation3, equation4;
    public String var1, var1Name, equationDesc;
    public String ans1Name, message;
    /**
     * calcType picks the input check in calculate, numOfAns decides whether one or two answers are
     * computed, and boundType picks the clamp: 1 raises results to a floor, 2 caps them, 3 caps
     * them with a per-unit value.
     */
    public int calcType, numOfAns, boundType, calculatorFileId;

    /**
     * Built once in onCreate by appending to these empty strings, e.g. ">" then "7.5 kPa".
     */
    public String rangeKPaText = "", rangeMmHgText = "";

    /**
     * typeValue1 and typeValue2 are the kPa and mmHg input limits for types 1 and 2; typeValue3 is
     * the unit-independent limit for types 3 and 4.
     */
    public float typeValue1, typeValue2, typeValue3;
    public float boundValue, boundValue2;

    /**
     * Shows the range hint for the checked unit; any other id leaves the text as it was.
     */
    private void updateRangeText(RadioGroup group, int checkedId) {
        if (checkedId == kpaButton.getId())
            rangeView.setText(rangeKPaText);
        if (checkedId == mmhgButton.getId())
            rangeView.setText(rangeMmHgText);
    }

    /**
     * Returns false without touching any field when no calculator has this id; otherwise copies
     * its data into the fields and fills the four fixed label views.
     */
    public final boolean loadCalculator(int id) {
        CalculatorDAO calculatorDAO =  new CalculatorDAO(AppUtils.englishLanguage);
        Calculator calculator = calculatorDAO.getCalculatorById(this, id);
        if (calculator == null)
            return false;

        equation1 = calculator.getEquation1();
        equation2 = calculator.getEquation2();
        equation3 = calculator.getEquation3();
        equation4 = calculator.getEquation4();

        var1 = calculator.getVar1();
        var1Name = calculator.getVar1Name();
        ans1Name = calculator.getAns1Name();
        equationDesc = calculator.getEquationDesc();
        numOfAns = calculator.getNumOfAns();

        boundType = calculator.getTypeOfBound();
        // Concatenating with "" turns the getter's value into text, so a null object becomes
        // "null". The checks below treat that, or an empty string, as absent and leave the field
        // at its earlier value, 0 on first load.
        String boundValueString = "" + calculator.getBoundValue();
        String boundValue2String = "" + calculator.getBoundValue2();

        message = calculator.getMessage();
        calcType = calculator.getbType();

        String typeValueS1 = "" + calculator.getbValue1();
        String typeValueS2 = "" + calculator.getbValue2();
        String typeValueS3 = "" + calculator.getbValue3();

        if (!TextUtils.isEmpty(boundValueString) && (!boundValueString.equalsIgnoreCase("null")))
            boundValue = Float.parseFloat(boundValueString);

        if (!TextUtils.isEmpty(boundValue2String) && (!boundValue2String.equalsIgnoreCase("null")))
            boundValue2 = Float.parseFloat(boundValue2String);

        if (!TextUtils.isEmpty(typeValueS1) && (!typeValueS1.equalsIgnoreCase("null")))
            typeValue1 = Float.parseFloat(typeValueS1);

        if (!TextUtils.isEmpty(typeValueS2) && (!typeValueS2.equalsIgnoreCase("null")))
            typeValue2 = Float.parseFloat(typeValueS2);

        if (!TextUtils.isEmpty(typeValueS3) && (!typeValueS3.equalsIgnoreCase("null")))
            typeValue3 = Float.parseFloat(typeValueS3);

        // set data for the fixed text views
        questionDescView.setText(equationDesc);
        inputDescView.setText(var1Name);
        ansDescView.setText(ans1Name);
        ansDesc2View.setText(message);

        return true;
    }

    /**
     * Callers return straight after this, because the rest of onCreate needs the loaded
     * calculator.
     */
    public final void showLoadFailure() {
        Toast.makeText(this, "Fail to load calculator", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Each call re-reads the input and the checked unit. On any error it sets an error on
     * inputEdit, hides the answer layout and returns before any result is shown.
     */
    public void calculate() {
        // determine which unit to use
        int unitId = unitGroup.getCheckedRadioButtonId();
        // Kept for the boundType 3 clamp further down.
        boolean useKPa = (unitId == kpaButton.getId());

        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

        // retrieve the formula to be used
        String equation1Used = null, equation2Used = null;
        if (unitGroup.getCheckedRadioButtonId() == kpaButton.getId()) {
            equation1Used = equation1;
            equation2Used = equation3;
        }
        if (unitGroup.getCheckedRadioButtonId() == mmhgButton.getId()) {
            equation1Used = equation2;
            equation2Used = equation4;
        }

        // prepare the results
        float result1Value = 0.0f, result2Value = 0.0f;
        boolean calculateOk = true;
        // All answer views are made visible first, so views hidden by an earlier run reappear; the
        // numOfAns branches below hide them again as needed.
        ans1View.setVisibility(View.VISIBLE);
        ans2View.setVisibility(View.VISIBLE);
        toTextView.setVisibility(View.VISIBLE);

        // read the input from the user
        float inputValue = 0.0f;
        if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
            try {
                inputValue = Float.parseFloat(inputEdit.getText().toString());

                // first type of calculator
                if (calcType == 1) {
                    if (unitGroup.getCheckedRadioButtonId() == kpaButton.getId()) {
                        // The negated form also rejects NaN, since every comparison with NaN is
                        // false. With typeValue1 7.5, an input of 7.5 is rejected and 7.6
                        // accepted.
                        if (!(inputValue > typeValue1)) {
                            inputEdit.setError("The input is invalid");
                            calculateOk = false;
                        }
                    }
                    else
                        if (unitGroup.getCheckedRadioButtonId() == mmhgButton.getId()) {
                            if (!(inputValue > typeValue2)) {
                                inputEdit.setError("The input is invalid");
                                calculateOk = false;
                            }
                        }
                }

                // second type of calculator
                else if (calcType == 2) {
                    if (unitGroup.getCheckedRadioButtonId() == kpaButton.getId()) {
                        if (!(inputValue < typeValue1)) {
                            inputEdit.setError("The input is invalid");
                            calculateOk = false;
                        }
                    }
                    else
                        if (unitGroup.getCheckedRadioButtonId() == mmhgButton.getId()) {
                            if (!(inputValue < typeValue2)) {
                                inputEdit.setError("The input is invalid");
                                calculateOk = false;
                            }
                        }
                }

                // third type of calculator
                else if (calcType == 3) {
                    // Types 3 and 4 compare against typeValue3 whichever unit is checked; with
                    // typeValue3 5, type 3 rejects 5 and accepts 5.1.
                    if (inputValue <= typeValue3) {
                        inputEdit.setError("The input is invalid");
                        calculateOk = false;
                    }
                }

                else if (calcType == 4) {
                    if (inputValue >= typeValue3) {
                        inputEdit.setError("The input is invalid");
                        calculateOk = false;
                    }
                }

            }
            catch(NumberFormatException e) {
                inputEdit.setError("The input is not number");
                calculateOk = false;
            }

        }
        else {
            inputEdit.setError("The input is empty");
            calculateOk = false;
        }

        // calculate the result
        if (!calculateOk) {
            // Hiding the layout keeps an earlier answer from showing next to the new error.
            answerLayout.setVisibility(View.GONE);
            return;
        }

        if (numOfAns >= 1) {
            // A plain text replace of every occurrence of var1 with the float's string form, e.g.
            // var1 "x", input 12 and "x*0.5" give "12.0*0.5".
            if (equation1Used != null)
                equation1Used = equation1Used.replace(var1, "" + inputValue);

            // A fresh Interpreter per formula, so nothing set in one evaluation is visible to the
            // next.
            Interpreter expression = new Interpreter();
            try {
                // BeanShell evaluates the formula into "result". On EvalError no answer is shown, as
                // for an invalid input.
                expression.eval("result = " + equation1Used);
                ans1View.setText(expression.get("result").toString());
                // The result goes through toString, so an integer or a double from BeanShell
                // parses the same way; "12.0*0.5" gives 6.0.
                result1Value = Float.parseFloat(expression.get("result").toString());
            }
            catch (EvalError e) {
                e.printStackTrace();
                inputEdit.setError("The input is invalid");
                answerLayout.setVisibility(View.GONE);
                return;
            }
        } else {
            ans1View.setVisibility(View.INVISIBLE);
        }

        // The second answer uses equation3 for kPa or equation4 for mmHg.
        if (numOfAns >= 2) {
            if (equation2Used != null)
                equation2Used = equation2Used.replace(var1, "" + inputValue);

            Interpreter expression = new Interpreter();
            try {
                expression.eval("result = " + equation2Used);
                result2Value = Float.parseFloat(expression.get("result").toString());
            }
            catch (EvalError e) {
                e.printStackTrace();
                inputEdit.setError("The input is invalid");
                answerLayout.setVisibility(View.GONE);
                return;
            }
        }
        else {
            // With one answer, the first value is left-aligned and the second value and the "to"
            // text are hidden; result2Value stays 0 but is still clamped and written to the hidden
            // view.
            ans1View.setGravity(Gravity.START);
            ans2View.setVisibility(View.INVISIBLE);
            toTextView.setVisibility(View.INVISIBLE);
        }

        // apply the bound
        if (boundType == 1) {
            // Anything at or below the floor becomes the floor; with boundValue 0, a result of
            // -1.2 is shown as 0.00.
            if (result1Value <= boundValue) {
                result1Value = boundValue;
            }
            if (result2Value <= boundValue) {
                result2Value = boundValue;
            }
        }
        if (boundType == 2) {
            // Caps each result; with boundValue 10, a result of 12.3 shows as 10.00.
            if (result1Value >= boundValue)
                result1Value = boundValue;
            if (result2Value >= boundValue)
                result2Value = boundValue;
        }

        // apply different bound value based on the unit used
        if (boundType == 3) {
            // This local shadows the field: kPa uses the field boundValue and mmHg uses
            // boundValue2. With boundValue2 75, an mmHg result of 80 shows as 75.00.
            float boundValue = useKPa ? this.boundValue : boundValue2;

            if (result1Value >= boundValue)
                result1Value = boundValue;
            if (result2Value >= boundValue)
                result2Value = boundValue;
        }


        // 2 decimals for display
        ans1View.setText(String.format(Locale.US, "%.2f", result1Value));
        ans2View.setText(String.format(Locale.US, "%.2f", result2Value));

        answerLayout.setVisibility(View.VISIBLE);

        // Scrolls down to the button's bottom edge, where the answer layout follows.
        scrollView.scrollTo(0, calculateButton.getBottom());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate);

        titleView = findViewById(R.id.tvTitle);
        questionDescView = findViewById(R.id.caQuestionDesc);
        inputDescView = findViewById(R.id.caInputDesc);
        rangeView = findViewById(R.id.caTvRange);
        ansDescView = findViewById(R.id.caAnsDesc);
        ansDesc2View = findViewById(R.id.caAnsDesc2);
        toTextView = findViewById(R.id.caTxtTo);
        inputEdit = findViewById(R.id.caEtInput);
        ans1View = findViewById(R.id.caAns1);
        ans2View = findViewById(R.id.caAns2);
        unitGroup = findViewById(R.id.caRgUnit);
        kpaButton = findViewById(R.id.caRbtnKpa);
        mmhgButton = findViewById(R.id.caRbtnMmhg);
        calculateButton = findViewById(R.id.caBtnCalculate);
        answerLayout = findViewById(R.id.callAnswer);
        scrollView = findViewById(R.id.caScrollView);

        String title = this.getIntent().getStringExtra("title");
        // A missing or empty title extra (the flowchart's file button gives none) falls back to
        // the default calculator title.
        if (title == null || title.isEmpty())
            title = getResources().getString(R.string.menu_calculator);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setTitle(title);
        }
        titleView.setText(title);

        // load the calculator file by id
        calculatorFileId = this.getIntent().getIntExtra("fid", 0);
        FileCalculatorDAO fileCalculatorDAO = new FileCalculatorDAO(AppUtils.englishLanguage);
        FileCalculator fileCalculator = fileCalculatorDAO.getFileCalculatorById(this, calculatorFileId);
        if (fileCalculator == null) {
            showLoadFailure();
            return;
        }
        if (!loadCalculator(fileCalculator.getCid())) {
            showLoadFailure();
            return;
        }

        // The answer stays hidden until the first successful calculate.
        answerLayout.setVisibility(View.GONE);
        // For calcType 1 with typeValue1 7.5 and typeValue2 56.0, the hints become ">7.5 kPa" and
        // ">56.0 mmHg"; types 3 and 4 show the same mmol/l hint for both units. The listener is
        // registered before kPa is checked, so checking it fills rangeView with the kPa hint.
        if (calcType == 1 || calcType == 3) {
            rangeKPaText = rangeKPaText + ">";
            rangeMmHgText = rangeMmHgText + ">";
        }
        if (calcType == 2 || calcType == 4) {
            rangeKPaText = rangeKPaText + "<";
            rangeMmHgText = rangeMmHgText + "<";
        }
        if (calcType == 1 || calcType == 2) {
            rangeKPaText = rangeKPaText + typeValue1 + " kPa";
            rangeMmHgText = rangeMmHgText + typeValue2 + " mmHg";
        }
        if (calcType == 3 || calcType == 4) {
            rangeKPaText = rangeKPaText + typeValue3 + " mmol/l";
            rangeMmHgText = rangeMmHgText + typeValue3 + " mmol/l";

        }

        // update range text when user switches between kPa and mmHg button
        unitGroup.setOnCheckedChangeListener((group, checkedId) -> updateRangeText(group, checkedId));

        // set default unit to kPa
        kpaButton.setChecked(true);

        // calculate when the enter key is pressed
        inputEdit.setOnKeyListener((v, keyCode, event) -> {
            // Returning true consumes the key.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                calculate();
                return true;
            }
            return false;
        });

        // The button runs the same calculate as the Enter key.
        calculateButton.setOnClickListener(v -> calculate());
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard as the activity goes away; the null check skips this when the
        // service is not returned.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0); // hide the input method
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up arrow acts as Back; the superclass handler is still called
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
