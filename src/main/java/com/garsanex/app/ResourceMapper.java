/*
 * Keeps a file browser screen's listing, path bar and staged copy operations in step with the
 * server and local caches, and routes row taps to the matching viewer. changeDir saves the scroll
 * position and loads a listing from the cache or the server on a background executor. Back on the
 * main thread it replaces the path stack and rebuilds the rows through populateListing. Server
 * actions run off the main thread and usually end with rereadDir. Rows, path and cache are read
 * through getBrowserState, so they belong to the browser's controller mapper; the browser
 * reference, root rows, typefaces and scroll positions are static.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialogs.DeleteResourceDialog;
import app.dialogs.FolderInfoDialog;
import app.dialogs.NewFolderDialog;
import app.dialogs.RenameDialogFragment;
import app.dialogs.ResourceColorDialogFragment;
import images.ImageOptions;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.garsanex.api.DownloadInfo;
import com.garsanex.api.FileInfo;
import com.garsanex.api.FileInfoArray;
import com.garsanex.api.FolderProperties;
import com.garsanex.api.FullPath;
import com.garsanex.api.StatsInfo;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Executor;

/**
 * An instance is built from the browser activity and a user. The constructor also sets the shared
 * static browser, so the activity of the most recently constructed mapper is the one that
 * getBrowser and getBrowserState use everywhere.
 */
public class ResourceMapper {

    /**
     * Orders rows by name: both filenames are lower-cased, passed through ResourceRow.getNameNoExt
     * and compared with compareNatural, so digit runs compare by value ("img2" before "img10").
     * Any null row compares equal. Besides sortRows, changeDir and rereadDir use it to order the
     * crypto root, and findInsertIndex uses it for new rows.
     */
    public static final Comparator nameAscComparator = new Comparator() {
        final boolean reversed = false;

        // Casts both arguments, so sorting a list that holds anything other than ResourceRow
        // throws ClassCastException; every comparator below follows the same pattern.
        public int compare(Object o1, Object o2) {
            return this.compareRows((ResourceRow) o1, (ResourceRow) o2);
        }

        public int compareRows(ResourceRow item1, ResourceRow item2) {
            if ((item1 != null) && (item2 != null)) {
                String item1Name = item1.getFilename().toLowerCase();
                String item2Name = item2.getFilename().toLowerCase();
                return compareNatural(ResourceRow.getNameNoExt(item1Name),
                    ResourceRow.getNameNoExt(item2Name), false, null);
            } else {
                return 0;
            }
        }
    };

    /**
     * The same name comparison with the arguments swapped: item2's name is passed as the left
     * side, so larger names sort first.
     */
    private static final Comparator nameDescComparator = new Comparator() {

        public int compare(Object o1, Object o2) {
            return this.compareRows((ResourceRow) o1, (ResourceRow) o2);
        }

        public int compareRows(ResourceRow item1, ResourceRow item2) {
            if ((item1 != null) && (item2 != null)) {
                String lhsName = item2.getFilename().toLowerCase();
                String rhsName = item1.getFilename().toLowerCase();
                return compareNatural(ResourceRow.getNameNoExt(lhsName),
                    ResourceRow.getNameNoExt(rhsName), false, null);
            } else {
                return 0;
            }
        }
    };

    /**
     * Two folders compare equal, and a file is placed before a folder; two files are ordered by
     * size, smallest first. populateListing later splits rows into folder and file groups again,
     * so only the order inside each group survives on screen.
     */
    private static final Comparator sizeAscComparator = new Comparator() {

        public int compare(Object o1, Object o2) {
            return this.compareRows((ResourceRow) o1, (ResourceRow) o2);
        }

        public int compareRows(ResourceRow item1, ResourceRow item2) {
            if ((item1 != null) && (item2 != null)) {
                if (!item1.isDirectory() && !item2.isDirectory()) {
                    // normal comparison
                } else if (item1.isDirectory() && item2.isDirectory()) {
                    return 0;
                } else {
                    if (item2.isDirectory()) {
                        return -1;
                    } else if (item1.isDirectory()) {
                        return 1;
                    }
                }
                // The long difference is reduced to -1, 0 or 1 rather than cast to int. A cast
                // could flip the sign: a difference of 3221225472 bytes (3 GiB) would wrap to
                // -1073741824.
                long filesizeDiff = item1.getFilesize() - item2.getFilesize();
                if (filesizeDiff < 0) {
                    return -1;
                } else if (filesizeDiff > 0) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    };

    /**
     * Same folder-versus-file rule as the ascending comparator, so files still come first; only
     * the file size order is reversed, by subtracting item1 from item2.
     */
    private static final Comparator sizeDescComparator = new Comparator() {

        public int compare(Object o1, Object o2) {
            return this.compareRows((ResourceRow) o1, (ResourceRow) o2);
        }

        public int compareRows(ResourceRow item1, ResourceRow item2) {
            if ((item1 != null) && (item2 != null)) {
                if (!item1.isDirectory() && !item2.isDirectory()) {
                    // normal comparison
                } else if (item1.isDirectory() && item2.isDirectory()) {
                    return 0;
                } else {
                    if (item2.isDirectory()) {
                        return -1;
                    } else if (item1.isDirectory()) {
                        return 1;
                    }
                }
                long filesizeDiff = item2.getFilesize() - item1.getFilesize();
                if (filesizeDiff < 0) {
                    return -1;
                } else if (filesizeDiff > 0) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    };

    /**
     * Unlike the size and type comparators, two folders are not equal here: they are ordered by
     * getFilemod as well, except that a pair that are both headers compares equal. A file still
     * precedes a folder, and two files are ordered by getFilemod, smallest value first.
     */
    private static final Comparator dateAscComparator = new Comparator() {

        public int compare(Object o1, Object o2) {
            return this.compareRows((ResourceRow) o1, (ResourceRow) o2);
        }

        public int compareRows(ResourceRow item1, ResourceRow item2) {
            if ((item1 != null) && (item2 != null)) {
                if (item1.isDirectory() || item2.isDirectory()) {
                    if (item1.isDirectory() && item2.isDirectory()) {
                        if (item1.isHeader() && item2.isHeader()) return 0;
                        long dateDiff = item1.getFilemod() - item2.getFilemod();
                        if (dateDiff < 0) {
                            return -1;
                        } else if (dateDiff > 0) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else {
                        if (item2.isDirectory()) {
                            return -1;
                        } else if (item1.isDirectory()) {
                            return 1;
                        }
                    }
                }
                long dateDiff = item1.getFilemod() - item2.getFilemod();
                if (dateDiff < 0) {
                    return -1;
                } else if (dateDiff > 0) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    };

    /**
     * Mirror of the ascending date order with getFilemod subtracted the other way, so larger
     * values come first in both the folder and the file group; the file-before-folder rule is
     * unchanged.
     */
    private static final Comparator dateDescComparator = new Comparator() {

        public int compare(Object o1, Object o2) {
            return this.compareRows((ResourceRow) o1, (ResourceRow) o2);
        }

        public int compareRows(ResourceRow item1, ResourceRow item2) {
            if ((item1 != null) && (item2 != null)) {
                if (item1.isDirectory() || item2.isDirectory()) {
                    if (item1.isDirectory() && item2.isDirectory()) {
                        if (item1.isHeader() && item2.isHeader()) return 0;
                        long dateDiff = item2.getFilemod() - item1.getFilemod();
                        if (dateDiff < 0) {
                            return -1;
                        } else if (dateDiff > 0) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else {
                        if (item2.isDirectory()) {
                            return -1;
                        } else if (item1.isDirectory()) {
                            return 1;
                        }
                    }
                }
                long dateDiff = item2.getFilemod() - item1.getFilemod();
                if (dateDiff < 0) {
                    return -1;
                } else if (dateDiff > 0) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    };

    /**
     * Folders compare equal to each other and follow files. Files are ordered by String.compareTo
     * on getExtension, which is case-sensitive and goes by char code, so "PDF" sorts before "doc".
     */
    private static final Comparator typeAscComparator = new Comparator() {

        public int compare(Object o1, Object o2) {
            return this.compareRows((ResourceRow) o1, (ResourceRow) o2);
        }

        public int compareRows(ResourceRow item1, ResourceRow item2) {
            if ((item1 != null) && (item2 != null)) {
                if (item1.isDirectory() || item2.isDirectory()) {
                    if (item1.isDirectory() && item2.isDirectory()) {
                        return 0;
                    } else {
                        if (item2.isDirectory()) {
                            return -1;
                        } else if (item1.isDirectory()) {
                            return 1;
                        }
                    }
                }
                return item1.getExtension().compareTo(item2.getExtension());
            } else {
                return 0;
            }
        }
    };

    /**
     * Same as typeAscComparator with the extensions swapped, so files run from the highest
     * extension string to the lowest.
     */
    private static final Comparator typeDescComparator = new Comparator() {

        public int compare(Object o1, Object o2) {
            return this.compareRows((ResourceRow) o1, (ResourceRow) o2);
        }

        public int compareRows(ResourceRow item1, ResourceRow item2) {
            if ((item1 != null) && (item2 != null)) {
                if (item1.isDirectory() || item2.isDirectory()) {
                    if (item1.isDirectory() && item2.isDirectory()) {
                        return 0;
                    } else {
                        if (item2.isDirectory()) {
                            return -1;
                        } else if (item1.isDirectory()) {
                            return 1;
                        }
                    }
                }
                return item2.getExtension().compareTo(item1.getExtension());
            } else {
                return 0;
            }
        }
    };

    /**
     * Upper bound on the number of rows handed to the image viewer and the media player;
     * windowAround cuts longer lists down to this many rows around the tapped row.
     */
    public static final int maxListingSize = 300;
    /**
     * 150: the number of rows windowAround keeps on each side of the tapped row when it has to cut
     * a list.
     */
    public static final int halfListingSize = (maxListingSize / 2);
    /**
     * Virtual root rows, built once in the static initializer; they stay null if the application
     * context was not yet set when this class loaded.
     */
    static ResourceRow homeRow, cryptoRow, sharedRow, recentRow, trashRow, favouritesRow;
    /**
     * Staged ResourceOps for copy/move. They are cleared on a root change, by the cancel button and
     * after every paste.
     */
    public ArrayList pendingOps = new ArrayList();
    /**
     * Id of the offline root. fetchListing serves it from saved local listings instead of the
     * server, and navigateToDepth ignores a path that holds only this root.
     */
    static int offlineRootId = -5;
    static ResourceRow offlineRow;
    /**
     * Fixed negative ids for the virtual root sections. navigateUp treats any id <= 0 as a root
     * with no parent, and root checks throughout compare getCurrentRootId against these values.
     */
    private final static long homeId = -10, cryptoId = -60, sharedId = -30,
            recentId = -50, trashId = -40, favouritesId = -20;
    /**
     * One reference shared by every instance and replaced by setBrowser, including from the
     * constructor; getBrowser and getBrowserState both read it.
     */
    private static ActivityBrowser browser;
    /**
     * Per-instance containers, but the code reads them through getBrowserState, which returns the
     * browser's controller. An instance other than the controller therefore works on the
     * controller's copies.
     */
    HashMap listingCache;
    Stack pathStack;
    ArrayList currentRows;
    /**
     * Loaded in the static initializer; each use checks for null and keeps the default face when
     * the font was not loaded.
     */
    private static Typeface headerTypeface;
    static Typeface boldTypeface;
    /**
     * Guards pendingOps between the main thread (staging, paste, cancel) and the background task
     * in executePaste.
     */
    private final Object opsLock = new Object();
    /**
     * Static so saved scroll positions outlive a mapper instance. Keys have the same "crypto
     * flag:folder id" form as the listing cache, e.g. "0:1234" for plain folder 1234 and "1:1234"
     * for the crypto one.
     */
    static HashMap scrollPositions;

    static {
        // Nothing here runs without the application context, so rows and typefaces stay null if
        // this class loads before the application sets it.
        if (TheApplication.appContext != null) {
            headerTypeface = ResourcesCompat.getFont(TheApplication.appContext,
                    R.font.roboto_medium);
            boldTypeface = ResourcesCompat.getFont(TheApplication.appContext,
                    R.font.roboto_bold);
            homeRow = new ResourceRow(homeId,
                    TheApplication.appContext.getString(R.string.home), true);
            // A root row's root id is its own id, which matches the rereadDir check of getRootId
            // against the current root.
            homeRow.setRootId((int) homeId);
            cryptoRow = new ResourceRow(cryptoId,
                    TheApplication.appContext.getString(R.string.crypto), true);
            cryptoRow.setRootId((int) cryptoId);
            cryptoRow.setCrypto(true);
            sharedRow = new ResourceRow(sharedId,
                    TheApplication.appContext.getString(R.string.shared), true);
            sharedRow.setRootId((int) sharedId);
            recentRow = new ResourceRow(recentId,
                    TheApplication.appContext.getString(R.string.recentn), true);
            recentRow.setRootId((int) recentId);
            trashRow = new ResourceRow(trashId,
                    TheApplication.appContext.getString(R.string.trash), true);
            trashRow.setRootId((int) trashId);
            favouritesRow = new ResourceRow(favouritesId,
                    TheApplication.appContext.getString(R.string.favourites), true);
            favouritesRow.setRootId((int) favouritesId);
            offlineRow = new ResourceRow(offlineRootId,
                    TheApplication.appContext.getString(R.string.offline), true);
            offlineRow.setRootId(offlineRootId);
        }
        // Created outside the context check, so getScrollPositions never returns null.
        scrollPositions = new HashMap<String, Integer>();
    }

    /**
     * Reads the API client of the browser's controller, not this instance's field; openMedia is
     * one method that uses the field directly.
     */
    final APIRequest getApiRequest() {
        return this.getBrowserState().apiRequest;
    }

    /**
     * Created in the constructor and replaced by switchUser when a different user is set.
     */
    public APIRequest apiRequest;

    /**
     * Calls setBrowser, so constructing a mapper also changes what getBrowser returns for every
     * other instance.
     */
    ResourceMapper(ActivityBrowser browser, UserInfo user) {
        apiRequest = new APIRequest(user);
        apiRequest.setActivity(browser);
        setBrowser(browser);
        listingCache = new HashMap<String, ArrayList>();
        pathStack = new Stack<ResourceRow>();
        currentRows = new ArrayList<ResourceRow>();
    }

    /**
     * Finds the row by file id and returns at most maxListingSize rows around it, with up to 150
     * before it. With 1000 rows and a tap at index 600, end becomes 750 and st 450, so indices 450
     * to 749 (300 rows) are kept. A tap at 990 gives end 1000 and st 700. A tap below 150 keeps
     * indices 0 to 299.
     */
    private static ArrayList windowAround(ResourceRow row, ArrayList list) {
        ArrayList ret = new ArrayList();
        if (!list.isEmpty()) {
            int clickIndex = -1;
            int i = 0;
            for (Object obj : list) {
                ResourceRow item = (ResourceRow) obj;
                if (item.getFileID() == row.getFileID()) {
                    clickIndex = i;
                    break;
                }
                i++;
            }
            // A row that is not in the list gets no window: a short list is returned whole, and an
            // oversized one as an empty list.
            if (clickIndex < 0) {
                if (list.size() > maxListingSize) {
                    AppUtils.writeLog("item list oversized: " + list.size());
                    return new ArrayList();
                } else {
                    return list;
                }
            }
            final int halfThreshold = halfListingSize;
            final int mx = list.size();
            int st = 0, end = maxListingSize;
            if (mx <= maxListingSize) {
                ret.addAll(list);
            } else {
                // Near the start the default window of indices 0 to 299 already holds the tap,
                // with up to 149 rows before it.
                if (clickIndex < halfThreshold) {
                    // step = half
                } else {
                    end = (clickIndex + halfThreshold);
                    if (end > mx) end = mx;
                    // Deriving st back from end keeps the window at its full 300 rows when the tap
                    // is near the end of the list.
                    st = (end - maxListingSize);
                    if (st < 0) st = 0;
                }
                // Walks backwards inserting at the front, so the rows before the tap stay in list
                // order, then appends the rows after the tap up to end, exclusive.
                int j = clickIndex;
                while (j >= st) {
                    ret.add(0, (ResourceRow) list.get(j));
                    j--;
                }
                j = clickIndex + 1;
                while (j < end) {
                    ret.add((ResourceRow) list.get(j));
                    j++;
                }
            }
            // Final guard: the windowing path never returns more than 300 rows.
            if (ret.size() > maxListingSize) {
                AppUtils.writeLog("item list oversized (2): " + ret.size());
                ret = new ArrayList();
            }
            return ret;
        } else {
            return list;
        }
    }

    /**
     * Returns null when the row has no locally cached file; otherwise AppUtils turns the cached
     * file into a Uri using the application context.
     */
    private static Uri getFileUri(ResourceRow row) {
        Context context = getBrowser();
        File file = AppUtils.getCachedFile(context, row);
        if (file == null) {
            return null;
        }
        return AppUtils.getFileUri(file, context.getApplicationContext());
    }

    /**
     * A null or empty filename gives null instead of a row; fetchListing, listOfflineRows and
     * search skip such results.
     */
    static ResourceRow toResourceRow(FileInfo frow) {
        String filename = frow.getFilename();
        if (filename != null && !filename.isEmpty()) {
            return new ResourceRow(frow);
        } else {
            return null;
        }
    }

    /**
     * Dismisses the paste bar kept in ActivityBrowser.snackbar before forgetting the staged ops,
     * so no bar stays on screen for ops that are gone.
     */
    private void clearPendingOps() {
        Snackbar snackbar = ActivityBrowser.snackbar;
        if (snackbar != null) {
            snackbar.dismiss();
        }
        pendingOps.clear();
    }

    /**
     * A missing user or missing stats counts as low, since missing stats give a quota of 0. The
     * quota is divided by 1048576 to get MB, and anything at or below 18 × 1024 = 18432 MB is low,
     * as is the "free" level. Example: a 20 GiB quota is 20480 MB, which is not low unless the
     * level is free.
     */
    static boolean isQuotaLow(UserInfo user) {
        if (user == null) return true;
        String state = user.getLevel_type();
        StatsInfo stats = APIRequest.stats;
        // disk quota in MB
        long st = stats == null ? 0 :
                (stats.getDisk_quota() / 1048576L);
        return state.equals("free") || st <= 18L * 1024;
    }

    /**
     * Tells the browser a row appeared at the row's current index; a row no longer in the list
     * triggers nothing. insertRow calls it once for each row it adds, headers included.
     */
    private void notifyRowChanged(ResourceRow row) {
        int pos = getRows().indexOf(row);
        if (pos < 0) return;
        getBrowser().notifyItemInsertedAt(pos);
    }

    /**
     * Builds the viewer's list from the image rows of the current listing only, trimmed by
     * windowAround to the tapped image's neighbourhood. The crypto flag is true when either the
     * row or the current root is crypto, and the shared root also asks for preview mode.
     */
    private void openImage(ResourceRow image) {
        boolean crypto = image.isCrypto();
        crypto = crypto || (getCurrentRootId() == cryptoId);
        ArrayList list = new ArrayList();
        final ArrayList tempList = getRows();
        if (tempList == null) return;
        for (Object obj : tempList) {
            ResourceRow item = (ResourceRow) obj;
            if (AppUtils.isImageRow(item)) {
                list.add(item);
            }
        }
        list = windowAround(image, list);
        Intent intent = new Intent(getBrowser(), ActivityImagePreview.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.garsanex.app.userinfo", getApiRequest().getUser());
        intent.putExtra("com.garsanex.app.imageResource", image);
        intent.putExtra("com.garsanex.app.isCrypto", crypto);
        if (getCurrentRootId() == sharedId) {
            intent.putExtra("com.garsanex.app.showPreview", true);
        }
        // windowAround already keeps the list within the bound, so this branch only logs, and the
        // viewer would start without a list.
        if (list.size() <= maxListingSize) {
            intent.putParcelableArrayListExtra("com.garsanex.app.imagelist", list);
        } else {
            AppUtils.writeLog("openImage: image list too large!!!");
        }
        getBrowser().startActivity(intent);
    }

    /**
     * Called on the main thread from the paste button. Holding opsLock while setting the
     * destination stops executePaste's background task, which takes the same lock, from reading
     * half-updated ops.
     */
    private void pasteOps(long destdir) {
        synchronized (opsLock) {
            if (!pendingOps.isEmpty()) {
                for (Object obj : pendingOps) {
                    ResourceOps ops = (ResourceOps) obj;
                    ResourceRow res = ops.getResource();
                    if (res == null) continue;
                    ops.setDestdir(destdir);
                }
                // executePaste nulls each op's resource once it has been sent, so a lone op
                // without one has nothing left to move and is not pasted.
                if (pendingOps.size() == 1) {
                    ResourceOps ops = (ResourceOps) pendingOps.get(0);
                    if (ops.getResource() == null) {
                        AppUtils.writeLog("pasteRess: no res!!");
                        return;
                    }
                }
                executePaste();
            }
        }
    }

    /**
     * Case-insensitive match against the folder rows of the current listing only, so a file with
     * the same name does not count.
     */
    private boolean containsFolderNamed(String folderName) {
        for (Object obj : getRows()) {
            ResourceRow item = (ResourceRow) obj;
            String filename = item.getFilename();
            if (item.isDirectory() &&
                    filename != null &&
                    filename.compareToIgnoreCase(folderName) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the visible rows from a listing. partitionRows drops any headers in the input, and
     * fresh Folders and Files headers are added only for non-empty groups. Rows without a
     * filename, and a folder whose id equals the current folder, are skipped. Since folders always
     * come first, any sort order of the input survives only inside each group.
     */
    private void populateListing(List returnedList,
                                 boolean fromServer) {
        ArrayList<ResourceRow> folders, files;
        Pair<ArrayList<ResourceRow>, ArrayList<ResourceRow>> pair;
        // de-select everything first
        for (Object o : this.getRows()) {
            ResourceRow r = (ResourceRow) o;
            r.setSelected(false);
        }
        getRows().clear();
        long currentParentId = this.getCurrentFolder().getFileID(), id;
        pair = partitionRows(returnedList);
        folders = pair.first;
        files = pair.second;
        if (!folders.isEmpty()) {
            ResourceRow foldersHeader = createFoldersHeader();
            folders.add(0, foldersHeader); // add at position zero
        }
        if (!files.isEmpty()) {
            ResourceRow filesHeader = createFilesHeader();
            files.add(0, filesHeader);
        }

        // add folders first, then files
        for (Object row : folders) {
            if (row == null) continue;
            ResourceRow r = (ResourceRow) row;
            String filename = r.getFilename();
            if (filename == null || filename.isEmpty()) continue;
            id = r.getFileID();
            // Keeps the folder being shown from appearing as an entry in its own listing.
            if (r.isDirectory() && id == currentParentId) continue;
            this.getRows().add(r);
        }
        for (Object row : files) {
            if (row == null) continue;
            ResourceRow r = (ResourceRow) row;
            String filename = r.getFilename();
            if (filename == null || filename.isEmpty()) continue;
            this.getRows().add(r);
        }
        if (getBrowser() != null) {
            RecyclerViewEmptySupport recyclerView = getBrowser()
                    .findViewById(R.id.list_view);
            recyclerView.setVisibility(View.VISIBLE);
            boolean iconsEnabled = AppUtils.isIconViewEnabled();
            // The layout animation runs only for fresh server data in list mode, so cache hits and
            // re-sorts redraw without it.
            if (fromServer && !iconsEnabled) {
                recyclerView.scheduleLayoutAnimation();
            }
            HashMap positions = getScrollPositions();
            String sckey;
            sckey = this.getCurrentFolder()
                            .isCrypto() ? "1" : "0";
            sckey += ":" + this.getCurrentFolder()
                    .getFileID();
            // A saved position of 0, or none, scrolls to the top and records 0, so the key exists
            // after the first visit.
            Integer lastpos = (Integer) positions.get(sckey);
            // restore the last known scroll position, else start at the top
            if (lastpos != null && lastpos != 0) {
                this.scrollToPosition(lastpos);
            } else {
                this.scrollToPosition(0);
                positions.put(sckey, 0);
            }
            // Toolbar, drawer and title are refreshed before the recycler is told that its data
            // changed.
            getBrowser().setupToolbarAndDrawer();
            updateToolbarTitle();
            getBrowser().refreshRecycler();
        } else {
            AppUtils.writeLog("can't refresh (17)");
        }
    }

    /**
     * Groups and filters like populateListing, but it restores no saved scroll position, leaves
     * the toolbar and title alone, animates in list mode whatever the source, and jumps to the top
     * when the list is scrolled. The path stack is untouched, so the path bar still shows the
     * folder where the search started.
     */
    private void populateSearchResults(List returnedList) {
        ArrayList<ResourceRow> folders, files;
        Pair<ArrayList<ResourceRow>, ArrayList<ResourceRow>> pair;
        // de-select everything first
        for (Object o : this.getRows()) {
            ResourceRow r = (ResourceRow) o;
            r.setSelected(false);
        }
        long currentParentId = this.getCurrentFolder().getFileID(), id;
        getRows().clear();
        pair = partitionRows(returnedList);
        folders = pair.first;
        files = pair.second;
        if (!folders.isEmpty()) {
            ResourceRow foldersHeader = createFoldersHeader();
            folders.add(0, foldersHeader); // add at position zero
        }
        if (!files.isEmpty()) {
            ResourceRow filesHeader = createFilesHeader();
            files.add(0, filesHeader);
        }

        // add folders first, then files
        for (Object row : folders) {
            if (row == null) continue;
            ResourceRow r = (ResourceRow) row;
            String filename = r.getFilename();
            if (filename == null || filename.isEmpty()) continue;
            id = r.getFileID();
            if (r.isDirectory() && id == currentParentId) continue;
            this.getRows().add(r);
        }
        for (Object row : files) {
            if (row == null) continue;
            ResourceRow r = (ResourceRow) row;
            String filename = r.getFilename();
            if (filename == null || filename.isEmpty()) continue;
            this.getRows().add(r);
        }
        if (getBrowser() != null) {
            RecyclerViewEmptySupport recyclerView = getBrowser()
                    .findViewById(R.id.list_view);
            recyclerView.setVisibility(View.VISIBLE);
            boolean iconsEnabled = AppUtils.isIconViewEnabled();
            if (!iconsEnabled) recyclerView.scheduleLayoutAnimation();
            RecyclerView.LayoutManager alm = recyclerView.getLayoutManager();
            // force to top when new search done
            if (iconsEnabled && alm instanceof GridLayoutManager) {
                GridLayoutManager lm = (GridLayoutManager) alm;
                int fvpos = lm.findFirstVisibleItemPosition();
                // Scrolls only when the first visible row is past index 0;
                // findFirstVisibleItemPosition returns -1 for an empty layout, which is also
                // skipped.
                if (fvpos > 0) lm.scrollToPositionWithOffset(0, 0);
            } else if (!iconsEnabled && alm instanceof LinearLayoutManager) {
                LinearLayoutManager lm = (LinearLayoutManager) alm;
                int fvpos = lm.findFirstVisibleItemPosition();
                if (fvpos > 0) lm.scrollToPositionWithOffset(0, 0);
            }
            AppUtils.writeLog("populateSearchtable: data changed: tabledata.size=" + this.getRows().size());
            getBrowser().refreshRecycler();
        }
    }

    /**
     * Returns a new stack holding the current path plus row; the live path stack changes only when
     * changeDir gets a listing.
     */
    private Stack pushPath(ResourceRow row) {
        Stack ret = new Stack<ResourceRow>();
        ret.addAll(this.getPathStack());
        ret.push(row);
        return ret;
    }

    // natural order compare: digit runs are compared by their numeric value
    private static int compareNatural(String lhs, String rhs, boolean caseSensitive,
                                      Collator collator) {
        // Walks both strings in step and compares digit runs by value: leading zeros are skipped,
        // the first differing digit decides between runs of equal length, and a longer run is
        // larger. For "file2" against "file10", '2' minus '1' gives 1, but the left run ends while
        // the right still has '0', so -1 is returned. Zero counts break a full tie: "a01" against
        // "a1" gives 1.
        int lhsLength = lhs.length();
        int rhsLength = rhs.length();
        int lhsIndex = 0;
        int rhsIndex = 0;
        // The loop ends only when both strings are used up together, and equal strings reach the
        // final return 0; one side running out first means that side sorts first.
        while ((lhsIndex != lhsLength) || (rhsIndex != rhsLength)) {
            if (lhsIndex == lhsLength) {
                return -1;
            }
            if (rhsIndex == rhsLength) {
                return 1;
            }
            char lhsCharacter = lhs.charAt(lhsIndex);
            char rhsCharacter = rhs.charAt(rhsIndex);
            boolean lhsDigit = Character.isDigit(lhsCharacter);
            boolean rhsDigit = Character.isDigit(rhsCharacter);
            if (lhsDigit && rhsDigit) {
                // Leading zeros are counted and skipped so "007" and "7" compare by value; the
                // counts matter only when everything else ties.
                int lhsIgnoreZeroes = 0;
                while (lhsCharacter == '0') {
                    lhsIgnoreZeroes++;
                    lhsIndex++;
                    if (lhsIndex == lhsLength) {
                        break;
                    }
                    lhsCharacter = lhs.charAt(lhsIndex);
                }
                int rhsIgnoreZeroes = 0;
                while (rhsCharacter == '0') {
                    rhsIgnoreZeroes++;
                    rhsIndex++;
                    if (rhsIndex == rhsLength) {
                        break;
                    }
                    rhsCharacter = rhs.charAt(rhsIndex);
                }
                lhsDigit = (lhsIndex != lhsLength) && Character.isDigit(lhsCharacter);
                rhsDigit = (rhsIndex != rhsLength) && Character.isDigit(rhsCharacter);
                // Both runs held only zeros, so comparison moves on; "0" against "00" ends here
                // with both strings used up and returns 0.
                if (!lhsDigit && !rhsDigit) {
                    continue;
                }
                // A zero-only run on one side against a non-zero number on the other is the
                // smaller value, so it sorts first.
                if (!lhsDigit) {
                    return -1;
                }
                if (!rhsDigit) {
                    return 1;
                }
                // result keeps the first differing digit; the later digits only matter for finding
                // out which run is longer.
                int result = 0;
                while (true) {
                    if (result == 0) {
                        result = lhsCharacter - rhsCharacter;
                    }
                    lhsIndex++;
                    rhsIndex++;
                    if ((lhsIndex == lhsLength) && (rhsIndex == rhsLength)) {
                        if (result == 0) {
                            return lhsIgnoreZeroes - rhsIgnoreZeroes;
                        } else {
                            return result;
                        }
                    }
                    // The left run ended first, so it is shorter. It is smaller if the digits so
                    // far were equal or the right run continues with digits; if both runs ended
                    // together, the first differing digit decides.
                    if (lhsIndex == lhsLength) {
                        if (result == 0) {
                            return -1;
                        }
                        if (Character.isDigit(rhs.charAt(rhsIndex))) {
                            return -1;
                        } else {
                            return result;
                        }
                    }
                    if (rhsIndex == rhsLength) {
                        if (result == 0) {
                            return 1;
                        }
                        if (Character.isDigit(lhs.charAt(lhsIndex))) {
                            return 1;
                        } else {
                            return result;
                        }
                    }
                    lhsCharacter = lhs.charAt(lhsIndex);
                    rhsCharacter = rhs.charAt(rhsIndex);
                    lhsDigit = Character.isDigit(lhsCharacter);
                    rhsDigit = Character.isDigit(rhsCharacter);
                    // Both runs ended at the same length: the first differing digit decides below,
                    // and equal runs go on to compare the rest of the strings.
                    if (!lhsDigit && !rhsDigit) {
                        break;
                    }
                    if (!lhsDigit) {
                        return -1;
                    }
                    if (!rhsDigit) {
                        return 1;
                    }
                }
                if (result == 0) {
                    continue;
                }
                return result;
            }
            // A non-digit position. With a collator, the text up to the next digit on each side is
            // compared as a whole; the name comparators pass null, so the character loop below is
            // what they use.
            int st1 = lhsIndex, st2 = rhsIndex;
            if (collator != null) {
                while (true) {
                    lhsIndex++;
                    if (lhsIndex < lhsLength) {
                        if (Character.isDigit(lhs.charAt(lhsIndex))) break;
                    } else break;
                }
                while (true) {
                    rhsIndex++;
                    if (rhsIndex < rhsLength) {
                        if (Character.isDigit(rhs.charAt(rhsIndex))) break;
                    } else break;
                }
                int d = collator.compare(lhs.substring(st1, lhsIndex), rhs.substring(st2, rhsIndex));
                if (d != 0) return d;
                continue;
            }
            // Compares character by character until either side reaches a digit. Without case
            // sensitivity, characters are folded to upper and then lower case, so 'A' and 'a'
            // match.
            do {
                if (lhsCharacter != rhsCharacter) {
                    if (caseSensitive) {
                        return lhsCharacter - rhsCharacter;
                    }
                    char lhsUpper = Character.toUpperCase(lhsCharacter);
                    char rhsUpper = Character.toUpperCase(rhsCharacter);
                    if (lhsUpper != rhsUpper) {
                        char lhsLower = Character.toLowerCase(lhsUpper);
                        char rhsLower = Character.toLowerCase(rhsUpper);
                        if (lhsLower != rhsLower) {
                            return lhsLower - rhsLower;
                        }
                    }
                }
                lhsIndex++;
                rhsIndex++;
                // Running out inside a text stretch decides at once: both ended means equal,
                // otherwise the shorter string sorts first.
                if ((lhsIndex == lhsLength) && (rhsIndex == rhsLength)) {
                    return 0;
                } else if (lhsIndex == lhsLength) {
                    return -1;
                } else if (rhsIndex == rhsLength) {
                    return 1;
                }
                lhsCharacter = lhs.charAt(lhsIndex);
                rhsCharacter = rhs.charAt(rhsIndex);
                lhsDigit = Character.isDigit(lhsCharacter);
                rhsDigit = Character.isDigit(rhsCharacter);
            } while (!lhsDigit && !rhsDigit);
        }
        return 0;
    }

    /**
     * Copy of the path without its last element. A one-element path would give an empty stack, and
     * navigateUp returns before calling this at a root.
     */
    private Stack parentStack() {
        Stack ret = new Stack<ResourceRow>();
        ret.addAll(this.getPathStack()
                .subList(0, this.getPathStack()
                        .size() - 1));
        return ret;
    }

    /**
     * Permanently erases the rows on the server in a single call, using the crypto flag of the
     * first row for all of them. On success each row's cached local file is deleted; in either
     * case the current folder is re-read silently.
     */
    void purgeResources(final ArrayList list) {
        if (list.isEmpty()) return;
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ResourceRow r = (ResourceRow) list.get(0);
            boolean isCrypto = r.isCrypto();
            boolean success = getApiRequest().eraseItems(list, isCrypto);
            handler.post(() -> {
                if (success) {
                    AppUtils.showSnackbar(this.getBrowser(), R.string.res_deleted);
                    for (Object obj : list) {
                        ResourceRow row = (ResourceRow) obj;
                        AppUtils.deleteCachedFile(this.getBrowser(), row);
                    }
                } else {
                    AppUtils.showSnackbar(this.getBrowser(), R.string.err_unexpected);
                }
               this.rereadDir(this.getCurrentFolder(), true);
            });
        });
    }

    /**
     * Adds a new row at the position from findInsertIndex. If the row starts its group, a header
     * is added too: for a first folder the header goes to index 0; for a first file it goes in at
     * the insert index, pushing the new row one place down. The visible list, headers included, is
     * then copied into the cache, and partitionRows drops those headers when the entry is shown
     * again.
     */
    private void insertRow(ResourceRow newRow, long folderid) {
        int insertIndex = findInsertIndex(newRow, this.getRows());
        ResourceRow folderHeader, fileHeader;
        insertIndex = (insertIndex < 0) ? 0 : insertIndex;
        Pair<ArrayList<ResourceRow>, ArrayList<ResourceRow>> resources =
                partitionRows(getRows());
        ArrayList folders = resources.first, files = resources.second;
        boolean foldersEmpty = folders.isEmpty();
        boolean filesEmpty = files.isEmpty();
        if (newRow.isDirectory() && foldersEmpty) {
            folderHeader = createFoldersHeader();
            this.getRows().add(insertIndex, newRow);
            this.getRows().add(0, folderHeader);
            notifyRowChanged(folderHeader);
            notifyRowChanged(newRow);
        } else if (!newRow.isDirectory() && filesEmpty) {
            fileHeader = createFilesHeader();
            this.getRows().add(insertIndex, newRow);
            this.getRows().add(insertIndex, fileHeader);
            notifyRowChanged(fileHeader);
            notifyRowChanged(newRow);
        } else {
            this.getRows().add(insertIndex, newRow);
            notifyRowChanged(newRow);
        }
        String sckey = newRow.isCrypto() ? "1" : "0";
        sckey += ":" + folderid;
        ArrayList cached = new ArrayList(getRows());
        this.getListingCache().put(sckey, cached);
    }

    /**
     * Applies the bold typeface as a span over the whole title when that font is loaded; a missing
     * toolbar or a null title leaves the toolbar unchanged.
     */
    private void setToolbarTitle(String newTitle) {
        Toolbar toolbar = getBrowser().findViewById(R.id.toolbar);
        if (toolbar == null || newTitle == null) return;
        if (boldTypeface != null) {
            SpannableString title = new SpannableString(newTitle);
            title.setSpan(new CustomTypefaceSpan(boldTypeface), 0,
                    title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            toolbar.setTitle(title);
        } else {
            toolbar.setTitle(newTitle);
        }
    }

    /**
     * Opens the locally cached copy in ActivityPdfView; nothing happens without a cached file or a
     * Uri for it. The MIME type comes from the extension through MimeTypeMap, with
     * application/octet-stream as fallback, and the row's filename is passed along.
     */
    private void openPdf(ResourceRow row) {
        Context context = getBrowser();
        File file = AppUtils.getCachedFile(context, row);
        if (file != null) {
            Uri fileUri = getFileUri(row);
            if (fileUri != null) {
                Intent openFileIntent = new Intent(context, ActivityPdfView.class);
                String mimeType;
                String extension = row.getExtension();
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                mimeType = extension.isEmpty() ? null :
                        mimeTypeMap.getMimeTypeFromExtension(extension);
                if (extension.isEmpty() || mimeType == null) {
                    mimeType = "application/octet-stream";
                }
                openFileIntent.setDataAndType(fileUri, mimeType);
                openFileIntent.setAction(Intent.ACTION_VIEW);
                openFileIntent.putExtra("com.garsanex.app.offlineFilename", row.getFilename());
                context.startActivity(openFileIntent);
            }
        }
    }

    private void openWith(ResourceRow row, String mediaUrl) {
        ActivityBrowser activity = getBrowser();
        Uri fileUri;
        if (mediaUrl == null) {
            File file = AppUtils.getCachedFile(activity, row);
            if (file != null) {
                fileUri = getFileUri(row);
            } else {
                AppUtils.showToast(activity, R.string.cannot_find_file);
                return;
            }
        } else {
            fileUri = Uri.parse(mediaUrl);
        }
        if (fileUri == null) {
            AppUtils.writeLog("open with: no fileURI!!");
            AppUtils.showToast(activity, R.string.cannot_find_file);
            return;
        }
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        String mimeType;
        String extension = row.getExtension();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        List<ResolveInfo> resInfoList = null;
        mimeType = extension.isEmpty() ? null :
                mimeTypeMap.getMimeTypeFromExtension(extension);
        if (extension.isEmpty() || mimeType == null) {
            if (row.isVideo()) {
                mimeType = "video/*";
            } else if (row.isAudio()) {
                mimeType = "audio/*";
            } else {
                mimeType = "application/octet-stream";
            }
        }
        AppUtils.writeLog("opening mime type " + mimeType + "...");
        openFileIntent.setDataAndType(fileUri, mimeType);
        // add permission for the selected app to access this file
        try {
            // Each matching app gets read access to the local content Uri; a remote URL needs no
            // grant. An exception from the query leaves resInfoList null, which leads to the
            // no-handler dialog.
            resInfoList = activity.getPackageManager()
                    .queryIntentActivities(openFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // only a local file needs the read permission
            if (mediaUrl == null) {
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, fileUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resInfoList != null && !resInfoList.isEmpty()) {
            Intent chooserIntent =
                    Intent.createChooser(openFileIntent, activity.getString(R.string.choose_app));
            if (openFileIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(chooserIntent);
            }
        } else {
            AppUtils.showAlertDialog(activity.getString(R.string.no_file_handler), activity);
        }
    }

    /**
     * Asks the server for a preview URL on a background thread and opens it in the PDF viewer
     * through a copy of the row, so the listed row's download URL is left unchanged. A null result
     * or an empty URL does nothing.
     */
    private void previewDocument(ResourceRow row) {
        AppUtils.newCachedExecutor().execute(() -> {
            DownloadInfo info = this.getApiRequest().getFilePreview(row);
            if (info != null) {
                String downloadUrl = info.getPreview();
                if (downloadUrl != null && !downloadUrl.isEmpty()) {
                    ResourceRow clone = new ResourceRow(row);
                    clone.setDownloadUrl(downloadUrl);
                    this.openPdfViewer(clone);
                }
            }
        });
    }

    /**
     * Turns an indefinite Snackbar into the paste bar: its default text is hidden and a custom
     * layout with cancel and paste buttons is inserted at index 0. The bar is stored in
     * ActivityBrowser.snackbar so that clearPendingOps can dismiss it later.
     */
    private void showPasteBar(final Snackbar snackbar, Activity activity,
                             View.OnClickListener pasteListener) {
        ActivityBrowser.snackbar = snackbar;
        Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.primaryColor));
        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        final View customLayout = LayoutInflater.from(snackBarView.getContext())
                .inflate(R.layout.layout_snackbar, null);
        final Button cancelButton = customLayout.findViewById(R.id.undo);
        final Button pasteButton = customLayout.findViewById(R.id.undo_button);
        // The cancel button drops the staged ops under the lock before closing the bar.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (opsLock) {
                    pendingOps.clear();
                }
                snackbar.dismiss();
            }
        });
        pasteButton.setOnClickListener(pasteListener);
        snackBarView.addView(customLayout, 0);
        snackbar.show();
    }

    /**
     * Sends all staged ops as one move on a background thread. Under opsLock each op's resource is
     * collected and set to null, so an op cannot be sent twice. The destination and crypto flag of
     * the last usable op apply to the whole batch, and a returned id of 0 or more counts as
     * success.
     */
    private void executePaste() {
        if (pendingOps == null || pendingOps.isEmpty()) {
            return;
        }
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            boolean moved = false;
            synchronized (opsLock) {
                boolean isCrypto = false;
                long destdir = 0;
                List resources = new ArrayList();
                for (Object o : pendingOps) {
                    ResourceOps ops = (ResourceOps) o;
                    ResourceRow r = ops.getResource();
                    if (r == null) {
                        AppUtils.writeLog("move: res==null!!");
                        continue;
                    }
                    isCrypto = r.isCrypto();
                    destdir = ops.getDestdir();
                    AppUtils.writeLog("execute op: " + r + " to " + destdir);
                    resources.add(r);
                    ops.setResource(null);
                }
                long newFileId = getApiRequest().moveItems(resources, destdir, isCrypto);
                moved = newFileId >= 0;
            }
            boolean movedOk = moved;
            // Back on the main thread the current folder is re-read, and the cached listing of the
            // source folder, taken from the first op, is removed so that folder is fetched fresh
            // next time. The key's crypto flag comes from the current folder.
            handler.post(() -> {
                if (movedOk) {
                    AppUtils.showSnackbar(this.getBrowser(), R.string.res_moved);
                } else {
                    AppUtils.showSnackbar(this.getBrowser(), R.string.err_move);
                }
               this.rereadDir(this.getCurrentFolder(), true);
                synchronized (opsLock) {
                    if (!pendingOps.isEmpty()) {
                        String sckey = this.getCurrentFolder() != null &&
                                this.getCurrentFolder()
                                        .isCrypto() ? "1" : "0";
                        long origFolderId = ((ResourceOps) pendingOps.get(0))
                                .getSrcdir();
                        sckey += ":" + origFolderId;
                        // Cache entries for negative source ids, which are the virtual roots, are
                        // left in place.
                        if (origFolderId >= 0) {
                            this.getListingCache().remove(sckey);
                        }
                    }
                    pendingOps.clear();
                }
            });
        });
    }

    /**
     * Finds where newRow belongs by name, using the descending comparator only for the NAME_DESC
     * sort mode. It looks for two adjacent rows of newRow's kind that it falls strictly between
     * and returns the second index: folders "a" and "c" at 1 and 2 give 2 for "b". Header rows
     * report isDirectory false, so they count as non-folder rows.
     */
    private int findInsertIndex(ResourceRow newRow, ArrayList currentList) {
        int position = -1;
        SortMode mode = AppUtils.getSortOrder(getBrowserState().apiRequest.getUser());
        Comparator<ResourceRow> comparator;
        comparator = (mode == SortMode.NAME_DESC)
                ? nameDescComparator
                : nameAscComparator;
        String newRowKey = newRow.getFilename();
        if (currentList.isEmpty()) {
            return 0;
        }
        boolean isDir = newRow.isDirectory();
        // Only pairs where both rows match newRow's kind are tested, so the gap between the last
        // folder and the first file is never chosen here.
        for (int i = 0; i < currentList.size() - 1; i++) {
            ResourceRow item1 = (ResourceRow) currentList.get(i);
            ResourceRow item2 = (ResourceRow) currentList.get(i + 1);
            if ((isDir && item1.isDirectory() && item2.isDirectory()) ||
                    (!isDir && !item1.isDirectory() && !item2.isDirectory())) {
                if (newRowKey != null &&
                        comparator.compare(newRow, item1) > 0 &&
                        comparator.compare(newRow, item2) < 0) {
                    position = i + 1;
                    return position;
                }
            }
        }
        ResourceRow firstFileRow = null;
        ResourceRow lastFileRow = null;
        int i = 0;
        while (i < currentList.size()) {
            ResourceRow item1 = (ResourceRow) currentList.get(i);
            // && binds tighter than ||, so the null check applies only to folders: for a folder
            // this keeps the first folder row, while for a non-folder each non-folder row
            // overwrites it, leaving the last one.
            if (firstFileRow == null && isDir && item1.isDirectory() ||
                    !isDir && !item1.isDirectory()) {
                firstFileRow = item1;
            }
            if (isDir && item1.isDirectory() ||
                    !isDir && !item1.isDirectory()) {
                lastFileRow = item1;
            }
            i++;
        }
        // newRow sorts after the last row of its kind, so it goes right behind that row; otherwise
        // it takes the index held in firstFileRow, or 0 when there is none.
        if (lastFileRow != null) {
            if (newRowKey != null && comparator.compare(newRow, lastFileRow) > 0) {
                position = currentList.indexOf(lastFileRow) + 1;
                return position;
            }
        }
        position = firstFileRow == null ? 0 :
                currentList.indexOf(firstFileRow);
        return position;
    }

    /**
     * depth is the path-bar position; elements 0..depth are kept. Out-of-range positions and a
     * lone offline root are ignored.
     */
    private void navigateToDepth(int depth, Stack thisPathStack) {
        // Example: for the path Home > A > B, tapping A (depth 1) keeps Home and A. Tapping B
        // (depth 2) keeps the whole path and reloads the current folder, from the cache when
        // possible.
        if (depth + 1 > thisPathStack.size()) return;
        if (thisPathStack.size() == 1 &&
                ((ResourceRow) thisPathStack.peek()).getFileID() == offlineRootId) {
            return;
        }
        List subStack = thisPathStack.subList(0, depth + 1);
        Stack ret = new Stack<ResourceRow>();
        ret.addAll(subStack);
        this.closeFabMenu();
        this.changeDir(ret, false);
    }

    private HashMap getScrollPositions() {
        return scrollPositions;
    }

    /**
     * Splits a listing into folder and non-folder rows, drops every header and keeps the input
     * order inside each part; a null list gives two empty lists.
     */
    private Pair<ArrayList<ResourceRow>, ArrayList<ResourceRow>> partitionRows(List returnedList) {
        ArrayList<ResourceRow> folders = new ArrayList<ResourceRow>();
        ArrayList<ResourceRow> files = new ArrayList<ResourceRow>();
        // separate files and folders
        if (returnedList != null) {
            for (Object o : returnedList) {
                ResourceRow row = (ResourceRow) o;
                if (row.isDirectory() && !row.isHeader()) folders.add(row);
                else if (!row.isDirectory() && !row.isHeader()) files.add(row);
            }
        }
        return new Pair<>(folders, files);
    }

    /**
     * Static, so it returns the activity last passed to setBrowser, or null before any has been
     * set.
     */
    public static ActivityBrowser getBrowser() {
        return browser;
    }

    /**
     * Starts the player with the media rows of the current listing, trimmed by windowAround to at
     * most 300 entries around the tapped row; the shared root also sets the preview flag.
     */
    private void playMedia(ResourceRow row) {
        final ArrayList list = new ArrayList();
        final ArrayList tempList = getRows();
        if (tempList == null) return;
        for (Object o : tempList) {
            ResourceRow item = (ResourceRow) o;
            if (item.isMedia()) {
                list.add(item);
            }
        }
        ArrayList playlist = windowAround(row, list);
        Intent intent = new Intent(getBrowser(), ActivityVlcPlayer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.garsanex.app.userinfo",
                getApiRequest().getUser());
        intent.putExtra("com.garsanex.app.imageResource", row);
        if (getCurrentRootId() == sharedId) {
            intent.putExtra("com.garsanex.app.showPreview", true);
        }
        if (playlist.size() <= maxListingSize) {
            intent.putParcelableArrayListExtra("com.garsanex.app.mediaPlaylist", playlist);
        } else {
            AppUtils.writeLog("playlist too large!!!");
        }
        getBrowser().startActivity(intent);
    }

    /**
     * The context menu flag is set only inside the home, favourites and recent roots.
     */
    private void openPdfViewer(ResourceRow row) {
        // The context menu flag depends on the root of the current path, not the row's own folder,
        // and preview mode is always requested.
        long folderid = getCurrentRootId();
        Intent intent = new Intent(getBrowser(), ActivityPdfView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.garsanex.app.showPreview", true);
        intent.putExtra("com.garsanex.app.imageResource", row);
        intent.putExtra("com.garsanex.app.userinfo", getApiRequest().getUser());
        if (folderid == homeId || folderid == favouritesId ||
                folderid == recentId) {
            intent.putExtra("com.garsanex.app.showContextMenu", true);
        }
        getBrowser().startActivity(intent);
    }

    private HashMap getListingCache() {
        return this.getBrowserState().listingCache;
    }

    /**
     * Like openWith for a local file: nothing happens when the row has no cached copy or Uri, and
     * every matching app is granted read access before the chooser. Unknown types fall back to
     * application/octet-stream, with no video or audio cases.
     */
    private void openWithChooser(ResourceRow row) {
        ActivityBrowser activity = getBrowser();
        File newFile = AppUtils.getCachedFile(activity, row);
        if (newFile != null) {
            Uri contentUri = getFileUri(row);
            if (contentUri != null) {
                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                final String mimeType;
                String extension = row.getExtension();
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                List<ResolveInfo> resInfoList = null;
                mimeType = extension.isEmpty() ? null :
                        mimeTypeMap.getMimeTypeFromExtension(extension);
                fileIntent.setDataAndType(contentUri,
                        extension.isEmpty() || mimeType == null ? "application/octet-stream" : mimeType);
                try {
                    resInfoList =
                            activity.getPackageManager()
                                    .queryIntentActivities(fileIntent,
                                            PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, contentUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (resInfoList != null && !resInfoList.isEmpty()) {
                    Intent chooserIntent = Intent.createChooser(fileIntent, activity.getString(R.string.choose_app));
                    if (fileIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(chooserIntent);
                    }
                } else {
                    AppUtils.showAlertDialog(activity.getString(R.string.no_file_handler), activity);
                }
            }
        }
    }

    /**
     * Blocks, so callers run it off the main thread. The offline root is built from local files;
     * any other row is listed by the server, and entries without a filename are dropped. A null
     * return marks a failed call, which callers handle apart from an empty listing.
     */
    private ArrayList fetchListing(ResourceRow row) {
        if (row.getFileID() == offlineRootId) return listOfflineRows();
        ArrayList fileLst = getApiRequest().listFolder(row);
        if (fileLst == null) {
            // failed
            return null;
        } else {
            ArrayList returnedList = new ArrayList();
            for (Object obj : fileLst) {
                FileInfo frow = (FileInfo) obj;
                ResourceRow r = toResourceRow(frow);
                if (r != null) returnedList.add(r);
            }
            return returnedList;
        }
    }

    /**
     * The offline section: the files that have an offline copy, taken from the listings that
     * listFolder saved for this user.
     */
    private ArrayList listOfflineRows() {
        ArrayList rows = new ArrayList();
        HashSet<Long> seen = new HashSet<>();
        // Saved listings for this user are private app files whose names begin with this prefix,
        // the user id and an underscore, so listings saved for other users are skipped.
        String prefix = "com.garsanex.app.offlineListing" + getApiRequest().getUserId() + "_";
        for (String name : getBrowser().fileList()) {
            if (!name.startsWith(prefix)) continue;
            // Each matching file is parsed with Gson into a FileInfoArray; a null result or a null
            // data array is skipped.
            FileInfoArray listing = new com.google.gson.Gson().fromJson(AppUtils.readFileText(name), FileInfoArray.class);
            if (listing == null || listing.getData() == null) continue;
            for (FileInfo info : listing.getData()) {
                ResourceRow r = toResourceRow(info);
                // HashSet.add returns false for an id already seen, so a file present in several
                // saved listings is listed once.
                if (r != null && r.isOffline() && seen.add(r.getFileID())) rows.add(r);
            }
        }
        return rows;
    }

    /**
     * Refuses to enter a folder that is itself staged for copy and shows a snackbar instead;
     * otherwise loads the folder, from the cache when it holds a non-empty listing.
     */
    private void enterDirectory(ResourceRow row) {
        if (row == null || pendingOps == null) return;
        for (Object o : pendingOps) {
            ResourceOps ops = (ResourceOps) o;
            ResourceRow item = ops.getResource();
            if (item == null) continue;
            if (item.isDirectory() && item.getFileID() == row.getFileID()) {
                // a folder staged for copy cannot be entered
                AppUtils.showSnackbar(getBrowser(), R.string.forbidden_copy_reenter);
                return;
            }
        }
        changeDir(pushPath(row), false);
    }

    /**
     * Header rows carry the header flag, and partitionRows discards them by that flag, while
     * onRowClicked and selectAll skip them.
     */
    private ResourceRow createFilesHeader() {
        ResourceRow filesHeader = new ResourceRow();
        filesHeader.setHeader(true);
        filesHeader.setDirectory(false);
        filesHeader.setFilename(getBrowser().getString(R.string.files));
        filesHeader.setFileType("file");
        return filesHeader;
    }

    /**
     * Built like the files header and also with isDirectory false, so the comparators and
     * findInsertIndex treat it as a non-folder row.
     */
    private ResourceRow createFoldersHeader() {
        ResourceRow folderHeader = new ResourceRow();
        folderHeader.setHeader(true);
        folderHeader.setDirectory(false);
        folderHeader.setFilename(getBrowser().getString(R.string.folders));
        folderHeader.setFileType("file");
        return folderHeader;
    }

    /**
     * Out-of-range positions such as -1 give null instead of throwing.
     */
    ResourceRow getRowAt(int position) {
        if (position >= 0 && position < getRows().size()) {
            return (ResourceRow) getRows().get(position);
        } else {
            return null;
        }
    }

    /**
     * The first element of the path names the section. An empty path gives -1, which matches none
     * of the root ids.
     */
    public long getCurrentRootId() {
        if (this.getPathStack() == null || this.getPathStack().isEmpty() ||
            this.getPathStack().get(0) == null) return -1;
        return ((ResourceRow) this.getPathStack().firstElement()).getFileID();
    }

    /**
     * The list the recycler shows, owned by the browser's controller; populateListing clears and
     * refills it in place rather than replacing it.
     */
    ArrayList getRows() {
        return this.getBrowserState().currentRows;
    }

    /**
     * Returns true without navigating at a root, or when the current folder id is 0 or less, which
     * covers the virtual roots. Otherwise it starts loading the parent path, from the cache when
     * possible, and returns false.
     */
    boolean navigateUp() {
        long fileID = this.getCurrentFolder().getFileID();
        boolean statusOk = fileID > 0;
        if (this.getPathStack()
                .size() == 1 || !statusOk) {
            return true;
        }
        Stack newStack = parentStack();
        this.closeFabMenu();
        this.changeDir(newStack, false);
        return false;
    }

    /**
     * Switching to a different section drops staged copy ops. The floating menu is hidden outside
     * home and crypto and is not shown again here. The section always reloads from the server with
     * a one-element path.
     */
    void openRootFolder(ResourceRow row) {
        if (!this.getPathStack().empty() &&
                ((ResourceRow) this.getPathStack().firstElement())
                        .getFileID() != row.getFileID()) {
            this.clearPendingOps();
        }
        FloatingActionMenu fam = getBrowser()
                .findViewById(R.id.filebrowser_fab);
        if (row.getFileID() != homeId && row.getFileID() != cryptoId) {
            fam.setVisibility(View.GONE);
            AppUtils.writeLog("FAB invisible now!");
        }
        selectNavItem(row.getFileID());
        Stack newStack = new Stack<ResourceRow>();
        newStack.push(row);
        this.closeFabMenu();
        changeDir(newStack, true);
    }

    /**
     * Loads the given path from the server, bypassing the cache.
     */
    void navigateToStack(Stack destinationStack) {
        changeDir(destinationStack, true);
    }

    /**
     * Moves the rows to the server's trash rather than erasing them. On success their cached local
     * files are deleted, and the current folder is re-read either way.
     */
    void deleteResources(final ArrayList list) {
        if (list.isEmpty()) return;
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            boolean success = getApiRequest().addToTrash(list);
            handler.post(() -> {
                if (success) {
                    AppUtils.showSnackbar(this.getBrowser(), R.string.res_deleted_trash);
                    for (Object obj : list) {
                        ResourceRow row = (ResourceRow) obj;
                        AppUtils.deleteCachedFile(this.getBrowser(), row);
                    }
                } else {
                    AppUtils.showSnackbar(this.getBrowser(), R.string.err_move_trash);
                }
                this.rereadDir(this.getCurrentFolder(), true);
            });
        });
    }

    /**
     * Returns without queuing anything when AppUtils.checkStoragePermission, given 255, reports
     * false. Each row becomes a DOWNLOAD TransferOp into the user's download directory with the
     * row's own crypto flag, and the folder path handed to the TransferManager holds only the home
     * row.
     */
    void downloadResources(ArrayList list) {
        if (list == null || list.isEmpty()) return;
        if (!AppUtils.checkStoragePermission(getBrowser(), 255)) return;
        UserInfo uinfo = this.getApiRequest().getUser();
        String localPath = AppUtils.getDownloadDirectory(getBrowser()
                .getApplicationContext(), uinfo).getAbsolutePath();
        Stack stack = new Stack<ResourceRow>();
        stack.push(homeRow);
        ArrayList localStack = new ArrayList(stack);
        ArrayList transferList = new ArrayList();
        for (Object obj : list) {
            ResourceRow item = (ResourceRow) obj;
            TransferOp dlop = new TransferOp(TransferOp.TransferOpType.DOWNLOAD, item, localPath);
            dlop.setCrypto(item.isCrypto());
            transferList.add(dlop);
        }
        TransferManager pendingTransfers = new TransferManager(this.getBrowser(), uinfo);
        pendingTransfers.setTransferOps(transferList);
        pendingTransfers.setFolderPath(localStack);
        pendingTransfers.setReadyToDownload(ActivityBrowser.cryptoActive);
        pendingTransfers.setCryptoKey(ActivityBrowser.encryptionKey);
        pendingTransfers.startPendingTransfers();
    }

    /**
     * Replaces any previously staged ops. Each op records the current folder as its source, and
     * the paste bar's paste button moves them into whatever folder is current at click time.
     */
    void stageForCopy(ArrayList selectedRows) {
        if (selectedRows.isEmpty()) return;
        // The root at staging time is kept so the paste handler can refuse a move between the
        // crypto root and any other root.
        final long startRootId = this.getCurrentRootId();
        synchronized (opsLock) {
            this.pendingOps.clear();
            for (Object obj : selectedRows) {
                ResourceRow r = (ResourceRow) obj;
                if (r == null) continue;
                ResourceOps ops = new ResourceOps(this.getCurrentFolder()
                        .getFileID(), r);
                this.pendingOps.add(ops);
            }
            Snackbar pasteBar = Snackbar.make(getBrowser()
                    .findViewById(R.id.filebrowser_list), "",
                    Snackbar.LENGTH_INDEFINITE);
            showPasteBar(pasteBar, getBrowser(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long nowFolderId = getCurrentRootId();
                    // Example: ops staged in home (-10) and pasted in crypto (-60) are refused;
                    // home to favourites (-20) is allowed because neither side is crypto.
                    if (nowFolderId != startRootId && (nowFolderId == cryptoId ||
                            startRootId == cryptoId)) {
                        AppUtils.showSnackbar(getBrowser(), R.string.crypt_copy_mix);
                        return;
                    }
                    pasteOps(getCurrentFolder().getFileID());
                }
            });
        }
    }

    /**
     * Acts only when folderid is the folder on screen. The row is removed from the visible list by
     * equals, while the cached listing under the row's crypto flag and folderid is searched by
     * file id.
     */
    public void removeRow(ResourceRow row, long folderid) {
        ResourceRow r;
        long rowFileId;
        int removeIndex = -1;
        if (folderid != this.getCurrentFolder().getFileID()) return;
        String sckey = row.isCrypto() ? "1" : "0";
        sckey += ":" + folderid;
        int pos = getRows().indexOf(row);
        if (getRows().remove(row)) {
            // The index is taken before removal so the notification names the place the row
            // occupied.
            getBrowser().notifyItemRemovedAt(pos);
            ArrayList listing = (ArrayList)
                    this.getListingCache().get(sckey);
            if (listing != null) {
                int i = 0;
                for (Object o2 : listing) {
                    r = (ResourceRow) o2;
                    rowFileId = r.getFileID();
                    if (rowFileId == row.getFileID()) {
                        removeIndex = i;
                        break;
                    }
                    i++;
                }
                if (removeIndex >= 0) {
                    listing.remove(removeIndex);
                }
            }
        }
    }

    /**
     * Message choice: singleFile with several rows asks about the selection, singleFile with one
     * row asks about that file, and singleFile false uses the trash wording. Confirming calls
     * deleteResources, which moves rows to the trash. Nothing is shown for an empty list or a
     * finishing activity.
     */
    void confirmDelete(final ArrayList rows, boolean singleFile) {
        if (rows.isEmpty() || getBrowser()
                .isFinishing()) {
            return;
        }
        Dialog confirmDialog;
        AlertDialog.Builder alertDialog =
            new AlertDialog.Builder(getBrowser(), R.style.AlertDialogTheme);
        String message = getBrowser()
                .getString(singleFile ? (rows.size() > 1
                        ? R.string.confirm_delete_selected : R.string.confirm_delete_file) :
                        R.string.confirm_delete_trash);
        confirmDialog = alertDialog
                .setTitle(R.string.title_delete_file)
                .setMessage(message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteResources(rows);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        if (confirmDialog.getWindow() != null) {
            confirmDialog.getWindow().setBackgroundDrawableResource
                    (android.R.color.transparent);
        }
        confirmDialog.show();
    }

    /**
     * Expects row to carry the new name already. It redraws the row and copies that name into the
     * cached entry with the same file id, so a later cache hit shows it; rows not on screen are
     * ignored.
     */
    public void renameRowInList(ResourceRow row, long folderid) {
        if (folderid != this.getCurrentFolder().getFileID()) return;
        String sckey = row.isCrypto() ? "1" : "0";
        sckey += ":" + folderid;
        int pos = getRows().indexOf(row);
        if (pos >= 0) {
            getBrowser().notifyItemChangedAt(pos);
            ArrayList listing = (ArrayList)
                    this.getListingCache().get(sckey);
            if (listing != null) {
                ResourceRow r;
                for (Object o2 : listing) {
                    r = (ResourceRow) o2;
                    if (r != null && r.getFileID() == row.getFileID()) {
                        r.setFilename(row.getFilename());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only rows whose isFave() is false are sent, and the favourites root is reloaded afterwards.
     */
    void markFavourites(final ArrayList list) {
        if (list.isEmpty()) return;
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            List toAdd = new ArrayList();
            for (Object o : list) {
                ResourceRow r = (ResourceRow) o;
                if (!r.isFave()) toAdd.add(r);
            }
            // The favourites root is re-read whether or not the call succeeded.
            boolean success = getApiRequest().toggleFavorites(toAdd);
            handler.post(() -> {
                if (success) {
                    AppUtils.showSnackbar(getBrowser(), R.string.added_to_fav);
                } else {
                    AppUtils.showSnackbar(getBrowser(), R.string.err_add_fav);
                }
                this.rereadDir(favouritesRow, true);
            });
        });
    }

    /**
     * Closes the floating menu first, then ignores headers and positions out of range.
     */
    void onRowClicked(final int position, View v) {
        if (getBrowser() == null) return;
        this.closeFabMenu();
        ResourceRow resource = getRowAt(position);
        if (resource != null && !resource.isHeader()) {
            openResource(resource, v);
        }
    }

    /**
     * Success needs a non-null response whose isError is false; the current folder is re-read in
     * both cases.
     */
    void restoreResources(final ArrayList list) {
        if (list.isEmpty()) return;
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            StatusResponse response = getApiRequest().restoreFromTrash(list);
            boolean success = response != null && !response.isError();
            handler.post(() -> {
                if (success) {
                    AppUtils.showSnackbar(this.getBrowser(), R.string.trash_restored);
                } else {
                    AppUtils.showSnackbar(this.getBrowser(), R.string.err_trash_restore);
                }
                this.rereadDir(this.getCurrentFolder(), true);
            });
        });
    }

    /**
     * The order of the branches matters. Offline non-crypto rows open from the local copy. Rows in
     * the trash section open the bottom sheet. Crypto images and PDFs come before the code
     * preview. Any other crypto row goes to the bottom sheet before the plain handlers.
     */
    public void openResource(ResourceRow resource, View v) {
        boolean crypto = resource.isCrypto();
        crypto = crypto || getCurrentRootId() == cryptoId;
        // Code files of at most 524288 bytes (512 KiB) go to the code preview.
        boolean canPreviewCode = resource.isCode() && resource.getFilesize() <= 524288L;
        // The trash branch tests the row's own folder id, so it applies to rows whose folder is
        // the trash root.
        long folderid = resource.getFolderId();
        if (resource.isOffline() && !crypto) {
            if (resource.isOfflineMedia()) {
                playMedia(resource);
            } else if (AppUtils.isImageRow(resource)) {
                openImage(resource);
            } else if (resource.isPdfDocument()) {
                openPdf(resource);
            } else {
                openWithChooser(resource);
            }
        } else if (folderid == trashId) {
            getBrowser().showBottomSheet(resource);
        } else if (resource.isDirectory()) {
            enterDirectory(resource);
        } else if (AppUtils.isImageRow(resource) && crypto) {
            openImage(resource);
        } else if (resource.isPdfDocument() && crypto) {
            openPdfViewer(resource);
        } else if (canPreviewCode) {
            Intent intent = new Intent(getBrowser(), ActivityCodePreview.class);
            intent.putExtra("com.garsanex.app.imageResource", resource);
            intent.putExtra("com.garsanex.app.userinfo",
                    this.getBrowserState().apiRequest.getUser());
            getBrowser().startActivity(intent);
        } else if (crypto) {
            getBrowser().showBottomSheet(resource);
        } else if (AppUtils.isImageRow(resource)) {
            openImage(resource);
        } else if (resource.isMedia()) {
            playMedia(resource);
        } else if (resource.isPdfDocument()) {
            this.openPdfViewer(resource);
        } else if (resource.isNonPdfDocument()) {
            previewDocument(resource);
        } else {
            getBrowser().showBottomSheet(resource);
        }
    }

    /**
     * Unlike the other bulk actions, this one re-reads the folder only on success and reports
     * through a toast.
     */
    void stopShares(final ArrayList list) {
        if (list.isEmpty()) return;
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            StatusResponse response = getApiRequest().stopSharesMulti(list);
            boolean success = response != null && !response.isError();
            handler.post(() -> {
                if (success) {
                    AppUtils.showToast(this.getBrowser(), R.string.shares_stopped);
                    this.rereadDir(this.getCurrentFolder(), true);
                } else {
                    AppUtils.showToast(this.getBrowser(), R.string.err_stopping_shares);
                }
            });
        });
    }

    /**
     * Single-row form of stageForCopy, with the same crypto-mixing check at paste time; it also
     * replaces anything staged before.
     */
    public void stageSingleCopy(ResourceRow row) {
        if (row == null) return;
        final long startRootId = this.getCurrentRootId();
        synchronized (opsLock) {
            ResourceOps ops = new ResourceOps(this.getCurrentFolder()
                    .getFileID(), row);
            this.pendingOps.clear();
            this.pendingOps.add(ops);
            Snackbar pasteBar = Snackbar.make(getBrowser()
                    .findViewById(R.id.filebrowser_list), "",
                    Snackbar.LENGTH_INDEFINITE);
            showPasteBar(pasteBar, getBrowser(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long nowFolderId = getCurrentRootId();
                    if (nowFolderId != startRootId && (nowFolderId == cryptoId ||
                            startRootId == cryptoId)) {
                        AppUtils.showSnackbar(getBrowser(),
                            R.string.crypt_copy_mix);
                        return;
                    }
                    pasteOps(getCurrentFolder()
                            .getFileID());
                }
            });
        }
    }

    /**
     * Only rows whose isFave() is true are sent, and nothing is reloaded.
     */
    void removeFavourites(final ArrayList list) {
        if (list.isEmpty()) return;
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            List toRemove = new ArrayList();
            for (Object o : list) {
                ResourceRow r = (ResourceRow) o;
                if (r.isFave()) toRemove.add(r);
            }
            boolean success = getApiRequest().toggleFavorites(toRemove);
            handler.post(() -> {
                if (success) {
                    AppUtils.showSnackbar(getBrowser(), R.string.removed_from_fav);
                } else {
                    AppUtils.showSnackbar(getBrowser(), R.string.err_remove_from_fav);
                }
            });
        });
    }

    /**
     * Folders are skipped. A row flagged offline has its cached local file deleted and is left
     * out; the remaining rows go to AppUtils.downloadMultiple for the current user.
     */
    void shareFiles(ArrayList list) {
        ArrayList valid = new ArrayList();
        for (Object o : list) {
            ResourceRow r = (ResourceRow) o;
            if (r.isDirectory()) {
                continue;
            } else if (r.isOffline()) {
                AppUtils.deleteCachedFile(getBrowser(), r);
                continue;
            }
            valid.add(r);
        }
        if (!valid.isEmpty()) {
            AppUtils.downloadMultiple(getBrowser(), valid, getApiRequest().getUser());
        }
    }

    /**
     * Offline rows open the local copy in an external app. Other rows first get a download URL off
     * the main thread, through this instance's apiRequest, and then open it; a null URL shows the
     * cannot-play snackbar.
     */
    public void openMedia(final ResourceRow row) {
        if (row.isOffline()) { // offline file: open the local copy
            openWith(row, null);
        } else {
            final Executor executor = AppUtils.newCachedExecutor();
            final Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                String mediaUrl = apiRequest.getDownloadUrl(row, false);
                handler.post(() -> {
                    if (mediaUrl == null) {
                        AppUtils.showSnackbar(this.getBrowser(), R.string.err_vlc_cannot_play);
                        return;
                    } else {
                        AppUtils.writeLog("** got media URL");
                        openWith(row, mediaUrl);
                    }
                });
            });
        }
    }

    /**
     * Returns the controller's live row list, not a copy.
     */
    public ArrayList getRowList() {
        return getRows();
    }

    /**
     * Rebuilds the breadcrumb bar from newStack, or from the current path when it is null, and
     * checks the drawer item of its first element. changeDir draws the target path before loading,
     * and the failure paths redraw with null. Each segment's listener holds this copy of the
     * stack, so it navigates within the path as drawn.
     */
    void renderPathBar(Stack newStack) {
        // if the caller passes a stack, the path bar shows it,
        // else the current path
        Stack thisPathStack = new Stack<ResourceRow>();
        if (newStack != null) thisPathStack.addAll(newStack);
        else thisPathStack.addAll(this.getPathStack());
        if (getBrowser() == null || thisPathStack.empty()) return;
        if (!thisPathStack.isEmpty() && thisPathStack.get(0) != null) {
            long firstId = ((ResourceRow) thisPathStack.get(0)).getFileID();
            selectNavItem(firstId);
        }
        int color = ContextCompat.getColor(getBrowser(),
            R.color.darkPrimaryColor);
        int toppathColor = ContextCompat.getColor(getBrowser(),
            R.color.darkPrimaryColor);
        final HorizontalScrollView pathBarScrollView =
                getBrowser()
                        .findViewById(R.id.pathbarscrollview);
        final LinearLayout pathBarContainer =
                getBrowser().findViewById(R.id.pathbarcontainer);
        // Set params for the text that will show the path
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams pathParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        pathParams.gravity = Gravity.CENTER_VERTICAL;
        FrameLayout.LayoutParams pathViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        pathViewParams.gravity = Gravity.CENTER_VERTICAL;
        int margin = (int) Math.round(getBrowser()
                .getResources().getDimension(R.dimen.big_margin));
        pathViewParams.setMargins(margin, 0, margin, 0);

        // Empty the pathBarContainer, we don't want to keep adding paths to it
        pathBarContainer.removeAllViews();

        // pathItemCount marks the last segment, which gets toppathColor and no separator after it.
        int pathItemCount = thisPathStack.size();
        int counter = 0;
        int textSizeRes = R.dimen.path_text_size;
        float textSize = getBrowser().getResources().getDimension(textSizeRes);
        int separatorTopPadding =
                (int) getBrowser().getResources()
                        .getDimension(R.dimen.path_item_separator_padding_top);
        int separatorBottomPadding =
                (int) getBrowser().getResources()
                        .getDimension(R.dimen.path_item_separator_padding_bottom);
        int separatorLeftPadding =
                (int) getBrowser().getResources()
                        .getDimension(R.dimen.path_item_separator_padding_left);
        int separatorRightPadding =
                (int) getBrowser().getResources()
                        .getDimension(R.dimen.path_item_separator_padding_right);

        for (final Object o : thisPathStack) {
            ResourceRow item = (ResourceRow) o;
            if (item == null) continue;
            String itemName = item.getFilename();
            TextView pathView = new TextView(getBrowser());
            pathView.setText(itemName);
            pathView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (getBrowser() == null) return;
            // The typeface read from the robotomed.ttf asset is replaced below by headerTypeface
            // when that font is loaded.
            pathView.setTypeface(Typeface.createFromAsset(getBrowser()
                    .getAssets(), "robotomed.ttf"));
            pathView.setLayoutParams(pathParams);
            // A frame layout to center the path views
            FrameLayout pathContainer = new FrameLayout(getBrowser());
            pathContainer.setLayoutParams(pathParams);
            // Add the path text view to the frame layout
            pathContainer.addView(pathView, pathViewParams);

            // After every path, add a ">" divider image view
            ImageView separator = new ImageView(getBrowser());
            // Give it some padding
            separator.setPadding(separatorLeftPadding, separatorTopPadding,
                    separatorRightPadding, separatorBottomPadding);
            separator.setImageResource(R.drawable.chevron);
            ImageViewCompat.setImageTintList(separator, ColorStateList.valueOf(color));
            separator.setAdjustViewBounds(true);

            // Copied into a final local so each listener keeps its own depth; segment 0 is the
            // section root.
            final int position = counter;
            pathContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToDepth(position, thisPathStack);
                }
            });
            counter++;

            // Set the last item's color to a different one
            if (counter == pathItemCount) {
                pathView.setTextColor(toppathColor);
            } else {
                pathView.setTextColor(color);
            }
            if (headerTypeface != null) {
                pathView.setTypeface(headerTypeface);
            }
            // Add the path container to the main scrollview
            pathBarContainer.addView(pathContainer, pathParams);
            // Dont show the divider after the last item
            if (counter > pathItemCount - 1) {
                continue;
            }
            // Add the separator after the item
            pathBarContainer.addView(separator, ivParams);
        }
        // Add a global layout listener to update the scrollview after the layout has been done
        // (after all items have been added)
        pathBarScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the bar scrolls to its
                        // far right once per render, after the new segments have been measured.
                        pathBarScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int container_w = pathBarContainer.getWidth();
                        // Scroll to the far right of the scrollview
                        pathBarScrollView.scrollTo(container_w, 0);
                    }
                });
    }

    /**
     * Adds an empty cache entry only when none exists and no folder of that name is listed.
     * changeDir treats an empty entry as a miss, so this never blocks a fetch.
     */
    public void ensureCacheEntry(long folderId, String folderName, boolean crypto) {
        ArrayList cached;
        String sckey = crypto ? "1" : "0";
        sckey += ":" + folderId;
        cached = (ArrayList) this.getListingCache().get(sckey);
        // Example: a new plain folder 77 gets the key "0:77" mapped to an empty list, unless an
        // entry exists or a folder of that name is already listed.
        if (cached == null && !this.containsFolderNamed(folderName)) {
            cached = new ArrayList<ResourceRow>();
            this.getListingCache().put(sckey, cached);
        }
    }

    /**
     * Loads newStack and makes it the current path. With an empty path stack on entry, no scroll
     * position is saved.
     */
    void changeDir(final Stack newStack, final boolean forceFetch) {
        // The scroll index is read before anything changes, so it belongs to the folder being
        // left.
        final int scrollIndex = getFirstVisibleIndex();
        if (this.getPathStack() == null || (!this.getPathStack().isEmpty() &&
                this.getPathStack().peek() == null)) return;
        if (!this.getPathStack().isEmpty()) {
            long folderId = ((ResourceRow) this.getPathStack().peek()).getFileID();
            String sckey = ((ResourceRow) this.getPathStack().peek()).isCrypto() ? "1" : "0";
            sckey += ":" + folderId;
            // Stored under the key of the folder being left, e.g. "1:42" for crypto folder 42, so
            // populateListing can restore it when that folder is shown again.
            this.getScrollPositions().put(sckey, scrollIndex);
        }
        if (newStack == null || newStack.isEmpty()) return;
        final ResourceRow row = (ResourceRow) newStack.peek();
        if (row.getFilename() != null) {
            setToolbarTitle(row.getFilename());
        }
        // Title and path bar show the target at once; the path stack itself changes only after a
        // listing arrives.
        renderPathBar(newStack);
        getBrowser().showLoadingIndicator();
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList returnedList;
            boolean fromServer = true;
            long rowFolderId = row.getFileID();
            // forceFetch forces a server fetch. Otherwise the cache is used, but an empty cached
            // list counts as a miss.
            if (forceFetch) {
                returnedList = fetchListing(row);
            } else {
                String key = row.isCrypto() ? "1" : "0";
                key += ":" + rowFolderId;
                returnedList = (ArrayList) getListingCache().get(key);
                // This is why ensureCacheEntry's empty placeholders, and a cached folder emptied
                // by removeRow, still load from the server.
                if (returnedList != null && !returnedList.isEmpty()) {
                    fromServer = false;
                } else {
                    returnedList = fetchListing(row);
                }
            }
            ListingResult result = new ListingResult();
            result.rows = returnedList;
            result.fromServer = fromServer;
            handler.post(() -> {
                ArrayList resources = result.rows;
                getBrowser().hideLoadingIndicator();
                // A failed fetch keeps the old path stack and redraws the path bar from it,
                // replacing the early render of newStack.
                if (resources == null) {
                    AppUtils.writeLog("empty listing!!");
                    this.renderPathBar(null);
                    AppUtils.writeLog("changeDir(): resources=null");
                    getBrowser().refreshRecycler();
                } else {
                    this.getPathStack().clear();
                    this.getPathStack().addAll(newStack);
                    if (this.getCurrentFolder() != null) {
                        long currentfolder = this.getCurrentFolder().getFileID();
                        String cacheKey = this.getCurrentFolder().isCrypto() ? "1" : "0";
                        cacheKey += ":" + currentfolder;
                        // The listing object itself is cached, so the cached rows are the same
                        // objects populateListing puts on screen.
                        this.getListingCache().put(cacheKey, resources);
                    }
                    // The crypto root is always sorted by name ascending here, whatever the user's
                    // sort mode; other listings keep the order they arrived in.
                    if (this.getCurrentRootId() == cryptoId) {
                        Collections.sort(resources, nameAscComparator);
                    }
                    this.populateListing(resources, result.fromServer);
                    SwipeRefreshLayout srl = getBrowser().swipeRefresh;
                    if (srl != null && srl.isRefreshing()) srl.setRefreshing(false);
                    // The user's stored sort mode is handed to the browser after the rows are in
                    // place.
                    SortMode so = AppUtils.getSortOrder(this.getApiRequest().getUser());
                    getBrowser().onSortOrderChanged(so);
                }
            });
        });
    }

    /**
     * Maps a root id to its drawer item; nested folders and the offline root match none and leave
     * the drawer as it is. The crypto item is not checked while isQuotaLow reports true for the
     * user.
     */
    void selectNavItem(long folderId) {
        int navId = 0;
        if (folderId == homeId) {
            navId = R.id.nav_myfiles_section;
        } else if (folderId == cryptoId) {
            navId = R.id.nav_crypto_section;
        } else if (folderId == favouritesId) {
            navId = R.id.nav_favorites_section;
        } else if (folderId == trashId) {
            navId = R.id.nav_trash_section;
        } else if (folderId == sharedId) {
            navId = R.id.nav_shared_section;
        } else if (folderId == recentId) {
            navId = R.id.nav_recentupdated_section;
        }
        if ((folderId != cryptoId || !ResourceMapper.isQuotaLow(
                this.getApiRequest().getUser())) && navId != 0) {
                getBrowser().navigationView.setCheckedItem(navId);
        }
    }

    /**
     * Returns false and changes nothing when the new user has the same API key and user id.
     * Otherwise it creates a new API client on this instance and clears the visible rows, the
     * listing cache and the path, so nothing is listed until the next navigation.
     */
    boolean switchUser(UserInfo user) {
        if (user == null) return false;
        if (this.getApiRequest() != null) {
            UserInfo userinfo = this.getApiRequest().getUser();
            String apiKey;
            if (userinfo != null) {
                apiKey = userinfo.getApiKey();
                int userId = userinfo.getUserId();
                if (apiKey != null &&
                        apiKey.equals(user.getApiKey()) &&
                        userId == user.getUserId()) {
                    return false;
                }
            }
        }
        this.apiRequest = new APIRequest(user);
        this.apiRequest.setActivity(getBrowser());
        this.getRows().clear();
        this.getListingCache().clear();
        this.getPathStack().clear();
        return true;
    }

    /**
     * Closes the floating action menu without animation when it is in the layout.
     */
    void closeFabMenu() {
        FloatingActionMenu fillFab =
                getBrowser().findViewById(R.id.filebrowser_fab);
        if (fillFab != null) {
            fillFab.close(false);
        }
    }

    /**
     * Re-reads the current folder from the server without the loading indicator.
     */
    void refresh() {
        rereadDir(this.getCurrentFolder(), true);
    }

    /**
     * Sorts a copy of the visible rows with the comparator for sortMode and shows it only if
     * currentFolder is still on screen. populateListing drops the headers, puts folders before
     * files and adds new headers, so the order applies within each group. The listing cache is not
     * updated.
     */
    void sortRows(ResourceRow currentFolder, SortMode sortMode) {
        if (currentFolder == null) return;
        long folderId = currentFolder.getFileID();
        if (getBrowserState().currentRows == null ||
                getBrowserState().currentRows.isEmpty()) return;
        ArrayList copy = new ArrayList(getBrowserState().currentRows);
        switch (sortMode) {
            case NAME_ASC:
                Collections.sort(copy, nameAscComparator);
                break;
            case NAME_DESC:
                Collections.sort(copy, nameDescComparator);
                break;
            case SIZE_ASC:
                Collections.sort(copy, sizeAscComparator);
                break;
            case SIZE_DESC:
                Collections.sort(copy, sizeDescComparator);
                break;
            case DATE_ASC:
                Collections.sort(copy, dateAscComparator);
                break;
            case DATE_DESC:
                Collections.sort(copy, dateDescComparator);
                break;
            case TYPE_ASC:
                Collections.sort(copy, typeAscComparator);
                break;
            case TYPE_DESC:
                Collections.sort(copy, typeDescComparator);
                break;
            default:
                break;
        }
        if (getCurrentFolder().getFileID() == folderId) {
            this.renderPathBar(null);
            this.populateListing(copy, false);
        }
    }

    /**
     * Always fetches from the server. silent only suppresses the loading indicator.
     */
    void rereadDir(ResourceRow row, boolean silent) {
        if (row == null) return;
        final long folderId = row.getFileID();
        // The root id is kept so the result is drawn only if both the folder and its section are
        // still on screen when the fetch returns; the cache is updated in any case.
        final long rootId = row.getRootId();
        if (!silent) getBrowser().showLoadingIndicator();
        final String cryptoPrefix = (row.isCrypto()) ? "1" : "0";
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList readList = fetchListing(row);
            handler.post(() -> {
                getBrowser().hideLoadingIndicator();
                if (readList == null) {
                    this.renderPathBar(null);
                    AppUtils.writeLog("rereadDir(): resources=null");
                    getBrowser().refreshRecycler();
                } else {
                    // An empty result removes the cache entry, so the next changeDir fetches
                    // again rather than showing a stale list.
                    if (!readList.isEmpty()) {
                        this.getListingCache()
                                .put(cryptoPrefix + ":" + folderId, readList);
                    } else {
                        this.getListingCache()
                                .remove(cryptoPrefix + ":" + folderId);
                    }
                    if (this.getCurrentFolder()
                            .getFileID() == folderId &&
                            this.getCurrentRootId() == rootId) {
                        this.renderPathBar(null);
                        if (this.getCurrentRootId() == cryptoId) {
                            Collections.sort(readList, nameAscComparator);
                        }
                        this.populateListing(readList, false);
                    }
                    if (getBrowser().swipeRefresh.isRefreshing()) {
                        getBrowser().swipeRefresh.setRefreshing(false);
                    }
                    SortMode so = AppUtils.getSortOrder(this.getApiRequest().getUser());
                    getBrowser().onSortOrderChanged(so);
                }
            });
        });
    }

    /**
     * Asks before emptying the trash; confirming is handled by EmptyTrashConfirmListener with this
     * mapper. Nothing is shown for an empty list or a finishing activity.
     */
    void showClearDialog() {
        if (getRows().isEmpty() || getBrowser()
                .isFinishing()) {
            return;
        }
        Dialog confirmDialog;
        AlertDialog.Builder alertDialog =
            new AlertDialog.Builder(getBrowser(), R.style.AlertDialogTheme);
        confirmDialog = alertDialog
                .setTitle(getBrowser().getString(R.string.title_delete_file))
                .setMessage(getBrowser()
                        .getString(R.string.confirm_delete_trash))
                .setPositiveButton(R.string.empty_trash,
                        new EmptyTrashConfirmListener(this))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        if (confirmDialog.getWindow() != null) {
            confirmDialog.getWindow().setBackgroundDrawableResource
                    (android.R.color.transparent);
        }
        confirmDialog.show();
    }

    /**
     * Restores one row and shows the server's message on failure; a null response gives an empty
     * message part. The current folder is re-read only on success.
     */
    public void restoreResource(final ResourceRow file) {
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            List list = new ArrayList();
            list.add(file);
            StatusResponse response = getApiRequest().restoreFromTrash(list);
            handler.post(() -> {
                if (response == null || response.isError()) {
                    String message = response == null ? "" : response.getMessage();
                    AppUtils.showSnackbarText(this.getBrowser(),
                            this.getBrowser().getString(R.string.err_restore_detail, message));
                } else {
                    AppUtils.showSnackbar(this.getBrowser(), R.string.trash_restored);
                    this.rereadDir(this.getCurrentFolder(), true);
                }

            });
        });
    }

    /**
     * Uses the browser's fragment manager rather than that of the activity argument. When the
     * state is already saved the dialog is dropped, since committing a transaction after
     * onSaveInstanceState throws IllegalStateException.
     */
    public void showDeleteDialog(AppCompatActivity activity, ResourceRow resource) {
        if (resource == null || resource.isHeader()) return;
        DeleteResourceDialog dialog;
        dialog = (new DeleteResourceDialog())
                .newInstance(resource, getApiRequest().getUser());
        dialog.setListener(this);
        dialog.setCancelable(true);
        FragmentManager fragman =
                getBrowser().getSupportFragmentManager();
        if (fragman.isStateSaved()) return;
        FragmentTransaction ft = fragman.beginTransaction();
        ft.add(dialog, "com.garsanex.app.deleteDialog");
        ft.commit();
    }

    /**
     * Enters selection mode and selects every non-header row, then refreshes the list and the
     * action mode title and closes the floating menu through the browser's controller.
     */
    void selectAll() {
        if (getRows().size() == 0) return;
        getBrowser().startSelectionMode();
        for (Object o : getRows()) {
            ResourceRow r = (ResourceRow) o;
            if (r.isHeader()) continue;
            r.setSelected(true);
        }
        getBrowser().notifyDataChanged();
        getBrowser().updateActionModeTitle();
        getBrowser().controller.closeFabMenu();
    }

    /**
     * Static assignment: every instance and the static helpers see the new activity.
     */
    void setBrowser(ActivityBrowser browser) {
        ResourceMapper.browser = browser;
    }

    /**
     * The dialog reports back to this mapper as its listener and is not shown when the fragment
     * manager has already saved its state.
     */
    public void showColorDialog(AppCompatActivity activity, ResourceRow row) {
        if (row == null) return;
        ResourceColorDialogFragment cdf;
        cdf = (new ResourceColorDialogFragment())
                .newInstance(row, getApiRequest().getUser());
        cdf.setListener(this);
        FragmentManager fragMan =
                activity.getSupportFragmentManager();
        if (fragMan.isStateSaved()) return;
        cdf.show(fragMan, "com.garsanex.app.colorDialog");
    }

    /**
     * Puts the position at the top edge with no offset, and only when the layout manager matches
     * the icon-view setting: grid for icons, linear for the list.
     */
    void scrollToPosition(int position) {
        RecyclerViewEmptySupport recyclerView = getBrowser()
                .findViewById(R.id.list_view);
        boolean iconsEnabled = AppUtils.isIconViewEnabled();
        RecyclerView.LayoutManager alm = recyclerView.getLayoutManager();
        if (iconsEnabled && alm instanceof GridLayoutManager) {
            GridLayoutManager lm = (GridLayoutManager) alm;
            lm.scrollToPositionWithOffset(position, 0);
        } else if (!iconsEnabled && alm instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) alm;
            lm.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Fetches folder properties off the main thread, binding the API client to the given activity,
     * then shows them in a dialog. A null result shows nothing; for crypto the properties get
     * setCrypto(1) before the dialog is built.
     */
    public void showProperties(AppCompatActivity activity, ResourceRow row,
                                      boolean crypto) {
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            APIRequest request = getApiRequest();
            request.setActivity(activity);
            FolderProperties properties = request.getFolderProperties(row, crypto);
            handler.post(() -> {
                if (properties != null) {
                    FolderInfoDialog dialog;
                    if (crypto) properties.setCrypto(1);
                    dialog = (new FolderInfoDialog()).newInstance(properties,
                            getApiRequest().getUser());
                    FragmentManager fragman = activity.getSupportFragmentManager();
                    if (fragman.isStateSaved()) return;
                    FragmentTransaction ft = fragman.beginTransaction();
                    ft.add(dialog, "com.garsanex.app.propertiesDialog");
                    ft.commit();
                }
            });
        });
    }

    /**
     * Titles the toolbar with the last path element, bold when that font is loaded;
     * populateListing calls it after changeDir has replaced the path stack.
     */
    void updateToolbarTitle() {
        Toolbar tb = getBrowser().findViewById(R.id.toolbar);
        final Stack thisPathStack = this.getPathStack();
        if (thisPathStack == null ||
                thisPathStack.empty() || tb == null) return;
        ResourceRow last = (ResourceRow)
                thisPathStack.lastElement();
        String lastName = last == null ? null :
                last.getFilename();
        if (lastName != null) {
            if (boldTypeface != null) {
                SpannableString title = new SpannableString(lastName);
                title.setSpan(new CustomTypefaceSpan(boldTypeface), 0,
                        title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tb.setTitle(title);
            } else {
                tb.setTitle(lastName);
            }
        }
    }

    /**
     * Looks up the row's full server path in the background and shows it in an alert. A null
     * result gives a not-found toast, and an error result shows the server's message.
     */
    public void showPath(AppCompatActivity activity, ResourceRow row, boolean crypto) {
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            APIRequest request = getApiRequest();
            request.setActivity(activity);
            FullPath fullPath = request.getFullPath(row, crypto);
            handler.post(() -> {
                if (fullPath == null) {
                    AppUtils.showToast(activity, R.string.cannot_find_file);
                } else if (fullPath.isError()) {
                    AppUtils.showToastText(activity, fullPath.getMessage());
                } else {
                    AppUtils.showAlertDialog(fullPath.getPath(), activity);
                }
            });
        });
    }

    /**
     * Prefers the user's avatar URL, falls back to the one in the auth data, and logs and returns
     * when neither is set. The image is loaded through GlideHelper with the application context
     * and the avatar options.
     */
    void loadAvatar(ImageView avatarView) {
        UserInfo user = this.getApiRequest().getUser();
        if (user == null) return;
        String avatarUrl = user.getAvatar_url();
        final String headerUrl = user.getAuth_data() == null ?
                "" : user.getAuth_data().getAvatar_url();
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            if (headerUrl == null || headerUrl.isEmpty()) {
                AppUtils.writeLog("no avatar url!!!");
                return;
            }
            avatarUrl = headerUrl;
        }
        if (TheApplication.appContext != null) {
            GlideHelper.getGlide(TheApplication.appContext)
                    .load(avatarUrl)
                    .apply(ImageOptions.avatarOptions())
                    .into(avatarView);
        }
    }

    /**
     * Searches with a new API client for the current user and lists hits through
     * populateSearchResults. A blank term or a missing user does nothing. With no hits the current
     * rows stay as they are and a snackbar says nothing was found; entries without a filename are
     * logged and skipped.
     */
    void search(String searchTerm) {
        final UserInfo user = this.getApiRequest().getUser();
        if (user == null || searchTerm == null || searchTerm.isEmpty()) return;
        final Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        getBrowser().showLoadingIndicator();
        executor.execute(() -> {
            APIRequest request = new APIRequest(user);
            request.setActivity(getBrowser());
            ArrayList filesearch = request.searchFiles(searchTerm);
            List resourceList = new ArrayList();
            if (filesearch == null || filesearch.isEmpty()) {
                AppUtils.writeLog("no files found!!!");
            } else {
                for (Object obj : filesearch) {
                    FileInfo filerow = (FileInfo) obj;
                    ResourceRow resource = toResourceRow(filerow);
                    if (resource != null) {
                        resourceList.add(resource);
                    } else {
                        AppUtils.writeLog("resource == null!!! for " +
                                filerow.getFilename());
                    }
                }
            }
            handler.post(() -> {
                getBrowser().hideLoadingIndicator();
                if (!resourceList.isEmpty()) {
                    populateSearchResults(resourceList);
                    SwipeRefreshLayout srl = getBrowser().swipeRefresh;
                    if (srl != null && srl.isRefreshing()) srl.setRefreshing(false);
                } else {
                    AppUtils.showSnackbar(getBrowser(),
                        R.string.no_files_found);
                }
            });
        });
    }

    /**
     * The dialog is created for the current folder and reports back to this mapper; like the other
     * dialogs, it is dropped when the state is already saved.
     */
    void showNewFolderDialog(AppCompatActivity activity) {
        NewFolderDialog dialog;
        dialog = (new NewFolderDialog()).newInstance(this.getCurrentFolder(),
                getApiRequest().getUser());
        dialog.setListener(this);
        dialog.setCancelable(true);
        FragmentManager fragman =
                getBrowser().getSupportFragmentManager();
        if (fragman.isStateSaved()) return;
        FragmentTransaction ft = fragman.beginTransaction();
        ft.add(dialog, "com.garsanex.app.newFolderDialog");
        ft.commit();
    }

    /**
     * Null and header rows get no dialog; the fragment is added through the given activity's
     * fragment manager.
     */
    public void showRenameDialog(AppCompatActivity activity, ResourceRow resource) {
        if (resource == null || resource.isHeader()) return;
        RenameDialogFragment rdf;
        rdf = (new RenameDialogFragment()).newInstance(resource,
                getApiRequest().getUser());
        rdf.setListener(this);
        rdf.setCancelable(true);
        FragmentManager fragman = activity.getSupportFragmentManager();
        if (fragman.isStateSaved()) return;
        FragmentTransaction ft = fragman.beginTransaction();
        ft.add(rdf, "com.garsanex.app.renameDialog");
        ft.commit();
    }

    /**
     * Adds the row only when no folder of that name is listed and the parent is the folder on
     * screen. The new folder takes root id, access and zone from the parent, and insertRow places
     * it and updates the cache.
     */
    public void addFolderRow(long newFolderId,
                             String folderName,
                             ResourceRow parentFolder) {
        ResourceRow newFolderRow;
        if (this.containsFolderNamed(folderName)) return;
        if (parentFolder.getFileID() == this.getCurrentFolder()
                .getFileID()) {
            newFolderRow = new ResourceRow(
                    newFolderId, folderName, true);
            newFolderRow.setRootId(parentFolder.getRootId());
            newFolderRow.setAccess(parentFolder.getAccess());
            newFolderRow.setZone_id(parentFolder.getZone_id());
            this.insertRow(newFolderRow, parentFolder.getFileID());
        }
    }

    /**
     * Marks the op crypto only inside the crypto root and passes a copy of the current path as the
     * folder path. The ready flag and key always come from ActivityBrowser's static crypto state.
     */
    void startUpload(TransferOp op) {
        op.setCrypto(this.getCurrentRootId() == cryptoId);
        ArrayList newargs = new ArrayList(this.getPathStack());
        TransferManager transMgr = new TransferManager(
                getBrowser(), this.getApiRequest()
                .getUser());
        ArrayList transOpsList = new ArrayList();
        transOpsList.add(op);
        transMgr.setTransferOps(transOpsList);
        transMgr.setFolderPath(newargs);
        transMgr.setReadyToDownload(ActivityBrowser.cryptoActive);
        transMgr.setCryptoKey(ActivityBrowser.encryptionKey);
        transMgr.startPendingTransfers();
    }

    /**
     * All per-instance state getters go through this, so they throw NullPointerException when no
     * browser has been set.
     */
    ResourceMapper getBrowserState() {
        return getBrowser().controller;
    }

    /**
     * Returns 0 when nothing is visible (-1) or when the layout manager does not match the current
     * view mode.
     */
    int getFirstVisibleIndex() {
        int firstVisibleItemPosition;
        RecyclerViewEmptySupport recyclerView =
                getBrowser()
                        .findViewById(R.id.list_view);
        boolean iconsEnabled = AppUtils.isIconViewEnabled();
        RecyclerView.LayoutManager alm = recyclerView.getLayoutManager();
        if (iconsEnabled && alm instanceof GridLayoutManager) {
            GridLayoutManager lm = (GridLayoutManager) alm;
            firstVisibleItemPosition = lm.findFirstVisibleItemPosition();
            return firstVisibleItemPosition == -1 ?
                    0 : firstVisibleItemPosition;
        } else if (!iconsEnabled && alm instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) alm;
            firstVisibleItemPosition = lm.findFirstVisibleItemPosition();
            return firstVisibleItemPosition == -1 ?
                    0 : firstVisibleItemPosition;
        } else {
            return 0;
        }
    }

    /**
     * Top of the path stack, or null for an empty path; removeRow, navigateUp and others call
     * methods on the result directly, so they need a non-empty path.
     */
    public ResourceRow getCurrentFolder() {
        if (this.getPathStack() == null ||
                this.getPathStack().isEmpty()) return null;
        return ((ResourceRow) this.getPathStack().peek());
    }

    /**
     * Unlike startUpload, it hands over the live path stack through setFolderStack and sets the
     * ready flag and key only inside the crypto root.
     */
    void startTransferInFolder(TransferOp op) {
        boolean cryptoInRoot = getCurrentRootId() == cryptoId;
        op.setCrypto(cryptoInRoot);
        ArrayList toUpload = new ArrayList();
        toUpload.add(op);
        TransferManager pendingTransfers = new TransferManager(this.getBrowser(),
                this.getApiRequest().getUser());
        pendingTransfers.setFolderStack(this.getPathStack());
        pendingTransfers.setTransferOps(toUpload);
        if (cryptoInRoot) {
            pendingTransfers.setReadyToDownload(ActivityBrowser.cryptoActive);
            pendingTransfers.setCryptoKey(ActivityBrowser.encryptionKey);
        }
        pendingTransfers.startPendingTransfers();
    }

    /**
     * Access string of the folder on screen, or "r" when there is no path.
     */
    public String getCurrentAccess() {
        if (this.getPathStack() != null && !this.getPathStack().isEmpty()) {
            return ((ResourceRow) this.getPathStack()
                    .peek()).getAccess();
        }
        return "r";
    }

    /**
     * Inside the crypto root every op is marked crypto; elsewhere the ops keep their own flag. The
     * live path stack is handed over and the static crypto state is always set.
     */
    void startTransferList(ArrayList txs) {
        if (txs.isEmpty()) return;
        if (this.getCurrentRootId() == cryptoId) {
            for (Object obj : txs) {
                TransferOp tx = (TransferOp) obj;
                tx.setCrypto(true);
            }
        }
        TransferManager pendingTransfers = new TransferManager(this.getBrowser(),
                this.getApiRequest().getUser());
        pendingTransfers.setFolderStack(this.getPathStack());
        pendingTransfers.setTransferOps(txs);
        pendingTransfers.setReadyToDownload(ActivityBrowser.cryptoActive);
        pendingTransfers.setCryptoKey(ActivityBrowser.encryptionKey);
        pendingTransfers.startPendingTransfers();
    }

    /**
     * Path from the section root at index 0 to the folder on screen at the top.
     */
    Stack getPathStack() {
        return this.getBrowserState().pathStack;
    }

    /**
     * Single-row erase through purgeResources.
     */
    public void deleteOne(final ResourceRow row) {
        ArrayList list = new ArrayList();
        list.add(row);
        purgeResources(list);
    }

    /**
     * Carries a fetched listing, and whether it came from the server, from changeDir's background
     * task to its main-thread callback; null rows mark a failed fetch.
     */
    static class ListingResult {
        ArrayList rows;
        boolean fromServer = false;
    }
}
