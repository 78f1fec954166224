/*
 * Lets the user edit a brush's alpha and diameter with two seek bars and returns the edited
 * BrushSettings as the activity result on back. Settings come from the launching Intent or default
 * to a new BrushSettings. Each bar change writes into the same mSettings object the BrushPreview
 * was given, updates the bar's label and invalidates the preview view so it redraws.
 */
package com.veltania.lg.edit;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;
import com.veltania.lg.R;
import com.veltania.lg.app.Values;
import com.veltania.lg.app2.activity.AbHelper;
import com.veltania.lg.edit.controls.BrushPreview;
import com.veltania.tools.CustomView;

public class BrushSettingsActivity extends AppCompatActivity {
    private BrushSettings mSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_alphadiametr);
        AbHelper.initAbCustom(this, R.string.settings_alphadiametr_title, 0);

        mSettings = BrushSettings.getFromIntent(getIntent());
        if (mSettings == null) {
            mSettings = new BrushSettings();
        }

        final CustomView cv = (CustomView) findViewById(R.id.settings_preview);
        final CustomView tv = (CustomView) findViewById(R.id.settings_previewTabs);
        // The preview is given the same mSettings instance that the bars modify. It is not stored
        // here, and only cv is invalidated on later changes.
        new BrushPreview(cv, tv, getResources(), mSettings);

        SeekBar alphaBar = (SeekBar) findViewById(R.id.settings_alphadiametr_alpha);
        final TextView alphaText = (TextView) findViewById(R.id.settings_alphadiametr_alpha_text);
        alphaText.setText(Integer.toString(mSettings.getJAlpha()));
        // The maximum is set before the progress, because SeekBar would otherwise clamp the
        // progress to its default maximum of 100.
        alphaBar.setMax(Values.MAX_J_ALPHA);
        alphaBar.setProgress(mSettings.getJAlpha());
        alphaBar.setOnSeekBarChangeListener(new EmptySeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSettings.setJAlpha(progress);
                alphaText.setText(Integer.toString(progress));
                cv.invalidate();
            }
        });

        SeekBar diametrBar = (SeekBar) findViewById(R.id.settings_alphadiametr_diametr);
        final TextView diametrText = (TextView) findViewById(R.id.settings_alphadiametr_diametr_text);
        diametrText.setText(Integer.toString(mSettings.getDiametr()));
        diametrBar.setMax(Values.getMaxDiametr(getResources()));
        diametrBar.setProgress(mSettings.getDiametr());
        diametrBar.setOnSeekBarChangeListener(new EmptySeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Diameter is kept at least 1: a bar at 0 stores and shows 1 while the bar itself
                // stays at 0.
                mSettings.setDiametr(Math.max(progress, 1));
                diametrText.setText(Integer.toString(mSettings.getDiametr()));
                cv.invalidate();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        mSettings.addToIntent(intent);
        setResult(RESULT_OK, intent);
        finish();
    }

}
