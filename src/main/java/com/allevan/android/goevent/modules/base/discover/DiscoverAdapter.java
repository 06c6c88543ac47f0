/*
 * RecyclerView adapter for the discover screen, showing a mixed list of daily headers, festival
 * headers, content cells and ad banners. Each model's own type is used as the view type, picks the
 * layout and holder in onCreateViewHolder and decides the casts in onBindViewHolder. The adapter
 * tracks at most one "playing" cell position. Play-button taps switch that position and report to
 * PlayButtonListener, and each bind lines a cell's button up with the track GOAudioManager is
 * playing. Ad impressions are logged through a shared Handler after a delay. The current period
 * changes both holder creation and binding, so it should be set before items are shown.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOIntentHelper;
import com.allevan.android.goevent.goframework.util.GOInternalUrlHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioUtils;
import com.allevan.android.goevent.modules.base.discover.holders.DiscoverAdHolder;
import com.allevan.android.goevent.modules.base.discover.holders.DiscoverCellHolder;
import com.allevan.android.goevent.modules.base.discover.holders.DiscoverDailyHeaderHolder;
import com.allevan.android.goevent.modules.base.discover.holders.DiscoverFestivalHeaderHolder;
import com.allevan.android.goevent.modules.base.discover.models.AdModel;
import com.allevan.android.goevent.modules.base.discover.models.CellModel;
import com.allevan.android.goevent.modules.base.discover.models.DailyHeaderModel;
import com.allevan.android.goevent.modules.base.discover.models.FestivalHeaderModel;
import com.allevan.android.goevent.modules.base.discover.models.Model;

import java.util.ArrayList;
import java.util.Locale;

public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view-type values also index layoutIds, so both header types inflate the same layout;
     * the ad type is not an index and gets its own layout.
     */
    public static int DAILY_HEADER_TYPE = 0;
    public static int CELL_TYPE = 1;
    public static int FESTIVAL_HEADER_TYPE = 2;
    private static int[] layoutIds = {
            R.layout.discover_header,
            R.layout.discover_cell,
            R.layout.discover_header
    };
    private Context context;
    private ArrayList<Model> cellModels;
    private CellClickListener cellClickListener;
    private PlayButtonListener playButtonListener;
    /**
     * Adapter position of the cell whose player is active, or null when none is; it indexes
     * cellModels, so it refers to whatever list is current.
     */
    private Integer playingCellPosition;
    private Constants.GOSchedulePeriod currentPeriod;
    /**
     * Shared by all ad binds, so a new bind cancels any pending impression log from an earlier
     * one.
     */
    private Handler handler;

    public DiscoverAdapter(Context context) {
        this.context = context;
        // Stable ids come from each model's internalId in getItemId.
        setHasStableIds(true);
        cellModels = new ArrayList<>();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
    }

    /**
     * Only swaps the list: the RecyclerView is not notified and playingCellPosition is left as it
     * is.
     */
    public void setCellModels(ArrayList<Model> cellModels) {
        this.cellModels = cellModels;
    }

    /**
     * Read in onCreateViewHolder, where the subtitle starts hidden outside the During period, and
     * again on every bind.
     */
    public void setCurrentPeriod(Constants.GOSchedulePeriod period) {
        currentPeriod = period;
    }

    public void setPlayButtonListener(PlayButtonListener listener) {
        playButtonListener = listener;
    }

    public void setCellListener(CellClickListener listener) {
        cellClickListener = listener;
    }

    /**
     * Forgets the active position but leaves every model's stored button status untouched.
     */
    public void unsetPlayingCell() {
        playingCellPosition = null;
    }

    /**
     * Does nothing when no cell is active; otherwise updates that cell's model and triggers a
     * rebind.
     */
    public void setPlayingCellPlayerButtonState(int playerButtonState) {
        if (playingCellPosition != null) {
            setPlayerButtonStatus(playingCellPosition, playerButtonState);
        }
    }

    @Nullable
    public Intent getIntentForPlayingCell() {
        if (playingCellPosition == null) {
            return null;
        } else {
            // The cast assumes the tracked position still holds a CellModel.
            CellModel cell = (CellModel) cellModels.get(playingCellPosition);
            return AudioUtils.getSyncingIntent(context, cell.audioType, cell.audioUrl);
        }
    }

    /**
     * The cell is updated only when the audio manager's current track URL equals the cell's
     * audioUrl; otherwise the cell keeps the status it already holds.
     */
    private void syncPlayerStatus(CellModel cellModel) {
        GOAudioManager audioManager = GOAudioManager.from(context);
        GOAudioTrackItem currentTrack = audioManager.getCurrentTrack();

        //if the current track matches this cell, set the player button accordingly
        if (currentTrack != null) {
            if (currentTrack.getExtraURL().equals(cellModel.audioUrl)) {
                cellModel.playerButtonStatus = audioManager.getPlayerStatus();
            }
        }
    }

    /**
     * Only CellModel entries are changed. notifyItemChanged rebinds the row, and the bind re-runs
     * syncPlayerStatus, which can override the status set here with the audio manager's status for
     * a matching track.
     */
    private void setPlayerButtonStatus(final int position, int status) {
        Model m = cellModels.get(position);
        if (m != null) {
            if (m instanceof CellModel) {
                ((CellModel) m).playerButtonStatus = status;
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // 8 is the ad view type
        if (viewType == GOUtils.BaseType.AD) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_ad, parent, false);
        } else {
            // Any other type is used as an index into layoutIds, so a type outside 0 to 2 would
            // fail here.
            view = LayoutInflater.from(parent.getContext()).inflate(layoutIds[viewType], parent, false);
        }

        // Stays null if the view type matches none of the branches.
        RecyclerView.ViewHolder holder = null;
        if (viewType == DAILY_HEADER_TYPE) {
            DiscoverDailyHeaderHolder dailyHeaderHolder = new DiscoverDailyHeaderHolder(view);
            dailyHeaderHolder.getText().setTextColor(GOColorManager.from(context).getColor("discover_sectionHeader_text"));
            dailyHeaderHolder.getText().setBackgroundColor(GOColorManager.from(context).getColor("discover_sectionHeader_background"));
            holder = dailyHeaderHolder;
        } else if (viewType == FESTIVAL_HEADER_TYPE) {
            DiscoverFestivalHeaderHolder festival = new DiscoverFestivalHeaderHolder(view);
            // Pressed-state foreground, the same as on cells and ads.
            festival.getForeground().setForeground(GOColorManager.from(context).getStateListColorDrawable("transparent", "autocolor_pressed"));
            holder = festival;
        } else if (viewType == CELL_TYPE) {
            DiscoverCellHolder cellHolder = new DiscoverCellHolder(view);
            cellHolder.getForeground().setForeground(GOColorManager.from(context).getStateListColorDrawable("transparent", "autocolor_pressed"));
            cellHolder.getPlayerButton().setContentDescription(GOTextManager.from(context).getString(101700));

            // The overlay is chosen by the same config flag that chooses the image loader in
            // onBindViewHolder, so wide images get the matching overlay.
            if (GOConfigManager.from(context).getBoolean("discover_use_wide_images")) {
                cellHolder.getOverlay().setImageBitmap(GOImageManager.from(context).getDesignBitmap("detail_header_overlay"));
            } else {
                cellHolder.getOverlay().setImageBitmap(GOImageManager.from(context).getDesignBitmap("discover_featuredinfo_background"));
            }
            cellHolder.getTitle().setTextColor(GOColorManager.from(context).getColor("overlay_text"));
            cellHolder.getSubtitle().setTextColor(GOColorManager.from(context).getColor("overlay_text"));

            if (currentPeriod != Constants.GOSchedulePeriod.During) {
                cellHolder.getSubtitle().setVisibility(View.GONE);
            }
            holder = cellHolder;
        } else if (viewType == GOUtils.BaseType.AD) {
            DiscoverAdHolder adHolder = new DiscoverAdHolder(view);
            adHolder.getForeground().setForeground(GOColorManager.from(context).getStateListColorDrawable("transparent", "autocolor_pressed"));
            holder = adHolder;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The model's type must equal the one getItemViewType reported, or the holder casts below
        // fail.
        final Model model = cellModels.get(position);

        int modelType = model.getModelType();
        if (modelType == DAILY_HEADER_TYPE) {

            DailyHeaderModel dailyModel = (DailyHeaderModel) model;
            DiscoverDailyHeaderHolder dailyHolder = (DiscoverDailyHeaderHolder) holder;

            dailyHolder.getText().setText(dailyModel.text);

        } else if (modelType == FESTIVAL_HEADER_TYPE) {

            FestivalHeaderModel headerModel = (FestivalHeaderModel) model;
            DiscoverFestivalHeaderHolder headerHolder = (DiscoverFestivalHeaderHolder) holder;

            // With the header disabled the holder is left unbound, with no image and no click
            // listener.
            if (GOConfigManager.from(context).getBoolean("discover_header_visible")) {
                headerHolder.getImage().setImageDrawable(GOImageManager.from(context).getDesignDrawable(headerModel.imageName));

                // The link is read from config on each bind, and the click listener is attached
                // only for a non-empty link.
                final String headerLink = getHeaderLink();
                if (headerLink != null && headerLink.length() > 0) {
                    headerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Context context = v.getContext();
                            try {
                                Intent internalUrlIntent = GOInternalUrlHelper.getIntent(context, headerLink);
                                // An in-app intent from GOInternalUrlHelper is preferred, with a
                                // plain URL intent as fallback. The metrics event is sent only
                                // after startActivity returns, and any exception is just logged.
                                context.startActivity(internalUrlIntent != null ? internalUrlIntent : GOIntentHelper.getUrlIntent(context, headerLink));

                                GOMetricsManager.from(v.getContext()).sendEvent(
                                        "header_discover", "clic", headerLink, null);

                            } catch (Exception e) {
                                Log.e(DiscoverAdapter.class.getSimpleName(), "Error opening header link", e);
                            }
                        }
                    });
                }
            }
        } else if (modelType == CELL_TYPE) {

            final CellModel cell = (CellModel) model;

            DiscoverCellHolder cellHolder = (DiscoverCellHolder) holder;

            // Wide mode loads the detail-style image; otherwise the discover-sized image is used.
            if (GOConfigManager.from(context).getBoolean("discover_use_wide_images")) {
                GOImageManager.from(context).setDetailViewImage(cellHolder.getImage(),
                        cell.type,
                        cell.id,
                        cell.photoSuffix);
            } else {
                GOImageManager.from(context).setDiscoverImage(cellHolder.getImage(),
                        cell.type,
                        cell.id,
                        cell.photoSuffix);
            }

            cellHolder.getTitle().setText(cell.title);

            // During the event, cells show subtitle and on-air state and hide the tag. In any
            // other period, subtitle, overlay and darkening are cleared and the colored tag is
            // shown instead.
            if (currentPeriod == Constants.GOSchedulePeriod.During) {

                cellHolder.getTag().setVisibility(View.GONE);

                if (!TextUtils.isEmpty(cell.subtitle)) {
                    cellHolder.getSubtitle().setText(cell.subtitle);
                    cellHolder.getSubtitle().setVisibility(View.VISIBLE);
                } else {
                    cellHolder.getSubtitle().setVisibility(View.GONE);
                }

                // onAir is compared with the period's numeric value; the overlay image is set only
                // when it is shown.
                if (cell.onAir == Constants.GOSchedulePeriod.During.getValue()) {
                    cellHolder.getOnAirOverlay().setVisibility(View.VISIBLE);
                    cellHolder.getOnAirOverlay().setImageDrawable(GOImageManager.from(context).getDesignDrawable("discover_featureditem_onairtag"));
                } else {
                    cellHolder.getOnAirOverlay().setVisibility(View.GONE);
                }
                if (cell.onAir == Constants.GOSchedulePeriod.Before.getValue()) {
                    // darken cells whose show has ended (onAir is Before for them)
                    cellHolder.getImage().setColorFilter(-2013265920, PorterDuff.Mode.SRC_ATOP);
                } else {
                    // The filter is cleared explicitly because recycled holders may still carry
                    // the darkening from an earlier cell.
                    cellHolder.getImage().setColorFilter(null);
                }
            } else {
                cellHolder.getSubtitle().setVisibility(View.GONE);
                cellHolder.getOnAirOverlay().setVisibility(View.GONE);
                cellHolder.getImage().setColorFilter(null);

                // A tagColor of 0 means no tag; INVISIBLE keeps the tag's space so cell layouts
                // stay aligned.
                if (cell.tagColor != 0) {
                    cellHolder.getTag().setVisibility(View.VISIBLE);
                    cellHolder.getTag().setBackgroundColor(cell.tagColor);
                } else {
                    cellHolder.getTag().setVisibility(View.INVISIBLE);
                }
            }

            // The position is stored on the view and read at click time, so a recycled view uses
            // the position of its latest bind.
            cellHolder.itemView.setTag(position);

            cellHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cellClickListener != null) {
                        // The model is looked up again at click time; headers and ads in that slot
                        // are ignored.
                        final Model model = cellModels.get((Integer) v.getTag());
                        if (model != null) {
                            if (model instanceof CellModel) {
                                cellClickListener.onCLick((CellModel) model);
                            }
                        }
                    }
                }
            });

            // The button appears only when both the audio URL and the audio type are present.
            if (cell.audioUrl != null && cell.audioType != null) {
                cellHolder.getPlayerButton().setVisibility(View.VISIBLE);
                cellHolder.getPlayerButton().setTag(position);
                cellHolder.getPlayerButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Example: with cell 5 active, tapping cell 3 sets 5 to stopped and 3 to
                        // loading, moves playingCellPosition to 3 and calls onStartNew with cell
                        // 3. Tapping cell 5 instead marks it stopped and calls onToggleCurrent,
                        // and playingCellPosition stays 5.
                        Integer tappedPosition = (Integer) v.getTag();

                        // player button status: 0 stopped, 1 playing, 2 loading
                        if (playingCellPosition != null) {

                            // Tapping the active cell again keeps it as the tracked position even
                            // though its button now shows stopped.
                            if (playingCellPosition.equals(tappedPosition)) {
                                //if a player is currently loading or playing
                                setPlayerButtonStatus(playingCellPosition, GOAudioConstants.STATUS_STOPPED);

                                if (playButtonListener != null) {
                                    playButtonListener.onToggleCurrent();
                                }
                            } else {
                                setPlayerButtonStatus(playingCellPosition, GOAudioConstants.STATUS_STOPPED);
                                setPlayerButtonStatus(tappedPosition, GOAudioConstants.STATUS_LOADING);
                                playingCellPosition = tappedPosition;
                                if (playButtonListener != null) {
                                    playButtonListener.onStartNew((CellModel) cellModels.get(playingCellPosition));
                                }
                            }
                        } else {
                            //if nothing is playing at this moment (player already stopped or first tap)
                            setPlayerButtonStatus(tappedPosition, GOAudioConstants.STATUS_LOADING);
                            playingCellPosition = tappedPosition;
                            if (playButtonListener != null) {
                                playButtonListener.onStartNew((CellModel) cellModels.get(playingCellPosition));
                            }
                        }
                    }
                });

                // Syncing first lets the switch below show the audio manager's real state for a
                // cell whose track is playing.
                syncPlayerStatus(cell);

                switch (cell.playerButtonStatus) {
                    case GOAudioConstants.STATUS_PLAYING:
                        // The playing-button style depends on whether the audio manager handles
                        // pause.
                        cellHolder.getPlayerButton().setPlaying(GOAudioManager.from(context).isHandlingPause());
                        // Binding a playing cell makes it the tracked position, so playback
                        // started elsewhere is picked up by the adapter.
                        playingCellPosition = position;
                        break;
                    case GOAudioConstants.STATUS_LOADING:
                        cellHolder.getPlayerButton().setLoading();
                        break;
                    case GOAudioConstants.STATUS_STOPPED:
                    default:
                        cellHolder.getPlayerButton().setStopped();
                        break;
                }
            } else {
                cellHolder.getPlayerButton().setVisibility(View.GONE);
            }
        } else if (modelType == GOUtils.BaseType.AD) {

            AdModel adModel = (AdModel) model;
            DiscoverAdHolder adHolder = (DiscoverAdHolder) holder;

            adHolder.getBannerSpace().setImageDrawable(adModel.getAdBanner(context));

            final String adLink = adModel.getAdLink();
            final int adId = adModel.getAdId();

            // Without a link the listener is cleared, so a recycled holder does not keep an
            // earlier ad's link.
            if (!TextUtils.isEmpty(adLink)) {
                adHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Context context = v.getContext();
                        try {
                            Intent internalUrlIntent = GOInternalUrlHelper.getIntent(context, adLink);
                            context.startActivity(internalUrlIntent != null ? internalUrlIntent : GOIntentHelper.getUrlIntent(context, adLink));

                            GOMetricsManager.from(v.getContext()).sendEvent(
                                    "feature_ad", "clic", String.valueOf(adId), null);

                        } catch (Exception e) {
                            Log.e(DiscoverAdapter.class.getSimpleName(), "Error opening ad link", e);
                        }
                    }
                });
            } else {
                adHolder.itemView.setOnClickListener(null);
            }

            // log the ad view after a 600 ms delay, so fast scrolling does not log too many ad views
            handler.removeCallbacksAndMessages(null);
            // Since all pending callbacks were removed first, only the last ad bound within the
            // window is logged. Example: two ads bound 200 ms apart give one log, for the second
            // ad, 600 ms after its bind.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GOMetricsManager.from(context).sendView(String.format(Locale.US, "/ad/%s", String.valueOf(adId)));
                }
            }, 600L);
        }
    }

    @Override
    public int getItemCount() {
        return cellModels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The model's type doubles as the view type, and the span lookup relies on the same
        // values.
        return cellModels.get(position).getModelType();
    }

    @Override
    public long getItemId(int position) {
        // internalId must be unique across the list for stable ids to work.
        return cellModels.get(position).internalId;
    }

    private String getHeaderLink() {
        return GOConfigManager.from(context).getString("discover_header_link");
    }

    /**
     * onToggleCurrent fires when the active cell is tapped again. onStartNew fires after the
     * adapter has switched to a new cell and marked it loading.
     */
    interface PlayButtonListener {

        void onToggleCurrent();

        void onStartNew(CellModel cell);
    }

    /**
     * Receives taps on cell rows only, never on headers or ads.
     */
    interface CellClickListener {

        void onCLick(CellModel cell);
    }
}
