package com.teldelor.aghanirayah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells its callback whether the file went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteTaskCallback callback;

	public FileDeleteTask(DeleteTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteResult(deleted);
	}
}
