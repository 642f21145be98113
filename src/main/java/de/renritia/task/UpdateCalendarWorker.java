/*
 * Runs under WorkManager: it prepares the shared AppData, reloads it when asked, then updates the
 * calendar entries for each group in it.
 */
package de.renritia.task;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import data.AppData;
import task.CalendarTask;

/** The daily job: reloads the league data ("download") and updates the linked calendar entries. */
public class UpdateCalendarWorker extends Worker {
	public UpdateCalendarWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		AppData data = AppData.getInstance();
		data.prepare();
		// A failed reload asks WorkManager to retry later and leaves the calendar untouched;
		// without the flag the prepared data is used as it is.
		if (getInputData().getBoolean("download", false) && !data.reloadNow())
			return Result.retry();
		for (int i = 0; data.groups != null && i < data.groups.length; i++)
			CalendarTask.updateEntries(getApplicationContext(), data.groups[i]);
		return Result.success();
	}
}
