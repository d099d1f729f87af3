/*
 * Shared static names for the preferences file and its keys, plus isUnlocked, a mutable flag that
 * starts false.
 */
package com.talrera.freeplayer.videoplayer.Utils;

public class PrefKeys {
    public static String loginPreference = "login_preference";
    /**
     * Not a key name; other code can assign it because it is not final.
     */
    public static boolean isUnlocked = false;
    public static String sortOrder = "shorting";
    public static String patternPassword = "patternpassword";

    public static String securityQuestion = "SecurityQuesttion";
    public static String securityAnswer = "Securityanswer";
    public static String isQuestionSet = "isquestionset";
    public static String lastPlayVideo = "lastPlayVideo";
    public static String setScreenLock = "SetScreenLock";
    public static String setHiddenVideoLock = "SetHiddenVideoLock";

}
