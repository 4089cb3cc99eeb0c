/*
 * Drives a music player screen that shows one of several input modes, chosen by a row of tabs, and
 * sends the transport buttons either to the owner through MusicPlayerListener (mode 7) or to a
 * local AudioPlayFragment (mode 2). Two child fragments hold the lists, UsbPlayFragment for mode 7
 * and AudioPlayFragment for mode 2, and switchPlayList shows the one matching inputMode. The owner
 * pushes device state in through the public setters, most of which touch the views only while
 * inputMode is 7, while the local player pushes its state through the PlayerView callbacks, which
 * act only in mode 2. Text for each mode is cached in separate fields so a mode switch can
 * redisplay it. Views exist only after onCreateView, and setControlListener must be called before
 * button, tab or volume events arrive, since the handlers call it directly.
 */
package com.bravevel.rk_r810s.dsp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rk_r810s.R;
import com.bravevel.rk_r810s.control.VolumeListener;
import com.bravevel.rk_r810s.control.VolumeRamper;
import com.bravevel.rk_r810s.constants.CommandFrames;
import com.bravevel.rk_r810s.constants.ModeCodes;
import com.bravevel.rk_r810s.util.DebugLog;
import com.bravevel.rk_r810s.music.AudioPlayService;

/**
 * 功能：音乐播放器主界面
 */
public class MusicPlayerFragment extends Fragment {

    private static final String TAG = "MusicPlayerFragment";

    /**
     * Tab view ids in the same order as ModeCodes.modeCodes; initViews indexes both with one
     * counter, so modeCodes may have at most five entries.
     */
    private static final int[] tabIds = {R.id.tv_tab_1,R.id.tv_tab_2,R.id.tv_tab_3,R.id.tv_tab_4,
            R.id.tv_tab_5};
    /**
     * Active input mode code; it starts at 2, so the first switchPlayList from initViews shows the
     * local audio player. Only codes 2 and 7 switch child fragments, while 3, 4 and 5 only change
     * the cover text.
     */
    private int inputMode = 2;
    /**
     * Set only by setSourceInfo and read by the list back handler and getSourceType.
     */
    private int sourceType = 0;
    private TextView[] inputModeViews;
    /**
     * Track length in seconds, from setProgress in mode 2 or setTotalSeconds in mode 7; it is the
     * progress bar maximum and the upper bound for progress updates.
     */
    private int totalDuration;
    /**
     * Volume on the 0 to 100 scale shared with VolumeRamper; changed by setVolume, the ramp
     * callback, subVolume and addVolume.
     */
    private int volume = 0;
    /**
     * Elapsed seconds of the current track, returned by getPosition.
     */
    private int position;

    private AudioPlayFragment audioFragment;
    private UsbPlayFragment usbFragment;

    private TextView trackNowView;
    private TextView trackAllView;
    private TextView id3View;
    private TextView folderView;
    private TextView trackFormText;
    private TextView timeMinText;
    private TextView timeSecText;
    private TextView coverText;
    private TextView totalMinText;
    private TextView totalSecText;
    private TextView volumeText;

    private Button prevButton;
    private ToggleButton playPauseButton;
    private Button nextButton;
    private Button repeatButton;
    private ToggleButton shuffleButton;
    private Button volSubButton;
    private Button volAddButton;

    private int repeatNormalRes;
    private int repeatPressRes;

    private LinearLayout volumeLayout;
    private LinearLayout playerLayout;
    private ProgressBar progressBar;
    private MusicPlayerListener controlListener;
    private VolumeRamper volumeController;
    /**
     * Shared click handler for the mode tabs and the transport buttons. A tab click only reports
     * the chosen mode code, and only while a device is connected; inputMode itself changes only
     * when setInputMode is called.
     */
    private View.OnClickListener inputModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deviceConnected) {
                // Matches the clicked view against each tab by position and sends the mode code at
                // that same index.
                for (int i = 0; i < ModeCodes.modeCodes.length; i++) {
                    if (v == inputModeViews[i]) {
                        controlListener.onInputModeChange(ModeCodes.modeCodes[i]);
                    }
                }
            }

            // In mode 7 the buttons become numeric commands for the listener; the shuffle button
            // has no branch here, so it sends nothing in this mode.
            if (inputMode == 7) {
                if (v == playPauseButton) {
                    // A ToggleButton flips its checked state before onClick runs, so this reads
                    // the new state: checked sends command 0, unchecked sends 1.
                    if (playPauseButton.isChecked()) {
                        controlListener.onControl(0);
                    } else {
                        controlListener.onControl(1);
                    }
                } else if (v == prevButton) {
                    controlListener.onControl(3);
                } else if (v == nextButton) {
                    controlListener.onControl(4);
                }
            } else if (inputMode == 2) {
                // In mode 2 all four buttons act directly on the local player fragment.
                if (v == playPauseButton) {
                    audioFragment.togglePlayback();
                } else if (v == prevButton) {
                    audioFragment.previous();
                } else if (v == nextButton) {
                    audioFragment.next();
                } else if (v == shuffleButton) {
                    audioFragment.toggleShuffle();
                }
            }
        }
    };
    /**
     * Set by setDeviceConnected; it gates tab clicks and decides the mode 7 cover text.
     */
    private boolean deviceConnected = false;

    /**
     * Press-and-hold handler: the volume buttons ramp while held, and the repeat button shows its
     * pressed drawable on down and acts on release.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v==repeatButton) {
                    repeatButton.setBackgroundResource(repeatPressRes);
                } else if (v==volSubButton || v==volAddButton) {
                    if(v == volSubButton){
                        // The argument given to the ramper picks the direction: 1 for the minus
                        // button, 0 for the plus button.
                        volumeController.start(1);
                    }else if(v == volAddButton){
                        volumeController.start(0);
                    }
                }
            } else if(event.getAction() ==MotionEvent.ACTION_UP){
                if(v==repeatButton){
                    repeatButton.setBackgroundResource(repeatNormalRes);
                    // The loop change fires on release: command 5 to the listener in mode 7, the
                    // local player's loop toggle in mode 2.
                    if(inputMode == 7){
                        controlListener.onControl(5);
                    }else if(inputMode == 2){
                        audioFragment.toggleLoopWay();
                    }
                }else if(v==volSubButton || v==volAddButton){
                    // Stopping on both UP and CANCEL ends the ramp even when the gesture is
                    // cancelled, such as by sliding off the button.
                    volumeController.stop();
                }

            }else if(event.getAction() ==MotionEvent.ACTION_CANCEL){
                if(v==volSubButton || v==volAddButton){
                    volumeController.stop();
                }
            }
            // Returning false leaves the event to the button's own handling, so pressed states and
            // clicks still happen.
            return false;
        }
    };
    /**
     * Last play state from the local player, kept in every mode for switchPlayList.
     */
    private boolean playing;
    /**
     * Whether the device reports media; starts true and is changed only by setMediaPresent.
     */
    private boolean mediaPresent = true;

    /**
     * Relays list events from usbFragment to the control listener; onBack only goes on when
     * sourceType is 1.
     */
    PlayControlListener playControlListener = new PlayControlListener() {
        @Override
        public void onTrackClick(int index) {
            controlListener.onListItemTouch(index);
        }

        @Override
        public void onFolderClick(int index) {
            controlListener.onListItemClick(index);
        }

        @Override
        public void onRefresh(){
            controlListener.onRefresh();
        }
        @Override
        public void onBack() {
            if(sourceType == 1){
                controlListener.onBack();
            }
        }
    };

    /**
     * Cached mode 7 track counters, ID3 text and folder text, written by the public setters while
     * mode 7 is active.
     */
    private int trackNow;
    private int trackAll;
    private String id3Text;
    private String folderText;
    /**
     * Cached mode 2 values written by the PlayerView callbacks so switchPlayList can redisplay
     * them after a mode change.
     */
    private int audioTrackAll;
    private int audioTrackNow;
    private String audioId3;
    private String audioFolder;
    /**
     * Local player loop mode, drawn by updateRepeatButton.
     */
    private int loopMode;
    /**
     * Last track form code; setTrackForm ignores a repeat of it.
     */
    private int trackForm;
    private int curMinutes;
    private int curSeconds;
    private int totalMinutes;
    private int totalSeconds;
    /**
     * Minute seen by the previous setCurrentSeconds call, used to tell a new minute's zero second
     * from a repeated one.
     */
    private int lastMinute;

    /**
     * Receives ramp steps and forwards a volume to the listener only when it differs from the
     * stored one, so repeated equal values send nothing.
     */
    private VolumeListener volumeListener = new VolumeListener() {
        @Override
        public void onVolumeChanged(int vol) {
            if(vol != volume){
                volume = vol;
                controlListener.onVolumeChange(volume);
            }
        }
    };

    /**
     * Callbacks from the local player. Each one updates the screen only in mode 2, so titles,
     * progress and loop changes reported while mode 7 is shown are dropped.
     */
    PlayerView playerViewListener = new PlayerView() {
        @Override
        public void setTitle(String title) {
            if(inputMode == 2){
                audioId3 = title;
                id3View.setText(audioId3);
            }
        }

        @Override
        public void setArtist(String artist) {
            if(inputMode == 2){
                audioFolder = artist;
                folderView.setText(audioFolder);
            }
        }

        @Override
        public void setPlaying(boolean play) {
            // Play state is stored in every mode so switchPlayList can restore the button when
            // returning to mode 2; the button shows it only in mode 2.
            playing = play;
            if(inputMode == 2){
                playPauseButton.setChecked(playing);
            }
        }

        @Override
        public void setShuffle(boolean shuffle) {
            if(inputMode == 2){
                if(shuffle){
                    shuffleButton.setChecked(true);
                }else{
                    shuffleButton.setChecked(false);
                }
            }
        }

        @Override
        public void setAudioFormat(int channels, int bits, int rate) {

        }

        @Override
        public void setLoopMode(int mode) {
            if(inputMode == 2){
                DebugLog.logInfo(TAG, "onAudioPlayLoopChange: "+mode);
                loopMode = mode;
                updateRepeatButton(loopMode);

            }
        }

        @Override
        public void setPlaylistPosition(int position, int size) {
            // Position and list size are shown as plain decimals and cached for switchPlayList.
            if(inputMode == 2){
                audioTrackNow = position;
                audioTrackAll = size;
                trackNowView.setText(String.format("%d",audioTrackNow));
                trackAllView.setText(String.format("%d",audioTrackAll));
            }
        }

        @Override
        public void setProgress(int currentSec, int durationSec) {
            if(inputMode == 2){
                // Splits seconds into minutes and seconds; for example, currentSec 125 gives 2 and
                // 5, shown as 02: and 05.
                curMinutes = currentSec/60;
                curSeconds = currentSec%60;
                timeMinText.setText(String.format("%02d:", curMinutes));
                timeSecText.setText(String.format("%02d", curSeconds));

                totalMinutes = durationSec/60;
                totalSeconds = durationSec%60;
                totalMinText.setText(String.format("%02d:", totalMinutes));
                totalSecText.setText(String.format("%02d", totalSeconds));
                totalDuration = durationSec;
                position = currentSec;

                // The bar is updated only when the position is within the duration; a position
                // past the end leaves the bar as it was.
                if((position) <= (totalDuration)){
                    progressBar.setMax(totalDuration);
                    progressBar.setProgress(position);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_music_player, container, false);
        // Views and child fragments are rebuilt on each view creation, so setters that touch views
        // only work after this runs.
        initViews(v);
        return v;
    }

    /**
     * Makes the screen match inputMode: it highlights the mode's tab, writes the cached text for
     * mode 7 or 2, shows that mode's child fragment and hides the other, then sets cover and panel
     * visibility. Any other mode changes no fragment and writes no cached text.
     */
    private void switchPlayList() {
        DebugLog.logInfo(TAG, "switchPlayList: " + inputMode);
        highlightInputMode(indexOfInputMode(inputMode));
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (inputMode == 7) {
            trackNowView.setText(String.format("%d",trackNow));
            trackAllView.setText(String.format("%d",trackAll));
            if(id3Text != null){
                id3View.setText(id3Text);
            }
            if(folderText != null){
                folderView.setText(folderText);
            }
            // commitAllowingStateLoss lets the show/hide run even after the activity state has
            // been saved, in which case this change is not part of the saved state.
            ft.show(usbFragment).hide(audioFragment).commitAllowingStateLoss();

        } else if (inputMode == 2) {
            trackNowView.setText(String.format("%d",audioTrackNow));
            trackAllView.setText(String.format("%d",audioTrackAll));
            if(audioId3 != null){
                id3View.setText(audioId3);
            }
            if(audioFolder != null){
                folderView.setText(audioFolder);
            }
            // The play button and repeat icon are restored only for mode 2; in mode 7 they are set
            // by setPlayState and setRepeatMode.
            playPauseButton.setChecked(playing);
            updateRepeatButton(loopMode);

            ft.show(audioFragment).hide(usbFragment).commitAllowingStateLoss();
        }

        updateTextCover();
    }

    /**
     * Decides what covers the player area for the current mode. Mode 7 first empties the USB list
     * and the track fields, then shows the disconnected text before the no-media text before the
     * player, so a disconnected device hides the player even with media present. Modes 3, 4 and 5
     * only show a text, and leave the volume row and track form as an earlier mode set them.
     */
    private void updateTextCover() {
        DebugLog.logInfo(TAG, "updateTextCover: " + inputMode);
        switch (inputMode) {
            case 7:
                resetUsbInfo();
                clearTrackInfo();
                if (!deviceConnected) {
                    playerLayout.setVisibility(View.INVISIBLE);
                    coverText.setVisibility(View.VISIBLE);
                    coverText.setText(getResources().getString(R.string.device_disconnected));
                } else if(!mediaPresent){
                    playerLayout.setVisibility(View.INVISIBLE);
                    coverText.setVisibility(View.VISIBLE);
                    coverText.setText(getResources().getString(R.string.no_media));
                }
                else {
                    playerLayout.setVisibility(View.VISIBLE);
                    coverText.setVisibility(View.INVISIBLE);
                    coverText.setText("");
                }
                // The volume controls and track form are shown in mode 7; mode 2 hides them with
                // GONE, so they take no layout space.
                volumeLayout.setVisibility(View.VISIBLE);
                trackFormText.setVisibility(View.VISIBLE);
                break;
            case 2:
                playerLayout.setVisibility(View.VISIBLE);
                coverText.setVisibility(View.INVISIBLE);
                shuffleButton.setVisibility(View.VISIBLE);
                volumeLayout.setVisibility(View.GONE);
                trackFormText.setVisibility(View.GONE);
                break;
            case 3:
                playerLayout.setVisibility(View.INVISIBLE);
                coverText.setVisibility(View.VISIBLE);
                coverText.setText(getResources().getString(R.string.input_level_h));
                break;
            case 4:
                playerLayout.setVisibility(View.INVISIBLE);
                coverText.setVisibility(View.VISIBLE);
                coverText.setText(getResources().getString(R.string.input_level_l));
                break;
            case 5:
                playerLayout.setVisibility(View.INVISIBLE);
                coverText.setVisibility(View.VISIBLE);
                coverText.setText(getResources().getString(R.string.input_opt));
                break;
        }
    }

    private void resetUsbInfo() {
        usbFragment.clearItems();
        usbFragment.refreshList();
    }

    /**
     * Resets the shared track display to empty counters, 00:00 and an empty bar; the cached mode 7
     * and mode 2 fields are left as they are.
     */
    private void clearTrackInfo()
    {
        trackNowView.setText("");
        trackAllView.setText("");
        folderView.setText("");
        id3View.setText("");
        timeMinText.setText("00:");
        timeSecText.setText("00");
        totalMinText.setText("00:");
        totalSecText.setText("00");
        progressBar.setProgress(0);
        usbFragment.setTrackInfo("");
    }

    /**
     * Builds the child fragments, binds every view and listener, creates the volume ramper, and
     * finally calls switchPlayList, which needs all of these set.
     */
    private void initViews(View v) {
        usbFragment = new UsbPlayFragment();
        usbFragment.setListener(playControlListener);

        //设置蓝牙音乐播放界面UI事件监听
        audioFragment = new AudioPlayFragment();
        audioFragment.setPlayerView(playerViewListener);

        // commit is asynchronous, so the child fragments attach later; the show/hide transaction
        // from switchPlayList is queued after this add.
        getChildFragmentManager().beginTransaction().add(R.id.layout_usb_play, usbFragment).add(R.id.layout_audio_play, audioFragment).commit();
        inputModeViews = new TextView[ModeCodes.modeCodes.length];
        for (int i = 0; i < ModeCodes.modeCodes.length; i++) {
            // Tab label i comes from R.array.input_mode, so that array needs at least as many
            // entries as ModeCodes.modeCodes.
            inputModeViews[i] = (TextView) v.findViewById(tabIds[i]);
            inputModeViews[i].setText(getResources().getStringArray(R.array.input_mode)[i]);
            inputModeViews[i].setOnClickListener(inputModeClickListener);
        }
        trackNowView = (TextView)v.findViewById(R.id.tv_track_now);
        trackAllView = (TextView)v.findViewById(R.id.tv_track_all);
        id3View = (TextView)v.findViewById(R.id.tv_id3);
        folderView = (TextView)v.findViewById(R.id.tv_folder);
        trackFormText = (TextView)v.findViewById(R.id.tv_track_form);
        timeMinText = (TextView)v.findViewById(R.id.tv_time_min);
        timeSecText = (TextView)v.findViewById(R.id.tv_time_sec);
        totalMinText = (TextView)v.findViewById(R.id.tv_time_total_min);
        totalSecText = (TextView)v.findViewById(R.id.tv_time_total_sec);
        progressBar = (ProgressBar)v.findViewById(R.id.music_progressbar);

        prevButton = (Button)v.findViewById(R.id.btn_prev);
        prevButton.setOnClickListener(inputModeClickListener);
        nextButton = (Button)v.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(inputModeClickListener);
        playPauseButton = (ToggleButton) v.findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(inputModeClickListener);
        repeatButton = (Button)v.findViewById(R.id.btn_repeat);
        repeatButton.setOnTouchListener(touchListener);
        shuffleButton = (ToggleButton) v.findViewById(R.id.btn_shuffle);
        shuffleButton.setOnClickListener(inputModeClickListener);
        // Repeat drawables start at repeat-all until a loop or repeat mode arrives.
        repeatNormalRes = R.drawable.btn_repeat_all_normal;
        repeatPressRes = R.drawable.btn_repeat_all_press;
        repeatButton.setBackgroundResource(repeatNormalRes);

        volumeLayout = (LinearLayout)v.findViewById(R.id.layout_vol);
        volumeText = (TextView)v.findViewById(R.id.tv_music_vol);
        volumeText.setText(getResources().getString(R.string.music_vol)+String.format("%d",volume));
        volSubButton = (Button)v.findViewById(R.id.btn_vol_sub);
        volSubButton.setOnTouchListener(touchListener);
        volAddButton = (Button)v.findViewById(R.id.btn_vol_add);
        volAddButton.setOnTouchListener(touchListener);

        // Ramp range 0 to 100, the same bounds subVolume and addVolume clamp to.
        volumeController = new VolumeRamper(0, 100);
        volumeController.setVolumeListener(volumeListener);

        coverText = (TextView)v.findViewById(R.id.tv_input_cover);
        playerLayout = (LinearLayout)v.findViewById(R.id.layout_musicplayer_all);
        switchPlayList();
    }

    /**
     * Local loop mode 2 selects the repeat-one drawables and any other value selects repeat-all;
     * the pressed drawable is stored for touchListener.
     */
    private void updateRepeatButton(int loopMode) {
        if(loopMode == 2){
            repeatNormalRes = R.drawable.btn_repeat_1_normal;
            repeatPressRes = R.drawable.btn_repeat_1_press;
        }else {
            repeatNormalRes = R.drawable.btn_repeat_all_normal;
            repeatPressRes = R.drawable.btn_repeat_all_press;
        }
        repeatButton.setBackgroundResource(repeatNormalRes);
    }

    /**
     * Device repeat code 0 selects repeat-all and 8 selects repeat-one; any other code keeps the
     * current drawables.
     */
    private void applyRepeatResources(int repeatMode) {
        switch (repeatMode) {
            case 0:
                repeatNormalRes = R.drawable.btn_repeat_all_normal;
                repeatPressRes = R.drawable.btn_repeat_all_press;
                break;
            case 8:
                repeatNormalRes = R.drawable.btn_repeat_1_normal;
                repeatPressRes = R.drawable.btn_repeat_1_press;
                break;
        }
    }

    /**
     * Clears every tab's selected state, then selects one; ind must be a valid tab index.
     */
    private void highlightInputMode(int ind) {
        for (int i = 0; i < ModeCodes.modeCodes.length; i++) {
            inputModeViews[i].setSelected(false);
        }
        inputModeViews[ind].setSelected(true);
    }

    /**
     * A code not found in ModeCodes.modeCodes maps to 0, so the first tab is highlighted for it.
     */
    private int indexOfInputMode(int mode) {
        for (int i = 0; i < ModeCodes.modeCodes.length; i++) {
            if (mode == ModeCodes.modeCodes[i]) {
                return i;
            }
        }
        return 0;
    }

    public int getSourceType()
    {
        return sourceType;
    }

    /**
     * Steps down by one with a floor of 0 and sends the result to the listener; neither the ramper
     * nor the label is updated here.
     */
    public void subVolume(){
        volume--;
        if(volume<0){
            volume = 0;
        }
        DebugLog.logInfo(TAG, "subVol: " + volume);
        controlListener.onVolumeChange(volume);
    }

    /**
     * Steps up by one with a ceiling of 100, so 100 stays 100.
     */
    public void addVolume() {
        volume++;
        if(volume>=100){
            volume = 100;
        }
        DebugLog.logInfo(TAG, "addVol: " + volume);
        controlListener.onVolumeChange(volume);
    }

    public void onStopped() {
    }

    public void setUsbTrackInfo(int trackStatus,int trackNow,String trackId3){
        usbFragment.updateItem(trackStatus,trackNow,trackId3);
    }
    /**
     * Stores the type for the back gate and passes both values on to the list.
     */
    public void setSourceInfo(int sourceType,String sourceState){
        this.sourceType = sourceType;
        usbFragment.showFolder(sourceType,sourceState);
    }

    /**
     * Takes a volume reported from outside: it syncs the ramper so the next hold starts from it
     * and redraws the label, but does not notify the listener.
     */
    public void setVolume(int volume){
        this.volume = volume;
        volumeController.setVolume(this.volume);
        volumeText.setText(String.format("%s %d",getResources().getString(R.string.music_vol),this.volume));
    }



    /**
     * Mode 7 time arrives as separate minute and second values; setCurrentSeconds uses the minute
     * stored here, so this must be called first.
     */
    public void setCurrentMinutes(int minute)
    {
        if(inputMode == 7) {
            this.curMinutes = minute;
            timeMinText.setText(String.format("%02d:", curMinutes));
        }
    }

    public void setCurrentSeconds(int second)
    {
        if(inputMode == 7) {
            // A zero second is accepted only when the minute has just changed. After 1:59, minute
            // 2 then second 0 shows 2:00 with position 120; another second 0 while still in minute
            // 2 is skipped.
            if(curMinutes != lastMinute){
                lastMinute = curMinutes;
            }else if(second ==0){
                return;
            }
            this.curSeconds = second;
            timeSecText.setText(String.format("%02d", curSeconds));
            // Position in seconds; 3 minutes and 7 seconds give 187.
            position = curMinutes * 60 + curSeconds;
            if ((position) <= (totalDuration)) {
                progressBar.setProgress(position);
            }
        }
    }

    public void setTotalMinutes(int minute)
    {
        if(inputMode == 7) {
            this.totalMinutes = minute;
            totalMinText.setText(String.format("%02d:", totalMinutes));
        }
    }

    /**
     * The duration is rebuilt from the stored totalMinutes, so setTotalMinutes must come first; 3
     * and 20 give a bar maximum of 200 seconds.
     */
    public void setTotalSeconds(int second){
        if(inputMode == 7) {
            this.totalSeconds = second;
            totalSecText.setText(String.format("%02d", totalSeconds));
            totalDuration = totalMinutes * 60 + totalSeconds;
            progressBar.setMax(totalDuration);
        }
    }

    /**
     * Device play state 2 checks the play button and 3 unchecks it; other values leave it
     * unchanged.
     */
    public void setPlayState(int playState){
        if(inputMode == 7) {
            if(playState == 2)
            {
                playPauseButton.setChecked(true);
            }
            else if(playState == 3)
            {
                playPauseButton.setChecked(false);
            }
        }
    }

    public void setRepeatMode(int repeatMode)
    {
        // Only the normal drawable is applied now; touchListener uses the stored pressed one on
        // the next press.
        if(inputMode == 7) {
            applyRepeatResources(repeatMode);
            repeatButton.setBackgroundResource(repeatNormalRes);
        }
    }

    public void setUsbMedia(int mediaType,String mediaPath){
        usbFragment.updateFolder(mediaType,mediaPath);
    }

    public void clearUsbPlayback(){
        usbFragment.clearItems();
        usbFragment.setTrackInfo("");
    }

    public void setUsbId3(String id3){
        usbFragment.setTrackInfo(id3);
    }

    /**
     * Acts only on a changed code in mode 7. Because trackForm starts at 0, a first code of 0
     * counts as unchanged and is ignored.
     */
    public void setTrackForm(int trackForm)
    {
        if(inputMode == 7) {
            if (trackForm != this.trackForm) {
                this.trackForm = trackForm;
                // The code is looked up in CommandFrames.levelSteps at the same index as its
                // R.array.track_form label, so levelSteps needs at least as many entries; with no
                // match the text is blanked.
                for (int i = 0; i < getResources().getStringArray(R.array.track_form).length; i++) {
                    if (this.trackForm == CommandFrames.levelSteps[i]) {
                        trackFormText.setText(getResources().getStringArray(R.array.track_form)[i]);
                        return;
                    }
                }
                trackFormText.setText("");
            }
        }
    }

    public void setUsbStatus(int usbStatus){
        usbFragment.selectItem(usbStatus);
    }

    /**
     * Mode 7 track counters, cached for switchPlayList.
     */
    public void setTrackNumbers(int trackNow,int trackAll){
        if(inputMode == 7) {
            this.trackNow = trackNow;
            this.trackAll = trackAll;
            trackNowView.setText(String.format("%d", trackNow));
            trackAllView.setText(String.format("%d", trackAll));
        }
    }
    public void setId3Text(String s){
        if(inputMode == 7){
            id3Text = s;
            id3View.setText(s);
        }
    }

    /**
     * Redraws the cover only when the value changes; in mode 7 that redraw also empties the USB
     * list and the track fields.
     */
    public void setMediaPresent(boolean mediaPresent){
        if(this.mediaPresent != mediaPresent) {
            this.mediaPresent = mediaPresent;
            updateTextCover();
        }
    }

    public void togglePlay(){
        audioFragment.loadSongs();
    }

    public void setFolderText(String s){
        if(inputMode == 7) {
            folderText = s;
            folderView.setText(s);
        }
    }

    public void setUsbTrackMode(int type){
        usbFragment.scrollToPosition(type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void setControlListener(
        MusicPlayerListener musicPlayerListener) {
        this.controlListener = musicPlayerListener;
    }

    public void bindAudioService(AudioPlayService audioPlayService) {
        audioFragment.setPlayService(audioPlayService);
    }

    /**
     * Always redraws the cover, even when the value is unchanged.
     */
    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
        updateTextCover();
    }

    /**
     * Toggles only when the local player is idle, so repeated calls keep it playing.
     */
    public void play() {
        if(!audioFragment.isPlaying())
        {
            audioFragment.togglePlayback();
        }
    }

    /**
     * Toggles only while playing, so repeated calls keep it paused.
     */
    public void pause() {
        if(audioFragment.isPlaying()){
            audioFragment.togglePlayback();
        }
    }

    /**
     * A repeated mode returns early, so the screen is not rebuilt and, in mode 7, the USB list is
     * not cleared again.
     */
    public void setInputMode(int mode) {
        if(mode == inputMode){
            return;
        }

        inputMode = mode;
        switchPlayList();
    }

    /**
     * The listener is dropped together with the view; setControlListener must be called again once
     * a new view is created.
     */
    @Override
    public void onDestroyView() {
        controlListener = null;
        super.onDestroyView();
    }


    /**
     * Seconds, from the last progress update in either mode.
     */
    public int getPosition() {
        return position;
    }

    public int getDuration() {
        return totalDuration;
    }

    /**
     * Reads the shuffle button's checked state, which setShuffle keeps in step in mode 2.
     */
    public boolean isShuffleOn() {
        return shuffleButton.isChecked();
    }

    public void resetUsbStatus() {
        usbFragment.refreshList();
    }

    /**
     * Empties the list and blanks the track display without redrawing the cover.
     */
    public void clearUsbInfo() {
        usbFragment.clearItems();
        clearTrackInfo();
    }
}
