/*
 * Streams an HTTP download into a file on a background thread while a modal progress dialog shows
 * the percentage done. getDownLoader binds an instance to a Handler and a Context. showdownLoad
 * builds and shows the dialog on the calling thread. The worker then posts every progress update,
 * and the final dismissal, through that handler, so the handler has to run on the UI thread's
 * looper for those view calls to work.
 */
package com.belrevex.divinecomedy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class donwLoadApk {

	private Handler handler;
	private Context context;

	private donwLoadApk(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
	}

	public static donwLoadApk getDownLoader(Handler handler, Context context) {
		return new donwLoadApk(handler, context);
	}

	/**
	 * Downloads url into savePath on a worker thread behind a progress dialog, which the handler
	 * moves and closes. type is 0 for the data zip and 1 for the apk.
	 */
	public void showdownLoad(final String url, final String savePath, int type) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle("提示");
		dialog.setMax(100);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The user cannot close the dialog; only the dismissal posted at the end of the worker
		// closes it.
		dialog.setCancelable(false);
		dialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// This is -1 when the server sends no length; then no progress is posted and
					// the bar stays at 0.
					long length = conn.getContentLengthLong();
					File file = new File(savePath);
					file.getParentFile().mkdirs();
					try (InputStream is = conn.getInputStream();
							FileOutputStream fos = new FileOutputStream(file)) {
						byte[] buffer = new byte[1024 * 8];
						long count = 0;
						int len;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							count += len;
							if (length > 0) {
								// count is a long, so count * 100 does not overflow before the
								// division; 4 MB read of 8 MB gives 50.
								final int rate = (int) (count * 100 / length);
								handler.post(new Runnable() {
									public void run() {
										dialog.setProgress(rate);
									}
								});
							}
						}
						fos.flush();
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This is posted after success and after a caught exception alike, so the dialog
				// always closes; errors are only printed.
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
					}
				});
			}
		}).start();
	}
}
