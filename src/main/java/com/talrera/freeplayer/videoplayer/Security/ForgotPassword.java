/*
 * Recovery screen for a forgotten lock pattern. onCreate shows the stored security question when
 * isQuestionSet is true. The submit handler re-reads the flag and the stored answer on every
 * press. On a match it removes the stored pattern, opens SettingActivity and closes itself.
 * Removing the pattern is what lets SettingActivity's savePattern accept a new one, since it
 * refuses while a pattern is stored.
 */
package com.talrera.freeplayer.videoplayer.Security;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrera.freeplayer.videoplayer.Activity.SettingActivity;
import com.talrera.freeplayer.videoplayer.R;
import com.talrera.freeplayer.videoplayer.Utils.PrefKeys;
import com.talrera.freeplayer.videoplayer.Utils.PreferenceHelper;

/**
 * Asks the stored security question; the right answer removes the stored pattern and opens
 * SettingActivity to draw a new one.
 */
public class ForgotPassword extends AppCompatActivity {

    TextView questionView;
    EditText answerInput;
    Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        questionView = findViewById(R.id.question);
        answerInput = findViewById(R.id.answer);
        submitButton = findViewById(R.id.submit);

        // This is the same flag that submit checks again, so the text shown and the answer check
        // agree.
        if (PreferenceHelper.loadBoolean(this, PrefKeys.isQuestionSet)) {
            questionView.setText(PreferenceHelper.loadString(this, PrefKeys.securityQuestion));
        } else {
            questionView.setText("No security question is set");
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String answer = answerInput.getText().toString().trim();
                // Loaded before the flag check, but only used once the flag and a non-empty answer
                // have been confirmed.
                String storedAnswer = PreferenceHelper.loadString(ForgotPassword.this, PrefKeys.securityAnswer);
                if (!PreferenceHelper.loadBoolean(ForgotPassword.this, PrefKeys.isQuestionSet)) {
                    Toast.makeText(ForgotPassword.this, "No security question is set", Toast.LENGTH_SHORT).show();
                } else if (answer.isEmpty()) {
                    Toast.makeText(ForgotPassword.this, "Please enter your answer", Toast.LENGTH_SHORT).show();
                } else if (!answer.equalsIgnoreCase(storedAnswer.trim())) {
                    Toast.makeText(ForgotPassword.this, "Wrong answer", Toast.LENGTH_SHORT).show();
                } else {
                    // A null value removes the key, so no pattern is stored until a new one is saved.
                    PreferenceHelper.saveString(ForgotPassword.this, PrefKeys.patternPassword, null);
                    Toast.makeText(ForgotPassword.this, "Draw a new pattern", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(ForgotPassword.this, SettingActivity.class));
                    // Finishing takes this screen off the back stack, so pressing back in
                    // SettingActivity does not return to the question.
                    finish();
                }
            }
        });
    }
}
