/*
 * Shows the state of one file upload and lets the user retry it, cancel it, or jump to the chat it
 * belongs to. All upload state lives in static fields shared with the uploader. uploadAction is
 * the current descriptor, uploadFinishedAction is the fallback when there is none, and
 * getUploadDescriptor picks between them. Uploaders get the shared listener through getListener,
 * which also records the executor that Retry later reuses. They report progress through
 * updateProgress, which updates the most recently created instance on the handler thread.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.implusfull.R;

import java.util.concurrent.ExecutorService;

public class UploadDetailsActivity extends IMplusActivity {
	public static HttpFileDescriptor uploadAction = null;
	public static HttpFileDescriptor uploadFinishedAction = null;
	public static HttpUploadNotification notification = null;
	/**
	 * Set to the most recently created activity at the end of onCreate. updateProgress and the
	 * cancel handler use it to reach the screen.
	 */
	private static UploadDetailsActivity instance = null;
	/**
	 * Set only by getListener, and Retry submits to it, so an uploader must have called
	 * getListener before Retry is pressed.
	 */
	private static ExecutorService queue = null;

	private static HttpFileListener listener = new HttpFileListenerImpl();

	public static HttpFileListener getListener(ExecutorService queue) {
		UploadDetailsActivity.queue = queue;
		return listener;
	}

	public static UploadDetailsActivity getInstance() {
		return instance;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The owner name, avatar and progress are filled only when a descriptor exists.
		// updateButtons runs either way, and with no descriptor it hides both buttons.
		HttpFileDescriptor uploadDescriptor = UploadDetailsActivity.getUploadDescriptor();
		if (uploadDescriptor != null) {
			final String dialogKey = uploadDescriptor.dialogKey;
			DialogContent dialogByID = DialogManager.getDialogByKey(dialogKey);
			if (dialogByID != null) {
				final String cleOwnerDialog = dialogByID.getCleOwnerDialog();
				final ContactListElement owner = IMplusApp.getContactList().getElement(cleOwnerDialog);

				final TextView cleInfo = (TextView) findViewById(R.id.contactinfo);

				final ImageView avatar = (ImageView) findViewById(R.id.avatarimage);
				// The avatar is sized to the big avatar constant before the owner's image is set.
				// If the dialog or its owner can't be found, the name and image stay as laid out.
				avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H_BIG;
				avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H_BIG;

				if (owner != null) {
					if (cleInfo != null) {
						cleInfo.setText(owner.getName());
					}
					avatar.setImageDrawable(AvatarManager.getAvatarForContactInfo(owner));
				}

			}
			updateProgressText(uploadDescriptor);
			updateProgressCounter(uploadDescriptor);
			ProgressBar pr = (ProgressBar) findViewById(R.id.uploadBar);
			pr.setProgress(uploadDescriptor.progress);
		}
		updateButtons(uploadDescriptor);
	}

	public void updateProgressCounter(HttpFileDescriptor uploadDescriptor) {
		if (uploadDescriptor != null) {
			TextView uploadCounter = (TextView) findViewById(R.id.uploadCounter);
			uploadCounter.setText(uploadDescriptor.progress + "%");
		}
	}

	public void updateProgressText(HttpFileDescriptor uploadDescriptor) {
		TextView uploadText = (TextView) findViewById(R.id.uploadText);
		String userInfoText;
		Resources res = IMplusApp.getInstance().getResources();
		// Requires a non-null descriptor. Any state other than the four listed, such as
		// NOT_STARTED, gets no prefix, so the label is just the file name. For example, FAILED on
		// "a.jpg" shows the failed string, a space, then "a.jpg".
		switch (uploadDescriptor.state) {
			case IN_PROGRESS:
				userInfoText = res.getString(de.evrizo.R.string.uploading) + " ";
				break;
			case FINISHED:
				userInfoText = res.getString(de.evrizo.R.string.uploaded) + " ";
				break;
			case CANCELLED:
				userInfoText = res.getString(de.evrizo.R.string.upload_canceled) + " ";
				break;
			case FAILED:
				userInfoText = res.getString(de.evrizo.R.string.upload_failed) + " ";
				break;
			default:
				userInfoText = "";
				break;
		}
		uploadText.setText(userInfoText + uploadDescriptor.fileName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);

		HttpFileDescriptor uploadDescriptor = UploadDetailsActivity.getUploadDescriptor();
		String uploadDescriptorDlgKey = null;
		if (uploadDescriptor != null)
			uploadDescriptorDlgKey = uploadDescriptor.dialogKey;

		Button switchButton = (Button) findViewById(R.id.switch_but);
		// With no descriptor or no dialog key, the switch, retry and cancel buttons are all hidden
		// from the start.
		if (uploadDescriptorDlgKey == null)
			switchButton.setVisibility(View.GONE);

		switchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Opens the launch activity on the chat tab for the upload's dialog, then closes
				// this screen in every case.
				if (uploadDescriptor != null) {
					Intent in = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
					String tag = "chat";
					in.putExtra("open_tab", tag);
					in.putExtra("DIALOG_ID", uploadDescriptor.dialogKey);
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					IMplusApp.getInstance().startActivity(in);
				}
				finish();
			}
		});

		Button bRetry = (Button) findViewById(R.id.retry_but);
		if (uploadDescriptorDlgKey == null)
			bRetry.setVisibility(View.GONE);

		bRetry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Queues a new uploader for the same descriptor, using the executor and listener
				// recorded earlier. Does nothing when there is no current upload.
				if (uploadAction != null)
					queue.execute(new HttpFileUploader(queue, uploadAction, getListener(queue), 0));
			}
		});

		Button bCancel = (Button) findViewById(R.id.cancel_but);
		if (uploadDescriptorDlgKey == null)
			bCancel.setVisibility(View.GONE);

		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (uploadAction != null) {
					// A running or not-yet-started upload is only flagged for cancellation through
					// the uploader's static flag, and the screen stays open. A failed upload is
					// marked CANCELLED here, the screen is refreshed and then closed. A finished
					// or already cancelled upload is left alone.
					if (uploadAction.state == HttpFileDescriptor.UploadingStates.IN_PROGRESS
							|| uploadAction.state == HttpFileDescriptor.UploadingStates.NOT_STARTED) {
						HttpFileUploader.wasCancelled = true;
						Toast.makeText(UploadDetailsActivity.this, "Cancelling", Toast.LENGTH_LONG).show();
					} else if (uploadAction.state == HttpFileDescriptor.UploadingStates.FAILED) {
						uploadAction.state = HttpFileDescriptor.UploadingStates.CANCELLED;
						if ((UploadDetailsActivity.getInstance()) != null) {
							UploadDetailsActivity.this.updateButtons(getUploadDescriptor());
							UploadDetailsActivity.this.updateProgressText(getUploadDescriptor());
						}
						UploadDetailsActivity.this.finish();
					}
				}
			}
		});
		instance = this;
	}

	public void updateButtons(HttpFileDescriptor uploadDescriptor) {
		Button bRetry = (Button) findViewById(R.id.retry_but);
		Button bCancel = (Button) findViewById(R.id.cancel_but);

		// Button visibility by state: none without a descriptor, Retry and Cancel for FAILED, none
		// for FINISHED or CANCELLED, and Cancel alone for every other state.
		if (uploadDescriptor == null) {
			bRetry.setVisibility(View.GONE);
			bCancel.setVisibility(View.GONE);
		} else {
			if (uploadDescriptor.state == HttpFileDescriptor.UploadingStates.FAILED) {
				bRetry.setVisibility(View.VISIBLE);
				bCancel.setVisibility(View.VISIBLE);
			} else if (uploadDescriptor.state == HttpFileDescriptor.UploadingStates.FINISHED
					|| uploadDescriptor.state == HttpFileDescriptor.UploadingStates.CANCELLED) {
				bRetry.setVisibility(View.GONE);
				bCancel.setVisibility(View.GONE);
			} else {
				bRetry.setVisibility(View.GONE);
				bCancel.setVisibility(View.VISIBLE);
			}
		}

	}

	public static HttpFileDescriptor getUploadDescriptor() {
		// The running upload takes precedence; the finished one is shown only once uploadAction is
		// null.
		return (uploadAction != null) ? uploadAction : uploadFinishedAction;
	}

	@Override
	public void onStart() {
		super.onStart();
		Informer.cancel(4370);
	}

	public static void setUploadAction(HttpFileDescriptor uploadAction) {
		UploadDetailsActivity.uploadAction = uploadAction;
	}

	public static void updateProgress(final int progress) {
		// Requires uploadAction to be non-null, since the value is written before the update is
		// posted. The posted runnable reads uploadAction again on the handler's thread, so
		// progress 42 sets the bar to 42 and the counter to "42%".
		uploadAction.progress = progress;
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				if (instance != null) {
					ProgressBar pr = (ProgressBar) instance.findViewById(R.id.uploadBar);
					if (pr != null && uploadAction != null) {
						pr.setProgress(uploadAction.progress);
					}
					instance.updateProgressCounter(uploadAction);
				}
			}
		});
	}

	public void clickHandler(View target) {
		int targetId = target.getId();
		switch (targetId) {
			case R.id.avatarimage:
				// Finds the dialog owner the same way onResume does and shows its contact info.
				// The owner lookup may return null, and that result is passed on unchanged.
				HttpFileDescriptor uploadDescriptor = getUploadDescriptor();
				if (uploadDescriptor != null) {
					final String dialogKey = uploadDescriptor.dialogKey;
					DialogContent dialogByID = DialogManager.getDialogByKey(dialogKey);
					if (dialogByID != null) {
						final String cleOwnerDialog = dialogByID.getCleOwnerDialog();
						final ContactListElement owner = IMplusApp.getContactList().getElement(cleOwnerDialog);
						showContactInfo(this, owner);
					}
				}
				break;
			default:
				break;
		}
	}
}
