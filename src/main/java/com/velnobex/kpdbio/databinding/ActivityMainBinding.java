/*
 * View binding for the activity_main layout, whose root is a HackyDrawerLayout. inflate builds the
 * tree unattached, adds it to the parent only on request, and passes it to bind, which looks up
 * each required child by id in a fixed order. The id variable holds the id being looked up, so the
 * first missing child makes bind leave the labeled block and throw a NullPointerException naming
 * that resource. On success every view goes to the private constructor and is exposed as a final
 * field.
 */
package com.velnobex.kpdbio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velnobex.kpdbio.HackyDrawerLayout;
import com.velnobex.kpdbio.NestedListView;
import com.velnobex.kpdbio.R;
import com.velnobex.kpdbio.ScrimInsetsFrameLayout;
import com.velnobex.kpdbio.components.ProgressButton;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the same HackyDrawerLayout instance as drawerLayout; getRoot returns this one.
   */
  @NonNull
  private final HackyDrawerLayout rootView;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final FrameLayout downloadContainer;

  /**
   * Not found by lookup: bind assigns the root view itself here, so this field and rootView are
   * the same object.
   */
  @NonNull
  public final HackyDrawerLayout drawerLayout;

  @NonNull
  public final EditText etSearchField;

  @NonNull
  public final FloatingActionButton fabSearch;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivSearchNext;

  @NonNull
  public final ImageView ivSearchPrev;

  @NonNull
  public final NestedListView leftDrawerList;

  @NonNull
  public final CardView llSearchPanel;

  @NonNull
  public final ProgressButton mainDownload;

  @NonNull
  public final ProgressButton mainUpdate;

  @NonNull
  public final ScrimInsetsFrameLayout scrimInsetsFrameLayout;

  @NonNull
  public final Spinner spBook;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final TextView tvDownloadStatus;

  @NonNull
  public final TextView tvFindCount;

  @NonNull
  public final FrameLayout updateContainer;

  /**
   * Called only from bind, after every lookup has returned a non-null view, so each field holds a
   * real view.
   */
  private ActivityMainBinding(@NonNull HackyDrawerLayout rootView, @NonNull TextView appVersion,
      @NonNull FrameLayout contentFrame, @NonNull FrameLayout downloadContainer,
      @NonNull HackyDrawerLayout drawerLayout, @NonNull EditText etSearchField,
      @NonNull FloatingActionButton fabSearch, @NonNull ImageView ivClose,
      @NonNull ImageView ivSearchNext, @NonNull ImageView ivSearchPrev,
      @NonNull NestedListView leftDrawerList, @NonNull CardView llSearchPanel,
      @NonNull ProgressButton mainDownload, @NonNull ProgressButton mainUpdate,
      @NonNull ScrimInsetsFrameLayout scrimInsetsFrameLayout, @NonNull Spinner spBook,
      @NonNull Toolbar toolbar, @NonNull TextView toolbarTitle, @NonNull TextView tvDownloadStatus,
      @NonNull TextView tvFindCount, @NonNull FrameLayout updateContainer) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.contentFrame = contentFrame;
    this.downloadContainer = downloadContainer;
    this.drawerLayout = drawerLayout;
    this.etSearchField = etSearchField;
    this.fabSearch = fabSearch;
    this.ivClose = ivClose;
    this.ivSearchNext = ivSearchNext;
    this.ivSearchPrev = ivSearchPrev;
    this.leftDrawerList = leftDrawerList;
    this.llSearchPanel = llSearchPanel;
    this.mainDownload = mainDownload;
    this.mainUpdate = mainUpdate;
    this.scrimInsetsFrameLayout = scrimInsetsFrameLayout;
    this.spBook = spBook;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.tvDownloadStatus = tvDownloadStatus;
    this.tvFindCount = tvFindCount;
    this.updateContainer = updateContainer;
  }

  @Override
  @NonNull
  public HackyDrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attachment, so the root's layout attributes from
    // the XML are not turned into layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached but with the parent's layout parameters; the addView below attaches it
    // only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break the message below names exactly the
    // view that was missing.
    int id;
    // Labeled block: any break skips the constructor call and falls through to the throw after the
    // block.
    missingId: {
      id = R.id.app_version;
      // findChildViewById searches the subtrees of the root's children, not the root itself, and
      // returns null when nothing matches; its generic result is cast at this assignment, so a
      // view of another type under this id throws ClassCastException.
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.content_frame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.download_container;
      FrameLayout downloadContainer = ViewBindings.findChildViewById(rootView, id);
      if (downloadContainer == null) {
        break missingId;
      }

      // The root is the drawer, so there is no lookup or null check, and id keeps the previous
      // value; a root that is not a HackyDrawerLayout throws ClassCastException here.
      HackyDrawerLayout drawerLayout = (HackyDrawerLayout) rootView;

      id = R.id.etSearchField;
      EditText etSearchField = ViewBindings.findChildViewById(rootView, id);
      if (etSearchField == null) {
        break missingId;
      }

      id = R.id.fabSearch;
      FloatingActionButton fabSearch = ViewBindings.findChildViewById(rootView, id);
      if (fabSearch == null) {
        break missingId;
      }

      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.ivSearchNext;
      ImageView ivSearchNext = ViewBindings.findChildViewById(rootView, id);
      if (ivSearchNext == null) {
        break missingId;
      }

      id = R.id.ivSearchPrev;
      ImageView ivSearchPrev = ViewBindings.findChildViewById(rootView, id);
      if (ivSearchPrev == null) {
        break missingId;
      }

      id = R.id.left_drawer_list;
      NestedListView leftDrawerList = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawerList == null) {
        break missingId;
      }

      id = R.id.llSearchPanel;
      CardView llSearchPanel = ViewBindings.findChildViewById(rootView, id);
      if (llSearchPanel == null) {
        break missingId;
      }

      id = R.id.main_download;
      ProgressButton mainDownload = ViewBindings.findChildViewById(rootView, id);
      if (mainDownload == null) {
        break missingId;
      }

      id = R.id.main_update;
      ProgressButton mainUpdate = ViewBindings.findChildViewById(rootView, id);
      if (mainUpdate == null) {
        break missingId;
      }

      id = R.id.scrim_insets_frame_layout;
      ScrimInsetsFrameLayout scrimInsetsFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (scrimInsetsFrameLayout == null) {
        break missingId;
      }

      id = R.id.spBook;
      Spinner spBook = ViewBindings.findChildViewById(rootView, id);
      if (spBook == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.tvDownloadStatus;
      TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadStatus == null) {
        break missingId;
      }

      id = R.id.tvFindCount;
      TextView tvFindCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFindCount == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all nineteen looked-up views were found.
      id = R.id.update_container;
      FrameLayout updateContainer = ViewBindings.findChildViewById(rootView, id);
      if (updateContainer == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as drawerLayout, matching the two fields that
      // share it.
      return new ActivityMainBinding((HackyDrawerLayout) rootView, appVersion, contentFrame,
          downloadContainer, drawerLayout, etSearchField, fabSearch, ivClose, ivSearchNext,
          ivSearchPrev, leftDrawerList, llSearchPanel, mainDownload, mainUpdate,
          scrimInsetsFrameLayout, spBook, toolbar, toolbarTitle, tvDownloadStatus, tvFindCount,
          updateContainer);
    }
    // getResourceName turns the numeric id into its full name, of the form
    // com.velnobex.kpdbio:id/toolbar, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
