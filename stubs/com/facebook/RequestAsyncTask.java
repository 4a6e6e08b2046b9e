/*
 * Stand-in for the Facebook SDK 3 RequestAsyncTask (the SDK sends the requests to Facebook's HTTPS
 * Graph servers, which can't be had here): sends the requests one after another off the main
 * thread, then runs each request's callback and after them the batch's callbacks on the main
 * thread.
 */
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

	private final RequestBatch requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = new RequestBatch();
		for (Request request : requests) {
			this.requests.add(request);
		}
	}

	RequestAsyncTask(RequestBatch requests) {
		this.requests = requests;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		for (int i = 0; i < requests.size(); i++) {
			responses.add(requests.get(i).executeAndWait());
		}
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		for (int i = 0; i < responses.size(); i++) {
			Request.Callback callback = requests.get(i).callback;
			if (callback != null) {
				callback.onCompleted(responses.get(i));
			}
		}
		for (RequestBatch.Callback callback : requests.callbacks) {
			callback.onBatchCompleted(requests);
		}
	}
}
