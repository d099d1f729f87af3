/*
 * Settings screen with three jobs: a button that opens PatternLoakActivity for the hidden videos,
 * a pattern pad with question and answer fields whose save button stores a new lock pattern, and a
 * screen-lock switch. The pattern listener only caches the last drawn pattern in drawnPattern, and
 * savePattern reads it when save is pressed. Every setting goes through PreferenceHelper under
 * PrefKeys. The stored pattern key decides both whether a save is allowed and whether the switch
 * may be turned on.
 */
package com.talrera.freeplayer.videoplayer.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.talrera.freeplayer.videoplayer.R;
import com.talrera.freeplayer.videoplayer.Utils.MaterialLockView;
import com.talrera.freeplayer.videoplayer.Utils.PrefKeys;
import com.talrera.freeplayer.videoplayer.Utils.PreferenceHelper;

import java.util.List;

/**
 * Opens the hidden videos behind the pattern, sets the pattern with a security question, and
 * turns the screen lock on or off.
 */
public class SettingActivity extends AppCompatActivity {

    MaterialLockView patternView;
    EditText questionInput;
    EditText answerInput;
    Switch screenLockSwitch;
    /**
     * The last pattern drawn on this screen; null until one is drawn.
     */
    String drawnPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        patternView = findViewById(R.id.settingPattern);
        questionInput = findViewById(R.id.securityQuestion);
        answerInput = findViewById(R.id.securityAnswer);
        screenLockSwitch = findViewById(R.id.screenLock);
        Button saveButton = findViewById(R.id.savePattern);

        findViewById(R.id.hiddenVideos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, PatternLoakActivity.class);
                intent.putExtra("Activity", "HiddenFolder");
                startActivity(intent);
            }
        });

        patternView.setOnPatternListener(new MaterialLockView.PatternListener() {
            @Override
            public void onPatternDetected(List<MaterialLockView.Cell> pattern, String stringPattern) {
                // Each detection replaces the cached string, so savePattern stores the most recent
                // pattern drawn on this screen.
                drawnPattern = stringPattern;
                super.onPatternDetected(pattern, stringPattern);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePattern();
            }
        });

        // The saved state is applied before the listener is attached, so restoring it neither
        // saves again nor shows the toast.
        screenLockSwitch.setChecked(PreferenceHelper.loadBoolean(this, PrefKeys.setScreenLock));
        screenLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Turning the lock on needs a stored pattern. Reverting with setChecked(false)
                // fires this listener again with checked false. That call falls through and saves
                // false, so the stored flag ends up false.
                if (checked && PreferenceHelper.loadString(SettingActivity.this, PrefKeys.patternPassword) == null) {
                    Toast.makeText(SettingActivity.this, "Please Set Pattern First!", Toast.LENGTH_SHORT).show();
                    compoundButton.setChecked(false);
                    return;
                }
                PreferenceHelper.saveBoolean(SettingActivity.this, PrefKeys.setScreenLock, checked);
            }
        });
    }

    /**
     * The checks run in a fixed order, and the first failure shows its toast and stores nothing:
     * an existing pattern, then no drawn pattern, then an empty question or answer after trimming.
     * Example: with no stored pattern, a drawn pattern and an answer of only spaces, the third
     * toast appears.
     */
    private void savePattern() {
        String question = questionInput.getText().toString().trim();
        String answer = answerInput.getText().toString().trim();
        // A stored pattern is changed through Forgot Password only.
        if (PreferenceHelper.loadString(this, PrefKeys.patternPassword) != null) {
            Toast.makeText(this, "A pattern is already set; use Forgot Password to change it", Toast.LENGTH_SHORT).show();
        } else if (drawnPattern == null || drawnPattern.isEmpty()) {
            Toast.makeText(this, "Please draw a pattern", Toast.LENGTH_SHORT).show();
        } else if (question.isEmpty() || answer.isEmpty()) {
            Toast.makeText(this, "Please enter a security question and its answer", Toast.LENGTH_SHORT).show();
        } else {
            // All four values are written together. isQuestionSet is what lets ForgotPassword show
            // the question and accept an answer.
            PreferenceHelper.saveString(this, PrefKeys.patternPassword, drawnPattern);
            PreferenceHelper.saveString(this, PrefKeys.securityQuestion, question);
            PreferenceHelper.saveString(this, PrefKeys.securityAnswer, answer);
            PreferenceHelper.saveBoolean(this, PrefKeys.isQuestionSet, true);
            // Clearing the pad does not reset drawnPattern. Pressing save again is refused by the
            // first check, because a pattern is now stored.
            patternView.clearPattern();
            Toast.makeText(this, "Pattern saved", Toast.LENGTH_SHORT).show();
        }
    }
}
