/*
 * Callbacks for a download job starting, and for it ending, either cancelled or not.
 */
package com.lanvaro.api.download;

import com.lanvaro.model.DownloadJob2;

public interface DownloadListener2 {
	
	void downloadStarted(final DownloadJob2 downloadJob);
	void downloadEnded(final DownloadJob2 downloadJob, final boolean cancel);

}
