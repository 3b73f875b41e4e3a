package hk.edu.garderio.aic.basic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;

import java.io.File;

/**
 * Opens a stored material PDF, chosen by the "fid" extra, in an external viewer, then closes
 * itself.
 */
public class ViewPdfActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pdf);
        setTitle(R.string.menu_quick_ref);

        Intent intent = getIntent();
        // A missing extra reads as 0, which the check below treats as an error unless a path is given.
        int fid = intent.getIntExtra("fid", 0);
        String filePath = intent.getStringExtra("path");

        if (fid > 0) {
            DatabaseHelper.saveEvent(this, "", String.valueOf(fid));
        } else if (filePath == null) {
            Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A given path is the file to show; otherwise the file name is the id plus ".pdf" in the
        // material directory; fid 12 gives "12.pdf".
        File filepath = filePath != null ? new File(filePath) : new File(MyApplication.materialPath + fid + ".pdf");
        if (filepath.exists()) {
            Uri path = Uri.fromFile(filepath);

            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(path, "application/pdf");
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // startActivity throws when no installed app handles "application/pdf"; the catch
            // shows a message instead.
            try {
                startActivity(viewIntent);
            } catch (Exception e) {
                Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
