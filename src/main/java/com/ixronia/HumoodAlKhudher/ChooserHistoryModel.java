/*
 * Observable model of the activities that can handle an intent, plus a capped history of choices,
 * shared per history file name through getInstance. setIntent queries the package manager and
 * wraps each match in a ResolveInfoWeight. chooseActivity and setDefaultActivity turn a selection
 * into a ChooserHistoryRecord; addHistoricalRecord appends it, trims the history, queues a save
 * and hands activities and records to the HistoryPersister before observers are notified.
 * historyLock guards the shared lists and flags, and loads and saves run one at a time, in
 * submission order, on a single background executor.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ChooserHistoryModel extends DataSetObservable
{
	static final String TAG = ChooserHistoryModel.class.getSimpleName();
	private static final Object instanceLock = new Object();
	/**
	 * Models keyed by the file name exactly as passed to getInstance, before any ".xml" suffix is
	 * added; guarded by instanceLock.
	 */
	private static final Map instances = new HashMap();
	/**
	 * Has a single thread, so a save queued after a load runs after that load.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();
	private final List activities = new ArrayList();
	final String historyFile;
	final Context context;
	final Object historyLock = new Object();
	/**
	 * Choice records in insertion order; index 0 is the oldest and is the first one trimHistory
	 * drops.
	 */
	final List historyRecords = new ArrayList();
	private HistoryPersister historyPersister = new DefaultHistoryPersister(this, (byte)0);
	private Intent historyIntent;
	private int historySize = 50;
	private ChooseListener listener;
	/**
	 * getInstance queues a load only when needsReload and historyChanged are both true; both start
	 * true, so the first call loads.
	 */
	private boolean needsReload = true;
	private boolean historyRead = false;
	boolean historyChanged = true;
	final Handler handler = new Handler();

	private ChooserHistoryModel(Context context, String fileName)
	{
		// Keeping the application context lets the static cache hold the model without holding the
		// caller's Activity.
		this.context = context.getApplicationContext();
		// Example: "history" becomes "history.xml" and "a.xml" is kept; a null or empty name stays
		// as it is, and loading and saving are then skipped.
		if ((!TextUtils.isEmpty(fileName)) && (!fileName.endsWith(".xml")))
			historyFile = (fileName + ".xml");
		else
			historyFile = fileName;
	}

	public static ChooserHistoryModel getInstance(Context context, String historyFile) {
		synchronized (instanceLock) {
			ChooserHistoryModel model = (ChooserHistoryModel)instances.get(historyFile);
			if (model == null) {
				model = new ChooserHistoryModel(context, historyFile);
				instances.put(historyFile, model);
			}
			// Queuing a load clears needsReload and sets historyRead, so a second call before any
			// save queues nothing.
			synchronized (model.historyLock) {
				if (model.needsReload && model.historyChanged) {
					model.needsReload = false;
					model.historyRead = true;
					if (!TextUtils.isEmpty(model.historyFile))
						executor.execute(new LoadHistoryTask(model, (byte)0));
				}
			}
			return model;
		}
	}

	/**
	 * Appends a record and trims to historySize. Because historyChanged was just set, it always
	 * queues a save when a file name exists, then pushes activities and records to the persister.
	 * Returns the result of List.add.
	 */
	private boolean addHistoricalRecord(ChooserHistoryRecord record)
	{
		synchronized (historyLock) {
			boolean result = historyRecords.add(record);
			if (result) {
				historyChanged = true;
				trimHistory();
				synchronized (historyLock) {
					// This check passes for any model made by getInstance, because the first call
					// for a new model sets historyRead.
					if (!historyRead) {
						throw new IllegalStateException(
								"No preceding call to #readHistoricalData");
					}
					if (historyChanged)
					{
						historyChanged = false;
						// After a save, needsReload is set so that a later getInstance reloads
						// once historyChanged is set again, for example by markChanged.
						needsReload = true;
						if (!TextUtils.isEmpty(historyFile))
							executor.execute(new SaveHistoryTask(this, (byte)0));
					}
				}
				persistHistory();
			}
			return result;
		}
	}

	final void persistHistory() {
		synchronized (historyLock) {
			// Does nothing while no activities are resolved or no persister is set. Otherwise it
			// passes the activities and a read-only view of the records to the persister and
			// notifies observers.
			if ((historyPersister != null) && (!activities.isEmpty())) {
				HistoryPersister historyPersister = this.historyPersister;
				Intent intent = this.historyIntent;
				List records = Collections.unmodifiableList(historyRecords);
				historyPersister.update(activities, records);
				notifyChanged();
			}
			return;
		}
	}

	/**
	 * Called with historyLock held, from addHistoricalRecord. Example: with historySize 50 and 53
	 * records, toTrim is 3 and the three oldest are removed from the front.
	 */
	final void trimHistory()
	{
		List records = historyRecords;
		int toTrim = records.size() - historySize;
		if (toTrim <= 0)
			return;
		historyChanged = true;
		for (int i = 0; i < toTrim; i++) {
			records.remove(0);
		}
	}

	// Marks the history as changed.
	static boolean markChanged(ChooserHistoryModel model) {
		model.historyChanged = true;
		return true;
	}

	public final int getActivityCount() {
		synchronized (historyLock) {
			return activities.size();
		}
	}

	/**
	 * Matches by reference, so only ResolveInfo objects taken from this model's list are found;
	 * any other argument gives -1.
	 */
	public final int getActivityIndex(ResolveInfo resolveInfo)
	{
		List activities = this.activities;
		int activityCount = activities.size();
		for (int i = 0; i < activityCount; i++) {
			ResolveInfoWeight activity = (ResolveInfoWeight)activities.get(i);
			if (activity.resolveInfo == resolveInfo) {
				return i;
			}
		}
		return -1;
	}

	public final ResolveInfo getActivity(int i) {
		synchronized (historyLock) {
			return ((ResolveInfoWeight)activities.get(i)).resolveInfo;
		}
	}

	public final void setIntent(Intent intent) {
		synchronized (historyLock) {
			// The same Intent reference returns early; a different Intent, even an equal one,
			// clears the list and queries again.
			if (historyIntent == intent) {
				return;
			}
			historyIntent = intent;
			activities.clear();
			if (historyIntent != null)
			{
				PackageManager packageManager = context.getPackageManager();
				List resolveInfos = packageManager.queryIntentActivities(historyIntent, 0);
				int resolveInfoCount = resolveInfos.size();
				for (int i = 0; i < resolveInfoCount; i++) {
					ResolveInfo resolveInfo = (ResolveInfo)resolveInfos.get(i);
					ResolveInfoWeight activity = new ResolveInfoWeight(this, resolveInfo);
					activities.add(activity);
				}
				persistHistory();
			}
			else
			{
				// With a null intent the list stays empty and persistHistory would do nothing, so
				// observers are notified directly.
				notifyChanged();
			}
		}
	}

	public final void setOnChooseActivityListener(ChooseListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds an explicit copy of the current intent aimed at entry i. If the listener returns
	 * true, the choice is consumed: null is returned and no history is recorded. Otherwise a
	 * record with weight 1.0 and the current time is added.
	 */
	public final Intent chooseActivity(int i) {
		ResolveInfoWeight chosenActivity = (ResolveInfoWeight)activities.get(i);
		ComponentName chosenComponent = new ComponentName(
				chosenActivity.resolveInfo.activityInfo.packageName,
				chosenActivity.resolveInfo.activityInfo.name);
		Intent intent = new Intent(historyIntent);
		intent.setComponent(chosenComponent);
		if (listener != null) {
			Intent choiceIntent = new Intent(intent);
			boolean consumed = listener.onChooseActivity();
			if (consumed)
				return null;
		}
		ChooserHistoryRecord chooserHistoryRecord = new ChooserHistoryRecord(
				chosenComponent, System.currentTimeMillis(), 1.0F);
		addHistoricalRecord(chooserHistoryRecord);

		return intent;
	}

	public final ResolveInfo getDefaultActivity()
	{
		synchronized (historyLock) {
			if (!activities.isEmpty()) {
				ResolveInfoWeight defaultActivity = (ResolveInfoWeight)activities.get(0);
				return defaultActivity.resolveInfo;
			}
			return null;
		}
	}

	/**
	 * Records a weighted choice of entry i relative to the first entry. Example: with weight 3.0
	 * for entry 0 and 1.0 for entry i, the record weight is 5 + (3 - 1) = 7.0. Both get calls need
	 * a non-empty list and a valid i.
	 */
	public final void setDefaultActivity(int i)
	{
		float weight = 1.0F;
		ResolveInfoWeight newDefaultActivity = (ResolveInfoWeight)activities.get(i);
		ResolveInfoWeight oldDefaultActivity = (ResolveInfoWeight)activities.get(0);
		if (oldDefaultActivity != null)
			weight = 5.0F + (oldDefaultActivity.weight - newDefaultActivity.weight);
		ComponentName chosenComponent = new ComponentName(
				newDefaultActivity.resolveInfo.activityInfo.packageName,
				newDefaultActivity.resolveInfo.activityInfo.name);
		ChooserHistoryRecord newRecord = new ChooserHistoryRecord(chosenComponent,
				System.currentTimeMillis(), weight);
		addHistoricalRecord(newRecord);
	}
}
