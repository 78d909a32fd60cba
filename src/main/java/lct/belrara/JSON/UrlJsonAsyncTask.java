/*
 * Runs a JSON request on a background thread and shows an indeterminate progress dialog for as
 * long as it runs. onPreExecute opens the dialog before doInBackground starts, and onPostExecute
 * closes it. Subclasses supply doInBackground, and one that overrides onPostExecute must call
 * super for the dialog to close.
 */
package lct.belrara.JSON;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * A JSON request in the background with a loading dialog shown while it runs.
 */
public abstract class UrlJsonAsyncTask extends AsyncTask<String, Void, JSONObject> {

	protected Context context;
	protected ProgressDialog progressDialog;
	private String messageLoading = "Loading...";

	public UrlJsonAsyncTask(Context context) {
		this.context = context;
	}

	/**
	 * Has an effect only if called before execute, because the text is read in onPreExecute.
	 */
	public void setMessageLoading(String messageLoading) {
		this.messageLoading = messageLoading;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context, null, messageLoading, true);
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
