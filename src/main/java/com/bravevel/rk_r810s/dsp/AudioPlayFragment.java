/*
 * Lists the device's songs sorted by the pinyin of their titles and drives playback by sending
 * command intents to AudioPlayService, while updating a PlayerView from local broadcasts.
 * onCreateView builds the list, loads songs if storage can be read, restores loop mode, the
 * shuffle flag and the last index from preferences, and registers the receivers, so setPlayerView
 * and setPlayService must be called before the view is created. next and previous only send
 * commands; the index moves in skipTrack when next_event, previous_event or finished arrives,
 * either in list order or through shuffleOrder. pendingStart marks that nothing has been cued yet,
 * so the first skip or play cues the restored song instead of moving.
 */
package com.bravevel.rk_r810s.dsp;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravevel.rk_r810s.R;
import com.bravevel.rk_r810s.util.DebugLog;
import com.bravevel.rk_r810s.util.PrefsHelper;
import com.bravevel.rk_r810s.music.AudioPlayService;
import com.bravevel.rk_r810s.music.Song;
import com.bravevel.rk_r810s.music.SongAdapter;
import com.bravevel.rk_r810s.music.SongListItem;
import com.bravevel.rk_r810s.music.SongLoader;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioPlayFragment extends Fragment {
	private PlayerView playerView;
	private AudioPlayService playService;
	private BroadcastReceiver playEventReceiver;
	private BroadcastReceiver playingReceiver;
	/**
	 * 0 cues the first song paused after an automatic wrap, 2 repeats the current song, and any
	 * other value wraps around and keeps playing.
	 */
	private int loopWay;
	/**
	 * Saved under the preference key "list_is_order" and read from the broadcast extra of that
	 * name; true means shuffleOrder decides the next song.
	 */
	private boolean shuffle = false;
	private boolean pendingStart;
	private RecyclerView recyclerView;
	private SongAdapter songAdapter;
	private List<Song> songs;
	private List<SongListItem> listItems;
	/**
	 * A permutation of list indices with the song current at the last reshuffle placed first;
	 * shuffleIndex is the position within it.
	 */
	private List<Integer> shuffleOrder;
	private int currentIndex = 0;
	private int shuffleIndex = 0;
	/**
	 * Mirrors the service's state as reported by the play, pause and replay events, and decides
	 * whether a skipped-to song starts at once.
	 */
	private boolean playing = false;

	private Intent buildIntent(Song song) {
		Intent intent = new Intent();
		intent.putExtra("path", song.getPath());
		intent.putExtra("title", song.getTitle());
		intent.putExtra("artist", song.getArtist());
		intent.putExtra("albumId", song.getAlbumId());
		intent.putExtra("duration", song.getDuration());
		// Starting position 0, so each play command begins at the start of the song.
		intent.putExtra("current", 0);
		return intent;
	}

	private void playSong(int index, boolean playNow, boolean reshuffle, boolean force) {
		// Every call in this class passes force as true, so the same index is sent again as well.
		if (force || index != currentIndex) {
			// An empty list makes this a no-op, which covers the index 0 that skipTrack picks for
			// an empty list.
			if (listItems.size() > 0) {
				Song song = listItems.get(index).getSong();

				// Reshuffling puts index first, so resetting shuffleIndex to 0 keeps the shuffle
				// position on the song now playing.
				if (reshuffle) {
					reshuffleOrder(listItems, index);
					shuffleIndex = 0;
				}

				Intent intent = buildIntent(song);
				intent.putExtra("action", "play");
				intent.putExtra("playNow", playNow);
				// 如果是刚开始播放，释放音频焦点
				if(pendingStart){
					intent.putExtra("abandon_audio_focus", true);
				}
				playService.sendCommand(intent);
				playerView.setTitle(song.getTitle());
				playerView.setArtist(song.getArtistName());
				String path = song.getPath();
				// The extractor is used only to read the first track's format for display and is
				// released straight away.
				MediaExtractor extractor = new MediaExtractor();
				try {
					extractor.setDataSource(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A file the extractor can't read has no track; its format, like missing keys, falls
				// back to 320000 bps, 44100 Hz and 2 channels.
				MediaFormat format = extractor.getTrackCount() > 0 ? extractor.getTrackFormat(0) : new MediaFormat();
				extractor.release();
				// 音频的码率
				int kbps = format.containsKey(MediaFormat.KEY_BIT_RATE)?format.getInteger(MediaFormat.KEY_BIT_RATE):320000;
				// 采样率
				int samplerate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)?format.getInteger(MediaFormat.KEY_SAMPLE_RATE):44100;
				// 通道数
				int channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)?format.getInteger(MediaFormat.KEY_CHANNEL_COUNT):2;

				playerView.setAudioFormat(kbps, samplerate, channelCount);
				// currentIndex changes only after the command is sent, and it is saved with the
				// loop mode and shuffle flag.
				currentIndex = index;
				savePlayState();
			}
		}
	}

	/**
	 * Rebuilds the identity list 0..n-1 only when the size has changed, shuffles it, then swaps
	 * current to the front; for example [2,0,3,1] with current 3 becomes [3,0,2,1]. If current is
	 * not in the list, the order just stays shuffled.
	 */
	private void reshuffleOrder(List<?> collection, int current) {
		if(shuffleOrder.size() != collection.size()){
			shuffleOrder.clear();
			for(int i = 0; i < collection.size(); i++){
				shuffleOrder.add(i);
			}
		}
		Collections.shuffle(shuffleOrder);
		for(int i = 0; i < shuffleOrder.size(); i++){
			if(shuffleOrder.get(i) == current){
				Collections.swap(shuffleOrder, i, 0);
				break;
			}
		}
	}

	private void skipTrack(boolean next, boolean manualAdvance) {
		// The first skip after start ignores direction and cues the restored song, keeping the
		// current playing state.
		if(pendingStart){
			playSong(currentIndex, playing, false, true);
			pendingStart = false;
		}else if(loopWay == 2){  // 单曲播放模式
			playSong(currentIndex, playing, false, true);
		}else {
			int playIndex;
			// 列表打乱，按打乱后的列表一个一个的播放。如果播放完，会进入最开始的播放情况
			if(shuffle && shuffleOrder.size() > 0) {
				int size = shuffleOrder.size();
				if (next) {
					// The position wraps both ways: with 4 entries, going back from position 0
					// gives (0-1+4)%4 = 3.
					shuffleIndex = (shuffleIndex+1)%size;
					playIndex = shuffleOrder.get(shuffleIndex);
				} else {
					shuffleIndex = (shuffleIndex-1+size)%size;
					playIndex = shuffleOrder.get(shuffleIndex);
				}
			} else {
				if (listItems.size() > 0) {
					int size = listItems.size();
					if (next) {
						// With 5 songs, next from index 4 gives 0 and previous from 0 gives 4.
						playIndex = (currentIndex + 1) % size;
					} else {
						playIndex = (currentIndex - 1 + size) % size;
					}
				} else {
					playIndex = 0;
				}
			}
			// 如果当前列表循环方式是：播放一次（如果播放完毕，会进入第一首播放）
			if(playIndex == 0 && next && !manualAdvance && loopWay == 0){
				playSong(playIndex, false, shuffle, true);
			}else {
				playSong(playIndex, playing, false, true);
			}
		}
	}

	private void initPlayList() {
		DebugLog.logInfo("AudioPlayFragment", "initPlayList");
		// Without the permission the list stays empty.
		if(ContextCompat.checkSelfPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			loadSongs();
		}else {
			DebugLog.logInfo("AudioPlayFragment", "无访问内部存储权限");
		}
		restorePlayState();
		// shuffleOrder is first created here, so playSong with reshuffle and skipTrack in shuffle
		// mode need initPlayList to have run.
		shuffleOrder = new ArrayList<>();
		if(shuffle && listItems.size() > 0){
			reshuffleOrder(listItems, currentIndex);
		}
		pendingStart = true;

		registerReceivers();
	}

	private void registerReceivers(){
		// Handles the player's events on the local "AUDIO_PLAYER_EVENT" action; the event name
		// comes from the "event" extra, and intents without it are ignored.
		playEventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String event = intent.getStringExtra("event");
				if (event != null) {
					DebugLog.logInfo("AudioPlayFragment", "onReceive: "+event);
					switch (event) {
						case "next_event":
							skipTrack(true, true);
							break;
						case "previous_event":
							skipTrack(false, true);
							break;
						case "play_event":
							boolean playNow = intent.getBooleanExtra("playNow", false);
							// The list highlights and scrolls to the current row, and the position
							// shown is 1-based, e.g. index 0 of 12 shows as 1/12.
							songAdapter.setSelected(currentIndex);
							recyclerView.scrollToPosition(currentIndex);
							playerView.setPlaylistPosition(currentIndex+1, listItems.size());
							if(playNow) {
								playing = true;
							}else {
								playing = false;
							}
							playerView.setPlaying(playing);
							break;
						case "pause_event":
							playing = false;
							playerView.setPlaying(playing);
							break;
						case "replay_event":
							playing = true;
							playerView.setPlaying(playing);
							break;
						case "finished":
							// A finished song counts as an automatic advance, which is what lets
							// loop mode 0 cue the first song paused.
							skipTrack(true, false);
							break;
						case "list_order_event":
							// A missing extra reads as true; turning shuffle on reshuffles with
							// the current song first.
							shuffle = intent.getBooleanExtra("list_is_order", true);
							if(shuffle && listItems.size() > 0){
								reshuffleOrder(listItems, currentIndex);
								shuffleIndex = 0;
							}
							savePlayState();
							break;
						case "change_loop_event":
							// A missing extra falls back to mode 1.
							loopWay = intent.getIntExtra("loop_way", 1);
							savePlayState();
							break;
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(playEventReceiver, new IntentFilter("AUDIO_PLAYER_EVENT"));

		// Progress updates arrive on the separate "AUDIO_PLAYER_PLAYING" action and carry their
		// data in the intent extras.
		playingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateProgress(intent.getExtras());
			}
		};
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(playingReceiver, new IntentFilter("AUDIO_PLAYER_PLAYING"));
	}

	private void unregisterReceivers(){
		// Called from onDestroy, not onDestroyView, so both receivers stay registered for the
		// whole fragment lifetime.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(playEventReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(playingReceiver);
	}

	private void savePlayState(){
		PrefsHelper.putPref(getContext(), "player_data", "loop_way", loopWay);
		PrefsHelper.putPref(getContext(), "player_data", "list_is_order", shuffle);
		PrefsHelper.putPref(getContext(), "player_data", "last_play", currentIndex);
	}

	private void restorePlayState(){
		loopWay = (Integer) PrefsHelper.getPref(getContext(), "player_data", "loop_way", 0);
		shuffle = (Boolean) PrefsHelper.getPref(getContext(), "player_data", "list_is_order", false);
		int last = (Integer) PrefsHelper.getPref(getContext(), "player_data", "last_play", 0);
		// A stored index at or past the number of items, for example after songs were removed, is
		// ignored and currentIndex keeps its value.
		if(last < songAdapter.getItemCount()) {
			currentIndex = last;
		}

		playerView.setLoopMode(loopWay);
		playerView.setShuffle(shuffle);
	}

	private void initViews(View view){
		listItems = new ArrayList<>();

		recyclerView = (RecyclerView)view.findViewById(R.id.recyclerview_audio_play);
		songAdapter = new SongAdapter(getContext(), listItems);
		recyclerView.setAdapter(songAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		DividerItemDecoration divider = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
		divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_playlist_divider));
		recyclerView.addItemDecoration(divider);
		songAdapter.setOnSongClickListener(songClickListener);
		initPlayList();
	}

	SongAdapter.OnSongClickListener songClickListener = new SongAdapter.OnSongClickListener() {
		@Override
		public void onSongClick(int position) {
			// A tap starts playing at once, reshuffles with the tapped song first, and clears
			// pendingStart so later skips move normally.
			playSong(position, true, true, true);
			pendingStart = false;
		}
	};

	/**
	 * Appends pinyin4j's first reading of each Chinese character in full (for polyphonic
	 * characters only the first is used) and keeps other characters unchanged, so "中a" gives
	 * "zhong1a"; it is used both to sort and to pick each item's initial.
	 */
	private static String toPinyinInitials(String s){
		StringBuilder pinyinInitials = new StringBuilder();
		for(int i = 0; i < s.length(); i++){
			char ch = s.charAt(i);
			String[] py = PinyinHelper.toHanyuPinyinStringArray(ch);
			if(py != null){
				pinyinInitials.append(py[0]);
			}else {
				pinyinInitials.append(ch);
			}
		}
		return pinyinInitials.toString();
	}

	private void updateProgress(Bundle bundle){
		String title = bundle.getString("title");
		String artist = bundle.getString("artist");
		String path = bundle.getString("path");
		int duration = bundle.getInt("duration", 0);
		// current is capped at duration before both are turned from milliseconds to whole seconds,
		// e.g. current 65500 with duration 60000 shows 60 of 60.
		int current = Math.min(bundle.getInt("current", 0), duration);
		duration = duration/1000;
		current = current/1000;
		playerView.setProgress(current, duration);
	}

	public void setPlayerView(PlayerView playerView) {
		this.playerView = playerView;
	}

	public void setPlayService(AudioPlayService playService) {
		this.playService = playService;
	}

	/**
	 * Only asks the service to skip; the index changes when next_event reaches the receiver.
	 */
	public void next(){
		Intent intent = new Intent();
		intent.putExtra("action", "next");
		playService.sendCommand(intent);
	}

	public void previous(){
		Intent intent = new Intent();
		intent.putExtra("action", "previous");
		playService.sendCommand(intent);
	}

	public void toggleShuffle(){
		Intent intent = new Intent();
		intent.putExtra("action", "list_shuffle");
		// The flag flips here at once; reshuffling happens in the list_order_event handler.
		shuffle = !shuffle;
		intent.putExtra("list_is_order", shuffle);
		playService.sendCommand(intent);
		playerView.setShuffle(shuffle);
	}

	public void toggleLoopWay(){
		Intent intent = new Intent();
		intent.putExtra("action", "loop_way");
		// Only modes 1 and 2 alternate; mode 0 turns into 1 and is never entered here. The new
		// mode is saved in the change_loop_event handler, not here.
		if(loopWay == 1){
			loopWay = 2;
		}else if(loopWay == 2){
			loopWay = 1;
		}else {
			loopWay = 1;
		}
		intent.putExtra("loop_way", loopWay);
		playService.sendCommand(intent);
		playerView.setLoopMode(loopWay);
	}

	public void loadSongs(){
		Comparator<Song> cmp = new Comparator<Song>() {
			@Override
			public int compare(Song song1, Song song2) {
				// Songs compare by their pinyin strings ignoring case, so Chinese and Latin titles
				// sort together.
				return toPinyinInitials(song1.getTitle()).compareToIgnoreCase(toPinyinInitials(song2.getTitle()));
			}
		};

		songs = SongLoader.loadSongs(getContext(), cmp);
		for(int i = 0; i < songs.size(); i++){
			Song song = songs.get(i);
			SongListItem item = new SongListItem(song);
			String pinyin = toPinyinInitials(song.getTitle()).toUpperCase();
			// An empty title gives code -1 and an empty label; otherwise both come from the first
			// upper-cased character of the pinyin string.
			item.setInitialCode(pinyin.length()>0?pinyin.charAt(0):-1);
			item.setInitialLabel(pinyin.length()>0?("" + pinyin.charAt(0)):"");
			DebugLog.logInfo("AudioPlayFragment", "list: " + item.getSong().getTitle());
			DebugLog.logInfo("AudioPlayFragment", "list: " + item.getSong().getArtistName());
			songAdapter.addItem(i, item);
		}
	}

	public boolean isPlaying(){
		return playing;
	}

	public void togglePlayback(){
		if(currentIndex >= 0){
			Intent intent = new Intent();
			// Pausing also asks the service to give up audio focus.
			if(playing){
				intent.putExtra("action", "pause");
				intent.putExtra("abandon_audio_focus", true);
			}else {
				// The first play after start cues the restored song before replaying it.
				if(pendingStart){
					playSong(currentIndex, false, false, true);
					pendingStart = false;
				}
				intent.putExtra("action", "replay");
			}
			playService.sendCommand(intent);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_audio_play, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Only the view reference is cleared here; the receivers stay registered until onDestroy.
		this.playerView = null;
		super.onDestroyView();
	}
}
