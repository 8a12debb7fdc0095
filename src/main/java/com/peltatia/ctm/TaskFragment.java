package com.peltatia.ctm;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Headless fragment that MainActivity adds once and that survives configuration changes.
 */
public class TaskFragment extends Fragment {

	public interface TaskCallbacks {
		void onPreExecute();
		void onProgressUpdate(int percent);
		void onCancelled();
		void onPostExecute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
}
