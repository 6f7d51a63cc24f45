/*
 * Builds a bottom-sheet menu of actions for one file or folder row and sends each tap either to
 * the browser controller or to AppUtils helpers. newInstance stores the activity, controller and
 * row in plain fields. onCreateView reads those fields, picks a layout from the controller's
 * current root id, fills in the header, decides which action rows are visible and attaches a click
 * listener to each row. Every listener closes the sheet first and then runs its action on the row
 * captured when the sheet was built. onResume narrows the sheet's window on large or landscape
 * screens.
 */
package app.dialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.garsanex.api.FolderColors;
import com.garsanex.api.UserInfo;
import com.garsanex.app.ActivityBrowser;
import com.garsanex.app.ActivitySettings;
import com.garsanex.app.AppUtils;
import com.garsanex.app.AutoToggleMode;
import com.garsanex.app.ResourceMapper;
import com.garsanex.app.R;
import com.garsanex.app.ResourceRow;

/**
 * All menu state lives in the three fields below, and nothing is written to fragment arguments.
 * The sheet must therefore be created through newInstance, and a copy that the system recreates
 * starts with every field null.
 */
public class ResourceActionSheet extends BottomSheetDialogFragment {

    /**
     * Controller that carries out most actions. It may arrive as null from newInstance, in which
     * case onCreateView replaces it with the controller of the static ResourceMapper browser
     * before any listener can use it.
     */
    private ResourceMapper browser = null;
    /**
     * Host activity. It is the context for colors, snackbars, dialogs and permission checks, and
     * its application context loads every icon; onCreateView closes the sheet when it is null.
     */
    AppCompatActivity activity = null;
    /**
     * The single row the sheet acts on. Each listener reads this field when tapped, so every
     * action targets the same row that filled the header.
     */
    private ResourceRow resource = null;

    /**
     * Walks the context, its resources and its configuration, and returns true only for landscape
     * orientation. A null at any step gives false instead of throwing.
     */
    private boolean isLandscape(Context ctx) {
        return (ctx != null &&
                ctx.getResources() != null &&
                ctx.getResources().getConfiguration() != null &&
                ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Masks screenLayout down to its size bits and compares them with SCREENLAYOUT_SIZE_LARGE, so
     * both large and xlarge screens count. Small or normal screens, or a null anywhere in the
     * chain, give false.
     */
    private static boolean isLargeScreen(Context ctx) {
        return (ctx != null &&
                ctx.getResources() != null &&
                ctx.getResources().getConfiguration() != null &&
                (ctx.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) >=
                        Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Create a new instance with the required arguments
     */
    public static ResourceActionSheet newInstance(AppCompatActivity act, ResourceMapper brw, ResourceRow res) {
        // The fields are assigned directly after construction instead of through setArguments, so
        // they exist only on this instance and are not restored when the fragment is rebuilt.
        ResourceActionSheet fragment = new ResourceActionSheet();
        fragment.browser = brw;
        fragment.resource = res;
        fragment.activity = act;
        return fragment;
    }

    @Override
    public int getTheme(){
        // DialogFragment builds its dialog with the style returned here, so the sheet always uses
        // ActionSheetTheme whatever the host activity's theme is.
        return R.style.ActionSheetTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a row or an activity there is nothing to show. A non-null saved state means the
        // fragment was recreated and its plain fields are empty. In each of these cases the sheet
        // dismisses itself and returns no view.
        if (resource == null || savedInstanceState != null || activity == null) {
            dismiss();
            return null;
        }

        long rootId = -10L;
        // Only the default layout ever reads the search state, so the trash, shared and crypto
        // layouts leave this false and keep the select row hidden.
        boolean searchMode = false;

        // When no browser was passed in, this falls back to the controller of the current
        // ResourceMapper. If neither gives one, the sheet closes below.
        if (browser != null) {
            rootId = browser.getCurrentRootId();
        } else {
            if (ResourceMapper.getBrowser() != null) {
                browser = ResourceMapper.getBrowser().controller;
                if (browser != null) {
                    rootId = browser.getCurrentRootId();
                }
            }
        }

        // if we lost the required references, just close the dialog
        if (browser == null) {
            dismiss();
            return null;
        }

        View view = null;

        // Layout choice by root id: -40 inflates sheet_actions_trash, -30 sheet_actions_shared,
        // -60 sheet_actions_crypto, and any other value sheet_actions_default. For example, a root
        // id of -10 fails all three tests and gets the default layout. Each layout may leave out
        // some action rows, which is why the rows looked up below are null-checked.
        if (rootId == -40L) {
            // attachToRoot is false because the dialog adds the returned view to its own window.
            view = inflater.inflate(R.layout.sheet_actions_trash, container, false);
        } else {
            if (rootId == -30L) {
                view = inflater.inflate(R.layout.sheet_actions_shared, container, false);
            } else {
                if (rootId == -60L) {
                    view = inflater.inflate(R.layout.sheet_actions_crypto, container, false);
                } else {
                    view = inflater.inflate(R.layout.sheet_actions_default, container, false);
                    // Search state comes from the static browser, not from the controller. When
                    // that browser is null, searchMode stays false.
                    if (ResourceMapper.getBrowser() != null) {
                        searchMode = ResourceMapper.getBrowser().isSearchActive();
                    }
                }
            }
        }

        if (view == null) {
            return null;
        }

        // fix background in night mode
        UserInfo userInfo;
        if (browser != null) {
            userInfo = browser.apiRequest.getUser();
        } else {
            userInfo = AppUtils.getSavedUser();
        }
        // The saved night-mode setting is compared with the ordinal of AutoToggleMode.ON, so only
        // that exact setting matches. Even then the background is painted only when the host is
        // not an ActivityBrowser.
        if (ActivitySettings.getNightMode(userInfo) == AutoToggleMode.ON.ordinal()) {
            if (!(activity instanceof ActivityBrowser)) {
                view.setBackgroundColor(ContextCompat.getColor(activity, R.color.sheet_night_background));
            }
        }

        // These two views are used without a null check, so each of the four layouts must contain
        // action_sheet_icon and action_sheet_filename.
        ImageView iconView = view.findViewById(R.id.action_sheet_icon);
        TextView filenameView = view.findViewById(R.id.action_sheet_filename);
        filenameView.setText(resource.getFilename());

        int iconResource;
        // Folders always get the generic folder icon. Files ask the row for their own icon
        // resource, passing false.
        if (resource.isDirectory()) {
            iconResource = R.drawable.ic_action_folder;
        } else {
            iconResource = resource.getIconResource(false);
        }

        // When the drawable cannot be resolved, the ImageView keeps whatever the layout gave it
        // and no tint is applied.
        Drawable icon = ContextCompat.getDrawable(activity.getApplicationContext(), iconResource);
        if (icon != null) {
            iconView.setImageDrawable(icon);
            if (resource.isDirectory()) {
                // The tint is applied only to folders whose color code is positive, and only on
                // Android 6 or later. A code of 0 or below leaves the icon's own color. The code
                // is mapped through FolderColors, and its getCode value becomes a single-state
                // ColorStateList.
                if (resource.getColor() > 0) {
                    if (AppUtils.isAndroid6OrLater()) {
                        iconView.setImageTintList(ColorStateList.valueOf(FolderColors.getColor(resource.getColor()).getCode()));
                    }
                }
            }
        }

        // A row missing from the inflated layout comes back as null, and the blocks below skip
        // such a row. The read-only branch that follows is the one place that touches rows without
        // checking.
        TextView selectAction = view.findViewById(R.id.action_sheet_action_select);
        TextView openAction = view.findViewById(R.id.action_sheet_action_open);
        TextView mediaAction = view.findViewById(R.id.action_sheet_action_media);
        TextView hiddenAction = view.findViewById(R.id.action_sheet_action_hidden);
        TextView shareAction = view.findViewById(R.id.action_sheet_action_share);
        TextView linkAction = view.findViewById(R.id.action_sheet_action_stream_link);
        TextView revisionsAction = view.findViewById(R.id.action_sheet_action_revisions);
        TextView requestAction = view.findViewById(R.id.action_sheet_action_request_files);
        TextView downloadRemoveAction = view.findViewById(R.id.action_sheet_action_download_or_remove);
        TextView offlineAction = view.findViewById(R.id.action_sheet_action_offline_availability);
        TextView favAction = view.findViewById(R.id.action_sheet_action_add_fav);
        TextView renameAction = view.findViewById(R.id.action_sheet_action_rename);
        TextView copyAction = view.findViewById(R.id.action_sheet_action_copy);
        TextView colorAction = view.findViewById(R.id.action_sheet_action_color);
        TextView propertiesAction = view.findViewById(R.id.action_sheet_action_properties);
        TextView removeOfflineAction = view.findViewById(R.id.action_sheet_action_remove_offline);
        TextView restoreAction = view.findViewById(R.id.action_sheet_action_restore);
        TextView deleteForeverAction = view.findViewById(R.id.action_sheet_action_delete_forever);
        TextView deleteAction = view.findViewById(R.id.action_sheet_action_delete);
        View topDivider = view.findViewById(R.id.action_sheet_actions_divider);

        // The divider starts hidden. It is shown again only when the open or media row ends up
        // visible, so it appears only when one of those top entries is on screen.
        if (topDivider != null) {
            topDivider.setVisibility(View.GONE);
        }

        // read-only items cannot be renamed, copied or removed
        if (rootId == -30L && resource.getAccess().equals("r")) {
            renameAction.setVisibility(View.GONE);
            copyAction.setVisibility(View.GONE);
            removeOfflineAction.setVisibility(View.GONE);
        }

        // hide download for folders
        if (downloadRemoveAction != null && resource != null) {
            if (resource.isDirectory()) {
                downloadRemoveAction.setVisibility(View.GONE);
            }
        }

        // The select row is visible only while search is active in the default layout; in every
        // other case it is hidden.
        if (selectAction != null) {
            if (resource != null && searchMode) {
                selectAction.setVisibility(View.VISIBLE);
            } else {
                selectAction.setVisibility(View.GONE);
            }
        }

        // hide this option
        if (hiddenAction != null) {
            // The hidden row is always removed, whatever the root or the row type.
            hiddenAction.setVisibility(View.GONE);
        }

        // The media row shows for a non-folder that is offline, is media, or counts as an image
        // under AppUtils.isImageRow. For example, an offline PDF qualifies through isOffline.
        // Showing it also reveals the divider.
        if (mediaAction != null) {
            if (!resource.isDirectory() && (resource.isOffline() || resource.isMedia() || AppUtils.isImageRow(resource))) {
                mediaAction.setVisibility(View.VISIBLE);
                if (topDivider != null) {
                    topDivider.setVisibility(View.VISIBLE);
                }
            } else {
                mediaAction.setVisibility(View.GONE);
            }
        }

        if (revisionsAction != null) {
            // Revisions are offered only for files.
            if (resource.isDirectory()) {
                revisionsAction.setVisibility(View.GONE);
            }
        }

        if (requestAction != null) {
            // The request-files row is the reverse: it stays only for folders.
            if (!resource.isDirectory()) {
                requestAction.setVisibility(View.GONE);
            }
        }

        if (offlineAction != null) {
            // The label and icon show the row's state when the sheet is built. An offline file
            // gets remove_offline_label with ic_action_offline_on. Any other file gets
            // make_offline_label with ic_action_offline_off. Folders are hidden further down,
            // whatever their state.
            boolean isOffline = false;
            Drawable drawable = null;
            if (!resource.isDirectory() && resource.isOffline()) {
                isOffline = true;
            }
            if (isOffline) {
                drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_offline_on);
            } else {
                drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_offline_off);
            }
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                // The bounds are a third of the intrinsic size, using integer division: a 72×72
                // drawable becomes 24×24, and a 100-pixel side becomes 33. setCompoundDrawables
                // uses these bounds exactly as set, so the same scaling is repeated for every row
                // icon below.
                drawable.setBounds(0, 0, w / 3, h / 3);
                offlineAction.setCompoundDrawables(drawable, null, null, null);
            }
            // Copied into a final local so the anonymous listener can read it. The tap branches on
            // the state seen when the sheet was built, not on the row's state at click time.
            final boolean wasOffline = isOffline;
            if (resource.isDirectory()) {
                offlineAction.setVisibility(View.GONE);
            } else {
                offlineAction.setVisibility(View.VISIBLE);
                if (isOffline) {
                    offlineAction.setText(R.string.remove_offline_label);
                } else {
                    offlineAction.setText(R.string.make_offline_label);
                }
                offlineAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // An exception from closing the sheet is printed and swallowed, so the
                            // action itself still runs. Every listener below follows the same
                            // order: dismiss first, then act.
                            dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Nothing further happens unless AppUtils.checkStoragePermission returns
                        // true for request code 889. A file that was offline has its cached copy
                        // deleted, and the outcome is reported in a snackbar. Any other file goes
                        // to fetchAndDownload with the user captured above.
                        if (AppUtils.checkStoragePermission(activity, 889)) {
                            if (wasOffline) {
                                if (AppUtils.deleteCachedFile(activity, resource)) {
                                    AppUtils.showSnackbar(activity, R.string.offline_removed);
                                } else {
                                    AppUtils.showSnackbar(activity, R.string.offline_remove_failed);
                                }
                            } else {
                                AppUtils.fetchAndDownload(activity, resource, userInfo);
                            }
                        }
                    }
                });
            }
        }

        if (openAction != null) {
            openAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Opens the row through the controller, passing null as the second argument.
                    browser.openResource(resource, null);
                }
            });
            String fileType = resource.getFileType();
            // Visibility rules run in order, and the later ones can only turn the row back on.
            // First, the row is shown for a non-folder whose fileType is null or one of document,
            // code, image or video, and hidden otherwise. For example, a file typed "audio" is
            // hidden here.
            if (!resource.isDirectory() && (fileType == null || fileType.equals("document") || fileType.equals("code") || fileType.equals("image") || fileType.equals("video"))) {
                if (topDivider != null) {
                    topDivider.setVisibility(View.VISIBLE);
                }
            } else {
                openAction.setVisibility(View.GONE);
            }
            // Second rule: under the -60 root, a file with an image path or a PDF is shown even
            // when the first rule hid it. The root id is read again from the controller here
            // rather than taken from rootId.
            if (!resource.isDirectory() && browser.getCurrentRootId() == -60L && (AppUtils.isImagePath(resource.getFilename()) || resource.isPdfDocument())) {
                openAction.setVisibility(View.VISIBLE);
                if (topDivider != null) {
                    topDivider.setVisibility(View.VISIBLE);
                }
            }
            // Third rule: any non-folder for which isCode is true is shown, whatever its fileType
            // string says.
            if (!resource.isDirectory() && resource.isCode()) {
                openAction.setVisibility(View.VISIBLE);
                if (topDivider != null) {
                    topDivider.setVisibility(View.VISIBLE);
                }
            }
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_open);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                openAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (mediaAction != null) {
            mediaAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Media playback or viewing is handed to the controller with the row.
                    browser.openMedia(resource);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_media);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                mediaAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (shareAction != null) {
            shareAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Sharing uses the user captured when the sheet was built.
                    AppUtils.openShare(activity, resource, userInfo);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_share);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                shareAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (linkAction != null) {
            linkAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The public link is opened for the row with the same captured user.
                    AppUtils.openPublicLink(activity, resource, userInfo);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_link);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                linkAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (revisionsAction != null) {
            revisionsAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Opens the row's versions with the same captured user.
                    AppUtils.openVersions(activity, resource, userInfo);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_versions);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                revisionsAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (requestAction != null) {
            requestAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Opens the request-files flow for the row. Only folders reach this tap,
                    // because the row is hidden for files above.
                    AppUtils.openRequestFiles(activity, resource, userInfo);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_request);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                requestAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (downloadRemoveAction != null) {
            downloadRemoveAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // When hosted by an ActivityBrowser, the download goes through that activity's
                    // downloadFile. Any other host uses AppUtils.downloadFile with the captured
                    // user and a false flag.
                    if (activity instanceof ActivityBrowser) {
                        ActivityBrowser act = (ActivityBrowser) activity;
                        act.downloadFile(resource);
                    } else {
                        AppUtils.downloadFile(activity, userInfo, resource, false);
                    }
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_download);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                downloadRemoveAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (favAction != null) {
            favAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The listener always calls toggleFavourite. The label and icon chosen below
                    // from isFave at build time tell the user which way the toggle will go.
                    AppUtils.toggleFavourite(activity, resource, userInfo);
                }
            });
            // A favourite shows remove_favourite_label with ic_action_fave_on. Anything else shows
            // add_favourite_label with ic_action_fave_off, and each icon gets the same one-third
            // scaling.
            if (resource.isFave()) {
                favAction.setText(R.string.remove_favourite_label);
                Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_fave_on);
                if (drawable != null) {
                    int h = drawable.getIntrinsicHeight();
                    int w = drawable.getIntrinsicWidth();
                    drawable.setBounds(0, 0, w / 3, h / 3);
                    favAction.setCompoundDrawables(drawable, null, null, null);
                }
            } else {
                favAction.setText(R.string.add_favourite_label);
                Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_fave_off);
                if (drawable != null) {
                    int h = drawable.getIntrinsicHeight();
                    int w = drawable.getIntrinsicWidth();
                    drawable.setBounds(0, 0, w / 3, h / 3);
                    favAction.setCompoundDrawables(drawable, null, null, null);
                }
            }
        }

        if (renameAction != null) {
            renameAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Renaming is delegated to the controller's dialog with the host activity.
                    browser.showRenameDialog(activity, resource);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_rename);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                renameAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (copyAction != null) {
            copyAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The tap stages this single row for copying through the controller, and the
                    // row carries the ic_action_move icon.
                    browser.stageSingleCopy(resource);
                }
            });
            // The -20 root removes the copy row. This adds to the read-only rule above, which
            // removes it under the -30 root.
            if (rootId == -20L) {
                copyAction.setVisibility(View.GONE);
            }
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_move);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                copyAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (colorAction != null) {
            // The color row is only for folders, matching the header, where only folders are
            // tinted. The listener is still attached to a hidden row, but it cannot be tapped.
            if (resource != null && !resource.isDirectory()) {
                colorAction.setVisibility(View.GONE);
            }
            colorAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    browser.showColorDialog(activity, resource);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_color);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                colorAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (propertiesAction != null) {
            // Properties are offered only for folders; for files the row is hidden.
            if (resource != null && !resource.isDirectory()) {
                propertiesAction.setVisibility(View.GONE);
            }
            propertiesAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The current folder is read again at click time, not taken from the rootId
                    // value captured when the sheet was built.
                    browser.showProperties(activity, resource, browser.getCurrentRootId() == -60L);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_properties);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                propertiesAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (selectAction != null) {
            selectAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Like properties, the flag for the -60 root is read from the controller at
                    // click time.
                    browser.showPath(activity, resource, browser.getCurrentRootId() == -60L);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_select);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                selectAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (removeOfflineAction != null) {
            removeOfflineAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Goes through AppUtils.removeOfflineFile with the captured user. The offline
                    // toggle row above uses deleteCachedFile instead.
                    AppUtils.removeOfflineFile(activity, resource, userInfo);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_remove_offline);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                removeOfflineAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (restoreAction != null) {
            restoreAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Restoring is delegated to the controller.
                    browser.restoreResource(resource);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_restore);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                restoreAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (deleteForeverAction != null) {
            deleteForeverAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Calls the controller's deleteOne directly. The plain delete row below goes
                    // through showDeleteDialog instead.
                    browser.deleteOne(resource);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_delete_forever);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                deleteForeverAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        if (deleteAction != null) {
            deleteAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    browser.showDeleteDialog(activity, resource);
                }
            });
            Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_action_delete);
            if (drawable != null) {
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, w / 3, h / 3);
                deleteAction.setCompoundDrawables(drawable, null, null, null);
            }
        }

        // The returned view already has its final visibility, labels, icons and listeners, so
        // nothing in the sheet changes after it is shown.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // fix width
        if (getActivity() != null && (isLargeScreen(getActivity()) || isLandscape(getActivity()))) {
            if (getDialog() != null && getDialog().getWindow() != null) {
                int width = (int) getResources().getDimension(R.dimen.action_sheet_width);
                if (width > 0) {
                    getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }
    }
}
