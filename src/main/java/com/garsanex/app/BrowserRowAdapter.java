/*
 * Binds the browser's ResourceRow list to grid cells for a RecyclerView. getItemViewType picks a
 * normal, selected or header layout from each row's state, and onCreateViewHolder inflates it.
 * bindRow then fills the cell with a server thumbnail, an audio cover or a type icon, using Glide.
 * Clicks, long clicks and the menu button are routed back to the ActivityBrowser and its
 * controller. Selection is stored on the rows themselves, so toggling a row changes its view type
 * and forces a rebind.
 */
package com.garsanex.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsanex.api.FolderColor;
import com.garsanex.api.FolderColors;
import com.garsanex.api.UserInfo;

import java.io.File;
import java.util.List;

class BrowserRowAdapter extends RecyclerView.Adapter {

	/**
	 * Scales the play overlay to a fraction of the cell; a 300×240 cell gives a 100×80 overlay.
	 */
	static int thumbDivisor = 3;
	private final ActivityBrowser browser;
	/**
	 * Raw list whose entries are cast to ResourceRow in getRow.
	 */
	private final List rows;

	BrowserRowAdapter(ActivityBrowser browser, List rows) {
		super();

		this.browser = browser;
		this.rows = rows;
	}

	static class RowViewHolder extends RecyclerView.ViewHolder {

		View root;
		ImageView icon;
		ImageView playIcon;
		ImageView offlineIcon;
		ImageView menuButton;
		ImageView publicIcon;
		TextView nameView;

		RowViewHolder(View itemView) {

			super(itemView);

			root = itemView;
			icon = itemView.findViewById(R.id.item_icon);
			nameView = itemView.findViewById(R.id.item_text);
			playIcon = itemView.findViewById(R.id.play_overlay);
			offlineIcon = itemView.findViewById(R.id.item_offline);
			publicIcon = itemView.findViewById(R.id.item_public);
			menuButton = itemView.findViewById(R.id.item_menu);
		}
	}

	/**
	 * Vibrates for 100 ms only when the user's settings enable it and the application context
	 * exists.
	 */
	static void vibrateIfEnabled(UserInfo userinfo) {

		if(ActivitySettings.isVibrateNotification(userinfo)) {

			Context c = TheApplication.appContext;

			if (c != null) {
				Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);

				if (vibrator != null) {
					vibrator.vibrate(100);
				}
			}
		}
	}

	/**
	 * Positions past the end give null, so callers must handle a missing row; a negative position
	 * is not checked.
	 */
	private ResourceRow getRow(int position) {

		if (position >= rows.size()) {
			return null;
		}

		return (ResourceRow) rows.get(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		bindRow((RowViewHolder) holder, position);
	}

	public void bindRow(final RowViewHolder holder, final int position) {

		final ResourceRow row = getRow(position);

		if(row == null)return;

		// Header cells only carry a title, so the icon, overlays and click handlers are skipped.
		if (row.isHeader()) {
			holder.nameView.setText(row.getFilename());
			return;
		}

		holder.root.setContentDescription(row.getFilename());

		// Holders are recycled, so a folder tint left over from an earlier row is cleared first.
		holder.icon.clearColorFilter();

		holder.nameView.setText(row.getFilename());
		String thumbURL = row.getThumbURL();
		// The play overlay stays hidden until a video thumbnail has actually loaded.
		if(holder.playIcon != null)holder.playIcon.setVisibility(View.GONE);

		boolean offline = row.isOffline();
		if(!row.isDirectory() && offline){
			if(holder.offlineIcon != null)holder.offlineIcon.setVisibility(View.VISIBLE);
		}else{
			if(holder.offlineIcon != null)holder.offlineIcon.setVisibility(View.GONE);
		}

		if(row.isPublic()){
			if(holder.publicIcon != null)holder.publicIcon.setVisibility(View.VISIBLE);
		}else{
			if(holder.publicIcon != null)holder.publicIcon.setVisibility(View.GONE);
		}

		// Encrypted rows never get a server thumbnail and fall back to the audio cover or type
		// icon.
		boolean useThumbnail = (thumbURL != null && !thumbURL.isEmpty() && !row.isCrypto());

		if (useThumbnail) {
			// The contains check keeps the suffix from being added again when the same row is
			// bound twice.
			if (AppUtils.isDocumentFile(row.getFilename()) && !thumbURL.contains("&m=padded")) {
				thumbURL += "&m=padded";
			}

			thumbURL = thumbURL.replace("snowball-02", "snowball");
			// The adjusted URL is saved on the row before the row is handed to buildRowRequest.
			row.setThumbUrl(thumbURL);

			// Sizes are read at bind time; if the cell has not been laid out yet they are 0, and
			// so are the overlay limits.
			final int width = holder.root.getWidth();
			final int height = holder.root.getHeight();

			RequestBuilder request = ResourceThumbnailLoader.buildRowRequest(row, browser);

			if (request != null) {
				request.listener(new RequestListener() {
					public boolean onResourceReady(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
						holder.icon.setImageDrawable(drawable);

						if (holder.playIcon != null && row.isVideo()) {

							holder.playIcon.setMinimumWidth(width / thumbDivisor);
							holder.playIcon.setMaxWidth(width / thumbDivisor);
							holder.playIcon.setMinimumHeight(height / thumbDivisor);
							holder.playIcon.setMaxHeight(height / thumbDivisor);
							holder.playIcon.setVisibility(View.VISIBLE);
						}

						// Returning false lets Glide also deliver the drawable into holder.icon as
						// usual.
						return false;
					}

					// Glide calls this untyped overload, which forwards to the Drawable version
					// above.
					@Override
					public boolean onResourceReady(Object obj, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
						return onResourceReady((Drawable) obj, model, target, dataSource, isFirstResource);
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
						holder.playIcon.setVisibility(View.GONE);

						// On failure the row's type icon replaces the thumbnail.
						int icon = row.getIconResource(AppUtils.isIconViewEnabled());
						holder.icon.setImageResource(icon);

						return false;
					}

				}).into(holder.icon);
			}

		} else {
			// Returns true only if a Glide request for a cached audio cover was started; otherwise
			// the plain icon is used.
			boolean usedAudioThumb = loadAudioThumbnail(row, holder.root, holder.icon, holder.playIcon, browser);

			if (!usedAudioThumb) {
				// Cancels any pending Glide load on this recycled view so it cannot later
				// overwrite the icon set next.
				Glide.with(holder.icon).clear(holder.icon);
				int icon = row.getIconResource(AppUtils.isIconViewEnabled());
				holder.icon.setImageResource(icon);

				if (row.isDirectory()) {
						int color = row.getColor();
						// Only positive colour ids tint the folder; 0 leaves the icon untinted.
						if(color > 0) {

							FolderColor clr = FolderColors.getColor(color);

							holder.icon.setColorFilter(clr.getCode());
					}
				}
			}
		}

		if (holder.menuButton != null) {

			holder.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The row is looked up again at click time, because the bind-time position may
					// be out of date after inserts or removals.
					ResourceRow row = browser.controller.getRowAt(holder.getBindingAdapterPosition());

					if (row == null) {
						return;
					}

					browser.showBottomSheet(row);
				}
			});
		}

		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In selection mode a tap toggles the row instead of opening it.
				if (browser.isActionModeActive()) {
					toggleSelection(browser, row, holder.getBindingAdapterPosition());
				} else {
					browser.controller.onRowClicked(holder.getBindingAdapterPosition(), v);
				}
			}
		});

		holder.root.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				ResourceRow row = browser.controller.getRowAt(holder.getBindingAdapterPosition());

				if (row == null) {
					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}

				// Vibration marks only the long press that enters selection mode.
				if (!browser.isActionModeActive()) {

					UserInfo userinfo = ResourceMapper.getBrowser().controller.apiRequest.getUser();
					vibrateIfEnabled(userinfo);
				}

				browser.startSelectionMode();
				toggleSelection(browser, row, holder.getBindingAdapterPosition());

				return true;
			}
		});

	}

	/**
	 * Flipping isSelected changes the row's view type, so notifyItemUpdated makes the cell rebind
	 * with the selected or normal layout.
	 */
	static void toggleSelection(ActivityBrowser browser, ResourceRow row, int position) {

		if(row.isHeader())return;

		row.setSelected(!row.isSelected());

		browser.notifyItemUpdated(position);
		browser.updateActionModeTitle();
		browser.controller.closeFabMenu();
	}

	/**
	 * Needs loadCachedBitmap to succeed and the cover file in the external cache to hold more than
	 * one byte before any request is built.
	 */
	static boolean loadAudioThumbnail(
			ResourceRow row,
			final View rowView,
			final ImageView thumbView,
			final ImageView overlay,
			Context ctx
	){
		if(row.isAudio()) {

			String coverFile = ActivityVlcPlayer.getCoverFileName(row);

			if (ActivityVlcPlayer.loadCachedBitmap(ctx, coverFile) != null) {
				File cachedCover = new File(ctx.getExternalCacheDir(), coverFile);

				if (cachedCover.exists() && cachedCover.length() > 1) {
					RequestBuilder request = ResourceThumbnailLoader.buildLocalRequest(row, cachedCover, ctx);

					if (request != null) {
						request.listener(new RequestListener() {
							public boolean onResourceReady(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

								//show the overlay only once the cover has been loaded
								if (overlay != null && rowView != null && AppUtils.isIconViewEnabled()) {
									int thumbWidth = rowView.getWidth();
									int thumbHeight = rowView.getHeight();

									overlay.setMinimumWidth(thumbWidth / thumbDivisor);
									overlay.setMaxWidth(thumbWidth / thumbDivisor);
									overlay.setMinimumHeight(thumbHeight / thumbDivisor);
									overlay.setMaxHeight(thumbHeight / thumbDivisor);

									overlay.setVisibility(View.VISIBLE);
								}

								return false;
							}

							@Override
							public boolean onResourceReady(Object obj, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
								return onResourceReady((Drawable) obj, model, target, dataSource, isFirstResource);
							}

							@Override
							public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
								if (overlay != null) {
									overlay.setVisibility(View.GONE);
								}
								return false;
							}
						}).into(thumbView);

						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// Both plain types share one layout and both selected types another; every other value,
		// including the 0 returned for a missing row, gets the header layout.
		if (viewType == ItemType.FILE.ordinal() || viewType == ItemType.FOLDER.ordinal()) {
			view = inflater.inflate(R.layout.item_browser_grid, parent, false);
		}else if(viewType == ItemType.SELECTED_FILE.ordinal() || viewType == ItemType.SELECTED_FOLDER.ordinal()) {
			view = inflater.inflate(R.layout.item_browser_grid_selected, parent, false);
		}else {//header
			view = inflater.inflate(R.layout.item_browser_grid_header, parent, false);
		}

		return new RowViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return rows.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Rows are checked in order header, folder, file, so a header row is never treated as
		// selected.
		final ResourceRow row = getRow(position);

		if(row == null){
			return 0;
		}

		if (row.isHeader()) {
			return ItemType.HEADER.ordinal();
		}else if(row.isDirectory()) {
			if(row.isSelected()) {
				return ItemType.SELECTED_FOLDER.ordinal();
			}else{
				return ItemType.FOLDER.ordinal();
			}
		}else if(row.isSelected()) {
			return ItemType.SELECTED_FILE.ordinal();
		}else{
			return ItemType.FILE.ordinal();
		}
	}
}
