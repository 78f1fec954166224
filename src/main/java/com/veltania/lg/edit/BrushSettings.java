/*
 * Holds a brush's alpha, color and diameter and carries them between activities as a Serializable
 * Intent extra and between sessions in SharedPreferences. Only the J forms are stored; the LG
 * getters and setters convert through Values on every call, so LG values are never kept directly.
 */
package com.veltania.lg.edit;

import android.content.Intent;
import android.content.SharedPreferences;

import com.veltania.lg.app.Values;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class BrushSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String LABEL = "BrushSettings";
    private static final String PL_JALPHA = "BrushSettings_JAlpha";
    private static final String PL_JCOLOR = "BrushSettings_JColor";
    private static final String PL_DIAMETR = "BrushSettings_Diametr";

    /**
     * Defaults for a plain new instance differ from getFromPref defaults: diameter 1 here against
     * 10 from preferences, and 0xff000000 here against Values.J_DEFAULT_COLOR.
     */
    private int mJAlpha = 0xff;
    private int mJColor = 0xff000000;
    private int mDiametr = 1;

    public int getJAlpha() {
        return mJAlpha;
    }

    public void setJAlpha(int jAlpha) {
        this.mJAlpha = jAlpha;
    }

    public int getLGAlpha() {
        return Values.convertJAlphaToLGAlpha(mJAlpha);
    }

    public void setLGAlpha(int lgAlpha) {
        mJAlpha = Values.convertLGAlphaToJAlpha(lgAlpha);
    }

    public int getJColor() {
        return mJColor;
    }

    public void setJColor(int jColor) {
        this.mJColor = jColor;
    }

    public int getLGColor() {
        return Values.convertJColorToLGColor(mJColor);
    }

    public void setLGColor(int lGColor) {
        mJColor = Values.convertLGColorToJColor(lGColor);
    }

    public int getDiametr() {
        return mDiametr;
    }

    public void setDiametr(int diametr) {
        this.mDiametr = diametr;
    }

    public static BrushSettings getFromIntent(Intent intent) {
        // Returns null when the extra is absent; the activities shown replace null with a new
        // BrushSettings.
        return !intent.hasExtra(LABEL) ? null : (BrushSettings) intent.getExtras().getSerializable(LABEL);
    }

    public void addToIntent(Intent intent) {
        intent.putExtra(LABEL, this);
    }

    @Nonnull
    public static BrushSettings getFromPref(SharedPreferences pref) {
        BrushSettings settings = new BrushSettings();
        // Each missing key falls back separately, so a preference file with only the diameter
        // still yields the default alpha and color.
        settings.mJAlpha = pref.getInt(PL_JALPHA, 0xff);
        settings.mJColor = pref.getInt(PL_JCOLOR, Values.J_DEFAULT_COLOR);
        settings.mDiametr = pref.getInt(PL_DIAMETR, 10);
        return settings;
    }

    public void addToPref(SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PL_JALPHA, mJAlpha);
        editor.putInt(PL_DIAMETR, mDiametr);
        editor.putInt(PL_JCOLOR, mJColor);
        // commit() writes synchronously on the calling thread, and its success flag is ignored
        // here.
        editor.commit();
    }
}
