/*
 * Uploads either a prepared crash log or the current log as a zipped multipart POST and uses the
 * URL the server returns. That URL is either appended to an email body opened through a chooser,
 * or passed with device details as a query parameter to a support web form opened in the browser.
 * Every public entry point stores the caller's Context in a static field and starts one AsyncTask.
 * A new task starts only when neither task is running, so the shared context, the task fields and
 * the single progress dialog belong to one operation at a time. Each task shows the progress
 * dialog before it starts, uploads in the background, then dismisses the dialog and shows an error
 * dialog on failure.
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Handles all the routine related to starting the feedback screen
 * and sending the log files by mail.
 */
public class FeedbackUtility {

	/**
	 * Used instead of the feedback uploader whenever LogCollector reports a prepared crash log;
	 * both uploader URLs pass through URLProvider.getWebAddress before use.
	 */
	private static final String CRASH_LOGS_UPLOADER_URL = "http://www.imsupport.example/en/support_device/logs_uploader_crash.php";
	private static final String CRASH_MAIL = "android-logs@imsupport.example";
	private static final String FEEDBACK_LOGS_UPLOADER_URL = "http://www.imsupport.example/en/support_device/logs_uploader.php";

	private static final String SUPPORT_FORM_ANDROID_URL = "http://www.imsupport.example/en/support_device/support_form_android.php";
	private static final String SUPPORT_MAIL = "android@imsupport.example";

	/**
	 * Shared by both tasks and all dialogs; overwritten each time a task is started and kept
	 * statically afterwards.
	 */
	private static Context context;
	private static SendLogEmailTask sendlogMailTask;
	private static StartSupportFeedbackScreenTask supportFeedbackTask;

	/**
	 * Only one progress dialog exists at a time; a new showProgressDialog call replaces the
	 * reference.
	 */
	private static SafeProgressDialog mProgressDialog;

	/**
	 * Built on the caller's thread in tryStartSendLogMailTask, so a null or empty recipient throws
	 * there, before any task starts.
	 */
	private static class MailInfo {
		private String to;

		private String subj;

		private String mailBody;

		public MailInfo(String to, String subj, String mailBody) {
			if (StringUtils.isEmpty(to)) {
				throw new NullPointerException("to");
			}
			this.to = to;
			this.subj = subj;
			this.mailBody = mailBody;
		}

		public String getTo() {
			return to;
		}

		public String getSubj() {
			return subj;
		}

		public String getMailBody() {
			return mailBody;
		}

	}

	static class SendLogEmailTask extends AsyncTask<MailInfo, Void, Intent> {

		private SendLogEmailTask() {
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context.getString(R.string.acquiring_log_progress_dialog_message));
		}

		@Override
		protected Intent doInBackground(MailInfo... mailInfo) {

			// Exactly one non-null MailInfo is expected, matching the single argument passed by
			// tryStartSendLogMailTask.
			if (mailInfo == null)
				throw new NullPointerException("mailInfoArray");
			if (mailInfo.length != 1)
				throw new IllegalArgumentException("mailInfo");
			if (mailInfo[0] == null)
				throw new NullPointerException("mailInfo");

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailInfo[0].getTo() });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailInfo[0].getSubj());
			intent.setType("text/plain");
			// Any upload failure leaves intent null, which makes onPostExecute show the error
			// dialog instead of the chooser.
			try {
				// Uploads the current log file
				final String logFileUrl = uploadLog();
				// Adds the uploaded log URL to the message
				intent.putExtra(android.content.Intent.EXTRA_TEXT, mailInfo[0].getMailBody() + "\r\n" + logFileUrl);
			} catch (IOException e) {
				// An IOException has already been logged inside uploadLog, so it is not logged
				// again here.
				intent = null;
			} catch (Exception e) {
				Logger.e("Unable to upload the Log file", e);
				intent = null;
			}
			return intent;
		}

		@Override
		protected void onPostExecute(Intent result) {
			dismissProgressDialog();
			if (result != null) {
				try {
					// Set before startActivity and reset only when no activity can handle the
					// chooser.
					IMplusApp.intentCall = true;
					context.startActivity(Intent.createChooser(result, "Send mail:"));

					// Add exit button for depth crushes
					if (LogCollector.isCrushLogPrepared()) {
						Activity att = IMplusApp.getActiveActivity();
						if (att != null) {
							new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Exit")
									.setMessage(R.string.exit_shutdown_ask).setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											IMplusApp.getInstance().exit("FeedbackUtility->onPostExecute");
										}
									}).show();
						}
						// Clearing the prepared crash logs makes the next upload use the current
						// log and the feedback uploader instead.
						LogCollector.cleanPreparedCrushLogs();
					}

				} catch (ActivityNotFoundException e) {
					IMplusApp.intentCall = false;
					IMplusApp.getInstance().displayInfoAlert(context.getString(R.string.cant_start_activity), null);
					Logger.e("Activity not found:" + e);
				}
				Logger.i("Crash intent was send");
			} else {
				showErrorDialog(context.getString(R.string.failed_to_upload_log_message_5_0_3));
			}
		}

	}

	public static class StartSupportFeedbackScreenTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(context.getString(R.string.acquiring_log_progress_dialog_message));
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean result;

			try {
				// Clears prepared crash logs first so uploadLog always chooses the feedback
				// uploader and the current log for this form.
				LogCollector.cleanPreparedCrushLogs();
				String gzlog_url = uploadLog();
				StringBuilder builder = new StringBuilder(SUPPORT_FORM_ANDROID_URL);
				builder.append("?form_type=gen");
				String branch = "Market";
				builder.append("&app_shname=im");
				builder.append("&platform_shname=android");
				builder.append("&app_ver=").append(Utils.getApplicationVersion());
				builder.append("&support_email=").append(SUPPORT_MAIL);
				// With version 5.1, for example, the value reads "IM+ Market for Android 5.1
				// Feedback".
				builder.append("&letter_theme=" + "IM+ ").append(branch).append(" for Android ").append(Utils.getApplicationVersion()).append(" Feedback");
				builder.append("&device=").append(Build.MODEL);
				builder.append("&os=android ").append(Build.VERSION.RELEASE);
				builder.append("&locale=").append(Locale.getDefault());
				builder.append("&device_lang=").append(Locale.getDefault().getLanguage());
				builder.append("&branch=").append(branch);
				builder.append("&imei=").append(SettingsManager.getIMEI());
				builder.append("&gzlog_url=").append(gzlog_url);

				Intent browserIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(builder.toString()));
				// The browser is started directly from the background thread, so a true result
				// means the form was launched and not merely that the upload succeeded.
				context.startActivity(browserIntent);

				Logger.i("Support form has oppened");
				result = true;
			} catch (Exception e) {
				Logger.e("Log Upload Error", e);
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissProgressDialog();
			// Success needs no further UI; only failure is reported.
			if (!result) {
				showErrorDialog(context.getString(R.string.failed_to_upload_log_message_5_0_3));
			}
		}

	}

	/**
	 * It uploads the log and shows the support form in browser
	 */
	public static synchronized void supportFeedback(Context c) {
		// Synchronized on the class like tryStartSendLogMailTask, so the running check and the
		// task start cannot interleave; a request made while a task runs is dropped silently.
		if (checkRunningTasks()) {
			context = c;
			supportFeedbackTask = new StartSupportFeedbackScreenTask();
			supportFeedbackTask.execute();
		}
	}

	/**
	 * Email the implus log files to PIT.
	 * 
	 * @param c
	 */
	public static void emailPITLogsToSupport(Context c) {
		// For example, version 5.1 gives APP_NAME + " for Android v.5.1 - AndroidPIT".
		StringBuilder builder = new StringBuilder(IMplusApp.APP_NAME);
		builder.append(" for Android v.").append(Utils.getApplicationVersion());
		builder.append(" - AndroidPIT");
		final String SUBJECT = builder.toString();

		String mailBody = c.getString(R.string.crash_body_message_header_5_0_3_short);

		tryStartSendLogMailTask(c, SUPPORT_MAIL, SUBJECT, mailBody);
	}

	/**
	 * Email the DEBUG implus log files to support.
	 * 
	 * @param c
	 */
	public static void emailDebugLogsToSupport(Context c) {
		StringBuilder builder = new StringBuilder(IMplusApp.APP_NAME);
		builder.append(" for Android v.").append(Utils.getApplicationVersion());
		builder.append(" Debug Logs");
		final String SUBJECT = builder.toString();
		String mailBody = c.getString(R.string.crash_body_message_header_5_0_3_short);
		tryStartSendLogMailTask(c, SUPPORT_MAIL, SUBJECT, mailBody);
	}

	/**
	 * Whether the crash or feedback uploader is used depends on LogCollector state, not on which
	 * of these mail methods was called.
	 */
	public static void sendCrashMail(Context c) {
		String mailBody = c.getString(R.string.crash_body_message_header_5_0_3);
		String mailSubj = c.getString(R.string.crash_subject_message_untranslated, Utils.getApplicationVersion());

		tryStartSendLogMailTask(c, CRASH_MAIL, mailSubj, mailBody);

	}

	private static boolean checkRunningTasks() {
		// True only when each task field is null or holds a task that is not running, that is, one
		// that is pending or finished.
		return (supportFeedbackTask == null || supportFeedbackTask.getStatus() != AsyncTask.Status.RUNNING) && (sendlogMailTask == null || sendlogMailTask.getStatus() != AsyncTask.Status.RUNNING);
	}

	private synchronized static void tryStartSendLogMailTask(Context c, String to, String subj, String bodyHeader) {
		if (checkRunningTasks()) {
			context = c;
			sendlogMailTask = new SendLogEmailTask();
			// The task receives exactly one MailInfo, as doInBackground requires.
			sendlogMailTask.execute(new MailInfo(to, subj, bodyHeader));
		}
	}

	/**
	 * Built on the shared context; any Throwable, such as one caused by a context that can no
	 * longer show windows, is swallowed so reporting an error never throws.
	 */
	private static void showErrorDialog(final String errorMessage) {
		try {
			new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(errorMessage).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								UIUtils.safeDialogCancel(dialog);
							} catch (IllegalArgumentException e) {
							}
						}
					}).show();
		} catch (Throwable e) {

		}
	}

	/**
	 * The dialog is cancelable, and cancelling it stops whichever task is running.
	 */
	private static void showProgressDialog(String message) {
		mProgressDialog = new SafeProgressDialog(context);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancellRunningTasks();
			}
		});
		mProgressDialog.show();
	}

	private static void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				// The field is cleared only if the cancel succeeded; an IllegalArgumentException
				// leaves the reference set.
				UIUtils.safeDialogCancel(mProgressDialog);
				mProgressDialog = null;
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * Cancelling with interruption stops the background upload, and nulling the fields lets
	 * checkRunningTasks accept a new request at once.
	 */
	private static void cancellRunningTasks() {
		if (supportFeedbackTask != null && supportFeedbackTask.getStatus() == AsyncTask.Status.RUNNING) {
			supportFeedbackTask.cancel(true);
			supportFeedbackTask = null;
		}
		if (sendlogMailTask != null && sendlogMailTask.getStatus() == AsyncTask.Status.RUNNING) {
			sendlogMailTask.cancel(true);
			sendlogMailTask = null;
		}
	}

	/**
	 * Uploads the current application log to the support servers. Returns the URL of the properly compressed/encoded Log
	 * 
	 * @return uploaded log url
	 * @throws IOException
	 */
	private static synchronized String uploadLog() throws IOException {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The boundary must match the one in the Content-Type header and must not occur in the
		// zipped log bytes.
		String boundary = "432473wW45234859345IM";

		Logger.i("Uploading logs to support servers...");

		try {

			// Read once so the chosen URL and the written log always belong to the same case.
			final boolean sendCrush = LogCollector.isCrushLogPrepared();
			URL url;

			if (sendCrush)
				url = new URL(URLProvider.getWebAddress(CRASH_LOGS_UPLOADER_URL));
			else
				url = new URL(URLProvider.getWebAddress(FEEDBACK_LOGS_UPLOADER_URL));

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			// Body layout: "--boundary", the Content-Disposition line, a blank line, the zipped
			// log bytes, CRLF, then "--boundary--" closing the form.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"userfile\"; filename=\"implus_android_log.gz\"" + lineEnd);
			dos.writeBytes(lineEnd);

			if (sendCrush) {
				// Developer Crash
				LogCollector.writeZippedCrushLog(dos);
			} else {
				// User Feature Request/Bug Report
				LogCollector.writeZippedCurrentLog(dos);
			}

			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			dos.flush();
			// The output is closed before getInputStream, which is where the response status and
			// body are read.
			dos.close();
			Logger.i("Logs successfully uploaded");

			InputStream inp = conn.getInputStream();
			// Read the whole response, the stream may not have it all available at once
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = inp.read(buffer)) != -1) {
				response.write(buffer, 0, count);
			}
			// The whole response body is taken as the log URL and decoded with the platform
			// default charset; an empty body becomes an IOException.
			String logFileUrl = new String(response.toByteArray());
			Logger.d("logFileUrl = " + logFileUrl);
			if (StringUtils.isEmpty(logFileUrl)) {
				throw new IOException("Unable to upload log file");
			} else {
				return logFileUrl;
			}
		} catch (IOException ex) {
			Logger.e("Log Upload Error", ex);
			throw ex;
		}
	}
}
