/*
 * Checks the pattern lock and its security question end to end. SettingActivity saves the pattern,
 * question and answer through PreferenceHelper under PrefKeys, and PatternLoakActivity compares a
 * drawn pattern with the saved string and opens the screen named by its "Activity" extra.
 * ForgotPassword removes the pattern after a right answer, and when screen lock is on,
 * MainActivity hands over to the lock screen first. store seeds the saved state directly so most
 * tests skip the settings screen, and open checks each redirect's target before building it.
 */
package com.talrera.freeplayer.videoplayer;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.talrera.freeplayer.videoplayer.Activity.HiddenVideoActivity;
import com.talrera.freeplayer.videoplayer.Activity.MainActivity;
import com.talrera.freeplayer.videoplayer.Activity.PatternLoakActivity;
import com.talrera.freeplayer.videoplayer.Activity.SettingActivity;
import com.talrera.freeplayer.videoplayer.Security.ForgotPassword;
import com.talrera.freeplayer.videoplayer.Utils.MaterialLockView;
import com.talrera.freeplayer.videoplayer.Utils.PrefKeys;
import com.talrera.freeplayer.videoplayer.Utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Before
    public void setUp() {
        App.reset();
    }

    /**
     * Writes the same four values that saving from settings writes in the first test; a pattern
     * string is the drawn cells numbered 1 to 9, row by row.
     */
    private void store(String pattern) {
        PreferenceHelper.saveString(RuntimeEnvironment.getApplication(), PrefKeys.patternPassword, pattern);
        PreferenceHelper.saveString(RuntimeEnvironment.getApplication(), PrefKeys.securityQuestion, "Favourite colour?");
        PreferenceHelper.saveString(RuntimeEnvironment.getApplication(), PrefKeys.securityAnswer, "Blue");
        PreferenceHelper.saveBoolean(RuntimeEnvironment.getApplication(), PrefKeys.isQuestionSet, true);
    }

    /**
     * Gives null for a key that was never saved or was saved as null, and several asserts below
     * rely on this.
     */
    private String stored(String key) {
        return PreferenceHelper.loadString(RuntimeEnvironment.getApplication(), key);
    }

    /**
     * Asserting the target class first makes a wrong redirect fail with both class names; the
     * intent then goes to buildActivity so its extras reach the activity.
     */
    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        App.settle();
        return activity;
    }

    /**
     * The "Activity" extra names where to go after unlocking: in the tests below, "HiddenFolder"
     * leads to HiddenVideoActivity and "Main" leads to MainActivity.
     */
    private PatternLoakActivity lockScreen(String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatternLoakActivity.class).putExtra("Activity", from);
        return open(PatternLoakActivity.class, intent);
    }

    private void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void settingsSetThePatternTheScreenLockAndOpenHiddenVideos() {
        MainActivity main = App.start();
        // With no pattern saved, the more-options button opens settings directly, with no lock
        // screen in between.
        main.findViewById(R.id.moreOption).performClick();
        SettingActivity settings = open(SettingActivity.class, shadowOf(main).getNextStartedActivity());
        // Cells 1, 2, 3 and 6 are the top row and then the middle row's right cell; once saved,
        // they give the string "1236".
        App.draw((MaterialLockView) settings.findViewById(R.id.settingPattern), 1, 2, 3, 6);
        type(settings, R.id.securityQuestion, "Favourite colour?");
        type(settings, R.id.securityAnswer, "Blue");
        settings.findViewById(R.id.savePattern).performClick();
        assertEquals("1236", stored(PrefKeys.patternPassword));
        assertEquals("Favourite colour?", stored(PrefKeys.securityQuestion));
        assertEquals("Blue", stored(PrefKeys.securityAnswer));
        assertTrue(PreferenceHelper.loadBoolean(settings, PrefKeys.isQuestionSet));

        ((Switch) settings.findViewById(R.id.screenLock)).setChecked(true);
        assertTrue(PreferenceHelper.loadBoolean(settings, PrefKeys.setScreenLock));
        // Even with the pattern just set, hidden videos open through the lock screen, which
        // "HiddenFolder" tells where to go next.
        settings.findViewById(R.id.hiddenVideos).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(PatternLoakActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("HiddenFolder", next.getStringExtra("Activity"));
    }

    @Test
    public void settingsTellHarmlessMistakesAndSaveNothing() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.screenLock)).setChecked(true);
        assertEquals("Please Set Pattern First!", ShadowToast.getTextOfLatestToast());
        assertFalse(((Switch) settings.findViewById(R.id.screenLock)).isChecked());
        assertFalse(PreferenceHelper.loadBoolean(settings, PrefKeys.setScreenLock));

        // The question and answer are filled but no pattern is drawn, so the pattern check comes
        // first.
        type(settings, R.id.securityQuestion, "Q?");
        type(settings, R.id.securityAnswer, "A");
        settings.findViewById(R.id.savePattern).performClick();
        assertEquals("Please draw a pattern", ShadowToast.getTextOfLatestToast());
        App.draw((MaterialLockView) settings.findViewById(R.id.settingPattern), 5, 6);
        // An answer of only a space counts as missing, and the 5, 6 drawing is not saved either.
        type(settings, R.id.securityAnswer, " ");
        settings.findViewById(R.id.savePattern).performClick();
        assertEquals("Please enter a security question and its answer", ShadowToast.getTextOfLatestToast());
        assertNull(stored(PrefKeys.patternPassword));

        // With a pattern already saved, settings refuse to replace it even when the form is
        // complete.
        store("1236");
        type(settings, R.id.securityAnswer, "A");
        settings.findViewById(R.id.savePattern).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A pattern is already set"));
        assertEquals("1236", stored(PrefKeys.patternPassword));
    }

    @Test
    public void rightPatternOpensHiddenVideos() {
        store("1236");
        PatternLoakActivity lock = lockScreen("HiddenFolder");
        App.draw((MaterialLockView) lock.findViewById(R.id.privatepattern_lock), 1, 2, 3, 6);
        // The next screen is read only after the main looper has run 300 ms of posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(HiddenVideoActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        // isUnlocked is a static flag on PrefKeys, and it is set once the pattern matches.
        assertTrue(PrefKeys.isUnlocked);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void wrongOrMissingPatternOpensNothing() {
        store("1236");
        PatternLoakActivity lock = lockScreen("HiddenFolder");
        // Drawing cells 1, 2 and 3 makes "123", which does not equal the saved "1236".
        App.draw((MaterialLockView) lock.findViewById(R.id.privatepattern_lock), 1, 2, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Enter Correct Pattern", ((TextView) lock.findViewById(R.id.private_title)).getText().toString());
        assertNull(shadowOf(lock).getNextStartedActivity());

        // With the saved pattern cleared, even the right drawing gives the toast at once, without
        // waiting on the looper, and isUnlocked stays false.
        PreferenceHelper.saveString(lock, PrefKeys.patternPassword, null);
        App.draw((MaterialLockView) lock.findViewById(R.id.privatepattern_lock), 1, 2, 3, 6);
        assertEquals("Please Set Pattern First!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(PrefKeys.isUnlocked);
    }

    @Test
    public void rightAnswerRemovesThePatternAndOpensSettings() {
        store("1236");
        PatternLoakActivity lock = lockScreen("HiddenFolder");
        lock.findViewById(R.id.btn_forgotpassword).performClick();
        ForgotPassword forgot = open(ForgotPassword.class, shadowOf(lock).getNextStartedActivity());
        assertEquals("Favourite colour?", ((TextView) forgot.findViewById(R.id.question)).getText().toString());
        // Leading and trailing spaces and lower case still match the saved "Blue", so the
        // comparison trims the answer and ignores case.
        type(forgot, R.id.answer, "  blue ");
        forgot.findViewById(R.id.submit).performClick();
        // A right answer clears the pattern, opens settings and finishes this screen.
        assertNull(stored(PrefKeys.patternPassword));
        assertEquals(SettingActivity.class.getName(), shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void wrongEmptyOrUnsetAnswerKeepsThePattern() {
        // Built with no saved question, the screen shows that message in place of a question, and
        // submitting gives the same message.
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        assertEquals("No security question is set", ((TextView) forgot.findViewById(R.id.question)).getText().toString());
        type(forgot, R.id.answer, "Blue");
        forgot.findViewById(R.id.submit).performClick();
        assertEquals("No security question is set", ShadowToast.getTextOfLatestToast());

        store("1236");
        type(forgot, R.id.answer, "Red");
        forgot.findViewById(R.id.submit).performClick();
        assertEquals("Wrong answer", ShadowToast.getTextOfLatestToast());
        // A blank answer gets its own message rather than "Wrong answer", and none of the three
        // attempts changes the saved pattern or starts a screen.
        type(forgot, R.id.answer, " ");
        forgot.findViewById(R.id.submit).performClick();
        assertEquals("Please enter your answer", ShadowToast.getTextOfLatestToast());
        assertEquals("1236", stored(PrefKeys.patternPassword));
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }

    @Test
    public void screenLockAsksForThePatternBeforeTheMainScreen() {
        store("1236");
        PreferenceHelper.saveBoolean(RuntimeEnvironment.getApplication(), PrefKeys.setScreenLock, true);
        // The intent is built like a start from the launcher; with screen lock on, MainActivity
        // finishes at once and starts the lock screen with "Main".
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity locked = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(locked.isFinishing());
        Intent ask = shadowOf(locked).getNextStartedActivity();
        assertEquals("Main", ask.getStringExtra("Activity"));

        PatternLoakActivity lock = open(PatternLoakActivity.class, ask);
        App.draw((MaterialLockView) lock.findViewById(R.id.privatepattern_lock), 1, 2, 3, 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The MainActivity that the lock screen starts stays open instead of redirecting again.
        MainActivity main = open(MainActivity.class, shadowOf(lock).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
