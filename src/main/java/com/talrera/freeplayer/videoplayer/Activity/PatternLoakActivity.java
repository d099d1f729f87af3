/*
 * Gates entry behind a drawn pattern. The pattern is compared with the one saved in preferences.
 * On a match it sets the static PrefKeys.isUnlocked flag and, after a short delay, opens
 * HiddenVideoActivity or MainActivity depending on the "Activity" extra of the launching intent. A
 * forgot-password button leaves this screen for ForgotPassword, and a native ad is loaded into the
 * layout when the screen is created.
 */
package com.talrera.freeplayer.videoplayer.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrera.freeplayer.videoplayer.NativeAds;
import com.talrera.freeplayer.videoplayer.R;
import com.talrera.freeplayer.videoplayer.Security.ForgotPassword;
import com.talrera.freeplayer.videoplayer.Utils.MaterialLockView;
import com.talrera.freeplayer.videoplayer.Utils.PrefKeys;
import com.talrera.freeplayer.videoplayer.Utils.PreferenceHelper;

import java.util.List;

public class PatternLoakActivity extends AppCompatActivity {

    private MaterialLockView patternLockView;
    TextView titleView;
    Button forgotPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_loak);
        loadBannerAd();
        titleView = findViewById(R.id.private_title);
        patternLockView = findViewById(R.id.privatepattern_lock);
        forgotPasswordButton = findViewById(R.id.btn_forgotpassword);
        // Finishes this screen so that returning from ForgotPassword does not land back on the
        // lock.
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PatternLoakActivity.this, ForgotPassword.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            }
        });
        patternLockView.setOnPatternListener(new MaterialLockView.PatternListener() {
            @Override
            public void onPatternStart() {
                super.onPatternStart();
                titleView.setText("Pattern Recognizing..");

            }

            @Override
            public void onPatternDetected(List<MaterialLockView.Cell> pattern, String stringPattern) {

                try {
                    // A null result means no pattern has been saved yet, which is handled by the
                    // final else branch.
                    String userLockPassword = PreferenceHelper.loadString(PatternLoakActivity.this, PrefKeys.patternPassword);
                    Log.e("Constraints", "onPatternDetected");
                    if (userLockPassword != null) {
                        // Compares the stored string with the drawn pattern's string form,
                        // ignoring case.
                        if (!userLockPassword.equalsIgnoreCase(stringPattern)) {
                            titleView.setText("Enter Correct Pattern");
                            patternLockView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                            patternLockView.clearPattern();

                        } else {
                            patternLockView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                            // The flag is set before the delayed navigation, so it is already true
                            // when the next activity starts.
                            PrefKeys.isUnlocked = true;
                            Handler handler = new Handler();
                            // The 200 ms delay leaves the Correct display mode visible briefly
                            // before the screen changes.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the value "HiddenFolder" leads to HiddenVideoActivity;
                                    // any other value opens MainActivity.
                                    if (getIntent().getStringExtra("Activity").equals("HiddenFolder")) {
                                        startActivity(new Intent(PatternLoakActivity.this, HiddenVideoActivity.class));
                                        finish();

                                    } else {
                                        startActivity(new Intent(PatternLoakActivity.this, MainActivity.class));
                                        finish();
                                    }

                                }
                            }, 200);
                        }
                    } else {
                        patternLockView.clearPattern();
                        Toast.makeText(PatternLoakActivity.this, "Please Set Pattern First!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                    // Any failure while checking the pattern just clears the drawing so the user
                    // can try again.
                    patternLockView.clearPattern();
                }


                // The listener's base behaviour runs after every outcome, whether the pattern
                // matched, failed or hit an error.
                super.onPatternDetected(pattern, stringPattern);
            }
        });
    }
    /**
     * Failures while loading the ad are swallowed, so the lock screen still opens without it.
     */
    private void loadBannerAd() {
        try {

            RelativeLayout adsLayout = findViewById(R.id.folderadsLayout1);
            NativeAds.loadAd(this, adsLayout);

        } catch (Exception e) {

        }
    }
}
