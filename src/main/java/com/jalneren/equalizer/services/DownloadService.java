package com.jalneren.equalizer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.jalneren.equalizer.R;
import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.inapp.Constants;
import com.jalneren.equalizer.inapp.IDownloadListener;
import com.jalneren.equalizer.inapp.Skin;
import com.jalneren.equalizer.inapp.SkinPack;
import com.jalneren.equalizer.utils.Base64;
import com.jalneren.equalizer.utils.Log;
import com.jalneren.equalizer.utils.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Bound service that downloads a skin pack, unpacks it into the skin's assets directory and shows
 * progress in a foreground notification; it stops itself once no download is active.
 */
public class DownloadService extends Service {

	private final IBinder binder = new MyBinder();
	private NotificationManager notificationManager;
	private List<Integer> downloadIds;
	private List<IDownloadListener> downloadListeners;
	// Creates an Array of parameters
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
		boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
		boolean.class };

	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	// Creates empty object array
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Binder for service publishing progress
	 * 
	 */
	public class MyBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Retrieve the notification manager service
		notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		downloadIds = new ArrayList<Integer>();
		downloadListeners = new ArrayList<IDownloadListener>();
		// The early return leaves mSetForeground null, so the setForeground fallbacks are reached
		// only when these lookups failed.
		try {        
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
			return;
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
		try {
			mSetForeground = getClass().getMethod("setForeground",
					mSetForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Creation fails outright when neither foreground API exists.
			throw new IllegalStateException(
					"OS doesn't have Service.startForeground OR Service.setForeground!");
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	public void addListener(final IDownloadListener listener) {
		// The list itself is the lock; the contains check keeps each listener registered at most
		// once.
		synchronized (downloadListeners) {
			if (!downloadListeners.contains(listener)) {
				downloadListeners.add(listener);
			}
		}
	}

	public void removeListener(final IDownloadListener listener) {
		synchronized (downloadListeners) {
			downloadListeners.remove(listener);
		}
	}

	/**
	 * Runs on the download thread while holding the list lock. It iterates over a copy, so a
	 * listener may remove itself from inside the callback.
	 */
	private void fireOnDownloadFinished(boolean success) {
		synchronized (downloadListeners) {
			for (IDownloadListener listener : new ArrayList<IDownloadListener>(downloadListeners)) {
				if (listener != null) {
					listener.OnDownloadFinished(success);
				}
			}
		}
	}

	/**
	 * Starts a download of the skin pack passed in the intent.
	 */
	@Override
	public void onStart(final Intent intent, final int startId) {
		// A null intent means the system restarted the service after killing it; the earlier
		// download is not resumed.
		if (intent == null) {
			// abnormal situation, service was killed and restarted
			Log.e("equalizer", "Download service was killed during download, please retry download.");
		} else {
			// Constructing DownloadFile starts the download; the instance is not kept.
			Skin skin = new Skin(this, (SkinPack) intent.getParcelableExtra("skinPack"));
			@SuppressWarnings("unused")
			DownloadFile dlfile = new DownloadFile(skin);
		}
	}

	/**
	 * The id doubles as the notification id and is tracked until finishedDownload removes it. It
	 * is the first id that no active download holds.
	 */
	protected synchronized int getDownloadId() {
		int ret = downloadIds.size();
		while (downloadIds.contains(ret)) {
			ret++;
		}
		downloadIds.add(ret);
		return ret;
	}

	/**
	 * Integer.valueOf makes this remove the element equal to id, not the element at index id.
	 */
	protected synchronized void finishedDownload(int id, boolean success) {
		downloadIds.remove(Integer.valueOf(id));

		fireOnDownloadFinished(success);
		// The service leaves the foreground and stops only when the last active download has
		// finished; the finished downloads' notifications stay.
		if (downloadIds.size() == 0) {
			stopForegroundCompat(id);
			stopSelf();
		}
	}

	/**
	 * Invokes the given method on this service, logging any failure.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(DownloadService.this, args);
		} catch (InvocationTargetException e) {
			// Should not happen.
			Log.w("ApiDemos", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			// Should not happen.
			Log.w("ApiDemos", "Unable to invoke method", e);
		}
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(final int id, final Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			// The argument arrays are shared fields reused on every call.
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
			return;
		}

		// Fall back on the old API.
		mSetForegroundArgs[0] = Boolean.TRUE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
		// The old API takes no notification, so it is posted separately under the same id.
		notificationManager.notify(id, notification);  
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(final int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.FALSE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				// Should not happen.
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				// Should not happen.
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}
			return;
		}

		// Fall back on the old API.  Note to cancel BEFORE changing the
		// foreground state, since we could be killed at that point.
		notificationManager.cancel(id);
		mSetForegroundArgs[0] = Boolean.FALSE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
	}

	/**
	 * Class handling file downloads in background.
	 *
	 */ 
	private class DownloadFile {
		private Skin skin;
		private Notification notification;
		private int id;

		public DownloadFile(final Skin skin) {
			this.skin = skin;
			id = getDownloadId();

			// The PendingIntent to launch our activity if the user selects this notification
			// Taking you directly to the download in progress.
			Intent intent = new Intent(DownloadService.this, MainActivity.class);
			intent.putExtra("skinPack", skin.GetSkinPack());
			PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, id,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification = new Notification(R.drawable.stat_sys_download,
					skin.getName(), System.currentTimeMillis());

			// Ongoing while the download runs; cleared once it ends, either way.
			notification.flags |=  Notification.FLAG_ONGOING_EVENT;

			// set the custom view in the notification           
			notification.contentView =
					new RemoteViews(getApplicationContext().getPackageName(), R.layout.stat_download_progress);
			notification.contentIntent = contentIntent;

			notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.stat_icon);
			notification.contentView.setTextViewText(R.id.status_text, getText(R.string.downloading_skin) + " " + skin.getName());
			// The bar's maximum is 100, so publishProgress takes a percentage.
			notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);

			startForegroundCompat(id, notification);
			// call the background task
			new Thread(new Runnable() {
				public void run() {
					doInBackground();
				}
			}).start();
		}

		private void publishProgress(int percent) {
			notification.contentView.setProgressBar(R.id.status_progress, 100, percent, false);        
			notificationManager.notify(id, notification);
		}

		protected void doInBackground() {
			boolean success = true;
			try {
				URL aurl = new URL(Constants.DownloadSkinUrl);
				URLConnection conexion = aurl.openConnection();
				conexion.setDoOutput(true);

				String uuid = UUID.randomUUID().toString();
				// The same random uuid goes into the SHA-1 input and is also posted as dhash, so
				// each request carries a fresh hash.
				String stringToHash = String.valueOf(Constants.version) +
						Constants.key +
						uuid +
						Constants.salt +
						skin.getProductID();
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				String key = Base64.encode(md.digest(stringToHash.getBytes("utf8")));
				String postdata = URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(key, "UTF-8");
				postdata += "&" + URLEncoder.encode("dhash", "UTF-8") + "=" + URLEncoder.encode(uuid, "UTF-8");

				postdata += "&" + URLEncoder.encode("version", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(Constants.version), "UTF-8");
				postdata += "&" + URLEncoder.encode("skin", "UTF-8") + "=" + URLEncoder.encode(skin.getProductID(), "UTF-8");

				OutputStreamWriter postout = new OutputStreamWriter(conexion.getOutputStream());
				postout.write(postdata);
				postout.flush();
				postout.close();

				InputStream stream = conexion.getInputStream();

				// -1 means the server sent no length; 500000 is then used as an estimate.
				int lenghtOfFile = conexion.getContentLength();
				if (lenghtOfFile == -1) {
					// fallback size when the server sends no length
					lenghtOfFile = 500000;
				}
				//do not be too close to actual size
				int progressLength = (int) (lenghtOfFile * 1.05);

				File assetDir = skin.getAssetsDir();
				if (assetDir == null) {
					throw new Exception("No External Storage or SDCard available");
				}
				File dlFile = new File(assetDir, "._dl.zip");

				// parentDir is the assets directory itself, so any earlier contents of the skin
				// are deleted before the new download.
				File parentDir = dlFile.getParentFile();
				if (parentDir.exists()) {
					Misc.deleteDirRecursively(parentDir);
				}
				parentDir.mkdirs();

				FileOutputStream out = new FileOutputStream(dlFile);	        

				byte data[] = new byte[16384];
				long total = 0;
				int count;
				int progCount = 0;
				while ((count = stream.read(data)) != -1) {
					total += count;
					if (total % 50000 > progCount) {
						progCount++;
						publishProgress((int) (100 * total / progressLength)); 
					}
					out.write(data, 0, count);
					// Adds 50 ms per read; 1,000,000 bytes in full 16384-byte reads takes 62
					// reads, at least 3.1 s.
					Thread.sleep(50);
				}
				stream.close();
				out.flush();
				out.close();

				// unzip this file to assetDir
				ZipFile zip = new ZipFile(dlFile);
				Enumeration<? extends ZipEntry> zippedFiles = zip.entries();

				while (zippedFiles.hasMoreElements()) {
					ZipEntry entry = zippedFiles.nextElement();
					if (entry.isDirectory()) {
						// we don't want directories
						continue;
					}

					InputStream is = zip.getInputStream(entry);
					String name = entry.getName();
					// Only the last path segment is kept, so entries are written flat into the
					// assets directory; if two folders hold the same file name, the later entry
					// wins.
					int index = name.lastIndexOf("/");
					if (index >= 0) {
						name = name.substring(index, name.length());
					}					
					File outputFile = new File(parentDir.getAbsolutePath(), name);

					// skip hidden files
					if (outputFile.isHidden()) {
						continue;
					}

					outputFile.getParentFile().mkdirs();
					if (outputFile.exists()) {
						outputFile.delete();
					}
					FileOutputStream out1 = new FileOutputStream(outputFile);
					int bufferlen = 16384;
					byte buf[] = new byte[bufferlen];
					while (true) {
						int numread = is.read(buf);

						if (numread <= 0) {
							break;
						}
						out1.write(buf, 0, numread);
					}
					is.close();
					out1.close();
				}
				zip.close();
				// The zip is removed only after a full extraction; on failure it stays in the
				// assets directory.
				dlFile.delete();

				// write skin metadata
				File metadata = skin.getAssetsMetaFile();
				FileOutputStream fos = new FileOutputStream(metadata);
				OutputStreamWriter metaOut = new OutputStreamWriter(fos);
				metaOut.append(skin.getName());
				metaOut.flush();
				fos.flush();
				metaOut.close();
				fos.close();

				publishProgress(100);
				notification.contentView.setTextViewText(R.id.status_text, 
						getText(R.string.downloaded) + " " + skin.getName());
				notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.stat_sys_download_anim5);
				notification.icon = R.drawable.stat_sys_download_anim5;
				notificationManager.notify(id, notification);
			} catch (Exception e) {
				success = false;
				Log.d("equalizer", e.getLocalizedMessage(), e);
				notification.contentView.setTextViewText(R.id.status_text,
						getText(R.string.download_failed));
				notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.stat_sys_download_anim0);
				notification.icon = R.drawable.stat_sys_download_anim0;
				notificationManager.notify(id, notification);
			}
			// Both success and failure end with a notification the user can dismiss.
			notification.flags = (notification.flags & ~Notification.FLAG_ONGOING_EVENT) |
					Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(id, notification);
			// Runs on the download thread, so listeners are called off the main thread.
			finishedDownload(id, success);
		}
	}

}
