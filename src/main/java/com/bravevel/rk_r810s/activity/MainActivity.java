/*
 * Main screen of a controller for a device reached over Bluetooth. It binds a BTService and an
 * AudioPlayService, hosts a title bar, a music player and a DSP fragment, and turns fragment
 * events into service requests and service callbacks into fragment updates. A connection starts at
 * the title bar toggle and runs through enabling Bluetooth, discovery or a device list, and
 * connectToDevice. It ends in restoreSettings, which copies device state into the UI and starts a
 * one-second timer thread. Each tick reaches onTimerTick on the main thread through uiHandler and
 * polls the service for DSP mode, input source and USB media. In USB media mode, folder and track
 * lists come from ID3 data, either restored from preferences or rescanned, and the pendingScanId3,
 * pendingReloadId3 and musicReloaded flags choose the path.
 */
package com.bravevel.rk_r810s.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.bravevel.rk_r810s.R;
import com.bravevel.rk_r810s.control.BluetoothAudioCallback;
import com.bravevel.rk_r810s.control.BluetoothAudioExecutor;
import com.bravevel.rk_r810s.dialog.DeviceListDialog;
import com.bravevel.rk_r810s.dialog.DeviceSelectListener;
import com.bravevel.rk_r810s.dialog.LoadingDialog;
import com.bravevel.rk_r810s.dialog.MessageDialog;
import com.bravevel.rk_r810s.dialog.MessageDialogListener;
import com.bravevel.rk_r810s.dsp.DspFragment;
import com.bravevel.rk_r810s.dsp.DspListener;
import com.bravevel.rk_r810s.dsp.MusicPlayerFragment;
import com.bravevel.rk_r810s.dsp.MusicPlayerListener;
import com.bravevel.rk_r810s.dsp.TitleBarFragment;
import com.bravevel.rk_r810s.dsp.TitleBarListener;
import com.bravevel.rk_r810s.constants.UsbCommands;
import com.bravevel.rk_r810s.util.AppInitializer;
import com.bravevel.rk_r810s.util.DebugLog;
import com.bravevel.rk_r810s.util.PrefsHelper;
import com.bravevel.rk_r810s.util.RateTables;
import com.bravevel.rk_r810s.util.ToastHelper;
import com.bravevel.rk_r810s.music.AudioPlayService;
import com.bravevel.rk_r810s.receiver.CallStateListener;
import com.bravevel.rk_r810s.receiver.PhoneReceiver;
import com.bravevel.rk_r810s.service.BTCallback;
import com.bravevel.rk_r810s.service.BTService;
import com.bravevel.rk_r810s.service.FolderEntry;
import com.bravevel.rk_r810s.service.FolderFactory;
import com.bravevel.rk_r810s.service.TrackEntry;
import com.bravevel.rk_r810s.service.TrackFactory;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /**
     * Message code that TimerReadThread posts to uiHandler; handleMessage routes it to
     * onTimerTick.
     */
    private static final int MSG_TIMER = 0;
    /**
     * Sleep between two timer messages in milliseconds, so onTimerTick runs about once a second
     * while timerRunning is set.
     */
    private static final long MSG_TIMER_INTERVAL = 1000L;
    /**
     * Request code passed to startActivityForResult for the enable-Bluetooth prompt;
     * BtConnector.handleActivityResult reacts only to this code.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code matched in onRequestPermissionsResult; results under any other code are ignored
     * there.
     */
    public static final int REQUEST_PERMISSION = 2560;
    //蓝牙音频输入源
    private static final int audioInput = 2;
    //媒体(USB)输入源
    private static final int mediaInput = 7;

    /**
     * 1 means the music player fragment is visible, 2 the DSP fragment; switchFragment and the
     * title bar listener read only these two values.
     */
    private int currentPage;
    private TitleBarFragment titleBarFragment;
    private MusicPlayerFragment musicPlayerFragment;
    private DspFragment dspFragment;
    private BtConnector btConnector;
    private AudioServiceConnector audioServiceConnector;
    /**
     * Null until the BT service binding completes in BtConnector's ServiceConnection, and set back
     * to null on disconnect; nearly every listener below calls it without a null check.
     */
    private BTService btService;
    private AudioPlayService audioService;
    private BluetoothAudioExecutor a2dpManager;
    private PhoneReceiver phoneReceiver;
    /**
     * Volatile because the main thread writes it in start/stopTimerThread while TimerReadThread
     * reads it in its loop.
     */
    private volatile boolean timerRunning;
    private TimerReadThread timerReadThread;

    /**
     * Only positive values from onTrackCountUpdate are stored; isSavedInfoMatching uses this value
     * minus one as the index of the stored track key.
     */
    private int currentTrackIndex;  //当前位置音轨Index
    private int trackCount; //音轨总数
    private int selectedTrackIndex; //列表选择的音轨
    private int currentFolderIndex; //当前所在目录index
    //当前播放的音轨ID
    private int currentTrackId;
    //当前DSP模式
    private int currentDspMode = 1;
    //当前播放输入源
    private int inputMode = audioInput;
    //上一个播放输入源
    private int lastInputMode = audioInput;
    //USB是否已插入
    private boolean usbConnected = false;
    /**
     * Set once the service reports the music data fully reloaded and saved; while true,
     * startFolderScan keeps the service's music data and onTrackId3Update skips the saved-info
     * check.
     */
    private boolean musicReloaded = false;
    /**
     * pendingCheck and checkCounter delay the folder scan after USB media appears: applyInputState
     * counts its calls and scans on the third one, about three timer ticks later.
     */
    private boolean pendingCheck = false;
    private int checkCounter = 0;
    //歌单闲置时间,超过5秒则定位到当前音轨所在目录
    private int idleTickCount = 0;
    private LoadingDialog loadingDialog;
    private MessageDialog messageDialog;
    private DeviceListDialog deviceListDialog;
    //Toast帮助类
    private ToastHelper toastHelper;
    /**
     * Created on the main thread during construction, so messages and posted runnables, including
     * the timer ticks sent from TimerReadThread, run on the main thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMER: //蓝牙状态控制
                    onTimerTick();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    //标题栏交互监听
    TitleBarListener titleBarListener = new TitleBarListener() {

        // Index 0 is the Bluetooth button and index 1 the page switch; isOn gives the new state of
        // that button.
        @Override
        public void onToggle(int index, boolean isOn) {
            if (index == 0) {   //蓝牙按钮被点击
                if (isOn) {
                    btConnector.enableBluetooth();
                    // The title bar stays "not connected" until restoreSettings runs after a
                    // successful connection and sets it to connected.
                    titleBarFragment.setConnected(false);//UI显示为“未连接”
                } else {
                    //停止蓝牙服务
                    btService.shutdownService();
                    // Turning Bluetooth off only shuts down the service and marks both fragments
                    // disconnected; the timer thread is stopped separately, in onBtStopped.
                    toastHelper.showMessage(getResources().getString(R.string.dev_disconnected));
                    titleBarFragment.setConnected(false);
                    musicPlayerFragment.setDeviceConnected(false);
                }

            } else if (index == 1) {//UI切换按钮被点击
                if (isOn) { //切换到DSP界面
                    currentPage = 2;
                } else {    //切换到MusicPlayer界面
                    currentPage = 1;
                }

                // The fragment is switched first; the service is then told whether the player page
                // is visible, but only in USB media mode.
                switchFragment();   // 切换Fragment
                if (inputMode == mediaInput) {
                    if (currentPage == 1) { // 显示播放界面
                        btService.setMusicPlayerActive(true);
                    } else if (currentPage == 2) {  //显示DSP界面
                        btService.setMusicPlayerActive(false);
                    }
                }
            }
        }
    };
    //MusicPlayer控制监听
    MusicPlayerListener musicPlayerListener = new MusicPlayerListener() {
        // Returns the list to folder mode (source type 0), clears the track rows and rebuilds the
        // folder rows from the service's cached folders.
        @Override
        public void onBack() {
            musicPlayerFragment.setSourceInfo(0, getResources().getString(R.string.folder_list));//UI显示为"歌单"
            musicPlayerFragment.clearUsbPlayback();
            musicPlayerFragment.resetUsbStatus();
            //加载Folder列表
            addFolderItems();
        }

        /**
         * 播放控制按钮被点击，随机播放开启时3、4改为随机选择音轨
         *
         * @param id 操作ID
         */
        @Override
        public void onControl(int id) {
            // Id 0 plays, 1 pauses, 3 and 4 step to the previous or next track, and 5 cycles
            // repeat; any other id does nothing.
            if (id == 0) {
                btService.requestMusicCommand(BTService.MUSIC_PLAY);
            } else if (id == 1) {
                btService.requestMusicCommand(BTService.MUSIC_PAUSE);
            } else if (id == 3) {
                if (musicPlayerFragment.isShuffleOn()) {
                    playRandomTrack();
                } else {
                    btService.requestMusicCommand(BTService.MUSIC_PREV);
                }
            } else if (id == 4) {
                if (musicPlayerFragment.isShuffleOn()) {
                    playRandomTrack();
                } else {
                    btService.requestMusicCommand(BTService.MUSIC_NEXT);
                }
            } else if (id == 5) {
                btService.requestMusicCommand(BTService.MUSIC_REPEAT);
            }
        }

        @Override
        public void onRefresh() { //重新获取文件信息
            // Nothing happens when disconnected. When the service is idle, a type 0 confirmation
            // dialog opens, and its positive answer leads to beginFolderReload through
            // messageDialogListener; otherwise a toast says info is still updating.
            if (btService.isConnected()) {
                if (btService.isMusicIdle()) {
                    showMessageDialog(0, getResources().getString(R.string.msg_refresh));//UI显示 为"刷新歌单"
                } else {
                    toastHelper.showMessage(getResources().getString(R.string.folder_info_updating));//UI显示为"音乐信息更新中"
                }
            }
        }

        @Override
        public void onListItemClick(int position) {   //播放列表项被点击
            DebugLog.logInfo(TAG, "onMusicPlayerPlayListItemSelected: " + position);
            // Source type 0 means the list shows folders, so a click opens that folder; type 1
            // means it shows tracks of currentFolderIndex.
            if (musicPlayerFragment.getSourceType() == 0) {
                loadFolder(position);   //加载目录中的文件
            } else if (musicPlayerFragment.getSourceType() == 1) {
                selectedTrackIndex = position;      //列表选中的项目
                // Track rows are numbered from 0 within the folder, so the absolute track index is
                // the folder's start index plus the row, e.g. start 12 and row 3 request track 15.
                int folderPosition = btService.getFolder(currentFolderIndex).getStartIndex();
                btService.requestTrackCommand(folderPosition + selectedTrackIndex); //获取指定选中ID的音轨
                musicPlayerFragment.setUsbStatus(selectedTrackIndex);
            }
        }

        @Override
        public void onListItemTouch(int position) {  //播放列表项目被触摸
            DebugLog.logInfo(TAG, "onMusicPlayerPlayListItemTouch: " + position);
            if (musicPlayerFragment.getSourceType() == 0) { //当播放列表为Folder时
                resetIdleTicks();
            }
        }

        @Override
        public void onVolumeChange(int newVolume) { //音量拖动条被拖动
            // Ignored while disconnected. The slider value is encoded once and written to each
            // slot listed in UsbCommands.firstId, so all of them get the same volume.
            if (btService.isConnected()) {
                musicPlayerFragment.setVolume(newVolume);
                int volume = RateTables.encodeOffset(false, newVolume);
                for (int i = 0; i < UsbCommands.firstId.length; i++) {
                    btService.setFileSlot(UsbCommands.firstId[i], volume);
                }
            }
        }

        @Override
        public void onInputModeChange(int newInputMode) {   //音频输入源被切换
            if (btService.isConnected()) {  //BT已连接时
                DebugLog.logInfo(TAG, "onMusicPlayerInputChange: " + newInputMode);
                //检测音频输入源变更项可用性，并给出UI显示
                if (newInputMode == mediaInput && !usbConnected) {
                    toastHelper.showMessage(getResources().getString(R.string.no_media));
                }
                // Only the device slot is written here; inputMode itself changes later, when a
                // timer tick reads the new source back and applyInputState sees it differ. The
                // checks below therefore still see the old source and stop its playback.
                btService.setFileSlot(3085, newInputMode);
                if (inputMode == audioInput) {
                    musicPlayerFragment.pause();
                } else if (inputMode == mediaInput) {
                    btService.setMusicPlayerActive(false);
                }
            }
        }
    };
    //DSP控制监听
    DspListener dspListener = new DspListener() {

        /**
         *
         * @param currentIndex 当前DSP模式
         */
        @Override
        public void onModeChanged(int currentIndex) {
            // DSP modes are numbered from 1 here, while requestSlotSend takes a 0-based slot, e.g.
            // mode 3 sends slot 2; an unchanged mode sends nothing.
            if (btService.isConnected()) {
                if (currentDspMode != currentIndex) {
                    currentDspMode = currentIndex;
                    btService.requestSlotSend(currentDspMode - 1);
                }
            } else {
                toastHelper.showMessage(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void setChannelVolume(int address, int value) {
            DebugLog.logInfo(TAG, "DSP Control - Addr: " + address + " Dat: " + value);
            // Forwards the address and value straight to the service, with no connection check.
            btService.setFileSlot(address, value);
        }
    };
    // 通话状态监听
    private boolean inCall = false;
    /**
     * Acts only while connected and in USB media mode; inCall records whether this listener paused
     * playback, so onCallDisconnected resumes only what it paused.
     */
    CallStateListener callStateListener = new CallStateListener() {
        @Override
        public void onCallConnected() {
            DebugLog.logInfo(TAG, "onInCalling");
            if (btService.isConnected()) {
                if (inputMode == mediaInput) {

                    // Playback is paused only if the player reports status 2. Playback resumes
                    // after the call only if the status is 3 and this class paused it (inCall).
                    if (btService.getStatusMode() == 2) {
                        btService.requestMusicCommand(BTService.MUSIC_PAUSE);
                        inCall = true;
                    }
                }
            }
        }

        @Override
        public void onCallDisconnected() {
            DebugLog.logInfo(TAG, "onOutCalling");
            if (btService.isConnected()) {
                if (inputMode == mediaInput) {
                    if (btService.getStatusMode() == 3 && inCall) {
                        btService.requestMusicCommand(BTService.MUSIC_PLAY);
                    }
                    // Cleared after every call end in media mode, so a later call starts with no
                    // stale pause.
                    inCall = false;
                }
            }
        }
    };
    //Bluetooth Audio状态监听
    BluetoothAudioCallback a2dpListener = new BluetoothAudioCallback() {
        @Override
        public void onBondRequested() {
            DebugLog.logInfo(TAG, "onAudioA2dpConnecting");
            toastHelper.showMessage("蓝牙音频连接中...");
        }

        @Override
        public void onConnected() {
            DebugLog.logInfo(TAG, "onAudioA2dpConnected");
            toastHelper.showMessage("蓝牙音频连接成功!");
            // Local playback starts on audio connection only when Bluetooth audio is the active
            // input source.
            if (inputMode == audioInput) {
                musicPlayerFragment.play();
            }
        }

        @Override
        public void onDisconnected() {
            DebugLog.logInfo(TAG, "onAudioA2dpDisconnected");
            toastHelper.showMessage("蓝牙音频连接断开!");
            musicPlayerFragment.pause();
        }
    };
    //BT服务监听
    BTCallback btServiceListener = new BTCallback() {
        @Override
        public void onCharMessage(char[] bytes) {
        }

        @Override
        public void onConnecting() {
            DebugLog.logInfo(TAG, "设备连接中...");
            toastHelper.showMessage(getResources().getString(R.string.dev_connecting));//UI显示为"设备连接中"
            showLoadingDialog(getResources().getString(R.string.dev_connecting));
        }

        // configureMusicPlayer queues the first device requests. The loading dialog stays up until
        // restoreSettings or a later callback closes it.
        @Override
        public void onConnected() { //BT连接成功
            DebugLog.logInfo(TAG, "设备连接成功!");
            toastHelper.showMessage(getResources().getString(R.string.dev_connect_ok));
            showLoadingDialog(getResources().getString(R.string.dev_connect_ok));
            configureMusicPlayer(true);
            // Done only here, on success, so a failed attempt never replaces the saved address.
            btConnector.saveAddress();
        }

        @Override
        public void onConnectFailed() { //BT连接失败
            DebugLog.logInfo(TAG, "设备连接失败!");
            toastHelper.showMessage(getResources().getString(R.string.dev_connect_fail));
            titleBarFragment.setConnected(false);
            musicPlayerFragment.setDeviceConnected(false);
            dismissLoadingDialog();
        }

        @Override
        public void onReloading() {     //BT重新加载数据
            toastHelper.showMessage(getResources().getString(R.string.reloading));
            showLoadingDialog(getResources().getString(R.string.reloading));
        }

        /**
         * BT重新加载完成
         */
        @Override
        public void onReloadSuccess() {
            //指定Runnable添加到消息队列中
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logInfo(TAG, "onReloadSuccess");
                    toastHelper.showMessage(getResources().getString(R.string.reloading_ok));
                    restoreSettings();
                }
            }, 500);
        }

        @Override
        public void onDownloading() {
            showLoadingDialog(getResources().getString(R.string.downloading));
        }

        @Override
        public void onDspDownloadSuccess() {
            DebugLog.logInfo(TAG, "onDSPDownloadSuccess");
            toastHelper.showMessage(getResources().getString(R.string.downloading_ok));
            // Unlike onReloadSuccess, restoreSettings runs here at once, on the thread that
            // delivers this callback.
            restoreSettings();
        }

        @Override
        public void onCallModeOk() {
            toastHelper.showMessage(getResources().getString(R.string.call_mode_ok));
        }

        @Override
        public void onFileTransferStart() {

        }

        @Override
        public void onProgress(int progress) {
            // Has effect only while a loading dialog exists; updateLoadingProgress ignores
            // progress when none is shown.
            updateLoadingProgress(progress);
        }

        @Override
        public void onFolderTransferStart() {

        }

        @Override
        public void onBtScanOver() {
            // Discovery ended without finding the saved address, so the loading dialog gives way
            // to a manual device list.
            DebugLog.logInfo(TAG, "onBTScanOver");
            //UI显示为"未发现设备，停止扫描"
            toastHelper.showMessage(getResources().getString(R.string.no_march_device));
            dismissLoadingDialog();
            showDeviceListDialog();
        }

        @Override
        public void onScanUpdate(String address) {
            DebugLog.logInfo(TAG, "onBTScanUpdate: " + address);
            // Each address found during discovery is compared with the saved one; the first match
            // stops discovery and connects, and other devices are ignored.
            if (btConnector.loadSavedAddress().equals(address)) {   //确认指定设备地址
                btService.stopBtDiscovery();
                connectToDevice(address);
            }
        }

        @Override
        public void onIdle() {

        }

        /**
         *
         * @param dspMode DSP模式
         * @param inputSource 音频输入源
         */
        @Override
        public void onInputStateChange(int dspMode, int inputSource) {
            // Ignored until restoreSettings has marked the title bar connected, so early slot data
            // cannot change the UI during setup.
            if (titleBarFragment.isConnected()) {
                applyInputState(dspMode, inputSource);
            }
        }

        @Override
        public void onTrackSelect(int position) {
            // Position is an absolute track index. Position 0 marks the start of the track data,
            // so the idle count is reset and the loading dialog closed.
            if (usbConnected) {
                if (position == 0) {
                    resetIdleTicks();
                    dismissLoadingDialog();
                }
                if (musicPlayerFragment.getSourceType() == 1) {
                    int folderStartIndex = btService.getFolder(currentFolderIndex).getStartIndex();
                    TrackEntry track = btService.getTrack(position);
                    if (currentFolderIndex == track.getFolderIndex()) {
                        // Only tracks in the shown folder get a row, at their offset in that
                        // folder, e.g. folder start 20 and position 23 fill row 3.
                        int index = position - folderStartIndex;
                        musicPlayerFragment.setUsbTrackInfo(index, index, track.getName());
                        if (currentTrackId == track.getCluster()) {
                            musicPlayerFragment.setUsbStatus(index);
                        }
                    }
                }
                // The displayed number is 1-based, so position 0 of 57 tracks shows "1 / 57".
                musicPlayerFragment.setUsbId3(getResources().getString(R.string.track_info) + String.format("%d / %d", position + 1, trackCount));
            }
        }

        @Override
        public void onTrackCountUpdate(int currentTrackIndex, int trackCount) {
            if (titleBarFragment.isConnected()) {
                // Values of zero or below are dropped, so the stored counts keep their last
                // positive values.
                if (currentTrackIndex > 0 && trackCount > 0) {
                    MainActivity.this.currentTrackIndex = currentTrackIndex;
                    MainActivity.this.trackCount = trackCount;
                    musicPlayerFragment.setTrackNumbers(MainActivity.this.currentTrackIndex, MainActivity.this.trackCount);
                }
            }
        }

        @Override
        public void onDurationUpdate(int minutes, int seconds) {
            if (titleBarFragment.isConnected()) {
                musicPlayerFragment.setTotalMinutes(minutes);
                musicPlayerFragment.setTotalSeconds(seconds);
            }
        }

        @Override
        public void onPositionUpdate(int minutes, int seconds) {
            if (titleBarFragment.isConnected()) {
                musicPlayerFragment.setCurrentMinutes(minutes);
                musicPlayerFragment.setCurrentSeconds(seconds);

                // In shuffle mode a random track is requested once one second or less remains,
                // e.g. duration 245 and position 244.
                if (usbConnected && musicPlayerFragment.isShuffleOn()) {
                    int duration = musicPlayerFragment.getDuration();
                    int curTime = musicPlayerFragment.getPosition();
                    if ((duration - curTime) <= 1) {
                        playRandomTrack();
                    }
                }
            }
        }

        @Override
        public void onVolumeUpdate(int volume) {
            musicPlayerFragment.setVolume(volume);
        }

        @Override
        public void onRepeatUpdate(int repeatMode, int trackForm) {
            if (titleBarFragment.isConnected()) {
                musicPlayerFragment.setRepeatMode(repeatMode);
                musicPlayerFragment.setTrackForm(trackForm);
            }
        }

        // Fills the folder row for this index, but only while USB media is present and the list
        // shows folders.
        @Override
        public void onFolderUpdate(int position) {
            if (usbConnected) {
                if (musicPlayerFragment.getSourceType() == 0) {
                    FolderEntry folder = btService.getFolder(position);
                    musicPlayerFragment.setUsbMedia(position, folder.getName());
                }
            }
        }

        @Override
        public void onTrackId3Update() {
            if (usbConnected) {
                DebugLog.logInfo(TAG, "onMusicPlayerTrackID3Update: ID3-Track");
                musicPlayerFragment.setId3Text(btService.getRootTrack().getName());
                // pendingScanId3 is set by startFolderScan, so the first track ID3 after a scan
                // starts decides whether to scan. If data was already reloaded, or the saved lists
                // match the device and were loaded, the folder list is built at once; otherwise a
                // full scan runs.
                if (pendingScanId3) {    //歌单ID3信息初始化
                    pendingScanId3 = false;
                    //ID3信息获取没完成，重新进行ID3扫描，否则添加ID3信息
                    if (musicReloaded || isSavedInfoMatching()) {
                        int folderCount = btService.getFolderCount();
                        // Pointing the current folder at the last one makes addFolderItems list
                        // every folder, indices 0 to count-1.
                        btService.setCurrentFolderIndex(folderCount - 1);
                        addFolderItems();
                        dismissLoadingDialog();
                    } else {
                        btService.startMusicScan();
                    }
                } else if (pendingReloadId3) {    //文件夹列表ID3信息初始化
                    // A manual refresh, started by beginFolderReload, always rescans and never
                    // uses saved data.
                    pendingReloadId3 = false;
                    btService.startMusicScan();
                }
            }
        }

        @Override
        public void onFolderId3Update() {
            if (usbConnected) {
                DebugLog.logInfo(TAG, "onMusicPlayerFolderID3Update: ID3-Folder");
                musicPlayerFragment.setFolderText(btService.getRootFolder().getName());
            }
        }

        /**
         * 设备断开连接
         */
        @Override
        public void onBtStopped() {
            // Resetting musicReloaded makes the next connection reset and rebuild the music data;
            // stopping the timer ends the polling started by restoreSettings.
            musicReloaded = false;
            a2dpManager.stop();
            stopTimerThread();
        }

        @Override
        public void onMusicPlayerReloadOver() { //MusicPlayer重新加载完成
            DebugLog.logInfo(TAG, "onMusicPlayerReloadOver");
            // Set at once, before the save, so a folder scan started in the meantime keeps the
            // reloaded data; the save itself is posted to run on the main thread.
            musicReloaded = true;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    //保存Fold和Track信息
                    saveMusicInfo();
                    DebugLog.logInfo(TAG, "saveMusicPlayerInfoOver");
                }
            });
        }

        @Override
        public void onTrackChanged(int id) {
            if (titleBarFragment.isConnected()) {
                if (usbConnected && inputMode == mediaInput) {
                    // The id is matched against track cluster values; repeats of the current id
                    // and values of zero or below are ignored.
                    if (id != currentTrackId && id > 0) {
                        currentTrackId = id;
                        // The result is used as a folder index: it is compared with
                        // currentFolderIndex and passed to getFolder. A negative value means the
                        // track is not yet in the service's lists.
                        int trackindex = btService.findTrackValue(currentTrackId);
                        if (trackindex >= 0) {
                            if (musicPlayerFragment.getSourceType() == 1) {
                                // If the playing track is in the open folder, only its row
                                // highlight moves; otherwise the list switches to the track's
                                // folder.
                                if (trackindex == currentFolderIndex) {
                                    musicPlayerFragment.resetUsbStatus();
                                    int folderStartIndex = btService.getFolder(currentFolderIndex).getStartIndex();
                                    int folderTrackCount = btService.getFolder(currentFolderIndex).getTrackNum();
                                    for (int i = 0; i < folderTrackCount; i++) {
                                        TrackEntry track = btService.getTrack(folderStartIndex + i);
                                        if (currentTrackId == track.getCluster()) {
                                            musicPlayerFragment.setUsbStatus(i);
                                            musicPlayerFragment.setUsbTrackMode(i);
                                            break;
                                        }
                                    }
                                } else {
                                    loadFolder(trackindex);
                                }
                            }
                            // Labels are updated even while the folder list is shown, using the
                            // track's absolute position from findTrackPosition.
                            int index = btService.findTrackPosition(currentTrackId);
                            musicPlayerFragment.setFolderText(btService.getFolder(trackindex).getName());
                            musicPlayerFragment.setId3Text(btService.getTrack(index).getName());
                        } else {
                            // An unknown track triggers an ID3 read, but not while a scan or
                            // reload is already waiting for its first ID3 reply.
                            if (!pendingScanId3 && !pendingReloadId3) {
                                btService.startId3Read();
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Set by startFolderScan and cleared by the first track ID3 update that follows; while set,
     * onTrackChanged does not start its own ID3 read.
     */
    private boolean pendingScanId3 = false;   //是否正在ID3歌单信息初始化
    /**
     * Set by beginFolderReload and cleared by the next track ID3 update, which then starts a full
     * music scan.
     */
    private boolean pendingReloadId3 = false;  //是否正在ID3文件夹列表信息初始化
    //对话框回调监听
    MessageDialogListener messageDialogListener = new MessageDialogListener() {
        @Override
        public void onDialogResult(int type, boolean isSelected) {
            // The dialog is dismissed and dropped first, so the next showMessageDialog builds a
            // new one.
            dismissMessageDialog();
            // Only type 0, the refresh prompt, has an action, and only for the positive choice.
            if (type == 0) {   //仅在为刷新歌单时调用
                if (isSelected) {
                    beginFolderReload();
                    showLoadingDialog(getResources().getString(R.string.folder_info_updating));
                }
            }
        }
    };
    //蓝牙设备列表回调监听
    DeviceSelectListener deviceSelectListener = new DeviceSelectListener() {
        @Override
        public void onDeviceSelected(String address) {
            // Connects to the address chosen in the list; that address is saved only if the
            // connection succeeds.
            connectToDevice(address);
            dismissDeviceListDialog();
        }
    };

    private void dismissMessageDialog() {
        // The field is cleared after dismissal, so the next show builds a fresh dialog;
        // dismissAllowingStateLoss lets this run after state has been saved.
        if (messageDialog != null) {
            messageDialog.dismissAllowingStateLoss();
            messageDialog = null;
        }
    }

    private void showDeviceListDialog() {
        // The instance is reused while it exists, and the isAdded check keeps an already shown
        // dialog from being added twice.
        if (deviceListDialog == null) {
            deviceListDialog = new DeviceListDialog(this);
            deviceListDialog.setListener(deviceSelectListener);
            deviceListDialog.setCancelable(false);
        }
        if (!deviceListDialog.isAdded()) {
            deviceListDialog.show(getFragmentManager(), "device_list_dialog");
        }
    }

    private void dismissDeviceListDialog() {
        if (deviceListDialog != null) {
            deviceListDialog.dismissAllowingStateLoss();
            deviceListDialog = null;
        }
    }

    /**
     * 设置当前音频输入源与DSP模式
     *
     * @param dspMode     DSP模式
     * @param inputSource 音频输入源
     */
    private void applyInputState(int dspMode, int inputSource) {
        // Values of zero or below leave the DSP mode and input source unchanged; only a real
        // change of mode is pushed to the DSP fragment.
        if (dspMode > 0 && currentDspMode != dspMode) {    //设置DSP模式
            currentDspMode = dspMode;
            dspFragment.setMode(currentDspMode);
        }
        if (inputSource > 0 && inputMode != inputSource) {
            inputMode = inputSource;
            DebugLog.logInfo(TAG, "mainInputVal: " + inputMode);
            // lastInputMode keeps the source that was playing, so its playback can be stopped
            // before the new source starts.
            if (inputMode != lastInputMode) {// 暂停上个模式的播放，开始当前模式的播放
                DebugLog.logInfo(TAG, "mainInputValBak: " + lastInputMode);
                if (lastInputMode == audioInput) {
                    musicPlayerFragment.pause();
                } else if (lastInputMode == mediaInput) {
                    btService.setMusicPlayerActive(false);
                    dismissLoadingDialog();
                }
                lastInputMode = inputMode;
            }

            musicPlayerFragment.setInputMode(inputMode);
            if (inputMode == audioInput) {  //蓝牙音频输入源
                if (a2dpManager.isConnected()) {    //蓝牙已连接时开始播放
                    musicPlayerFragment.play();
                } else {    //蓝牙未连接则连接蓝牙
                    a2dpManager.connect();
                }
            } else if (inputMode == mediaInput) {   //非蓝牙音频输入源
                // With USB media present, a folder scan starts right away; pendingCheck is cleared
                // so the delayed check below does not start a second scan.
                if (usbConnected) { // USB可用
                    startFolderScan();  //开始默认Folder扫描
                    showLoadingDialog(getResources().getString(R.string.folder_info_updating));//UI显示歌单信息加载中

                    btService.setMusicPlayerActive(true);

                    pendingCheck = false;
                    checkCounter = 0;
                }
            }
        }
        //进行USB连接状态与Media状态的确认
        if (btService.isStatusOk()) {   //USB可用
            if (!usbConnected) {    //未连接USB时确认状态UI
                usbConnected = true;
                pendingCheck = true;
                checkCounter = 0;
            }
            if (pendingCheck) { //正在确认状态时
                checkCounter++;
                if (checkCounter > 2) {
                    checkCounter = 0;
                    pendingCheck = false;
                    if (inputMode == mediaInput) {
                        startFolderScan();
                        showLoadingDialog(getResources().getString(R.string.folder_info_updating));
                    }
                }
            }
        } else {
            DebugLog.logInfo(TAG, "=== USB-OFF ===");
            // On removal the flags are cleared once, and the service's music data is reset.
            if (usbConnected) { //USB状态确认
                usbConnected = false;
                musicReloaded = false;
                pendingCheck = false;
                checkCounter = 0;

                if (!musicReloaded) {
                    btService.resetMusicPlayerParams(); //USB已断开，重置所有信息
                }
            }
        }
        // Play state and media presence are pushed to the player on every call, whether or not
        // anything changed.
        musicPlayerFragment.setPlayState(btService.getStatusMode());
        musicPlayerFragment.setMediaPresent(btService.isStatusOk());
    }

    private void showMessageDialog(int type, String message) {
        // The dialog is created once and reused. Type and message are set after show, so a dialog
        // that is already open is updated in place.
        if (messageDialog == null) {
            messageDialog = new MessageDialog(this);
            messageDialog.setListener(messageDialogListener);
            messageDialog.setCancelable(false);
        }
        if (!messageDialog.isAdded()) {
            messageDialog.show(getFragmentManager(), "message_dialog");
        }
        messageDialog.setType(type);
        messageDialog.setMessage(message);
    }

    /**
     * 显示加载对话框
     */
    private void showLoadingDialog(String message) {
        // The dialog cannot be cancelled by the user; only dismissLoadingDialog closes it.
        // Repeated calls reuse it and only change its message.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isAdded()) {
            loadingDialog.show(getFragmentManager(), "loading_dialog");
        }
        loadingDialog.setMessage(message);
        loadingDialog.refresh();
    }

    /**
     * 向主线程发送消息
     */
    private synchronized void sendUiMessage(int msg) {
        // Called from TimerReadThread; the message is queued to uiHandler, so the work runs on the
        // main thread.
        Message message = Message.obtain();
        message.what = msg;
        uiHandler.sendMessage(message);
    }

    /**
     * 启动蓝牙Audio服务
     *
     * @param address 蓝牙设备地址
     */
    private void connectToDevice(String address) {
        DebugLog.logInfo(TAG, "startBTService: " + address);

        // The address is stored first so that saveAddress can persist it in onConnected; the audio
        // link starts before the service's own connection.
        btConnector.setSelectedAddress(address);
        a2dpManager.start(address);

        // Three fixed parameters are set on the service before connect is called.
        btService.setCapacity(3643);
        btService.setCustomId(4118);
        btService.setPageLimit(3095);
        //启动线程连接设备
        btService.connect(address);
    }

    /**
     * 设置透明色状态
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // On sets the translucent-status bit in the window flags and off clears it, leaving the
        // other flags as they are.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * 根据指定Folder Index创建Track列表
     *
     * @param position 目录Index
     */
    private void loadFolder(int position) {
        // Switches the list to the tracks of one folder. Rows hold the folder's tracks from its
        // start index, and the row whose cluster equals currentTrackId is highlighted.
        currentFolderIndex = position;
        musicPlayerFragment.setSourceInfo(1, btService.getFolder(currentFolderIndex).getName() + "/");
        musicPlayerFragment.clearUsbPlayback();
        musicPlayerFragment.resetUsbStatus();
        int folderStartIndex = btService.getFolder(currentFolderIndex).getStartIndex();
        int folderTrackCount = btService.getFolder(currentFolderIndex).getTrackNum();

        boolean ok = false;
        for (int i = 0; i < folderTrackCount; i++) {
            TrackEntry track = btService.getTrack(folderStartIndex + i);
            musicPlayerFragment.setUsbTrackInfo(i, i, track.getName());
            if (currentTrackId == track.getCluster()) {
                musicPlayerFragment.setUsbStatus(i);
                musicPlayerFragment.setUsbTrackMode(i);
                ok = true;
            }
        }

        // When no row matches the playing track, row 0 gets the track mode mark.
        if (!ok) {
            musicPlayerFragment.setUsbTrackMode(0);
        }
    }

    private void configureMusicPlayer(boolean seekEnabled) {
        // Marks the first volume slot, the first secondId slot and the DSP-mode and input slots;
        // syncPlaybackState marks the last two again after each read.
        btService.markFileSlot(UsbCommands.firstId[0]);
        btService.markFileSlot(UsbCommands.secondId[0]);

        btService.markFileSlot(3093);
        btService.markFileSlot(3099);

        // The flag comes from the caller; onConnected passes true.
        btService.requestSeek(seekEnabled);
    }

    private void updateLoadingProgress(int progress) {
        if (loadingDialog != null) {
            loadingDialog.setProgress(progress);
        }
    }

    private void showExitDialog() {
        // Confirming finishes the activity, which leads to onDestroy and releaseResources;
        // cancelling only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.exit_warn));
        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 切换显示播放界面或DSP界面
     */
    private void switchFragment() {
        // Fragments are shown and hidden, never replaced, so both keep their state across
        // switches; any currentPage other than 1 or 2 changes nothing.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (currentPage == 1) {
            musicPlayerFragment.onStopped();
            transaction.show(musicPlayerFragment).hide(dspFragment).commit();
        } else if (currentPage == 2) {
            dspFragment.refresh();
            transaction.show(dspFragment).hide(musicPlayerFragment).commit();
        }
    }

    private void logStart() {
        DebugLog.logInfo(TAG, "onStart");
    }

    private void logResume() {
        DebugLog.logInfo(TAG, "onResume");
    }

    private void logPause() {
        DebugLog.logInfo(TAG, "onPause");
    }

    private void logStop() {
        DebugLog.logInfo(TAG, "onStop");
    }

    /**
     * Called from onDestroy.
     */
    private void releaseResources() {
        DebugLog.logInfo(TAG, "onDestroy");
        // The timer thread is stopped and pending ticks and delayed runnables are removed before
        // unbinding, so none run against released services.
        stopTimerThread();
        uiHandler.removeCallbacksAndMessages(null);
        btConnector.unbindBtService();
        audioServiceConnector.unbindAudioService();
    }

    private void startTimerThread() {
        // The timerRunning guard keeps repeated restoreSettings calls from starting a second
        // ticking thread.
        if (!timerRunning) {
            DebugLog.logInfo(TAG, "timerReadThreadStart");
            timerRunning = true;
            timerReadThread = new TimerReadThread();
            timerReadThread.start();    //开启线程，每秒发送一次定时消息
        }
    }

    /**
     * 停止蓝牙定时任务线程
     */
    private void stopTimerThread() {
        DebugLog.logInfo(TAG, "timerReadThreadStop");
        // The flag is cleared before interrupting, so a thread woken from sleep, or one between
        // checks, leaves its loop; the reference is kept but not used again until the next start.
        timerRunning = false;
        if (timerReadThread != null) {
            timerReadThread.interrupt();
        }
    }

    /**
     * 蓝牙定时任务事件处理
     */
    private void onTimerTick() {
        // Runs once a second on the main thread. With no connection nothing is polled; otherwise
        // state is synced and, in media mode, the folder list is watched for idleness.
        if (btService.isConnected()) {
            syncPlaybackState();    //蓝牙连接下状态同步
            if (inputMode == mediaInput) {  //媒体播放模式下定时定位当前目录
                if (musicPlayerFragment.getSourceType() == 0) { //列表为Folder时
                    // While the folder list is shown, six ticks in a row without a reset (about
                    // six seconds) reopen the folder that holds the playing track; touching a
                    // folder row resets the count.
                    idleTickCount++;
                    if (idleTickCount > 5) {
                        idleTickCount = 0;
                        int position = btService.findTrackValue(currentTrackId);
                        if (position >= 0) {
                            loadFolder(position);
                        }
                    }
                } else if (musicPlayerFragment.getSourceType() == 1) {
                    resetIdleTicks();
                }
            }
        }
    }

    private void resetIdleTicks() {
        idleTickCount = 0;
    }

    /**
     * 蓝牙连接下状态同步，进行媒体播放非媒体播放切换
     */
    private void syncPlaybackState() {
        // Slot 3093 holds the DSP mode and the low four bits of slot 3099 the input source, e.g. a
        // value of 0x27 gives source 7. Both slots are marked again after the read.
        int dspMode = btService.getFileSlotValue(3093);
        int inputState = btService.getFileSlotValue(3099);
        applyInputState(dspMode, inputState & 0xF);
        btService.markFileSlot(3099);
        btService.markFileSlot(3093);
    }

    /**
     * 添加Folder ID3信息
     */
    private void addFolderItems() {
        // Lists folders 0 through the service's current folder index inclusive, skipping
        // unavailable ones, e.g. index 4 covers five folders.
        int lastIndex = btService.getCurrentFolderIndex() + 1;
        for (int i = 0; i < lastIndex; i++) {
            FolderEntry folder = btService.getFolder(i);
            if (folder.isAvailable()) {
                musicPlayerFragment.setUsbMedia(i, folder.getName());
            }
        }
    }

    private void playRandomTrack() {    //播放随机音轨
        // When idle, the pick is from all tracks; otherwise from the current list's track count.
        // Math.random is below 1, so a count of 40 gives indices 0 to 39.
        if (btService.isMusicIdle()) {  // 空闲，使用全部音轨数
            if (btService.getTrackCount() > 0) {
                int track = (int) (Math.random() * btService.getTrackCount());
                DebugLog.logInfo(TAG, "****** setRandomPlay available: " + btService.getTrackCount());
                DebugLog.logInfo(TAG, "****** setRandomPlay track: " + track);
                btService.requestTrackCommand(track);
            }
        } else {                        // 忙，使用当前歌单音轨数
            if (btService.getCurrentTrackCount() > 0) {
                int track = (int) (Math.random() * btService.getCurrentTrackCount());
                DebugLog.logInfo(TAG, "****** setRandomPlay available: " + btService.getCurrentTrackCount());
                DebugLog.logInfo(TAG, "****** setRandomPlay track: " + track);
                btService.requestTrackCommand(track);
            }
        }
    }

    private void restoreSettings() {
        // Reads device state back into the UI after a connection or reload: decoded volume, input
        // source from the low four bits of slot 3099, and DSP mode from slot 3093.
        int raw = btService.getFileSlotValue(UsbCommands.firstId[0]);
        int volume = RateTables.decodeOffset(raw);
        musicPlayerFragment.setVolume(volume);
        inputMode = btService.getFileSlotValue(3099);
        inputMode &= 0xF;
        lastInputMode = inputMode;
        musicPlayerFragment.setInputMode(inputMode);
        currentDspMode = btService.getFileSlotValue(3093);
        dspFragment.setMode(currentDspMode);

        musicPlayerFragment.onStopped();
        dspFragment.refresh();

        // Zeroing the track id makes the next positive id from onTrackChanged count as a change.
        currentTrackId = 0;
        usbConnected = btService.isStatusOk();
        musicPlayerFragment.setMediaPresent(usbConnected);
        if (inputMode == mediaInput && usbConnected) {
            startFolderScan();
            showLoadingDialog(getResources().getString(R.string.folder_info_updating));
        } else {
            dismissLoadingDialog();
        }

        // The thread is started only if it is not already running, so repeated reloads do not add
        // threads.
        startTimerThread(); // 启动蓝牙连接定时同步任务

        // Marking the title bar connected enables the callbacks that check
        // titleBarFragment.isConnected.
        titleBarFragment.setConnected(true);
        musicPlayerFragment.setDeviceConnected(true);
    }

    private void saveMusicInfo() {
        // Saved counts are compared in isSavedInfoMatching with the device's track count to decide
        // whether saved lists can be loaded instead of rescanning.
        int folderMaxCount = btService.getFolderCount();
        int trackMaxCount = btService.getTrackCount();

        PrefsHelper.putPref(this, "app_data", "folder_max", folderMaxCount);
        PrefsHelper.putPref(this, "app_data", "track_max", trackMaxCount);
        btService.saveFolders();
        btService.saveTracks();
    }

    /**
     * 蓝牙ID3信息第一次初始化时判断是否进行Folder和Track信息扫描还是恢复数据
     *
     * @return 是否已恢复保存的数据
     */
    private boolean isSavedInfoMatching() {
        // Saved data is used only if both saved counts are positive, the track count equals the
        // device's, there are more than 10 tracks, and the stored name of the current track and of
        // its folder both equal the ID3 names now reported.
        int folderMax = (Integer) PrefsHelper.getPref(this, "app_data", "folder_max", 0);
        int trackMax = (Integer) PrefsHelper.getPref(this, "app_data", "track_max", 0);
        if (folderMax > 0 && trackMax > 0) {
            if (trackMax == trackCount) {
                if (trackMax > 10) {
                    // currentTrackIndex is 1-based here, so track 5 checks stored key 4.
                    String trackStr = TrackFactory.getTrackKey(this, currentTrackIndex - 1);
                    String trackStrID3 = btService.getRootTrack().getName();
                    DebugLog.logInfo(TAG, "trackStr: " + trackStr + "  trackStrID3: " + trackStrID3);
                    if (trackStr.equals(trackStrID3)) {
                        int index = TrackFactory.getFolderIndex(this, currentTrackIndex - 1);
                        String folderStr = FolderFactory.getFolderKey(this, index);
                        String folderStrID3 = btService.getRootFolder().getName();
                        DebugLog.logInfo(TAG, "folderStr: " + folderStr + "  folderID3: " + folderStrID3);

                        if (folderStr.equals(folderStrID3)) {
                            // Saved folders and tracks are loaded into the service only after both
                            // names matched; otherwise the caller starts a full scan.
                            btService.loadFolders(folderMax);
                            btService.loadTracks(trackMax);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 蓝牙连接变更为媒体播放时开始Folder信息获取
     */
    private void startFolderScan() {
        // The service's music data is kept if already reloaded. The ID3 read starts one second
        // later, while pendingScanId3 is set at once, so onTrackId3Update treats the first reply
        // as scan setup.
        resetIdleTicks();
        if (!musicReloaded) {
            btService.resetMusicPlayerParams();
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btService.startId3Read();
            }
        }, 1000);

        pendingScanId3 = true;
        musicPlayerFragment.setSourceInfo(0, getResources().getString(R.string.folder_list));//UI显示为"歌单"
    }

    private void beginFolderReload() {
        // Unlike startFolderScan, this always resets the music data and starts the ID3 read at
        // once, with pendingReloadId3 so the reply leads to a full scan.
        resetIdleTicks();
        btService.resetMusicPlayerParams();
        btService.startId3Read();
        pendingReloadId3 = true;
        musicPlayerFragment.setSourceInfo(0, getResources().getString(R.string.folder_list));//UI显示为"歌单"
        musicPlayerFragment.clearUsbPlayback();
        musicPlayerFragment.resetUsbStatus();
    }

    /**
     * 关闭加载对话框
     */
    private void dismissLoadingDialog() {
        // Also called when no dialog is open; the field is cleared so the next show creates a new
        // dialog.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request is handled, by BtConnector.
        btConnector.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Each fragment gets its listener before it is added, so events can reach this activity
        // from the start.
        titleBarFragment = new TitleBarFragment(); //标题栏控制
        titleBarFragment.setListener(titleBarListener);  //添加控制回调监听
        musicPlayerFragment = new MusicPlayerFragment();    //音乐播放栏控制
        musicPlayerFragment.setControlListener(musicPlayerListener);
        dspFragment = new DspFragment(); //音效控制
        dspFragment.setDspListener(dspListener);

        // All three fragments are added in one transaction with the DSP page hidden, matching
        // currentPage 1.
        getFragmentManager().beginTransaction()
                .add(R.id.layout_titlebar, titleBarFragment)
                .add(R.id.layout_dsp, dspFragment)
                .add(R.id.layout_musicplayer, musicPlayerFragment)
                .hide(dspFragment).commit();
        // Service bindings are asynchronous: btService and audioService stay null until their
        // ServiceConnection callbacks run.
        currentPage = 1;

        //创建管理类
        btConnector = new BtConnector(this);
        // 启动并绑定蓝牙服务
        btConnector.bindBtService();

        // 启动并绑定音频播放服务
        audioServiceConnector = new AudioServiceConnector(this);
        audioServiceConnector.bindAudioService();

        a2dpManager = new BluetoothAudioExecutor(this); //蓝牙管理
        a2dpManager.setCallback(a2dpListener);//蓝牙连接回调监听
        //Toast帮助类
        toastHelper = new ToastHelper(this);

        // Translucent status and navigation bars with a tinted status bar need KitKat or later, so
        // older versions keep the default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true); //设置状态栏透明
            SystemBarTintManager tintManager = new SystemBarTintManager(this);//添加导航栏和状态栏透明背景
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.color_all_background);    //设置背景色
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        //来电状态监听
        phoneReceiver = new PhoneReceiver();
        // The call listener is set through a static setter on PhoneReceiver, not on the instance
        // created above.
        PhoneReceiver.setCallback(callStateListener);

        // 初始化
        AppInitializer.init(this);
    }

    @Override
    protected void onDestroy() {
        // Timer, pending messages and service bindings are released before the framework's own
        // teardown.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always opens the exit dialog and is consumed. Volume keys change the device volume
        // only when connected in USB media mode; otherwise false is returned and the event is left
        // unhandled.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (btService.isConnected() && inputMode == mediaInput) {
                musicPlayerFragment.addVolume();
            } else {
                handled = false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (btService.isConnected() && inputMode == mediaInput) {
                musicPlayerFragment.subVolume();
            } else {
                handled = false;
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        logPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For this request code, a granted READ_EXTERNAL_STORAGE makes the player toggle playback;
        // other permissions are only logged.
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults != null && null != permissions) {
                for (int i = 0; i < grantResults.length; i++) {
                    DebugLog.logInfo(TAG, String.format("permissions[%d]: ", i) + permissions[i] + String.format(" grantResults: %d", grantResults[i]));
                    if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            musicPlayerFragment.togglePlay();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logResume();
    }

    //重写不让系统调用父方法
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        logStart();
    }

    @Override
    protected void onStop() {
        logStop();
        super.onStop();
    }

    // 蓝牙服务连接管理类
    private class BtConnector {
        /**
         * BtConnector uses this context for the service Intent and preferences; the chosen address
         * waits here until saveAddress stores it.
         */
        private Context context;
        private String selectedAddress;

        public BtConnector(Context context) {
            this.context = context;
        }

        /**
         * 处理蓝牙打开活动回调
         *
         * @param requestCode 请求代码
         * @param resultCode  返回码
         * @param data        传递的数据
         */
        private void handleActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the enable-Bluetooth request is handled: acceptance moves on to finding the
            // device, refusal only shows a message.
            if (requestCode == REQUEST_ENABLE_BT) { //请求打开蓝牙的回调
                if (resultCode == Activity.RESULT_OK) { //确定回调，即用户同意打开
                    searchDevices();
                    toastHelper.showMessage(getResources().getString(R.string.bt_open_successful));
                } else if (resultCode == Activity.RESULT_CANCELED) {//取消回调，即用户拒绝打开
                    toastHelper.showMessage(getResources().getString(R.string.bt_open_fail));
                }
            }
        }

        /**
         * 开启连接蓝牙设备任务
         */
        private void enableBluetooth() {
            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            // A null adapter means the phone has no Bluetooth. A disabled adapter triggers the
            // system enable prompt, whose result comes back through onActivityResult.
            if (btAdapter == null) {    //当前设备不支持蓝牙时，帮助类输出UI消息
                toastHelper.showMessage(getResources().getString(R.string.bt_useless));
            } else if (!btAdapter.isEnabled()) {//蓝牙未启用
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {    //蓝牙已启用时，帮助类输出UI消息并连接蓝牙设备
                searchDevices();
                toastHelper.showMessage(getResources().getString(R.string.bt_opened));
            }
        }


        private void searchDevices() {
            // With no saved address, loadSavedAddress returns its default and the device list
            // opens. Otherwise discovery runs until onScanUpdate finds the saved address or
            // onBtScanOver shows the list.
            if (loadSavedAddress().equals("00:00:00:00:00:00")) {   //未保存设备地址时，显示设备列表对话框
                showDeviceListDialog();
            } else {
                btService.startBtDiscovery();   //启用蓝牙扫描任务
                showLoadingDialog(getResources().getString(R.string.device_searching));
            }
        }

        /**
         * On binding, the service is stored, given the callback listener and shared with the DSP
         * fragment; the current page is then shown.
         */
        private ServiceConnection btServiceConnection = new ServiceConnection() {   //进行绑定
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {   //绑定成功后返回LocalBinder对象
                //初始化BTService
                btService = ((BTService.LocalBinder) service).getService();
                btService.setCallback(btServiceListener);   //添加蓝牙服务回调监听
                //DSP界面设置BTService
                dspFragment.setBtService(btService);
                DebugLog.logInfo(TAG, "onServiceConnected Service: " + btService.toString());
                switchFragment();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                DebugLog.logInfo(TAG, "onServiceDisconnected Service: " + btService.toString());
                btService = null;
            }
        };

        /**
         * 绑定蓝牙服务
         */
        public void bindBtService() {
            Intent service = new Intent(context, BTService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later in btServiceConnection.
            bindService(service, btServiceConnection, Context.BIND_AUTO_CREATE);
        }

        public void setSelectedAddress(String selectedAddress) {
            this.selectedAddress = selectedAddress;
        }

        public void unbindBtService() {
            unbindService(btServiceConnection);
        }

        /**
         * 加载之前存储的蓝牙设备地址
         */
        public String loadSavedAddress() {
            // Returns the default when no address has been saved; searchDevices compares against
            // that default.
            return (String) PrefsHelper.getPref(context, "app_data", "bt_address", "00:00:00:00:00:00");
        }

        /**
         * 保存蓝牙设备地址
         */
        public void saveAddress() {
            // The address saved is the one chosen in connectToDevice, and only after the connection
            // succeeds.
            PrefsHelper.putPref(context, "app_data", "bt_address", getSelectedAddress());
        }

        public String getSelectedAddress() {
            return selectedAddress;
        }
    }

    // 音频播放服务连接管理类
    private class AudioServiceConnector {
        private ServiceConnection audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The bound service is handed to the music player fragment for local playback.
                audioService = ((AudioPlayService.LocalBinder) service).getService();
                musicPlayerFragment.bindAudioService(audioService);
                DebugLog.logInfo(TAG, "onServiceConnected Service: " + audioService.toString());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                DebugLog.logInfo(TAG, "onServiceDisconnected Service: " + audioService.toString());
                audioService = null;
            }
        };
        private Context context;

        public AudioServiceConnector(Context context) {
            this.context = context;
        }

        public void bindAudioService() {
            Intent service = new Intent(context, AudioPlayService.class);
            // Bound with BIND_AUTO_CREATE like the BT service; unbindAudioService in
            // releaseResources releases it.
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        public void unbindAudioService() {
            unbindService(audioServiceConnection);
        }
    }

    /**
     * 蓝牙定时任务线程，每秒发送一次定时消息
     *
     */
    private class TimerReadThread extends Thread {

        @Override
        public void run() {
            super.run();

            // stopTimerThread clears timerRunning and interrupts the sleep, so the thread ends at
            // once, even when a restart has set the flag again.
            while (timerRunning) {
                // 消息发送到主线程消息队列,必须在主線程上handler才能接收的到！
                sendUiMessage(MSG_TIMER);
                try {
                    sleep(MSG_TIMER_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt from stopTimerThread during sleep ends the loop at once.
                    break;
                }
            }
            // Logged once per thread when its loop ends.
            DebugLog.logInfo(TAG, "TimerReadThread Over!");
        }
    }
}
