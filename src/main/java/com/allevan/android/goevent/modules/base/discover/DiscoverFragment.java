/*
 * Ties the discover grid to its data and to the audio player. onCreate builds the adapter and
 * DiscoverProvider, sets this fragment as their listener, and starts the provider's loader on the
 * activity's LoaderManager; results return through discoverCellsLoaded or discoverCellsLoadError.
 * The status receiver is registered only between onStart and onStop and maps player broadcasts
 * onto the playing cell's button. The adapter's callbacks start, toggle or open a cell's object.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioUtils;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.modules.base.discover.models.CellModel;
import com.allevan.android.goevent.modules.base.discover.models.Model;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import java.util.ArrayList;

/**
 * The discover screen: the grid that DiscoverProvider fills through loader 268 of the activity
 * and DiscoverAdapter shows. A cell opens its object's detail, its play button plays the
 * object's audio, and the buttons follow the player's broadcasts.
 */
public class DiscoverFragment extends GOFragment implements DiscoverProvider.DiscoverListener,
        DiscoverAdapter.PlayButtonListener, DiscoverAdapter.CellClickListener {
    static final int LOADER_ID = 268;

    private DiscoverProvider provider;
    private DiscoverAdapter adapter;
    private RecyclerView grid;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a status counts as stopped, which also clears the playing cell.
            final int status = intent.getIntExtra(GOAudioConstants.EXTRA_STATUS, GOAudioConstants.STATUS_STOPPED);
            // A paused cell shows its play button and stays the playing cell, so a tap resumes it.
            adapter.setPlayingCellPlayerButtonState(status == GOAudioConstants.STATUS_PAUSED ? GOAudioConstants.STATUS_STOPPED : status);
            if (status == GOAudioConstants.STATUS_STOPPED)
                adapter.unsetPlayingCell();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new DiscoverAdapter(getActivity());
        adapter.setCellListener(this);
        adapter.setPlayButtonListener(this);
        provider = new DiscoverProvider(getActivity());
        provider.setDiscoverListener(this);
        // The provider must exist before the loader starts. The loader lives in the activity's
        // LoaderManager, so onDestroy destroys it explicitly.
        getActivity().getLoaderManager().initLoader(LOADER_ID, null, provider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = (RecyclerView) inflater.inflate(R.layout.discover, container, false);
        // One column of wide images, else two of square ones; headers and the ad span them all.
        final int columns = GOConfigManager.from(getActivity()).getBoolean("discover_use_wide_images") ? 1 : 2;
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        // The lookup gets the same column count as the layout manager so full-width rows span
        // every column.
        layoutManager.setSpanSizeLookup(new DiscoverBaseSpanSizeLookup(adapter, columns));
        grid.setLayoutManager(layoutManager);
        // The adapter gets the provider's current period before it is attached, so the first bind
        // already uses it.
        adapter.setCurrentPeriod(provider.getState());
        grid.setAdapter(adapter);
        return grid;
    }

    @Override
    public void onStart() {
        super.onStart();
        GOAudioUtils.registerPlaybackReceiver(getActivity(), statusReceiver);
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(statusReceiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cleared so that discoverCellsLoaded, which can still arrive while only the fragment
        // lives, skips the scroll.
        grid = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The listener is unset before the loader is destroyed so no late result reaches this
        // fragment.
        provider.unsetDiscoverListener();
        getActivity().getLoaderManager().destroyLoader(LOADER_ID);
        super.onDestroy();
    }

    /**
     * Loads the grid again from the updated data.
     */
    @Override
    public void refreshAtferOTA() {
        provider.run();
    }

    @Override
    public void discoverCellsLoaded(ArrayList<Model> models, @Nullable Integer headerPosition) {
        adapter.setCurrentPeriod(provider.getState());
        adapter.setCellModels(models);
        adapter.notifyDataSetChanged();
        // The adapter is updated even without a view; a null headerPosition leaves the scroll
        // position unchanged.
        if (grid != null && headerPosition != null)
            grid.scrollToPosition(headerPosition);
    }

    @Override
    public void discoverCellsLoadError() {
        // A load error empties the grid rather than keeping the old cells.
        adapter.setCellModels(new ArrayList<Model>());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onToggleCurrent() {
        final GOAudioManager audio = GOAudioManager.from(getActivity());
        final int status = audio.getPlayerStatus();
        // Playing with pause support pauses; playing without it, or still loading, stops; any
        // other status, paused or stopped, plays.
        if (status == GOAudioConstants.STATUS_PLAYING && audio.isHandlingPause()) {
            audio.pause();
        } else if (status == GOAudioConstants.STATUS_PLAYING || status == GOAudioConstants.STATUS_LOADING) {
            audio.stop();
        } else {
            audio.play();
        }
    }

    @Override
    public void onStartNew(CellModel cell) {
        final Bundle args = new Bundle();
        args.putSerializable(GOAudioConstants.ARG_AUDIO_TYPE, cell.audioType);
        args.putString(GOAudioConstants.ARG_AUDIO_URL, cell.audioUrl);
        // Starts a new session for this cell's audio, passing its type and url under
        // ARG_AUDIO_TYPE and ARG_AUDIO_URL.
        GOAudioManager.from(getActivity()).start(args);
    }

    @Override
    public void onCLick(CellModel cell) {
        final Bundle args = new Bundle();
        // The push that follows casts the host to MainMobileActivity, so this fragment must run
        // there.
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", cell.id);
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", cell.type);
        ((MainMobileActivity) getActivity()).pushFragment(this, DetailViewConfiguration.getDetailClassForType(cell.type), args);
    }
}
