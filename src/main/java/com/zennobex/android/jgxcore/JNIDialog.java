/*
 * The app's dialogs, all managed by the activity: showDialog(id) builds each one anew through
 * onCreateDialog, and closing dismisses and removes it. mShowDialog is true while any of them shows, so JNIEvent
 * drops input then. The engine's calls come on the GL thread: they reach the main thread as
 * messages, and prompt, getText, getPassword and login wait there for the answer. Also starts the
 * camera and the file picker and hands their file to JNIApp.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

public class JNIDialog extends Handler {

	public static final int PROGRESS = 1, ALERT = 2, PROMPT = 3, TEXT = 4, LOGIN = 5, LINEINPUT = 6, WEB = 7;
	private static final int REQUEST_PHOTO = 0x4a01, REQUEST_FILE = 0x4a02;
	private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

	public volatile boolean mShowDialog = false;

	private JNIApp mMainApp = null;
	private int mShowing = 0;

	private String mProgressText, mAlertText, mText, mOkText, mCancelText, mHint1, mHint2;
	private int mProgressMax, mType, mMaxCnt;
	private ProgressDialog mProgressDialog = null;
	private WebView mWebView = null;
	private File mPhotoFile = null;

	private boolean mAnswered = false;
	private int mResult = 0;
	private String[] mAnswer = new String[2];

	public JNIDialog(JNIApp ma) {
		super(Looper.getMainLooper());
		mMainApp = ma;
	}

	/** what is a dialog id, shown with arg1 1 and closed with 0; with an Intent it is a request code. */
	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null) {
			mMainApp.mMainActivity.startActivityForResult((Intent) msg.obj, msg.what);
		} else if (msg.arg1 == 1) {
			show(msg.what);
		} else {
			close(msg.what);
		}
	}

	private void show(int id) {
		close(id);
		mShowing |= 1 << id;
		mShowDialog = true;
		mMainApp.mMainActivity.showDialog(id);
	}

	private void close(int id) {
		if ((mShowing & (1 << id)) != 0) {
			mMainApp.mMainActivity.dismissDialog(id);
		}
		mShowing &= ~(1 << id);
		mShowDialog = mShowing != 0;
		mMainApp.mMainActivity.removeDialog(id);
	}

	/** Shows a dialog from any thread and waits for its answer; the result is 1 for OK, 0 for cancel. */
	private synchronized int ask(int id, String text, String oktext) {
		setTexts(text, oktext, null);
		mAnswered = false;
		obtainMessage(id, 1, 0).sendToTarget();
		while (!mAnswered) {
			try {
				wait();
			} catch (InterruptedException e) {
				return 0;
			}
		}
		return mResult;
	}

	/** Null button texts stand for the platform's OK and Cancel. */
	private void setTexts(String text, String oktext, String canceltext) {
		Activity activity = mMainApp.mMainActivity;
		mText = text;
		mOkText = oktext != null ? oktext : activity.getString(android.R.string.ok);
		mCancelText = canceltext != null ? canceltext : activity.getString(android.R.string.cancel);
	}

	private synchronized void answer(int result, String text1, String text2) {
		mResult = result;
		mAnswer[0] = text1;
		mAnswer[1] = text2;
		mAnswered = true;
		notifyAll();
	}

	public Dialog onCreateDialog(int id) {
		Activity activity = mMainApp.mMainActivity;
		if (id == PROGRESS) {
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setMessage(mProgressText);
			mProgressDialog.setCancelable(false);
			if (mProgressMax >= 0) {
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(mProgressMax);
			}
			return mProgressDialog;
		}
		if (id == WEB) {
			Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar);
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			Button button = new Button(activity);
			button.setText("Close");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					close(WEB);
				}
			});
			mWebView = new WebView(activity);
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.loadUrl(mText);
			layout.addView(button);
			layout.addView(mWebView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			dialog.setContentView(layout);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					close(WEB);
				}
			});
			return dialog;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
		if (id == ALERT) {
			return builder.setMessage(mAlertText).setPositiveButton(android.R.string.ok, new Answer(id)).create();
		}
		Answer listener;
		if (id == PROMPT) {
			listener = new Answer(id);
			builder.setMessage(mText);
		} else if (id == LOGIN) {
			listener = new Answer(id, newEdit(InputType.TYPE_CLASS_TEXT, 0, mHint1), newEdit(PASSWORD, 0, mHint2));
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(listener.mEdits[0]);
			layout.addView(listener.mEdits[1]);
			builder.setTitle(mText).setView(layout);
		} else {
			listener = new Answer(id, newEdit(mType, mMaxCnt, null));
			builder.setTitle(mText).setView(listener.mEdits[0]);
		}
		return builder.setPositiveButton(mOkText, listener).setNegativeButton(mCancelText, listener).create();
	}

	/** Each dialog is built anew in onCreateDialog, so there is nothing left to prepare. */
	public void onPrepareDialog(int id, Dialog dialog) {
	}

	private EditText newEdit(int type, int maxcnt, String hint) {
		EditText edit = new EditText(mMainApp.mMainActivity);
		edit.setInputType(type == 0 ? InputType.TYPE_CLASS_TEXT : type);
		edit.setSingleLine(true);
		edit.setHint(hint);
		if (maxcnt > 0) {
			edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxcnt) });
		}
		return edit;
	}

	/** The buttons of the alert dialogs: each closes its dialog and hands on the answer. */
	private class Answer implements DialogInterface.OnClickListener {
		private int mId;
		private EditText[] mEdits;

		public Answer(int id, EditText... edits) {
			mId = id;
			mEdits = edits;
		}

		public void onClick(DialogInterface dialog, int which) {
			final int ok = which == DialogInterface.BUTTON_POSITIVE ? 1 : 0;
			String[] texts = new String[2];
			for (int i = 0; i < mEdits.length; i++) {
				texts[i] = mEdits[i].getText().toString();
			}
			close(mId);
			if (mId == LINEINPUT) {
				final String text = ok == 1 ? texts[0] : "";
				mMainApp.mGLView.queueEvent(new Runnable() {
					public void run() {
						mMainApp.onLineInput(ok, text);
					}
				});
			} else if (mId != ALERT) {
				answer(ok, texts[0], texts[1]);
			}
		}
	}

	public void showProgressDialog(String text, int max) {
		mProgressText = text;
		mProgressMax = max;
		show(PROGRESS);
	}

	public void setProgressValue(int value) {
		if (mProgressDialog != null) {
			mProgressDialog.setProgress(value);
		}
	}

	public void dimissProgressDialog() {
		close(PROGRESS);
		mProgressDialog = null;
	}

	public void alert(String text) {
		mAlertText = text;
		obtainMessage(ALERT, 1, 0).sendToTarget();
	}

	public int prompt(String text) {
		return ask(PROMPT, text, null);
	}

	/** The entered text, or null on cancel. */
	public String getText(String title, int type, int maxcnt, String oktext) {
		mType = type;
		mMaxCnt = maxcnt;
		return ask(TEXT, title, oktext) == 1 ? mAnswer[0] : null;
	}

	public String getPassword(String title, int maxcnt) {
		return getText(title, PASSWORD, maxcnt, null);
	}

	public int login(String title, String text1, String text2, Object[] arr) {
		mHint1 = text1;
		mHint2 = text2;
		int result = ask(LOGIN, title, null);
		if (result == 1) {
			arr[0] = mAnswer[0];
			arr[1] = mAnswer[1];
		}
		return result;
	}

	/** Shows a one-line input without waiting; its answer goes to JNIApp.onLineInput. */
	public void startLineInput(int type, String title, String oktext, String cancletext) {
		mType = type;
		mMaxCnt = 0;
		setTexts(title, oktext, cancletext);
		obtainMessage(LINEINPUT, 1, 0).sendToTarget();
	}

	public void stopLineInput() {
		obtainMessage(LINEINPUT, 0, 0).sendToTarget();
	}

	public void openWebDialog(String url) {
		mText = url;
		obtainMessage(WEB, 1, 0).sendToTarget();
	}

	public void takePhoto() {
		mPhotoFile = new File(mMainApp.mFileLoader.mTempDir, "photo.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
		obtainMessage(REQUEST_PHOTO, intent).sendToTarget();
	}

	public void openFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		obtainMessage(REQUEST_FILE, intent).sendToTarget();
	}

	/** A taken photo, or a picked file copied into the temp folder, goes to JNIApp.onOpenOrTakeDone. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_PHOTO) {
			mMainApp.onOpenOrTakeDone(mPhotoFile.getAbsolutePath());
		} else if (requestCode == REQUEST_FILE && data != null && data.getData() != null) {
			try {
				Uri uri = data.getData();
				File file = new File(mMainApp.mFileLoader.mTempDir, TextKit.urlToPath(uri.getLastPathSegment()));
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(JNIFileLoader.readAll(mMainApp.mMainActivity.getContentResolver().openInputStream(uri)));
				fos.close();
				mMainApp.onOpenOrTakeDone(file.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The web dialog's page stops while the activity is paused. */
	public void onResume() {
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	public void onPause() {
		if (mWebView != null) {
			mWebView.onPause();
		}
	}
}
