/*
 * Shows a grid of saved graffiti and lets the user select items to play, edit, share or delete.
 * Intent extras choose the external or internal set. onCreate builds a GallerySource from the
 * parent's connector and asks it to refresh. Only after that first refresh does
 * onSourceFirstTimeRefreshed create the GalleryAdapter and attach it to the grid, so every later
 * handler checks mAdapter for null. A tap toggles selection, a long press opens the item, and
 * invalidateOptionsMenu rebuilds the menu from the selection count. Opened screens are started for
 * a result, and mpActivityResultListener then decides whether to finish, reload the source or only
 * redraw.
 */
package com.veltania.lg.activities.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import android.view.Menu;
import android.view.MenuItem;
import com.veltania.lg.R;
import com.veltania.lg.activities.base.GuideActivity;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app2.activity.AbHelper;
import com.veltania.lg.app2.activity.AppActivity;
import com.veltania.lg.edit.EditorActivity;
import com.veltania.lg.play.PlayerActivity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.activity.IForResultStarter;
import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class GalleryActivity extends AppActivity {
  /**
   * Extra key for the external flag; its string value differs from the constant name, so callers
   * should go through addParamsToIntent rather than the raw key.
   */
  private static final String IL_ISEXTERNAL = "GalleryParams";
  private static final String IL_EDITORONCLICK = "openEditorOnClick";

  // -------- fields --------
  private boolean mIsExternal;
  private boolean mOpenEditorOnClick;
  /**
   * Stays null when onCreate finished without a connector, and is set back to null in onDestroy.
   */
  private GallerySource mGallerySource;
  @Nullable
  private GalleryAdapter mAdapter;
  private GridView mGridView;
  /**
   * Lets the first-refresh callback, which can arrive after destruction, skip building an adapter.
   */
  private boolean mIsDestroyed;
  private AppAgent mAppAgent;

  public static void addParamsToIntent(@Nonnull Intent intent,
                                        boolean isExternal,
                                        boolean openEditorOnClick) {
    intent.putExtra(IL_ISEXTERNAL, isExternal);
    intent.putExtra(IL_EDITORONCLICK, openEditorOnClick);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.screen_gallery);
    AbHelper.initActionBarIfLogoIfTitleIfHomeasup(this, true, true, true);

    mAppAgent = new AppAgent(this);
    // Missing flags default to the external gallery and to opening the player on a long press.
    mIsExternal = getIntent().getExtras().getBoolean(IL_ISEXTERNAL, true);
    mOpenEditorOnClick = getIntent().getExtras().getBoolean(IL_EDITORONCLICK, false);

    initActionBarTitle();
    initGridView();
    initNothingToShowText();

    IBcConnector bcConnector = getBcConnector();
    if (bcConnector == null) {
      Log.w(getClass(), "Can't get bcConnector from parent");
      finish();
    } else {
      mGallerySource =
          new GallerySource(bcConnector, mIsExternal,
              getResources().getDimensionPixelSize(R.dimen.galleryItem_thumbnailSize));
      // The listener removes itself before continuing, so only the first completed refresh creates
      // the adapter; later refreshes from the result listener do not build a second one.
      mGallerySource.setOnRefreshListener(new Listeners.IListenerVoid() {
        @Override
        public void handle() {
          mGallerySource.setOnRefreshListener(null);
          onSourceFirstTimeRefreshed();
        }
      });
      // Refresh starts only after the listener is set, so the first completion cannot be missed.
      mGallerySource.refreshList();
    }
  }

  @Override
  protected void onResume() {
    // Any failure while reopening, including a source left null because onCreate found no
    // connector, ends the activity instead of propagating.
    try {
      super.onResume();
      mGallerySource.open();
      if (mAdapter != null) {
        mAdapter.open();
      }
      // Rebuilds the menu because pausing closed the adapter, which cleared its selection.
      invalidateOptionsMenu();
    } catch (Throwable e) {
      Log.w(getClass(), "Can't Resume", e);
      finish();
    }
  }

  @Override
  protected void onPause() {
    try {
      GalleryAdapter adapter = mAdapter;
      // The source is closed only when an adapter exists, that is, after the first refresh.
      if (adapter != null) {
        adapter.close();
        mGallerySource.close();
      }
      // Only the internal gallery records its size on pause; for example, a grid of 12 items
      // stores 12.
      if (!mIsExternal && adapter != null) {
        getAppAgent().setNumberOfDrawnGraffities(adapter.getCount());
      }
      // Storage is closed on every pause; errors are only logged, so super.onPause() still runs.
      getAppAgent().getDbStorage().close();
    } catch (Throwable e) {
      Log.w(getClass(), "Error in onPause()", e);
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    GalleryAdapter adapter = mAdapter;
    if (adapter != null) {
      adapter.close();
      adapter.destroy();
    }
    // Creation that finished without a connector left no source to destroy.
    if (mGallerySource != null) {
      mGallerySource.destroy();
    }
    mAdapter = null;
    mGallerySource = null;
    mIsDestroyed = true;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back always reopens the editor on the last edited graffiti, and the default back handling
    // then finishes this screen.
    long lgId = getAppAgent().getLastEditedLgId();
    Intent intent = new Intent(this, EditorActivity.class);
    GuideActivity.addParamsToIntent(intent, lgId, true);
    EditorActivity.addParamsToIntent(intent, true, false);
    startActivity(intent);
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // One selected item gets the full menu, using the internal variant when not external; two or
    // more get only delete; none falls back to the base menu.
    if (mAdapter != null && mAdapter.getSelectedCount() == 1) {
      getMenuInflater().inflate(
          mIsExternal ? R.menu.menu_gallery : R.menu.menu_gallery_internal, menu);
      return true;
    } else if (mAdapter != null && mAdapter.getSelectedCount() > 1) {
      getMenuInflater().inflate(R.menu.menu_gallery_delete, menu);
      return true;
    } else {
      return super.onCreateOptionsMenu(menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.menu_play:
        onPlay();
        break;
      case R.id.menu_share:
        onShare();
        break;
      case R.id.menu_gallery_delete:
        onDelete();
        break;
      case R.id.menu_edit:
        onEdit();
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Set custom actionbar title.
   */
  private void initActionBarTitle() {
    AbHelper.initAbCustom(this, mIsExternal ? R.string.mainscreen_external
                                            : R.string.mainscreen_internal,
        0);
  }

  private void initGridView() {
    mGridView = (GridView) findViewById(R.id.gridview);
    // A tap only toggles selection; opening an item needs a long press.
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        addOrRemoveToSelection(position);
      }
    });
    mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        openByEvent(position);
        // Returning true consumes the long press, so no tap is also delivered for it.
        return true;
      }
    });
  }

  private void initNothingToShowText() {
    TextView tv = (TextView) findViewById(R.id.gallery_nothingToShow);
    tv.setText(mIsExternal ? R.string.gallery_nothingToShow_external
                           : R.string.gallery_nothingToShow_internal);
  }

  /**
   * The grid is shown only when an adapter exists and holds items; before the first refresh, or
   * after everything is deleted, the empty text shows instead.
   */
  private void refreshViewsVisibility() {
    View gridView = mGridView;
    View textView = findViewById(R.id.gallery_nothingToShow);
    if (mAdapter != null && mAdapter.getCount() > 0) {
      gridView.setVisibility(View.VISIBLE);
      textView.setVisibility(View.GONE);
    } else {
      gridView.setVisibility(View.GONE);
      textView.setVisibility(View.VISIBLE);
    }
  }

  private void openByEvent(int position) {
    GalleryAdapter adap = mAdapter;
    if (adap != null) {
      // While some items are selected, the long-pressed one is added to the selection before
      // opening.
      if (adap.getSelectedCount() > 0) {
        adap.addSelection(position);
        invalidateOptionsMenu();
      }
      // The grid's adapter is mAdapter, whose getItem yields the graffiti id as a string.
      String grId = (String) mGridView.getAdapter().getItem(position);
      if (mOpenEditorOnClick) {
        openEditor(grId);
      } else {
        openPlayer(grId);
      }
    }
  }

  private void addOrRemoveToSelection(int position) {
    GalleryAdapter adap = mAdapter;
    if (adap != null) {
      if (adap.isSelected(position)) {
        adap.removeSelection(position);
      } else {
        adap.addSelection(position);
      }
      invalidateOptionsMenu();
    }
  }

  /**
   * Runs once from the refresh listener; the adapter's callback rebuilds the menu whenever the
   * adapter clears its selection on close.
   */
  private void onSourceFirstTimeRefreshed() {

    GallerySource gallerySource = mGallerySource;

    if (mIsDestroyed || gallerySource == null) {
      //  activity is being destroyed
      return;
    }

    GalleryAdapter adapter = new GalleryAdapter(this, new Listeners.IListenerVoid() {
      @Override
      public void handle() {
        invalidateOptionsMenu();
      }
    }, gallerySource);
    mAdapter = adapter;
    mGridView.setAdapter(adapter);
    refreshViewsVisibility();
  }

  private void onPlay() {
    GalleryAdapter adap = mAdapter;
    if (adap != null) {
      // getSingleSelected gives -1 unless exactly one position is selected.
      int pos = adap.getSingleSelected();
      if (pos != -1 /* if 1 item is selected */) {
        try {
          String grId = adap.getItem(pos);
          // The item is deselected before leaving, so the menu no longer offers single-item
          // actions on return.
          adap.removeSelection(pos);
          invalidateOptionsMenu();
          openPlayer(grId);
        } catch (NumberFormatException e) {
          Log.w(getClass(), "Adapter shouldn't return incorrect lgIds", e);
        }
      }      
    }
  }

  private void onEdit() {
    GalleryAdapter adap = mAdapter;
    if (adap != null) {
      int pos = adap.getSingleSelected();
      if (pos != -1 /* if 1 item is selected */) {
        try {
          String grId = adap.getItem(pos);
          // No deselection here, because openEditor finishes this activity.
          openEditor(grId);
        } catch (NumberFormatException e) {
          Log.w(getClass(), "Adapter shouldn't return incorrect lgIds", e);
        }
      }
    }
  }

  private void openEditor(String grId) {
    Intent intent = new Intent(this, EditorActivity.class);
    EditorActivity.addParamsToIntent(intent, true, false);
    cleanAdapterPartlyAndStartActivity(intent, grId);
    // The gallery closes after opening the editor, while after the player the user comes back to
    // it.
    finish();   
  }

  private void openPlayer(String grId) {
    Intent intent = new Intent(this, PlayerActivity.class);
    cleanAdapterPartlyAndStartActivity(intent, grId);
  }

  private void onShare() {
    GalleryAdapter adap = mAdapter;
    if (adap != null) {
      int pos = adap.getSingleSelected();
      if (pos != -1 /* if 1 item is selected */) {
        try {
          IForResultStarter forResultStarter = getForResultStarter();
          if (forResultStarter != null) {
            // The id string is parsed to a long here; a non-numeric id ends in the
            // NumberFormatException branch and no dialog is shown.
            getAppAgent().createShareDialog(this, forResultStarter, mpActivityResultListener,
                Long.valueOf(adap.getItem(pos))).show();
          } else {
            Log.w(getClass(), "forResult starter must not be null");
          }
        } catch (NumberFormatException e) {
          Log.w(getClass(), "Adapter shouldn't return incorrect lgIds", e);
        }
      }
    }
  }

  @Nonnull
  private Listeners.IListener<Intent> mpActivityResultListener = new Listeners.IListener<Intent>() {
    @Override
    public void handle(@javax.annotation.Nullable Intent data) {
      if (data != null && data.getExtras() != null &&
          (data.getExtras().getBoolean("finishActivity", false))) {
        finish();
      } else if (data != null && data.getExtras() != null &&
          (data.getExtras().getBoolean("GuideActivity.wasModified", false))) {
        if (mGallerySource != null) {
          mGallerySource.refreshList();
        }
      } else {
        if (mAdapter != null) {
          mAdapter.notifyDataSetChanged();
        }
      }
    }
  };

  private void onDelete() {
    // Deletion runs only on Yes; afterwards the selection is empty, so the menu and the empty-text
    // visibility are refreshed.
    new AlertDialog.Builder(this).setTitle(R.string.gallery_ConfirmDelete)
        .setPositiveButton(R.string.dialog_Yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          if (mAdapter != null) {
            mAdapter.deleteSelectedItems();
            invalidateOptionsMenu();
            refreshViewsVisibility();
          }
          }
        }).setNegativeButton(R.string.dialog_No, null).show();
  }

  /**
   * Частично очищает адаптер и запускает activity для выбранного граффити.
   */
  private void cleanAdapterPartlyAndStartActivity(@Nonnull Intent intent, String grId) {
    // Nothing starts when no adapter exists. The id is parsed before starting: "42" becomes 42L,
    // while a non-numeric id is logged and nothing starts, although the adapter has already been
    // partly cleared.
    GalleryAdapter adapter = mAdapter;
    if (adapter != null) {
      adapter.clearPartly();
      try {
        GuideActivity.addParamsToIntent(intent, Long.valueOf(grId), true);
        getForResultStarter().startForResult(intent, mpActivityResultListener);        
      } catch (NumberFormatException e) {
        Log.w(getClass(), "Adapter shouldn't return incorrect lgIds", e);
      }
    }
  }

  private AppAgent getAppAgent() {
    return mAppAgent;
  }
}
