/*
 * Drives a three-step calculator screen. Step 1 reads three numbers and a unit choice, puts two of
 * them into an equation loaded from a CalculatorPro record, evaluates it with a BeanShell
 * Interpreter, and shows the result and its difference from the first number. Step 2 puts one more
 * number into a second equation and shows that result on step 3. The unit choice made in step 1
 * decides which equation pair is active, so onCalculateStep2 relies on a successful
 * onCalculateStep1 having set activeEquation2. currentStep and showStep keep the visible panel in
 * sync, and each later step is paired with a back link in backLayouts.
 */
package hk.edu.garderio.aic.basic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bsh.EvalError;
import bsh.Interpreter;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.CalculatorPro;
import hk.edu.garderio.aic.basic.item.CalculatorProDAO;

import java.util.ArrayList;
import java.util.Locale;

public class CalculateProActivity extends AppCompatActivity {

    /**
     * Index i of backLayouts holds the back link shown with step i+1, so step 0 has none; showStep
     * and applyFadeAlpha rely on that offset.
     */
    public ArrayList<LinearLayout> stepLayouts,backLayouts;

    /**
     * Labels shown under the third input. The kPa label matches the 1 to 20 bounds hard-coded in
     * onCalculateStep1, while the mmHg bounds come from the loaded record.
     */
    public final String kpaRange = "1 - 20 kPa";
    public final String mmhgRange = "7.5 - 150 mmHg";
    public LinearLayout step1Layout, step2Layout, step3Layout, back1Layout, back2Layout;
    public EditText step1Var1Edit, step1Var2Edit, step1Var3Edit, step2Var3Edit;
    public TextView step2Ans1Text, step3Ans2Text, step1Var1Text, step1Var2Text, step1Var3Text;
    public TextView step2Ans12Text,step2Ans22Text, step3Ans22Text,questionDesc;
    public Button calculateStep1Button,calculateStep2Button;
    /**
     * A bound stays null when the record holds -99999 or less for it.
     */
    public Float v1Upper, v1Lower, v2Upper, v2Lower, v3Upper, v3Lower;
    public RadioGroup unitRadioGroup;
    public RadioButton kpaRadioButton,mmhgRadioButton;
    public TextView rangeText;
    /**
     * Index into stepLayouts of the panel being shown, from 0 to 2.
     */
    public int currentStep = 0;
    /**
     * v1, v2 and v3 are placeholder names searched for in the equations; v1 starts as "x" until
     * loadCalculator replaces it. activeEquation and activeEquation2 are the working copies picked
     * by unit in step 1.
     */
    public String equation1, equation2, equation3, equation4, v1 = "x", v2, v3, activeEquation="", activeEquation2="";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate_pro);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // If extras are present but have no "title" key, the calculator menu name is used;
                // with no extras at all, the algorithm menu name is used instead.
                getSupportActionBar().setTitle(extras.getString("title", getResources().getString(R.string.menu_calculator)));
            } else {
                getSupportActionBar().setTitle(R.string.menu_algorithm);
            }
        }

        step1Var1Text = (TextView)findViewById(R.id.cp_step1_tvVar1);
        step1Var2Text = (TextView)findViewById(R.id.cp_step1_tvVar2);
        step1Var3Text = (TextView)findViewById(R.id.cp_step1_tvVar3);

        step2Ans1Text = (TextView)findViewById(R.id.cp_step2_ans_tvVar1);
        step1Layout = (LinearLayout)findViewById(R.id.cp_step1_ll);
        step2Layout = (LinearLayout)findViewById(R.id.cp_step2_ll);
        step3Layout = (LinearLayout)findViewById(R.id.cp_step3_ll);
        back1Layout = (LinearLayout)findViewById(R.id.cp_back1);
        back2Layout = (LinearLayout)findViewById(R.id.cp_back2);

        step1Var1Edit = (EditText)findViewById(R.id.cp_step1_etVar1);
        step1Var2Edit = (EditText)findViewById(R.id.cp_step1_etVar2);
        step1Var3Edit = (EditText)findViewById(R.id.cp_step1_etVar3);
        step2Var3Edit = (EditText)findViewById(R.id.cp_step2_etVar3);

        step2Ans12Text = (TextView)findViewById(R.id.cp_step2_ans_tvVar12);
        step2Ans22Text = (TextView)findViewById(R.id.cp_step2_ans_tvVar22);
        step3Ans2Text = (TextView)findViewById(R.id.cp_step3_tvAns2);
        step3Ans22Text = (TextView)findViewById(R.id.cp_step3_tvAns22);

        calculateStep1Button = (Button)findViewById(R.id.cp_step1_BtnCalculate);
        calculateStep2Button = (Button)findViewById(R.id.cp_step2_BtnCalculate);
        unitRadioGroup = (RadioGroup)findViewById(R.id.cp_step1_RgUnit);
        kpaRadioButton = (RadioButton)findViewById(R.id.cp_step1_RbtnKpa);
        mmhgRadioButton = (RadioButton)findViewById(R.id.cp_step1_RbtnMmhg);
        rangeText= (TextView)findViewById(R.id.cp_step1_rangeVar3);
        questionDesc = (TextView)findViewById(R.id.cp_step1_QuestionDesc);

        // loadCalculator later overwrites this description with the record's plain text.
        questionDesc.setText(Html.fromHtml(getString(R.string.calculator_html_a_a_gradient_1)));
        step1Var1Text.setText(Html.fromHtml(getString(R.string.unit_html_PaO2)));
        step1Var2Text.setText(Html.fromHtml(getString(R.string.unit_html_FiO2)));
        step1Var3Text.setText(Html.fromHtml(getString(R.string.unit_html_PaCO2)));
        step2Ans1Text.setText(Html.fromHtml(getString(R.string.unit_html_PAO2)));

        // The listener is attached before the kPa button is checked, so the check fires it and
        // fills the range label on first display.
        unitRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> onUnitChanged(radioGroup, i));
        kpaRadioButton.setChecked(true);

        stepLayouts = new ArrayList<LinearLayout>();
        stepLayouts.add(step1Layout);
        stepLayouts.add(step2Layout);
        stepLayouts.add(step3Layout);

        backLayouts = new ArrayList<LinearLayout>();
        backLayouts.add(back1Layout);
        backLayouts.add(back2Layout);

        // back1Layout returns to step 0 and back2Layout to step 1; they set currentStep themselves
        // because showStep does not.
        back1Layout.setOnClickListener(view -> goToStep1(view));
        back2Layout.setOnClickListener(view -> goToStep2(view));
        calculateStep1Button.setOnClickListener(view -> onCalculateStep1(view));
        calculateStep2Button.setOnClickListener(view -> onCalculateStep2(view));

        // On this first call the step-0 panel is expected to be visible, which takes showStep's
        // branch that hides the other panels and all back links without animating.
        showStep(currentStep);


        // Only record id 1 is loaded here; if it is missing, the screen closes right after a
        // toast.
        if (!loadCalculator(1)) {
            Toast.makeText(this, "Error on loading data", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Only the label changes here; the bounds actually checked are picked when step 1 is
     * calculated.
     */
    private void onUnitChanged(RadioGroup radioGroup, int id) {
        if (id == kpaRadioButton.getId()) { rangeText.setText(kpaRange); }
        if (id == mmhgRadioButton.getId()) { rangeText.setText(mmhgRange); }
    }

    private void goToStep1(View view) {
        currentStep=0;
        showStep(0);
    }

    private void goToStep2(View view) {
        currentStep=1;
        showStep(1);
    }

    public final void hideKeyboard() {
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Uses the focused view's window token; flag 0 means no special hide conditions.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private void onCalculateStep1(View view) {

        hideKeyboard();

        // These locals hide the fields of the same name and stay 0 if neither radio button is
        // checked.
        Float v3Upper = (float) 0, v3Lower = (float) 0;
        Interpreter interpreter = new Interpreter();
        boolean isValid = true;

        // kPa pairs equation1 with equation3 and fixes the third-input range at 1 to 20; mmHg
        // pairs equation2 with equation4 and uses the loaded v2 bounds.
        if (unitRadioGroup.getCheckedRadioButtonId() == kpaRadioButton.getId()) {
            activeEquation = equation1;
            activeEquation2 = equation3;
            v3Upper = (float) 20;
            v3Lower = (float) 1;
        }else if (unitRadioGroup.getCheckedRadioButtonId() == mmhgRadioButton.getId()){
            activeEquation = equation2;
            activeEquation2 = equation4;
            v3Upper = v2Upper;
            v3Lower = v2Lower;
        }

        try {
            // This parse only validates; the value is read again when the difference is computed.
            // Empty text also fails here, and the empty check below then replaces the message.
            Float v1=Float.parseFloat(step1Var1Edit.getText().toString());
        }catch (NumberFormatException e){
            step1Var1Edit.setError("The input is not number");
            isValid=false;
        }

        if(step1Var1Edit.getText().toString().isEmpty()){
            step1Var1Edit.setError("The input is empty");
            isValid =false;
        }

        // A bare sign or decimal point is flagged as invalid here.
        if(step1Var2Edit.getText().toString().equalsIgnoreCase(".")||step1Var2Edit.getText().toString().equalsIgnoreCase("-")||step1Var2Edit.getText().toString().equalsIgnoreCase("-.")){
            step1Var2Edit.setError("The input is invalid");
            isValid =false;;
        }

        if (!TextUtils.isEmpty(step1Var2Edit.getText().toString())) {
            try {
                Float v2 = Float.parseFloat(step1Var2Edit.getText().toString());
                // The second input is bounded by v1Upper and v1Lower and fills the placeholder
                // named by v1.
                if (v2 <= v1Upper && v2 >= v1Lower) {
                    // String.replace swaps every literal occurrence of the placeholder for the
                    // typed text. For example, with v1 "x", the equation "x*10-y" and input
                    // "0.21", the result is "0.21*10-y".
                    activeEquation = activeEquation.replace(v1, step1Var2Edit.getText().toString());
                } else {
                    step1Var2Edit.setError("The input is invalid");
                    isValid = false;
                }
            } catch (NumberFormatException e) {
                step1Var2Edit.setError("The input is not number");
                isValid = false;
            }
        }else {
            step1Var2Edit.setError("The input is empty");
            isValid = false;
        }

        if (!TextUtils.isEmpty(step1Var3Edit.getText().toString())) {
            try {
                Float v3 = Float.parseFloat(step1Var3Edit.getText().toString());
                if (v3 <= v3Upper && v3 >= v3Lower) {
                    // The third input fills the placeholder named by v2 and is checked against the
                    // local bounds. Continuing the example, "0.21*10-y" with input "5" gives
                    // "0.21*10-5".
                    activeEquation = activeEquation.replace(v2, step1Var3Edit.getText().toString());
                }else {
                    step1Var3Edit.setError("The input is invalid");
                    isValid = false;
                }
            }catch (NumberFormatException e) {
                step1Var3Edit.setError("The input is not number");
                isValid = false;
            }
        }else {
            step1Var3Edit.setError("The input is empty");
            isValid = false;
        }

        if(isValid) {
            // proceed to the next step only when all inputs are valid
            try {
                // A fresh Interpreter is used on each click, and only "result" is read back. For
                // example, "result = 0.21*10-5" gives -2.9, shown as "-2.90"; with a first input
                // of 3, the difference is -5.90, shown on both step 2 and step 3.
                interpreter.eval("result = " + activeEquation);
                step2Ans12Text.setText(String.format(Locale.US,"%.2f", (Double) interpreter.get("result")));
                Float value = Float.parseFloat(interpreter.get("result").toString());
                Float diff =  value - Float.parseFloat(step1Var1Edit.getText().toString());
                step2Ans22Text.setText(String.format(Locale.US,"%.2f", diff));
                step3Ans2Text.setText(String.format(Locale.US,"%.2f",diff));

            } catch (EvalError e) {
                // On an evaluation error the flow stays on step 1 and says so.
                e.printStackTrace();
                Toast.makeText(this, "Error on calculation", Toast.LENGTH_SHORT).show();
                return;
            }

            // currentStep moves only after evaluation succeeds, so an error leaves the user on
            // step 1.
            currentStep = 1;
            showStep(1);
        }
    }

    private void onCalculateStep2(View view) {
        hideKeyboard();
        String equation = "";
        Interpreter interpreter = new Interpreter();
        boolean isValid = true;

        if (!TextUtils.isEmpty(step2Var3Edit.getText().toString())) {
            try {
                Float value = Float.parseFloat(step2Var3Edit.getText().toString());
                // The value goes in as Float's string form, so input "40" becomes "40.0". It
                // replaces every occurrence of v3 in the equation picked in step 1.
                equation = activeEquation2.replace(v3, "" + value);
            } catch (NumberFormatException e) {
                step2Var3Edit.setError("The input is not number");
                isValid = false;
            }
        }else{
            step2Var3Edit.setError("The input is empty");
            isValid = false;
        }

        if(isValid) {

            try {
                interpreter.eval("result = " + equation);
                // Only this step's own result is written here; the difference on step 3 was
                // already filled by step 1.
                step3Ans22Text.setText(String.format(Locale.TRADITIONAL_CHINESE, "%.2f", (Double) interpreter.get("result")));
                Log.e("Result", equation);
            } catch (EvalError e) {
                // As in step 1, an evaluation error keeps the flow on this step.
                e.printStackTrace();
                Toast.makeText(this, "Error on calculation", Toast.LENGTH_SHORT).show();
                return;
            }

            currentStep = 2;
            showStep(2);
        }
    }

    // This code let the ability for backward to previous step
    @Override
    public void onBackPressed() {
        // Back walks down one panel at a time and leaves the screen only from step 0.
        if(currentStep > 0) {
            currentStep--;
            showStep(currentStep); // reshow the previous step
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow calls the superclass handler directly, so it leaves the screen
            // from any step instead of stepping back.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the equations, placeholder names and bounds from the record into fields. Returns
     * false only when the DAO gives no record for the id.
     */
    public final boolean loadCalculator(int id) {
        CalculatorProDAO calculatorProDAO = new CalculatorProDAO(AppUtils.englishLanguage);
        CalculatorPro calculatorPro = calculatorProDAO.getCalculatorProById(this, id);
        if (calculatorPro == null) return false;

        equation1 = calculatorPro.getEquation1();
        equation2 = calculatorPro.getEquation2();
        equation3 = calculatorPro.getEquation3();
        equation4 = calculatorPro.getEquation4();
        v1 = calculatorPro.getVar1();
        v2 = calculatorPro.getVar2();
        v3 = calculatorPro.getVar3();

        // limit
        double upper = calculatorPro.getVar1Up();
        double lower = calculatorPro.getVar1Down();

        // A value of -99999 or less means "no bound" and leaves the field as it was.
        if (upper > -99999) v1Upper = (float) upper;
        if (lower > -99999) v1Lower = (float) lower;

        // The second bound pair comes from the Var22 getters and serves as the mmHg range for the
        // third step-1 input.
        upper = calculatorPro.getVar22Up();
        lower = calculatorPro.getVar22Down();

        if (upper > -99999) v2Upper = (float) upper;
        if (lower > -99999) v2Lower = (float) lower;

        upper = calculatorPro.getVar3Up();
        lower = calculatorPro.getVar3Down();

        if (upper > -99999) v3Upper = (float) upper;
        if (lower > -99999) v3Lower = (float) lower;

        // Replaces the HTML description set in onCreate.
        questionDesc.setText(calculatorPro.getEquationDesc());
        return true;
    }


    /**
     * Fades a step panel together with its back link, which sits at index-1; step 0 has no link.
     */
    private void applyFadeAlpha(LinearLayout layout,int index, ValueAnimator valueAnimator) {
        float value = (float) valueAnimator.getAnimatedValue();
        layout.setAlpha(value);
        if (index>0){
            backLayouts.get(index-1).setAlpha(value);
        }
    }

    public void showStep(int step) {
        // Rejects negative steps.
        if (step<0 || step > stepLayouts.size()) return;

        // When the target is already visible, no animation runs: every other panel and every back
        // link is hidden, which matches the state on first display.
        if (stepLayouts.get(step).getVisibility() == View.VISIBLE) {
            // Initial load
            for (int i=0;i!=stepLayouts.size();i++){
                if (i != step){
                    stepLayouts.get(i).setVisibility(View.GONE);
                }
                if (i > 0){
                    backLayouts.get(i-1).setVisibility(View.GONE);
                }
            }
            return;
        }

        int i = -1;
        // The first visible panel found is the one faded out.
        for (i=0;i!=stepLayouts.size();i++){
            if (stepLayouts.get(i).getVisibility() == View.VISIBLE) {
                break;
            }
        }
        // no step is visible
        if (i == stepLayouts.size()) i = -1;
        final int fromIndex = i;
        final LinearLayout fromLayout = stepLayouts.get(fromIndex);
        final LinearLayout toLayout = stepLayouts.get(step);
        // Animate fade out (1 to 0)
        ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);
        // The old panel fades over 150 ms, and the new one appears only when that ends, so the two
        // never show at once.
        fadeOut.addUpdateListener(valueAnimator -> applyFadeAlpha(fromLayout,fromIndex,valueAnimator));

        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fromLayout.setVisibility(View.GONE);

                // Alpha is reset so the panel is opaque the next time it is made visible without a
                // fade, as in the already-visible branch.
                fromLayout.setAlpha(1f);
                if (fromIndex >0){
                    backLayouts.get(fromIndex-1).setVisibility(View.GONE);
                    backLayouts.get(fromIndex-1).setAlpha(1f);
                }

                // Prepare to fade in (0f)
                toLayout.setAlpha(0f);
                toLayout.setVisibility(View.VISIBLE);
                if (step >0){
                    backLayouts.get(step-1).setAlpha(0);
                    backLayouts.get(step-1).setVisibility(View.VISIBLE);
                }
                // Animate fade in (0 to 1)
                ValueAnimator fadeIn = ValueAnimator.ofFloat(0f, 1f);
                fadeIn.addUpdateListener(valueAnimator -> applyFadeAlpha(toLayout,step,valueAnimator));
                // The fade in takes 200 ms, slightly longer than the 150 ms fade out.
                fadeIn.setDuration(200);
                fadeIn.start();
            }
        });

        fadeOut.setDuration(150);
        fadeOut.start();

    }
}
