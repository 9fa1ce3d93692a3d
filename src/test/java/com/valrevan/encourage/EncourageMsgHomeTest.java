/*
 * Robolectric tests of the encouragement screen, driven through its visible button labels and read
 * as "message itemno/total". The built-in messages are browsed with bounds at both ends. A
 * home-page choice is stored in the "EncourageMsg" preferences as LS_Num for a built-in message or
 * Self_Eng_Num for an own word, with -1 for none, and setting one clears the other. Own words are
 * kept in a database that outlives both a restart and a new screen. Sharing posts the shown
 * message through the active Session, which the test checks in the logs.
 */
package com.valrevan.encourage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.valrevan.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EncourageMsgHomeTest {

	@After
	public void signOut() {
		// Cleared so that tests after the sharing test start with no signed-in session.
		System.clearProperty("facebook.user.id");
		Session.setActiveSession(null);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("EncourageMsg", Context.MODE_PRIVATE);
	}

	private static EncourageMsgHome open() {
		return Robolectric.buildActivity(EncourageMsgHome.class).setup().get();
	}

	/** Clicks the button that shows the given label, as the user would. */
	private static void click(EncourageMsgHome a, int label) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches any view whose text contains the label, and the first match is clicked.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
		// The label is the failure message when no view shows it.
		assertTrue(a.getString(label), found.size() > 0);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** "message itemno/total" as the screen shows it. */
	private static String shown(EncourageMsgHome a) {
		return text(a, R.id.encourage_message) + " " + text(a, R.id.itemno) + "/" + text(a, R.id.total_count);
	}

	private static String text(EncourageMsgHome a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void ownWords(EncourageMsgHome a) {
		a.findViewById(R.id.SelfDefineRadio).performClick();
	}

	/** Opens the own-words dialog with the given button, types the text and confirms. */
	private static void enter(EncourageMsgHome a, int button, String words) {
		click(a, button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.myword_edit)).setText(words);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesBuiltInMessagesAndStopsAtBothEnds() {
		EncourageMsgHome a = open();
		// There are 33 built-in messages; pressing previous on the first leaves it in place.
		assertEquals(a.getString(R.string.LS_msg_1) + " 1/33", shown(a));
		click(a, R.string.encourage_prev);
		assertEquals(a.getString(R.string.LS_msg_1) + " 1/33", shown(a));
		// Thirty-four presses from message 1 would pass 33, so the last message holding proves the
		// upper bound.
		for (int i = 0; i < 34; i++)
			click(a, R.string.encourage_next);
		assertEquals(a.getString(R.string.LS_msg_33) + " 33/33", shown(a));
	}

	@Test
	public void setsAndCancelsTheHomePageMessage() {
		EncourageMsgHome a = open();
		click(a, R.string.encourage_next);
		click(a, R.string.encourage_next);
		click(a, R.string.encourage_set_home);
		// Two presses of next show message 3, which is stored as index 2, so the stored index is
		// zero-based.
		assertEquals(2, prefs().getInt("LS_Num", 0));
		assertEquals(-1, prefs().getInt("Self_Eng_Num", 0));
		assertEquals(a.getString(R.string.setting_successfully), ShadowToast.getTextOfLatestToast());
		click(a, R.string.encourage_cancel_home);
		assertEquals(-1, prefs().getInt("LS_Num", 0));
		assertEquals(a.getString(R.string.cancelsetting_successfully), ShadowToast.getTextOfLatestToast());

		ownWords(a);
		enter(a, R.string.encourage_insert, "先喝水再吃飯");
		click(a, R.string.encourage_set_home);
		// The first own word is stored as index 0 with its text, and the built-in choice is
		// cleared to -1.
		assertEquals(0, prefs().getInt("Self_Eng_Num", -1));
		assertEquals("先喝水再吃飯", prefs().getString("Self_Eng_Desc", null));
		assertEquals(-1, prefs().getInt("LS_Num", 0));
		click(a, R.string.encourage_cancel_home);
		assertEquals(-1, prefs().getInt("Self_Eng_Num", 0));
	}

	@Test
	public void ownWordsAreAddedModifiedDeletedAndKeptInTheDatabase() {
		ActivityController<EncourageMsgHome> screen = Robolectric.buildActivity(EncourageMsgHome.class).setup();
		EncourageMsgHome a = screen.get();
		ownWords(a);
		// With no own words, a prompt and 0/0 are shown.
		assertEquals(a.getString(R.string.message_please_add_a_encourage) + " 0/0", shown(a));
		enter(a, R.string.encourage_insert, "A");
		enter(a, R.string.encourage_insert, "B");
		// A newly inserted word is shown at the end of the list.
		assertEquals("B 2/2", shown(a));

		// stopped and started again: the connection is closed and reopened
		screen.pause().stop().restart().start().resume();
		assertEquals("A 1/2", shown(a));
		click(a, R.string.encourage_edit);
		assertEquals(View.VISIBLE, a.findViewById(R.id.editbar).getVisibility());
		enter(a, R.string.encourage_modify, "A2");
		assertEquals("A2 1/2", shown(a));
		click(a, R.string.encourage_next);
		// Deleting the second word moves back to the first.
		click(a, R.string.encourage_delete);
		assertEquals("A2 1/1", shown(a));
		screen.pause().stop().destroy();

		// A new screen reads the kept word back from the database.
		a = open();
		ownWords(a);
		assertEquals("A2 1/1", shown(a));
		click(a, R.string.encourage_edit);
		click(a, R.string.encourage_delete);
		assertEquals(a.getString(R.string.message_please_add_a_encourage) + " 0/0", shown(a));
		// Once the last word is deleted, both the toolbar and the edit bar are hidden.
		assertEquals(View.GONE, a.findViewById(R.id.toolbar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.editbar).getVisibility());

		a = open();
		ownWords(a);
		assertEquals(a.getString(R.string.message_please_add_a_encourage) + " 0/0", shown(a));
	}

	@Test
	public void sharesTheCurrentMessageToTheSignedInAccount() {
		System.setProperty("facebook.user.id", "encourage-1");
		Session session = new Session(RuntimeEnvironment.getApplication());
		Session.setActiveSession(session);
		session.logIn();
		EncourageMsgHome a = open();
		click(a, R.string.encourage_next);
		ShadowLog.clear();
		click(a, R.string.encourage_share_fb);
		assertEquals(a.getString(R.string.share_successfully), ShadowToast.getTextOfLatestToast());
		// After one next, the post is the share text, then the built-in radio's label and ": ",
		// then message 2.
		String posted = a.getString(R.string.share) + a.getString(R.string.radio_msg_LS) + ": " + a.getString(R.string.LS_msg_2);
		boolean reached = false, answered = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// The share counts only if both the post line for encourage-1 and a response line for
			// it were logged.
			reached |= item.msg.startsWith("post ") && item.msg.endsWith(" of encourage-1: " + posted);
			answered |= item.msg.startsWith("Facebook Response: {\"id\":\"encourage-1_");
		}
		assertTrue(reached && answered);
	}

	@Test
	public void storedIndexesPickTheShownMessage() {
		// LS_Num 4 shows message 5 of 33. Self_Eng_Num 5 lies past the two words added below.
		prefs().edit().putInt("LS_Num", 4).putInt("Self_Eng_Num", 5).commit();
		EncourageMsgHome a = open();
		assertEquals(a.getString(R.string.LS_msg_5) + " 5/33", shown(a));
		ownWords(a);
		enter(a, R.string.encourage_insert, "A");
		enter(a, R.string.encourage_insert, "B");
		// a saved own-words index past the end falls back to the first row
		a.findViewById(R.id.LSRadio).performClick();
		ownWords(a);
		assertEquals("A 1/2", shown(a));
		click(a, R.string.encourage_next);
		// Setting the second word as the home message clears LS_Num, so the built-in view falls
		// back to message 1.
		click(a, R.string.encourage_set_home);
		// switching back reads the preferences again: the built-in choice was cleared
		a.findViewById(R.id.LSRadio).performClick();
		assertEquals(a.getString(R.string.LS_msg_1) + " 1/33", shown(a));
		ownWords(a);
		assertEquals("B 2/2", shown(a));
	}
}
