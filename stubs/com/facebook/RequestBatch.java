/*
 * Stand-in for the Facebook SDK 3 RequestBatch (the SDK sends it to Facebook's HTTPS Graph servers,
 * which can't be had here): requests sent together, whose callbacks run before the batch's own.
 */
package com.facebook;

import java.util.ArrayList;

public class RequestBatch {

	private final ArrayList<Request> requests = new ArrayList<Request>();
	final ArrayList<Callback> callbacks = new ArrayList<Callback>();

	public interface Callback {
		void onBatchCompleted(RequestBatch batch);
	}

	public RequestBatch() {
	}

	public boolean add(Request request) {
		return requests.add(request);
	}

	public int size() {
		return requests.size();
	}

	Request get(int index) {
		return requests.get(index);
	}

	public void addCallback(Callback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}
}
