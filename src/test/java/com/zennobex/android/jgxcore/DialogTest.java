/*
 * Robolectric tests of JNIApp's dialogs and intents: prompt, text, password and login dialogs,
 * line input, the web dialog, photo and file picking, opening URLs and sending SMS. Blocking
 * dialog calls run on a second thread through engine, while the test thread finds the dialog with
 * shown. answer then fills its EditText fields and clicks a button, and the FutureTask yields the
 * value the call returned. Results meant for the engine are looked for in EngineLog after frames.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Each test starts from a freshly started app.
		host = Host.start(true);
	}

	/** Calls JNIApp from a second thread, as the engine does on the GL thread. */
	private static <T> FutureTask<T> engine(Callable<T> call) {
		// The call blocks until its dialog is answered, so it runs on its own thread and the test
		// reads its result with a timeout.
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		return task;
	}

	private static Dialog shown() throws Exception {
		// Polls up to 300 times with 10 ms sleeps, about 3 seconds, running main-thread work each
		// time, since the dialog is built there after the calling thread asks for it.
		for (int i = 0; i < 300; i++) {
			Host.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		// Depth-first walk; the instanceof check in the loop condition ends the loop at once for
		// views that are not groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	private static List<EditText> edits(Dialog dialog) {
		return views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
	}

	/** Types the texts into the dialog's fields and presses a button. */
	private static void answer(int button, String... texts) throws Exception {
		AlertDialog dialog = (AlertDialog) shown();
		for (int i = 0; i < texts.length; i++) {
			// Texts go into fields in view-tree order, so for login the first is the user name and
			// the second the password.
			edits(dialog).get(i).setText(texts[i]);
		}
		dialog.getButton(button).performClick();
		Host.idle();
		// Every button press must close the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void promptWaitsForOkOrCancel() throws Exception {
		FutureTask<Integer> ok = engine(() -> host.app.showPromptDialog("Sure?"));
		assertEquals("Sure?", shadowOf((AlertDialog) shown()).getMessage().toString());
		// mShowDialog is true while the prompt is open and false once it is answered; OK returns 1
		// and cancel 0.
		assertTrue(host.app.mDialog.mShowDialog);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, (int) ok.get(2, TimeUnit.SECONDS));
		assertFalse(host.app.mDialog.mShowDialog);
		FutureTask<Integer> cancel = engine(() -> host.app.showPromptDialog("Sure?"));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, (int) cancel.get(2, TimeUnit.SECONDS));
	}

	@Test
	public void getTextKeepsTypeAndMaxCount() throws Exception {
		// Number input capped at 3 characters with a custom OK label: typing 12345 returns 123.
		FutureTask<String> text = engine(() -> host.app.showGetTextDialog("Name", InputType.TYPE_CLASS_NUMBER, 3, "Go"));
		AlertDialog dialog = (AlertDialog) shown();
		assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER, edits(dialog).get(0).getInputType());
		answer(DialogInterface.BUTTON_POSITIVE, "12345");
		assertEquals("123", text.get(2, TimeUnit.SECONDS));

		// Type 0 falls back to plain text. An empty answer returns an empty string, while cancel
		// returns null whatever was typed.
		text = engine(() -> host.app.showGetTextDialog("Name", 0, 0, null));
		assertEquals(InputType.TYPE_CLASS_TEXT, edits(shown()).get(0).getInputType());
		answer(DialogInterface.BUTTON_POSITIVE, "");
		assertEquals("", text.get(2, TimeUnit.SECONDS));
		text = engine(() -> host.app.showGetTextDialog("Name", 0, 0, null));
		answer(DialogInterface.BUTTON_NEGATIVE, "typed");
		assertNull(text.get(2, TimeUnit.SECONDS));
	}

	@Test
	public void passwordAndLoginDialogs() throws Exception {
		FutureTask<String> password = engine(() -> host.app.showGetPasswordDialog("Password", 8));
		// The password field is plain text with the password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edits(shown()).get(0).getInputType());
		answer(DialogInterface.BUTTON_POSITIVE, "pw");
		assertEquals("pw", password.get(2, TimeUnit.SECONDS));

		Object[] arr = new Object[2];
		// login writes both answers into arr only on OK; on cancel it returns 0 and leaves the
		// array empty.
		FutureTask<Integer> login = engine(() -> host.app.login("Sign in", "user", "password", arr));
		List<EditText> fields = edits(shown());
		assertEquals("user", fields.get(0).getHint().toString());
		assertEquals("password", fields.get(1).getHint().toString());
		answer(DialogInterface.BUTTON_POSITIVE, "ann", "secret");
		assertEquals(1, (int) login.get(2, TimeUnit.SECONDS));
		assertArrayEquals(new Object[] { "ann", "secret" }, arr);
		Object[] untouched = new Object[2];
		login = engine(() -> host.app.login("Sign in", "user", "password", untouched));
		answer(DialogInterface.BUTTON_NEGATIVE, "bob", "x");
		assertEquals(0, (int) login.get(2, TimeUnit.SECONDS));
		assertArrayEquals(new Object[2], untouched);
	}

	@Test
	public void lineInputAnswersReachEngineAndStopClosesIt() throws Exception {
		// Line input does not block, so it is called straight from the test thread. OK sends
		// nativeOnLineInput 1 with the text, and Close sends 0 with empty text.
		host.app.startLineInput(0, "Say", "Send", "Close");
		AlertDialog dialog = (AlertDialog) shown();
		assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE, "hi there");
		host.app.startLineInput(0, "Say", "Send", "Close");
		answer(DialogInterface.BUTTON_NEGATIVE, "gone");
		assertTrue(host.frames(() -> EngineLog.lines().containsAll(List.of("nativeOnLineInput 1 hi there", "nativeOnLineInput 0 "))));

		EngineLog.clear();
		// stopLineInput closes the dialog and clears mShowDialog without sending any answer to the
		// engine.
		host.app.startLineInput(0, "Say", null, null);
		dialog = (AlertDialog) shown();
		host.app.stopLineInput();
		Host.idle();
		assertFalse(dialog.isShowing());
		assertFalse(host.app.mDialog.mShowDialog);
		host.frames(() -> false);
		assertFalse(EngineLog.lines().stream().anyMatch(l -> l.startsWith("nativeOnLineInput")));
	}

	@Test
	public void webDialogShowsUrlAndClosesWithButtonOrBack() throws Exception {
		// The web dialog loads the url into a WebView; its first Button, or the back key, closes
		// it and clears mShowDialog.
		host.app.openWebDialog("http://game.test/news");
		Dialog dialog = shown();
		View decor = dialog.getWindow().getDecorView();
		WebView web = views(decor, WebView.class, new ArrayList<WebView>()).get(0);
		assertEquals("http://game.test/news", shadowOf(web).getLastLoadedUrl());
		views(decor, Button.class, new ArrayList<Button>()).get(0).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(host.app.mDialog.mShowDialog);

		host.app.openWebDialog("http://game.test/news");
		dialog = shown();
		dialog.onBackPressed();
		Host.idle();
		assertFalse(dialog.isShowing());
		assertFalse(host.app.mDialog.mShowDialog);
	}

	/**
	 * The platform's media provider, which Robolectric lacks: the camera intent has it scan the
	 * output file (arg) and takes the uri it answers.
	 */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Returns the file uri of arg itself, so the photo path comes back unchanged.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The other provider operations do nothing.
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void photoAndPickedFileReachEngineWithTheirSize() throws Exception {
		// MediaProvider is registered under the media store authority before the camera is
		// started.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ShadowActivity activity = shadowOf(host.activity);
		host.app.takePhoto();
		Host.idle();
		Intent camera = activity.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's output file lies in the loader's temp folder; 1234 bytes are written there
		// as the photo before RESULT_OK arrives.
		File photo = new File(camera.getClipData().getItemAt(0).getUri().getPath());
		assertEquals(host.app.mFileLoader.mTempDir, photo.getParentFile());
		Files.write(photo.toPath(), new byte[1234]);
		activity.receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(host.frames(() -> Host.has("nativeOnFileOpened " + photo.getAbsolutePath() + " 1234")));

		File picked = File.createTempFile("pick", ".txt");
		Files.write(picked.toPath(), "12345".getBytes());
		host.app.openFile();
		Host.idle();
		Intent picker = activity.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// A cancelled pick reports nothing; the later OK copies the picked file into the temp
		// folder under its own name and reports its 5 bytes.
		activity.receiveResult(picker, Activity.RESULT_CANCELED, null);
		activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		File copy = new File(host.app.mFileLoader.mTempDir, picked.getName());
		assertTrue(host.frames(() -> Host.has("nativeOnFileOpened " + copy.getAbsolutePath() + " 5")));
		// Exactly two nativeOnFileOpened lines exist, one for the photo and one for the copy, so
		// the cancel sent none.
		assertEquals(1, EngineLog.lines().stream().filter(l -> l.startsWith("nativeOnFileOpened")).count() - 1);
	}

	@Test
	public void shellExecOpensUrlsAndSendSmsHandsOnNumberAndText() {
		// Both URLs open as ACTION_VIEW; the shadow returns them newest first, hence the reversed
		// order in the loop.
		host.app.shellExec("http://game.test/a");
		host.app.shellExec("market://details?id=x");
		ShadowActivity activity = shadowOf(host.activity);
		for (String url : new String[] { "market://details?id=x", "http://game.test/a" }) {
			Intent intent = activity.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		// sendSMS hands the number and text to the default SmsManager.
		host.app.sendSMS("5550100", "hello");
		assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
