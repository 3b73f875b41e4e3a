/*
 * A WorkManager worker that calls CommonFunction.uploadEventLog with its context and reports
 * success once that call returns; it never asks for a retry.
 */
package hk.edu.garderio.aic.basic.supportClass;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import hk.edu.garderio.aic.basic.CommonFunction;

public class UploadEventLogWorker extends Worker {
    /**
     * Kept so doWork can pass it to the upload call.
     */
    public final Context context;
    public UploadEventLogWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.e("Upload Worker","doWork");
        CommonFunction.uploadEventLog(this.context);

        System.out.println("After Upload Worker dowWork");
        return ListenableWorker.Result.success();
    }
}
