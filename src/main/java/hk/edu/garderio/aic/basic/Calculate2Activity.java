/*
 * Adds up three scores, one chosen from each of three spinners, and shows the total. onCreate
 * fills each spinner through loadOptions, which also records each option's score in a parallel
 * array. Any selection change in any spinner recomputes the sum via computeTotalScore. The
 * activity expects a nonzero "fid" extra; without one it shows an error toast and calls finish.
 */
package hk.edu.garderio.aic.basic;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.AppLanguage;
import hk.edu.garderio.aic.basic.item.SelectionDAO;
import hk.edu.garderio.aic.basic.item.SelectionIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Calculate2Activity extends AppCompatActivity {

    public Spinner firstSpinner;
    public Spinner secondSpinner;
    public Spinner thirdSpinner;
    public int[] firstScores;
    public int[] secondScores;
    public int[] thirdScores;
    public TextView resultView;

    /**
     * Returns the names of the options of the given selection type in database order. For type 1,
     * 2 or 3 it also replaces firstScores, secondScores or thirdScores with the matching scores,
     * so name i and score i describe the same option; any other type returns names only.
     */
    public final List<String> loadOptions(int type) {
        List<String> list = new ArrayList<>();
        AppLanguage language = AppUtils.englishLanguage;
        SelectionDAO selectionDAO = new SelectionDAO(language);
        List<SelectionIndex> selectionList = selectionDAO.getSelectionListById(this, type);
        if (type == 1) firstScores = new int[selectionList.size()];
        else if (type == 2) secondScores = new int[selectionList.size()];
        else if (type == 3) thirdScores = new int[selectionList.size()];
        // i counts alongside the for-each loop, keeping the score array aligned with the name
        // list.
        int i = 0;
        for (SelectionIndex selection : selectionList) {
            list.add(selection.getName());
            if (type == 1) firstScores[i] = selection.getScore();
            else if (type == 2) secondScores[i] = selection.getScore();
            else if (type == 3) thirdScores[i] = selection.getScore();
            i++;
        }

        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Glasgow coma score");
        }
        int fid = getIntent().getIntExtra("fid", 0);
        if (fid == 0) {
            Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
            finish();
        }
        firstSpinner = (Spinner) findViewById(R.id.spinner1);
        secondSpinner = (Spinner) findViewById(R.id.spinner2);
        thirdSpinner = (Spinner) findViewById(R.id.spinner3);
        resultView = (TextView) findViewById(R.id.ca2Ans1);
        // Each adapter list comes from loadOptions in the same order as its score array, so a
        // spinner position indexes the scores directly.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, R.layout.custom_simple_spinner_item, loadOptions(1));
        adapter1.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
        firstSpinner.setAdapter(adapter1);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, R.layout.custom_simple_spinner_item, loadOptions(2));
        adapter2.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
        secondSpinner.setAdapter(adapter2);

        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(this, R.layout.custom_simple_spinner_item, loadOptions(3));
        adapter3.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
        thirdSpinner.setAdapter(adapter3);

        // The three listeners all recompute the whole sum, so the total stays current whichever
        // spinner changes.
        firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resultView.setText(String.format(Locale.getDefault(), "%d", computeTotalScore()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resultView.setText(String.format(Locale.getDefault(), "%d", computeTotalScore()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        thirdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resultView.setText(String.format(Locale.getDefault(), "%d", computeTotalScore()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like the back button and leaves the page.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the scores at the three selected positions; for example, options scored 4, 5 and 6 give
     * 15. Each spinner must have an item selected, because its position indexes the array
     * directly.
     */
    public int computeTotalScore() {
        return firstScores[firstSpinner.getSelectedItemPosition()] + secondScores[secondSpinner.getSelectedItemPosition()] + thirdScores[thirdSpinner.getSelectedItemPosition()];
    }

}
