/*
 * Shows a swipeable full-screen preview of a list of image resources passed in by Intent, with an
 * optional strip of thumbnails and per-image menu actions. loadFromIntent fills the shared
 * resources list and currentResource, then builds a pager whose adapter creates one preview
 * fragment per row. Page changes update currentResource, the action-bar title and the highlighted
 * thumbnail. The thumbnail strip is built lazily the first time the UI is shown, and the strip's
 * child index must match the index in resources for highlighting and clicks to line up. Tapping a
 * page toggles between hidden system bars and the visible bar plus strip.
 */
package com.garsanex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.dialogs.DeleteResourceDialog;
import app.dialogs.ResourceActionSheet;

import com.bumptech.glide.RequestBuilder;
import com.garsanex.api.UserInfo;

import java.util.ArrayList;

/**
 * Hosts an image preview viewpager.
 */
public class ActivityImagePreview extends AppCompatActivity {

    /**
     * Raw list holding ResourceRow objects; the pager adapter is given this same list object, and
     * the thumbnail strip has one child per entry in the same order.
     */
    ArrayList resources = new ArrayList<>();
    APIRequest apiRequest;
    private UserInfo userInfo = null;
    /**
     * The image currently shown; menu actions and the favourite title act on it, and
     * onPageSelected keeps it in step with the pager.
     */
    ResourceRow currentResource;
    /**
     * thumbnailsBuilt stops buildThumbnails from repeating work until a new list arrives; isCrypto
     * suppresses the strip and picks the encrypted menu; showPreview picks the preview menu.
     */
    private boolean showPreview = false, thumbnailsBuilt = false, isCrypto = false;
    /**
     * Captured once in onCreate; when null, highlightThumbnail does nothing.
     */
    Point displaySize;
    /**
     * Thumbnail side in pixels, used both for the cell layout size and for the centring maths in
     * highlightThumbnail.
     */
    int thumbnailSize = 150;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Get the display size.
     *
     * @return The display size Point object.
     */
    private Point getDisplaySize() {
        // Returns null when the window service is unavailable, which later disables thumbnail
        // highlighting and scrolling.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return null;
        }
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Sets the background resource on the selected thumbnail and scrolls the thumbnail strip to centre it on the
     * screen.
     *
     * @param selectedThumb The selected thumbnail.
     */
    private void highlightThumbnail(View selectedThumb, boolean smoothScroll) {
        if (displaySize == null || selectedThumb == null) {
            return;
        }

        // Clearing every cell first leaves exactly one bordered thumbnail.
        clearThumbnailSelection();

        selectedThumb.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.thumb_border));

        int[] location = new int[2];
        selectedThumb.getLocationOnScreen(location);

        // Example: screen width 1080, thumb left edge at 900, size 150 gives centreX 975 and delta
        // 540 - 975 = -435, so the strip scrolls right by 435 to bring the thumb to the screen
        // centre.
        int centreX = location[0] + (thumbnailSize / 2);
        int deltaToCentre = (displaySize.x / 2) - centreX;

        HorizontalScrollView scrollView = findViewById(R.id.image_thumb_scrollview);
        if (smoothScroll) {
            scrollView.smoothScrollBy(-deltaToCentre, 0);
        } else {
            scrollView.scrollBy(-deltaToCentre, 0);
        }
    }

    /**
     * Finds the array index of the current resourcerow, returns -1 if not found.
     *
     * @return The array index of the resource.
     */
    int findCurrentIndex() {
        int index = 0;
        // Matches by file ID rather than by object, because currentResource comes from a separate
        // Intent extra and is not one of the list's own objects.
        for (Object res : resources) {
            ResourceRow compare = (ResourceRow) res;
            if (compare.getFileID() == currentResource.getFileID()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Launches the dialog to ask the user to confirm deletion.
     *
     * @param resource The image to delete.
     */
    public void showDeleteDialog(ResourceRow resource) {
        // Header rows are not deletable resources, so they are ignored.
        if (resource == null || resource.isHeader()) {
            return;
        }

        DialogFragment dialog = new DeleteResourceDialog().newInstance(resource, userInfo);
        dialog.setCancelable(true);

        FragmentManager fm = getSupportFragmentManager();
        // Committing a transaction after state has been saved throws an IllegalStateException, so
        // the dialog is silently skipped instead.
        if (fm.isStateSaved()) {
            return;
        }

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(dialog, "com.garsanex.app.deleteDialog");
        transaction.commit();
    }

    /**
     * Load ArrayList from the Intent and set up the fragments.
     *
     * @param intent The launching intent.
     */
    void loadFromIntent(Intent intent) {
        ArrayList list = intent.getParcelableArrayListExtra("com.garsanex.app.imagelist");
        // A rebuild is needed only when a strip already exists and the Intent carries a new list;
        // with no list extra the old list and strip are kept.
        boolean rebuildThumbnails = thumbnailsBuilt && list != null;

        if (list != null) {
            resources.clear();
            resources.addAll(list);
            // Reset so that buildThumbnails will rebuild the strip for the new list.
            thumbnailsBuilt = false;
        }

        isCrypto = intent.getBooleanExtra("com.garsanex.app.isCrypto", false);
        showPreview = intent.getBooleanExtra("com.garsanex.app.showPreview", false);

        userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        currentResource = intent.getParcelableExtra("com.garsanex.app.imageResource");

        // Without a user or a starting image nothing can be shown, so the activity closes.
        if (userInfo == null || currentResource == null) {
            finish();
            return;
        }

        String resourceName = currentResource.getFilename();

        apiRequest = new APIRequest(userInfo);
        apiRequest.setActivity(this);

        setTitleForFile(resourceName);

        final ViewPager imagePager = findViewById(R.id.previewViewPager);

        FragmentManager fm = getSupportFragmentManager();
        // When state is already saved the pager is left as it was, since attaching a new fragment
        // adapter then is not allowed.
        if (fm.isStateSaved()) {
            return;
        }

        ImagePagerAdapter adapter = new ImagePagerAdapter(fm, userInfo, resources);

        Context app = TheApplication.appContext;
        if (app != null) {
            NetworkType networkType = ActivityBrowser.getNetworkType(app);
            // Only on Wi-Fi with more than two images are two pages kept on each side of the
            // current one; otherwise the pager's default limit applies.
            if (networkType == NetworkType.WIFI) {
                if (resources.size() > 2) {
                    imagePager.setOffscreenPageLimit(2);
                }
            }
        }

        imagePager.setPageMargin(Math.round(getResources().getDimension(R.dimen.image_preview_margin)));
        imagePager.setAdapter(adapter);

        final LinearLayout strip = findViewById(R.id.image_thumb_strip);

        // onNewIntent calls this method again, so the previous listener is removed to stop
        // listeners stacking on the same pager.
        if (pageChangeListener != null) {
            imagePager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the title, the menu actions and the strip highlight in step with whichever
                // page the user swiped to.
                currentResource = (ResourceRow) resources.get(position);
                setTitleForFile(currentResource.getFilename());
                highlightThumbnail(strip.getChildAt(position), true);
            }
        };
        imagePager.addOnPageChangeListener(pageChangeListener);

        int startingItem = findCurrentIndex();

        // Stays on the pager's first page when the starting image is not found in the list.
        if (startingItem > -1) {
            imagePager.setCurrentItem(startingItem);
        }

        if (rebuildThumbnails) {
            refreshThumbnailStrip();
        }
    }

    /**
     * Builds the thumbnail strip and highlights the current image.
     */
    void refreshThumbnailStrip() {
        // buildThumbnails highlights on its own, but returns early when the strip is already built
        // or is suppressed, so the highlight is applied again here.
        buildThumbnails();
        int currentImageIndex = findCurrentIndex();
        final LinearLayout strip = findViewById(R.id.image_thumb_strip);
        // An index of -1 makes getChildAt return null, and highlightThumbnail then does nothing.
        highlightThumbnail(strip.getChildAt(currentImageIndex), false);
    }

    /**
     * Hides the system UI for the image preview.
     */
    void hideUi() {
        ImagePreviewFragment.hideSystemBars(this);
    }

    /**
     * Builds the strip of thumbnails below the view.
     */
    void buildThumbnails() {
        // The strip is built at most once per image list, and never for encrypted images.
        if (thumbnailsBuilt || isCrypto) {
            return;
        }

        if (resources == null) {
            return;
        }

        View scroller = findViewById(R.id.image_thumb_scrollview);

        // A single image needs no strip, so the scroller is hidden and thumbnailsBuilt stays
        // false.
        if (resources.size() < 2) {
            scroller.setVisibility(View.GONE);
            return;
        }

        final LinearLayout container = findViewById(R.id.image_thumb_strip);
        container.removeAllViews();

        final LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
        // Margins are raw pixels, not density-scaled.
        cellLp.setMargins(6, 6, 6, 6);

        final ViewPager pager = findViewById(R.id.previewViewPager);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        int i = 0;
        for (Object rr : resources) {
            ResourceRow thisRow = (ResourceRow) rr;
            LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.thumb_cell, container, false);
            cell.setLayoutParams(cellLp);
            // Copied into a final local so each click listener keeps its own index.
            final int position = i;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps without animation; the page-change listener then updates the title and
                    // the highlight.
                    pager.setCurrentItem(position, false);
                }
            });

            // The cell is added before the thumbnail check so child positions always match list
            // positions, even when a cell has no image view.
            container.addView(cell);

            ImageView thumbnail = cell.findViewById(R.id.imageThumbnail);
            if (thumbnail == null) {
                i++;
                continue;
            }

            thumbnail.setContentDescription(thisRow.getFilename());
            // The loader may return no request, in which case the cell stays empty.
            RequestBuilder request = ResourceThumbnailLoader.buildRowRequest(thisRow, this);
            if (request != null) {
                request.into(thumbnail);
            }
            i++;
        }

        thumbnailsBuilt = true;
        int currentPos = findCurrentIndex();
        highlightThumbnail(container.getChildAt(currentPos), false);
    }

    /**
     * Clears the highlight on all thumbnails.
     */
    void clearThumbnailSelection() {
        final LinearLayout container = findViewById(R.id.image_thumb_strip);
        if (resources != null) {
            // Loops over the list size rather than the child count; indexes without a child (for
            // example before the strip is built) return null and are skipped.
            for (int i = 0; i < resources.size(); i++) {
                View thumb = container.getChildAt(i);
                if (thumb == null) {
                    continue;
                }
                thumb.setBackground(null);
            }
        }
    }

    /**
     * Sets the title of the action bar.
     *
     * @param fileName The file name.
     */
    public void setTitleForFile(String fileName) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        if (fileName == null) {
            return;
        }

        // The title shows the name without its extension.
        fileName = ResourceRow.getNameNoExt(fileName);

        if (ResourceMapper.boldTypeface != null) {
            SpannableString ss = new SpannableString(fileName);
            CustomTypefaceSpan cs = new CustomTypefaceSpan(ResourceMapper.boldTypeface);
            // The bold typeface span covers the whole title, from 0 to its length.
            ss.setSpan(cs, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ab.setTitle(ss);
        } else {
            ab.setTitle(fileName);
        }
    }

    /**
     * Shows the system UI.
     */
    void showUi() {
        ImagePreviewFragment.showSystemBars(this, false);
        // The strip is built on first show, so a user who never reveals the UI never loads
        // thumbnails.
        buildThumbnails();
        int currentPos = findCurrentIndex();
        final LinearLayout container = findViewById(R.id.image_thumb_strip);
        highlightThumbnail(container.getChildAt(currentPos), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            int bgColor = ContextCompat.getColor(this, R.color.colorBackground);
            ColorDrawable cd = new ColorDrawable(bgColor);
            ab.setBackgroundDrawable(cd);
        }

        Intent intent = getIntent();
        displaySize = getDisplaySize();
        loadFromIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // showPreview takes priority over isCrypto; the standard image menu is used only when both
        // are false.
        if (showPreview) {
            getMenuInflater().inflate(R.menu.preview, menu);
        } else if (isCrypto) {
            getMenuInflater().inflate(R.menu.preview_encrypted, menu);
        } else {
            getMenuInflater().inflate(R.menu.image_preview, menu);
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadFromIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();

        // Download and save trigger the same download of the current image.
        if (i == R.id.menu_action_download || i == R.id.menu_action_save) {
            AppUtils.downloadFile(this, userInfo, currentResource, false);
            return true;
        } else if (i == R.id.menu_action_delete) {
            showDeleteDialog(currentResource);
            return true;
        } else if (i == R.id.menu_action_share) {
            AppUtils.openShare(this, currentResource, userInfo);
            return true;
        } else if (i == R.id.menu_action_share_public) {
            AppUtils.openPublicLink(this, currentResource, userInfo);
            return true;
        } else if (i == R.id.menu_action_fave) {
            AppUtils.toggleFavourite(this, currentResource, userInfo);
            return true;
        } else if (i == R.id.menu_action_remove_offline) {
            AppUtils.removeOfflineFile(this, currentResource, userInfo);
            return true;
        } else if (i == R.id.action_more_actions) {
            DialogFragment modalSheet = ResourceActionSheet.newInstance(this, null, currentResource);
            FragmentManager fm = getSupportFragmentManager();
            // Returns true so the tap counts as handled even though the sheet cannot be shown
            // after state is saved.
            if (fm.isStateSaved()) {
                return true;
            }

            modalSheet.show(fm, "com.garsanex.app.bottom_sheet_dialog");
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The favourite item exists only in the standard image menu, so its title is toggled only
        // in that mode.
        if (!showPreview && !isCrypto) {
            MenuItem itemToRename = menu.findItem(R.id.menu_action_fave);
            if (currentResource != null && currentResource.isFave() && itemToRename != null) {
                // The label reflects currentResource at the time the menu is prepared, offering
                // removal for a favourite and adding otherwise.
                itemToRename.setTitle(R.string.menu_remove_from_fave);
            } else if (itemToRename != null) {
                itemToRename.setTitle(R.string.menu_add_fave);
            }
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // System bars are hidden again each time the activity returns to the foreground.
        hideUi();
    }

    /**
     * Show or hide the action bar.
     *
     * @param v The view clicked.
     */
    public void toggleActionBar(View v) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }

        // Action bar visibility serves as the record of whether the preview UI is currently shown.
        if (ab.isShowing()) {
            hideUi();
        } else {
            showUi();
        }
    }

    /**
     * The adapter for the ViewPager.
     */
    private static class ImagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * This is the activity's resources list object itself, so changes to it are seen by
         * getCount and getItem.
         */
        ArrayList resources;
        UserInfo userInfo;

        ImagePagerAdapter(FragmentManager fm, UserInfo userInfo, ArrayList resources) {
            super(fm);
            this.userInfo = userInfo;
            this.resources = resources;
        }

        @Override
        public int getCount() {
            // A null list means an empty pager instead of a crash.
            if (resources == null) {
                return 0;
            }

            return resources.size();
        }

        @Override
        public Parcelable saveState() {
            Bundle bundle = (Bundle) super.saveState();
            if (bundle != null) {
                // Replaces the saved per-page fragment states with null while keeping the rest of
                // the bundle, so restored pages start without their earlier saved fragment state.
                bundle.putParcelableArray("states", null);
            }
            return bundle;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ImagePreviewFragment();
            Bundle args = new Bundle();
            args.putParcelable("com.garsanex.app.userinfo", userInfo);

            // An out-of-range position gives a fragment with the user but no image argument.
            if (resources != null && position < resources.size()) {
                args.putParcelable("com.garsanex.app.imageResource", (ResourceRow) resources.get(position));
            }

            fragment.setArguments(args);

            return fragment;
        }
    }
}
