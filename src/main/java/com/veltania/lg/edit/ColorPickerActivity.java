/*
 * Color picker screen that edits the color and alpha in a BrushSettings and returns them as the
 * result on back. onCreate reads the settings from the Intent and records their combined color as
 * the old color. It restores or loads whether the grid or the detail pane shows, then wires a
 * CPController over four picker blocks. Each color change is split back into J alpha and opaque J
 * color on mSettings and refreshes the new-color panel, the preview and the action-bar icon.
 * Tapping the preview or the new panel, confirming in the grid, or pressing up returns the result;
 * tapping the old panel reverts. The grid or detail choice is saved to its own preference file in
 * onStop.
 */
package com.veltania.lg.edit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import com.att.preference.colorpicker.ColorPickerPanelView;
import com.veltania.lg.R;
import com.veltania.lg.app.AppValues;
import com.veltania.lg.app.Values;
import com.veltania.lg.app2.activity.AbHelper;
import com.veltania.lg.edit.controls.BrushPreview;
import com.veltania.lg.edit.controls.colorpicker.CPBaseBlock;
import com.veltania.lg.edit.controls.colorpicker.CPController;
import com.veltania.lg.edit.controls.colorpicker.GridBlock;
import com.veltania.tools.CustomView;

import org.valterio.tool.events.Listeners;

public class ColorPickerActivity extends AppCompatActivity {
    private static final String SAVE_KEY_OLD_COLOR = "oldColor";
    private static final String SAVE_KEY_VIEW = "viewType";
    private CPController mCpController;
    private BrushSettings mSettings;
    private View mMenuViewGrid;
    private View mMenuViewDetail;
    /**
     * Combined color with alpha that the old panel shows. After recreation it comes from the saved
     * state instead of the Intent.
     */
    private int mOldAJColor;
    private boolean mIsGrid = true;

    private static final String PL_ISGRID = "isGrid";

    private static final String PREF_NAME = "ColorPickerActivity_Preferences";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_color);
        initActionBar();

        mSettings = BrushSettings.getFromIntent(getIntent());
        if (mSettings == null) {
            mSettings = new BrushSettings();
            // Without incoming settings, the preview uses diameter 40; alpha and color keep the
            // BrushSettings defaults.
            mSettings.setDiametr(40);
        }
        mOldAJColor = Values.getAlphaJColorFromJColorAndJAlpha(mSettings.getJColor(), mSettings.getJAlpha());

        // Saved state wins; the stored grid or detail choice is read from preferences only on a
        // fresh start.
        if (savedInstanceState != null) {
            mOldAJColor = savedInstanceState.getInt(SAVE_KEY_OLD_COLOR);
            mIsGrid = savedInstanceState.getBoolean(SAVE_KEY_VIEW);
        } else {
            loadPreferences();
        }

        // This must run after initActionBar, because both methods style the tab views found there.
        // onMenuDetail does not null-check those views.
        if (mIsGrid) {
            onMenuGrid();
        } else {
            onMenuDetail();
        }

        initCPController();
        updateColorInTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(SAVE_KEY_OLD_COLOR, mOldAJColor);
        savedInstanceState.putBoolean(SAVE_KEY_VIEW, mIsGrid);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        mSettings.addToIntent(intent);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onStop() {
        // The pane choice is saved before super.onStop.
        savePreferences();
        super.onStop();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled items; any other item is passed to the superclass.
        boolean retVal = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_color_grid: {
                onMenuGrid();
                break;
            }
            case R.id.menu_color_detail: {
                onMenuDetail();
                break;
            }
            default: {
                retVal = super.onOptionsItemSelected(item);
                break;
            }
        }
        return retVal;
    }

    private ColorPickerAb mAbCustomView;

    /**
     * Builds the custom action bar, hooks its grid and detail buttons, and installs it to fill the
     * support action bar when one exists. Up calls onBackPressed, so up also returns the settings.
     */
    private void initActionBar() {
        mAbCustomView = new ColorPickerAb(this);
        mAbCustomView.setOnUpHandler(new Listeners.IListenerVoid() {
            @Override
            public void handle() {
                onBackPressed();
            }
        });
        mAbCustomView.setTitle(R.string.settings_color_title);


        mMenuViewGrid = mAbCustomView.findViewById(R.id.settings_color_ab_grid);
        mMenuViewGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuGrid();
            }
        });

        mMenuViewDetail = mAbCustomView.findViewById(R.id.settings_color_ab_detail);
        mMenuViewDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuDetail();
            }
        });

        AbHelper.initActionBarIfLogoIfTitleIfHomeasup(this, false, false, false);

        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowHomeEnabled(false);
            bar.setCustomView(mAbCustomView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * Passes the bar drawable with the current J alpha and J color and AppValues.FROM_COLOR to
     * DrawableColorsUtil.adjust, then shows the returned drawable as the action-bar icon.
     */
    private void updateColorInTitle() {
        final Resources res = this.getResources();
        Drawable actionBarColorDrawable = res.getDrawable(R.drawable.actionbar_color);

        int jAlpha = mSettings.getJAlpha();
        int jColor = mSettings.getJColor();
        Drawable result = DrawableColorsUtil.adjust(actionBarColorDrawable, jAlpha, jColor, AppValues.FROM_COLOR,
                res);

        mAbCustomView.setIcon(result);
    }


    /**
     * Hides the detail pane, shows the grid, swaps the tab backgrounds and sets mIsGrid, which is
     * persisted both on state save and in onStop.
     */
    private void onMenuGrid() {
        View vp = findViewById(R.id.settings_color_detail);
        if (vp != null) {
            vp.setVisibility(View.GONE);
        }
        if (mMenuViewDetail != null) {
            makeTabUnselected(mMenuViewDetail);
        }

        vp = findViewById(R.id.settings_color_grid);

        if (vp != null) {
            vp.setVisibility(View.VISIBLE);
        }
        if (mMenuViewGrid != null) {
            makeTabSelected(mMenuViewGrid);
        }
        mIsGrid = true;
    }

    private void onMenuDetail() {
        View vp = findViewById(R.id.settings_color_detail);
        vp.setVisibility(View.VISIBLE);

        makeTabSelected(mMenuViewDetail);

        vp = findViewById(R.id.settings_color_grid);
        vp.setVisibility(View.GONE);
        makeTabUnselected(mMenuViewGrid);

        mIsGrid = false;
    }

    /**
     * The grid view is passed as a fourth CPBaseBlock beside saturation-value, hue and alpha, so
     * one controller keeps both panes on the same color.
     */
    private CPController createCpDetailController() {

        CPBaseBlock svv = (CPBaseBlock) findViewById(R.id.control_colorpicker_satValView);
        CPBaseBlock hv = (CPBaseBlock) findViewById(R.id.control_colorpicker_hueView);
        CPBaseBlock av = (CPBaseBlock) findViewById(R.id.control_colorpicker_alphaView);
        CPBaseBlock gv = (CPBaseBlock) findViewById(R.id.settings_color_gridView);

        return new CPController(new CPBaseBlock[]{svv, hv, av, gv});
    }

    private void initCPController() {
        // Combines the J color and J alpha into one int, which seeds both the new panel and the
        // controller.
        int color = Values.getAlphaJColorFromJColorAndJAlpha(mSettings.getJColor(), mSettings.getJAlpha());

        final CustomView cv = (CustomView) findViewById(R.id.settings_preview);
        final CustomView tv = (CustomView) findViewById(R.id.settings_previewTabs);
        final BrushPreview brushPreview = new BrushPreview(cv, tv, getResources(), mSettings);

        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final ColorPickerPanelView newColor = (ColorPickerPanelView) findViewById(R.id.settings_color_new);

        newColor.setColor(color);
        newColor.setBorderWidthPx(0);
        newColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        newColor.setText(getResources().getString(R.string.settings_color_new));

        mCpController = createCpDetailController();
        mCpController.setColor(color);
        mCpController.setColorListener(new Listeners.IListenerInt() {
            @Override
            public void handle(int color) {
                // The picked color is split: its alpha goes to setJAlpha and its opaque part to
                // setJColor, matching how BrushSettings stores them separately.
                mSettings.setJAlpha(Values.getJAlphaFromJColor(color));
                mSettings.setJColor(Values.getOpaqueJColorFromJColor(color));

                newColor.setColor(color);
                brushPreview.updateBgColor();
                cv.invalidate();
                updateColorInTitle();
            }

        });

        final ColorPickerPanelView oldColor = (ColorPickerPanelView) findViewById(R.id.settings_color_old);
        oldColor.setColor(mOldAJColor);
        oldColor.setBorderWidthPx(0);
        // Reverts to the color the screen opened with, and pushes it into the controller so the
        // picker blocks show it too.
        oldColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int color = oldColor.getColor();
                mSettings.setJColor(Values.getOpaqueJColorFromJColor(color));
                mSettings.setJAlpha(Values.getJAlphaFromJColor(color));
                newColor.setColor(color);
                mCpController.setColor(color);
                brushPreview.updateBgColor();
                cv.invalidate();
                updateColorInTitle();
            }
        });
        oldColor.setText(getResources().getString(R.string.settings_color_old));

        initGridDoubleClick();
    }

    private void initGridDoubleClick() {
        GridBlock gb = (GridBlock) findViewById(R.id.settings_color_gridView);
        // Confirming a color in the grid returns the result the same way back does.
        gb.setOnConfirmColorListener(new Listeners.IListenerVoid() {
            @Override
            public void handle() {
                onBackPressed();
            }
        });
    }

    private void loadPreferences() {
        // Uses a private preference file separate from the one BrushSettings uses, keyed only by
        // PL_ISGRID.
        final SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        mIsGrid = pref.getBoolean(PL_ISGRID, true);
    }

    private void savePreferences() {
        final SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PL_ISGRID, mIsGrid);
        editor.commit();
    }

    /**
     * The selected and unselected tabs differ only in their background drawable.
     */
    private void makeTabSelected(View view) {
        view.setBackgroundResource(R.drawable.abs__tab_selected_holo);
    }

    private void makeTabUnselected(View view) {
        view.setBackgroundResource(R.drawable.abs__tab_indicator_ab_holo);
    }


}
