/*
 * Runs a bound Android service that scans for BLE devices and connects over GATT to one address.
 * It talks to the device through one write characteristic and one notifying read characteristic,
 * using frames that start with 0x80, carry a length byte and a command byte, and end with a
 * two-byte checksum. Notifications arrive on the GATT callback thread, where parseDataD
 * reassembles them and parseDataA checks and dispatches them, updating a table of file slots,
 * eight named slots and music player state with folder and track lists. Outgoing frames are built
 * only on WriteThread, which initState starts after service discovery and which, on every tick,
 * picks up whatever work the public request methods have flagged. Results reach the client as
 * Handler messages that handleMessage turns into BTCallback calls, so setCallback must come before
 * connect or scanning, and onCreate must have run before startBtDiscovery.
 */
package com.bravevel.rk_r810s.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.bravevel.rk_r810s.constants.CommandFrames;
import com.bravevel.rk_r810s.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BTService extends Service {
    private static final String TAG = "BTService";

    /**
     * Message codes posted to handler. The three connection codes share one case in handleMessage,
     * and the codes from 100 up come from LE scanning rather than from the link.
     */
    private static final int MSG_CONNECTING = 0;
    private static final int MSG_CONNECTED = 1;
    private static final int MSG_DISCONNECTED = 2;
    private static final int MSG_READ_STARTED = 3;
    private static final int MSG_READ_FINISHED = 4;
    private static final int MSG_SLOT_NAME = 5;
    private static final int MSG_SLOT_NAME_WRITTEN = 6;
    private static final int MSG_SLOT_SELECT_STARTED = 7;
    private static final int MSG_SLOT_SELECTED = 8;
    private static final int MSG_SLOT_STORED = 9;
    private static final int MSG_WRITE_STARTED = 10;
    private static final int MSG_WRITE_FINISHED = 11;
    private static final int MSG_INIT = 12;
    private static final int MSG_PROGRESS = 13;
    private static final int MSG_POSITION = 14;
    private static final int MSG_DURATION = 15;
    private static final int MSG_TRACK_COUNT = 16;
    private static final int MSG_SET_FOLDER = 17;
    private static final int MSG_REPEAT = 18;
    private static final int MSG_TRACK_CHANGED = 19;
    private static final int MSG_FOLDER_READY = 20;
    private static final int MSG_TRACK_ADDED = 21;
    private static final int MSG_MUSIC_LIST_FINISHED = 22;
    private static final int MSG_ID3_FOLDER = 23;
    private static final int MSG_ID3_TRACK = 24;
    private static final int MSG_FOLDER_ADDED = 25;
    private static final int MSG_DEVICE_FOUND = 100;
    private static final int MSG_SCAN_FINISHED = 101;

    /**
     * Command codes for requestMusicCommand and sendMusicCmd; each selects a three-byte frame from
     * CommandFrames that is loaded into musicCmdMaps entry 0. MUSIC_CHECK_PLAY_FOLDER and
     * MUSIC_CHECK_PAGE_DOWN are issued by tickMusicIni itself.
     */
    public static final int MUSIC_PLAY = 0;
    public static final int MUSIC_PAUSE = 1;
    private static final int MUSIC_STOP = 2;
    public static final int MUSIC_PREV = 3;
    public static final int MUSIC_NEXT = 4;
    public static final int MUSIC_REPEAT = 5;
    private static final int MUSIC_CHECK_PLAY_FOLDER = 8;
    private static final int MUSIC_CHECK_PAGE_DOWN = 10;

    /**
     * Identifiers that initCharacteristics and enableNotification look up on the connected device.
     * The write characteristic carries every outgoing frame, and the read characteristic delivers
     * incoming data as notifications.
     */
    private static UUID serviceUuid = UUID.fromString("0000AE00-0000-1000-8000-00805F9B34FB");
    private static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static UUID readCharUuid = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");
    private static UUID writeCharUuid = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB");
    /**
     * Bulk read requests (command 97) sent in a row without a matching reply; the fifth one makes
     * sendFolderSlots report a disconnect.
     */
    private int resendCount;
    /**
     * Counts send cycles, and slot traffic runs on every third one. requestSlotSend presets it to
     * 3, so the very next cycle handles the slot.
     */
    private int cycleCounter;
    /**
     * Set by requestSlotSend and cleared by the slot replies; while it is set, the keep-alive
     * counter is held at 4.
     */
    private boolean slotBusy;
    /**
     * While set, sendFileSlots reports write progress every fourth cycle, and reports
     * MSG_WRITE_FINISHED once no slot is write pending.
     */
    private boolean fileStartPending;
    /**
     * Picks the frame sendSlotNames builds: false sends the slot name with command 16, true sends
     * only the slot number with command 17. The command 17 reply clears it.
     */
    private boolean folderFlag;
    /**
     * Batch mode of sendFileSlots sends targets six at a time from batchIndex with command 49
     * until fewer than six of itemCount remain. It then counts batchWaitCount up to 10 cycles
     * before returning to the normal scan.
     */
    private int itemCount;
    private boolean sendingBatch;
    private int batchIndex;
    private int batchWaitCount;
    /**
     * One cycle counter for the progress messages of both the read path and the write path;
     * requestSeek clears it.
     */
    private int progressTick;
    /**
     * Address given to connect; connectDevice looks it up again on every retry.
     */
    private String deviceAdr;
    /**
     * GATT disconnects since the last connect call. It is not cleared when a link succeeds, so the
     * third drop in a session ends reconnecting.
     */
    private int reconnectCount;
    /**
     * Position and duration from status frames. The short 0x80 status frame updates only
     * positionSeconds and reuses positionMinutes from the last full frame.
     */
    private int positionSeconds;
    private int positionMinutes;
    private int durationSeconds;
    private int durationMinutes;
    /**
     * Current and total track numbers from the full status frame, each read low byte first.
     */
    private int currentTrackIndex;
    private int totalTracks;
    /**
     * Byte 5 of the last full status frame, with bit 0x80 forced on when that frame's byte 3 is
     * zero. getStatusMode reads the low nibble and isStatusOk reads the 0x80 bit.
     */
    private int statusFlags;
    /**
     * Gates the music player work in tickMusicPlayer; the status timeout in tickMusicReset is
     * counted whether this is set or not.
     */
    private boolean musicPlayerActive;
    /**
     * Writer ticks since the last status packet. Every status packet clears it, and more than 100
     * ticks (about 10 s at the 100 ms tick) reports a disconnect.
     */
    private int musicPlayerTimeout;
    /**
     * Set after musicCmdMaps entries are filled; sendCommand clears it and sends all pending
     * entries in one frame.
     */
    private boolean musicCmdPending;
    /**
     * True while tickMusicIni walks the device's folder tree. startMusicScan sets it, and it is
     * cleared once every folder is complete.
     */
    private boolean readingMusicList;
    /**
     * Set when the last listing request was answered, or at the start of a scan, so the next tick
     * issues the following request.
     */
    private boolean readTrackInfoTask;
    /**
     * Records whether the outstanding listing request opened a folder or asked for a page, so a
     * timed-out request is sent again in the same form.
     */
    private boolean folderMode;
    /**
     * Ticks since the last listing request, and retries of that request. More than 50 ticks
     * triggers a retry, and the sixth time-out reports a disconnect.
     */
    private int musicPlayerReadInfoTime;
    private int musicPlayerReadInfoCount;
    /**
     * While set, an ID3 request goes out every 21 ticks until both the folder name and the track
     * name have arrived; the sixth attempt reports a disconnect.
     */
    private boolean readingId3;
    private int musicPlayerReadID3Time;
    /**
     * Created in onCreate and returned from onBind.
     */
    private LocalBinder binder;
    /**
     * Receiver of every handler message. handleMessage calls it without a null check, so it must
     * be set before any message is handled.
     */
    private BTCallback callback;
    /**
     * Devices found in the current scan. It is created in onCreate and used to drop repeated scan
     * results.
     */
    private ArrayList<BluetoothDevice> devices;
    /**
     * State of the inner frame assembler in parseFrames: musicInfoStart turns on after a 0xAA
     * start byte, musicInfoCount is the index of the last stored byte, and musicInfoProcessLength
     * is the length read from bytes 1 and 2.
     */
    private boolean musicInfoStart;
    private int musicInfoCount;
    private int musicInfoProcessLength;
    private int musicPlayerReadID3Count;
    /**
     * One-entry mailbox filled by requestMusicCommand and emptied by tickMusicIni; a second
     * request before the next tick overwrites the first.
     */
    private boolean musicCmdRequested;
    private int requestedMusicCmd;
    /**
     * The same kind of mailbox for requestTrackCommand; tickMusicIni serves a pending music
     * command first.
     */
    private boolean trackPlayRequested;
    private int requestedTrack;
    /**
     * True only after the device answered the ID check with customID; isConnected returns it.
     */
    private boolean connected;
    /**
     * Value that the command 0 reply must carry, big endian, in its bytes 3 and 4 for the link to
     * count as connected.
     */
    private int customID;
    private WriteThread writeThread;
    /**
     * Loop flag of WriteThread; stopWriteThread clears it and then joins the thread.
     */
    private boolean running;
    /**
     * Sleep between writer ticks in 10 ms units, so 10 gives one tick every 100 ms. writeTimeBase
     * halves that rate for the slot, ID and keep-alive work.
     */
    private int writeTime;
    private int writeTimeBase;
    /**
     * While set, checkCustomId queries the device ID on odd cycles and gives up after 20 cycles.
     */
    private boolean customIDCheck;
    private int customIDCheckTime;
    /**
     * updateKeepAlive runs this counter down from 4 while nothing else is in progress, and resets
     * it to 4 otherwise.
     */
    private boolean keepAliveEnabled;
    private int keepAliveCount;
    private int idleCount;
    private int pageLimit;
    /**
     * When set, the next send cycle sends one command 240 frame carrying idleValue.
     */
    private boolean idleCheck;
    /**
     * While seekPending is set, read progress is reported. seekDelay counts down once per send
     * cycle, and sendFolderSlots does nothing until it reaches 0.
     */
    private boolean seekPending;
    private int seekDelay;
    /**
     * Bulk read mode: while folderSend is set, sendFolderSlots requests slot values from
     * fileAdress onwards with command 97 every 10 cycles instead of sending per-slot reads. The
     * replies advance fileAdress until it returns to 0 at fileMax.
     */
    private boolean folderSend;
    private int folderSendRun;
    private int fileAdress;
    /**
     * The GATT client and both characteristics are non-null only between a connect and
     * disconnectGatt. sendPacket uses writeCharacteristic only while gattStatus is connected.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic readCharacteristic = null;
    /**
     * Byte count of the last notification copied into inDPackData by onDataReceived.
     */
    private int inDPackLen = 0;
    /**
     * Total length of the frame being built: the payload plus 3 header bytes and 2 checksum bytes.
     */
    private int sendLength = 0;
    /**
     * Frame reassembly state for parseDataD: inAPack is true while inside a frame, inAPackCnt is
     * the index of the last stored byte, and inAPackLen is the frame's length byte.
     */
    private boolean inAPack = false;
    private int inAPackCnt = 0;
    private int inAPackLen = 0;
    /**
     * Where the next write scan or read scan resumes. Slots beyond a full frame are then served on
     * the next cycle instead of the scan always restarting at slot 0.
     */
    private int writeScanIndex = 0;
    private int readScanIndex = 0;
    /**
     * Write cursor in send. Builders start the payload at index 3, and sendPacket writes the
     * checksum at this position, so it must end right after the payload.
     */
    private int sendIndex = 0;
    /**
     * True between startBtDiscovery and the end of the scan, so stopBtDiscovery stops only an
     * active scan.
     */
    private boolean discovering = false;
    /**
     * Runs for every advertisement received. Repeated results for one device are dropped by the
     * list check, so only the first is posted as MSG_DEVICE_FOUND with its address.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!devices.contains(device)) {
                devices.add(device);
                DebugLog.logInfo(TAG, device.getName() + "     RSSI: " + rssi + "dB\n" + device.getAddress());
                sendStringMessage(MSG_DEVICE_FOUND, device.getAddress());
            }
        }
    };
    /**
     * Posted 5 s after startBtDiscovery; it ends the scan and reports MSG_SCAN_FINISHED.
     * stopBtDiscovery removes it when the scan is stopped early.
     */
    private Runnable discoveryStopper = new Runnable() {
        @Override
        public void run() {
            DebugLog.logInfo(TAG, "doBTDiscovery finish!!!");
            discovering = false;
            bluetoothAdapter.stopLeScan(mLeScanCallback);
            sendWhat(MSG_SCAN_FINISHED);
        }
    };
    /**
     * Posted 5 s after each connect attempt. If the link is still connecting by then, the
     * disconnect message leads to shutdownService. Successful discovery and reconnect attempts
     * remove it.
     */
    private Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (gattStatus == BluetoothProfile.STATE_CONNECTING) {
                DebugLog.logInfo(TAG, "TimeoutRunnable Disconnected!");
                sendWhat(MSG_DISCONNECTED);
            }
        }
    };
    /**
     * Its methods run on a Bluetooth binder thread, so anything meant for the client goes through
     * handler, while received data is parsed right here.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            onDataReceived(characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                DebugLog.logInfo(TAG, "Gatt Write Fail!");
            } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                DebugLog.logInfo(TAG, "Gatt Write Not Permitted!");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The state is recorded before discovery because onDataReceived and sendPacket act
                // only while it reads connected.
                gattStatus = newState;
                DebugLog.logInfo(TAG, "Connected to GATT server.");
                DebugLog.logInfo(TAG, "Attempting to start service discovery:" +
                        BTService.this.gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gattStatus = newState;
                reconnectCount++;
                if (reconnectCount >= 3) {
                    sendWhat(MSG_DISCONNECTED);
                } else {
                    // The writer stops with the link; initState starts it again once it is back.
                    if (iniWrite) {
                        iniWrite = false;
                        stopWriteThread();
                    }
                    disconnectGatt();//重连先断开
                    handler.removeCallbacks(connectTimeout);//取消计时线程避免自动断开连接
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectDevice();
                        }
                    }, 1000);//连接上一次出错后等1秒再执行重连
                }
                DebugLog.logInfo(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (initCharacteristics()) {
                    handler.removeCallbacks(connectTimeout);//成功了，把自动断开线程取消
                    sendWhat(MSG_INIT);
                    DebugLog.logInfo(TAG, "onServicesDiscovered Success");
                } else {
                    sendWhat(MSG_DISCONNECTED);
                    DebugLog.logInfo(TAG, "initCharacteristic Fail!");
                }
            } else {
                sendWhat(MSG_DISCONNECTED);
                DebugLog.logInfo(TAG, "onServicesDiscovered received: " + status);
            }
        }
    };
    /**
     * Bound to the looper of the thread that created the service, so every BTCallback call and
     * initState run there, in the order their messages were queued.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTING:
                case MSG_CONNECTED:
                case MSG_DISCONNECTED:
                    notifyConnectionState(msg.what);
                    break;
                case MSG_READ_STARTED:
                    callback.onReloading();
                    break;
                case MSG_READ_FINISHED:
                    callback.onReloadSuccess();
                    break;
                case MSG_SLOT_NAME:
                    callback.onCharMessage((char[]) msg.obj);
                    break;
                case MSG_SLOT_NAME_WRITTEN:
                    callback.onFolderTransferStart();
                    break;
                case MSG_SLOT_SELECT_STARTED:
                    callback.onFileTransferStart();
                    break;
                case MSG_SLOT_SELECTED:
                    callback.onCallModeOk();
                    break;
                case MSG_SLOT_STORED:
                    callback.onIdle();
                    break;
                case MSG_WRITE_STARTED:
                    callback.onDownloading();
                    break;
                case MSG_WRITE_FINISHED:
                    callback.onDspDownloadSuccess();
                    break;
                case MSG_INIT:
                    initState();
                    break;
                case MSG_PROGRESS:
                    callback.onProgress(msg.arg1);
                    break;
                case MSG_POSITION:
                    callback.onPositionUpdate(msg.arg1, msg.arg2);
                    break;
                case MSG_DURATION:
                    callback.onDurationUpdate(msg.arg1, msg.arg2);
                    break;
                case MSG_TRACK_COUNT:
                    callback.onTrackCountUpdate(msg.arg1, msg.arg2);
                    break;
                case MSG_SET_FOLDER:
                    callback.onInputStateChange(msg.arg1, msg.arg2);
                    break;
                case MSG_REPEAT:
                    callback.onRepeatUpdate(msg.arg1, msg.arg2);
                    break;
                case MSG_TRACK_CHANGED:
                    callback.onTrackChanged(msg.arg1);
                    break;
                case MSG_FOLDER_READY:
                    callback.onFolderUpdate(msg.arg1);
                    break;
                case MSG_TRACK_ADDED:
                    callback.onTrackSelect(msg.arg1);
                    break;
                case MSG_MUSIC_LIST_FINISHED:
                    callback.onMusicPlayerReloadOver();
                    break;
                case MSG_ID3_FOLDER:
                    callback.onFolderId3Update();
                    break;
                case MSG_ID3_TRACK:
                    callback.onTrackId3Update();
                    break;
                case MSG_FOLDER_ADDED:
                    callback.onVolumeUpdate(msg.arg1);
                    break;
                case MSG_DEVICE_FOUND:
                    callback.onScanUpdate((String) msg.obj);
                    break;
                case MSG_SCAN_FINISHED:
                    callback.onBtScanOver();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private int folderInsertIndex = 0;
    private int savedFolderInsertIndex = 0;
    private int folderCount = 0;
    private int savedFolderCount = 0;
    private int currentFolderIndex = 0;
    private int tracksCount = 0;
    private int savedTrackCount = 0;
    private int musicMultiplePage = 0;
    private int reCheckCount = 0;
    private boolean iniWrite;
    private int gattStatus;
    private int fileMax;
    private FileSlot[] fileMap;
    private SlotEntry[] slotMaps;
    private char[] name;
    private ArrayList<FolderEntry> folders;
    private ArrayList<TrackEntry> tracks;
    private FolderEntry id3Folder;
    private TrackEntry id3Track;
    private BtCommand[] musicCmdMaps;
    private byte[] musicPlayerTrackData;
    private byte[] inDPackData;
    private byte[] send;
    private byte[] inAPackData;
    private int idleValue;
    private int lastSlot;
    private int currentSlot;
    private int selectSlot;

    /**
     * Allocates every buffer once: 4096 file slots, 8 named slots, a 14-character name buffer,
     * five command entries and 512-byte frame buffers. setCapacity later changes only fileMax, not
     * these arrays.
     */
    public BTService() {
        DebugLog.logInfo(TAG, "BTService Constructor");
        iniWrite = false;
        gattStatus = BluetoothProfile.STATE_DISCONNECTED;
        fileMax = 4096;
        fileMap = new FileSlot[fileMax];
        for (int i = 0; i < fileMax; i++) {
            fileMap[i] = new FileSlot();
        }
        slotMaps = new SlotEntry[8];
        for (int i = 0; i < 8; i++) {
            slotMaps[i] = new SlotEntry();
        }
        name = new char[14];
        folders = new ArrayList<>();
        tracks = new ArrayList<>();
        id3Folder = new FolderEntry();
        id3Track = new TrackEntry();
        musicCmdMaps = new BtCommand[5];
        for (int i = 0; i < 5; i++) {
            musicCmdMaps[i] = new BtCommand();
        }
        musicPlayerTrackData = new byte[80];
        inDPackData = new byte[512];
        send = new byte[512];
        inAPackData = new byte[512];
        this.idleValue = 0;
        this.lastSlot = 0;
        this.currentSlot = 0;
        this.selectSlot = 0;
    }

    /**
     * Handles command 113 frames, whose byte 3 selects the layout, and every layout clears
     * musicPlayerTimeout. Subtype 0x82 carries an inner byte stream of length byte 4 starting at
     * byte 5. Subtype 0x80 is a short position update with the playing cluster. Any other value
     * means a full status frame.
     */
    private void parseStatusPacket() {
        //状态
        if (inAPackData[3] == (byte) 0x82) {
            musicPlayerTimeout = 0;
            parseFrames(5, inAPackData[4]);
        } else if (inAPackData[3] == (byte) 0x80) {
            //状态帧
            musicPlayerTimeout = 0;
            positionSeconds = inAPackData[4] & 0xFF;
            sendMessageWithArgs(MSG_POSITION, positionMinutes, positionSeconds);
            durationMinutes = inAPackData[5] & 0xFF;
            durationSeconds = inAPackData[6] & 0xFF;
            sendMessageWithArgs(MSG_DURATION, durationMinutes, durationSeconds);
            // Bytes 7 to 10 are read big endian, so 01 02 03 04 gives 0x01020304. This is the same
            // form in which listing entries store their cluster.
            int trackCluster = ((inAPackData[7] & 0xFF) << 24) | ((inAPackData[8] & 0xFF) << 16) | ((inAPackData[9] & 0xFF) << 8) | (inAPackData[10] & 0xFF);
            sendMessageWithArg(MSG_TRACK_CHANGED, trackCluster);
        } else {
            musicPlayerTimeout = 0;
            statusFlags = inAPackData[5] & 0xFF;
            if ((inAPackData[3] & 0xFF) == 0x0) {
                DebugLog.logInfo(TAG, "USB-Status: " + (inAPackData[3] & 0xFF));
                statusFlags |= 0x80;
            }
            int tr_row = inAPackData[6] & 0xFF;
            int tr_page = (inAPackData[7] & 0xF0) >> 4;
            int tr_track = inAPackData[7] & 0xF;
            // Both counts are little endian: byte 10 = 0x05 and byte 11 = 0x01 give
            // currentTrackIndex 0x0105 = 261.
            currentTrackIndex = ((inAPackData[11] & 0xFF) << 8) | (inAPackData[10] & 0xFF);
            totalTracks = ((inAPackData[9] & 0xFF) << 8) | (inAPackData[8] & 0xFF);
            sendMessageWithArgs(MSG_TRACK_COUNT, currentTrackIndex, totalTracks);
            positionMinutes = inAPackData[12] & 0xFF;
            positionSeconds = inAPackData[13] & 0xFF;
            sendMessageWithArgs(MSG_POSITION, positionMinutes, positionSeconds);
            // arg1 is bit 3 of byte 14 (0 or 8), and arg2 is its high nibble left in place (0x00
            // to 0xF0), not shifted down.
            sendMessageWithArgs(MSG_REPEAT, inAPackData[14] & 8, inAPackData[14] & 0xF0);
        }
    }

    /**
     * Feeds bytes into an inner frame whose state lives in fields, so the frame can span several
     * status packets. The frame has 0xAA at index 0, a big endian length L in bytes 1 and 2, and
     * at index L+2 a checksum equal to the low byte of the sum of bytes 0 to L+1. For L = 12 the
     * frame has 15 bytes and the sum covers indexes 0 to 13.
     */
    private void parseFrames(int start, int length) {
        for (int i = 0; i < length; i++) {
            byte data = inAPackData[start + i];
            if (musicInfoStart) {
                musicInfoCount++;
                // A frame longer than the 80-byte buffer is dropped instead of overflowing it.
                // After the reset this byte lands at index 0, and only a later 0xAA starts a new
                // frame.
                if (musicInfoCount >= musicPlayerTrackData.length) resetID3();
                musicPlayerTrackData[musicInfoCount] = data;
                if (musicInfoCount == 1) {
                    musicInfoProcessLength = (data & 255) << 8;
                } else if (musicInfoCount == 2) {
                    musicInfoProcessLength += data & 255;
                    // A declared length of 80 or more could never fit, so the frame is dropped at
                    // once.
                    if (musicInfoProcessLength >= musicPlayerTrackData.length) resetID3();
                }
                // A declared length of 0 never completes; such a frame is dropped only when the
                // buffer fills.
                if (musicInfoProcessLength > 0 && musicInfoCount == ((musicInfoProcessLength + 3) - 1)) {
                    int tmp = musicPlayerTrackData[musicInfoCount] & 255;
                    int sum = 0;
                    for (int j = 0; j < (musicInfoProcessLength + 2); ++j)
                        sum += musicPlayerTrackData[j];
                    // A false result is passed on too, so musicPlayerInfoProcess can log it; only
                    // a true result changes any state.
                    musicPlayerInfoProcess((sum & 255) == tmp);
                    resetID3();
                }
            } else {
                if ((musicInfoCount == 0) && (data == (byte) 0xAA)) {
                    musicInfoStart = true;
                    musicInfoProcessLength = 0;
                    musicPlayerTrackData[musicInfoCount] = data;
                }
            }
        }

    }

    /**
     * Drops any partial inner frame. Listing requests call it first, so bytes of an earlier reply
     * cannot merge with the next one.
     */
    private void resetID3() {
        musicInfoStart = false;
        musicInfoCount = 0;
        musicInfoProcessLength = 0;
    }

    /**
     * One writer tick. The music player work runs every tick, the slot, ID and keep-alive work
     * every second tick (one send cycle, 200 ms at writeTime 10), and the named-slot work every
     * third cycle. All steps share send and sendIndex, which is why they run one after another on
     * this single thread.
     */
    private void writeTick() {
        tickMusicPlayer();

        if (++writeTimeBase >= 2) {
            writeTimeBase = 0;
            tickSend();
            checkCustomId();
            updateKeepAlive();
            sendFolderSlots();
            sendFileSlots();

            cycleCounter++;
            if (cycleCounter >= 3) {
                cycleCounter = 0;
                sendSlotFlagsB();
                sendSlotNames();
                sendSlotFlagsD();
            }
        }
    }

    /**
     * Sends pending slot writes: normally up to three (index, target) pairs per command 3 frame,
     * or in batch mode six consecutive targets per command 49 frame. When checkRetry returns false
     * for a slot, its counter is reset and the cycle ends with a disconnect report.
     */
    private void sendFileSlots() {
        if (!sendingBatch) {
            sendLength = 0;
            sendIndex = 3;
            int idx;
            for (idx = writeScanIndex; idx < fileMax; idx++) {
                if (fileMap[idx].isWritePending()) {
                    if (idx != pageLimit - 1) {}
                    if (!fileMap[idx].checkRetry()) {
                        fileMap[idx].resetRetry();
                        sendWhat(MSG_DISCONNECTED);
                        return;
                    }
                    // Each entry is the slot index followed by its target, both 16-bit big endian,
                    // 4 bytes in all, so three entries fill the 12-byte limit.
                    send[sendIndex++] = (byte) (idx >> 8);
                    send[sendIndex++] = (byte) idx;
                    send[sendIndex++] = (byte) (fileMap[idx].getTarget() >> 8);
                    send[sendIndex++] = (byte) fileMap[idx].getTarget();
                    sendLength += 4;
                    if (sendLength >= 12) {
                        writeScanIndex = idx + 1;
                        break;
                    }
                }
            }
            // Reaching the end of the table without filling a frame makes the next scan start
            // again at slot 0.
            if (idx == fileMax) {
                writeScanIndex = 0;
            }
            if (sendLength > 0) {
                // Adds 3 header bytes and 2 checksum bytes: three entries give 17, and sendPacket
                // puts 15 in the length byte.
                sendLength += 5;
                sendPacket(sendLength, 3);
            }
        } else if (itemCount - 1 - batchIndex < 6) {
            batchWaitCount++;
            if (batchWaitCount >= 10) {
                batchWaitCount = 0;
                sendingBatch = false;
                batchIndex = 0;
            }
        } else {
            sendLength = 0;
            sendIndex = 3;
            // The start index comes first, then six 16-bit targets: 2 + 12 payload bytes plus 5
            // gives 19. The command 49 reply clears those six slots.
            send[sendIndex++] = (byte) (batchIndex >> 8);
            send[sendIndex++] = (byte) batchIndex;
            sendLength += 2;
            for (int i = 0; i < 6; i++) {
                int index = batchIndex + i;
                send[sendIndex++] = (byte) (fileMap[index].getTarget() >> 8);
                send[sendIndex++] = (byte) fileMap[index].getTarget();
                sendLength += 2;
            }
            sendLength += 5;
            sendPacket(sendLength, 49);
            batchIndex += 6;
        }
        // Progress goes out every fourth cycle, and completion sets writeTime back to 10.
        if (fileStartPending) {
            if (isWriteComplete()) {
                fileStartPending = false;
                writeTime = 10;
                sendWhat(MSG_WRITE_FINISHED);
            } else {
                progressTick++;
                if (progressTick >= 4) {
                    progressTick = 0;
                    sendMessageWithArg(MSG_PROGRESS, getWriteProgress());
                }
            }
        }
    }

    /**
     * Scans up to the current fileMax, so it stays false while any slot still awaits confirmation.
     */
    private boolean isWriteComplete() {
        for (int i = 0; i < fileMax; i++) {
            if (fileMap[i].isWritePending()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Share of slots not pending, truncated to a whole percent: 1024 of 4096 done gives 25.
     */
    private int getWriteProgress() {
        int done = 0;
        for (int i = 0; i < fileMax; i++) {
            if (!fileMap[i].isWritePending()) {
                done++;
            }
        }
        return (int) ((double) done / fileMax * 100.0);
    }

    /**
     * Sends pending slot reads while seekDelay is 0: up to seven 16-bit indexes per command 6
     * frame (14 payload bytes plus 5 gives 19), or in bulk mode one command 97 request from
     * fileAdress. It also reports read progress and reports MSG_READ_FINISHED once no slot is read
     * pending.
     */
    private void sendFolderSlots() {
        if (seekDelay == 0) {
            if (!folderSend) {
                sendLength = 0;
                sendIndex = 3;
                int idx;
                for (idx = readScanIndex; idx < fileMax; idx++) {
                    if (fileMap[idx].isReadPending()) {
                        if (!fileMap[idx].checkRetry()) {
                            fileMap[idx].resetRetry();
                            sendWhat(MSG_DISCONNECTED);
                            return;
                        }
                        send[sendIndex++] = (byte) (idx >> 8);
                        send[sendIndex++] = (byte) idx;
                        sendLength += 2;
                        if (sendLength >= 14) {
                            readScanIndex = idx + 1;
                            break;
                        }
                    }
                }
                if (idx == fileMax) {
                    readScanIndex = 0;
                }
                if (sendLength > 0) {
                    sendLength += 5;
                    sendPacket(sendLength, 6);
                }
            } else {
                // Bulk requests repeat every 10 cycles. A matching reply presets folderSendRun to
                // 9, so the next chunk is requested on the following cycle, and five requests in a
                // row without a reply report a disconnect.
                folderSendRun++;
                if (folderSendRun >= 10) {
                    folderSendRun = 0;
                    resendCount++;
                    if (resendCount >= 5) {
                        resendCount = 0;
                        sendWhat(MSG_DISCONNECTED);
                        return;
                    }
                    sendIndex = 3;
                    send[sendIndex++] = (byte) (fileAdress >> 8);
                    send[sendIndex++] = (byte) fileAdress;
                    // The 2-byte address plus 3 header bytes and 2 checksum bytes give a 7-byte
                    // frame.
                    sendPacket(7, 97);
                }
            }
            if (seekPending) {
                if (isReadComplete()) {
                    seekPending = false;
                    sendWhat(MSG_READ_FINISHED);
                } else {
                    progressTick++;
                    // With a threshold of 1, a progress message goes out on every cycle.
                    if (progressTick >= 1) {
                        progressTick = 0;
                        sendMessageWithArg(MSG_PROGRESS, getReadProgress());
                    }
                }
            }
        }
    }

    /**
     * Scans up to the current fileMax and stops at the first slot still waiting for a read reply.
     */
    private boolean isReadComplete() {
        for (int i = 0; i < fileMax; i++) {
            if (fileMap[i].isReadPending()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Share of slots with no pending read, truncated to a whole percent, computed the same way as
     * getWriteProgress.
     */
    private int getReadProgress() {
        int done = 0;
        for (int i = 0; i < fileMax; i++) {
            if (!fileMap[i].isReadPending()) {
                done++;
            }
        }
        return (int) ((double) done / fileMax * 100.0);
    }

    /**
     * Asks the device for its ID with a command 0 frame on odd cycles 1, 3 and so on up to 19, ten
     * requests in all, and reports a disconnect on cycle 20. The reply handled in parseDataA
     * clears customIDCheck, which stops this.
     */
    private void checkCustomId() {
        if (customIDCheck) {
            customIDCheckTime++;
            if (customIDCheckTime >= 20) {
                customIDCheckTime = 0;
                customIDCheck = false;
                sendWhat(MSG_DISCONNECTED);
            } else if (customIDCheckTime % 2 == 1) {
                DebugLog.logInfo(TAG, "checkCustomID");
                // 3 header bytes, one zero payload byte and 2 checksum bytes make 6, so sendIndex
                // is 4 = 6 - 2 when sendPacket writes the checksum.
                sendLength = 6;
                sendIndex = 3;
                send[sendIndex++] = 0;
                sendPacket(sendLength, 0);
            }
        }
    }

    /**
     * Cycles the counter through 4, 3, 2, 1, 0 and back to 4 while no read, write, slot or ID work
     * is active; any such work holds it at 4.
     */
    private void updateKeepAlive() {
        if (keepAliveEnabled && !seekPending && !fileStartPending && !slotBusy && !customIDCheck) {
            if (keepAliveCount > 0) {
                keepAliveCount--;
            } else {
                keepAliveCount = 4;
            }
        } else {
            keepAliveCount = 4;
        }
    }

    /**
     * Sends the one-shot command 240 frame and counts seekDelay down once per send cycle.
     * requestSeek(false) sets 11, so reads start after 11 cycles, about 2.2 s.
     */
    private void tickSend() {
        if (idleCheck) {
            idleCheck = false;
            sendIndex = 3;
            send[sendIndex++] = (byte) idleValue;
            sendPacket(3 + 3, 240);
        }
        if (seekPending && seekDelay > 0) {
            seekDelay--;
        }
    }

    /**
     * Serves only the lowest slot with a pending send per call, using index + 1 as the slot number
     * on the wire. With folderFlag clear it sends 14 name characters, each cut to its low byte,
     * for 4 + 14 + 2 = 20 bytes.
     */
    private void sendSlotNames() {
        sendIndex = 3;
        int idx = 0;
        while (idx < 8) {
            if (!slotMaps[idx].isSendPending()) {
                idx++;
                continue;
            }
            // When checkRetry returns false, the slot's counter is reset, a disconnect is reported
            // and nothing is sent in this cycle.
            if (!slotMaps[idx].checkRetry()) {
                slotMaps[idx].resetRetry();
                sendWhat(MSG_DISCONNECTED);
            } else if (!folderFlag) {
                send[sendIndex++] = (byte) (idx + 1);
                sendIndex = 4;
                char[] slotName = slotMaps[idx].getName();
                for (int i = 0; i < 14; i++) {
                    send[sendIndex++] = (byte) slotName[i];
                }
                sendPacket(4 + 14 + 2, 16);
            } else {
                send[sendIndex++] = (byte) (idx + 1);
                sendPacket(3 + 3, 17);
            }
            break;
        }
    }

    /**
     * Requests the name of the lowest slot with a pending name request (command 4, slot number
     * index + 1). The reply handled in parseDataA stores the name.
     */
    private void sendSlotFlagsB() {
        sendIndex = 3;
        int idx = 0;
        while (idx < 8) {
            if (!slotMaps[idx].isNameRequestPending()) {
                idx++;
                continue;
            }
            if (!slotMaps[idx].checkRetry()) {
                slotMaps[idx].resetRetry();
                sendWhat(MSG_DISCONNECTED);
            } else {
                send[sendIndex++] = (byte) (idx + 1);
                sendPacket(3 + 3, 4);
            }
            break;
        }
    }

    /**
     * Selects the lowest slot with a pending select using command 1, and remembers it in
     * selectSlot because parseDataA accepts the select reply only for that slot.
     */
    private void sendSlotFlagsD() {
        sendIndex = 3;
        int idx = 0;
        while (idx < 8) {
            if (!slotMaps[idx].isSelectPending()) {
                idx++;
                continue;
            }
            if (!slotMaps[idx].checkRetry()) {
                slotMaps[idx].resetRetry();
                sendWhat(MSG_DISCONNECTED);
            } else {
                selectSlot = idx;
                send[sendIndex++] = (byte) (idx + 1);
                sendPacket(3 + 3, 1);
            }
            break;
        }
    }

    /**
     * The status timeout is counted on every tick, even while musicPlayerActive is false.
     */
    private void tickMusicPlayer() {
        tickMusicReset();
        if (musicPlayerActive) {
            tickMusicIni();
            sendCommand();
        }
    }

    private void tickMusicReset() {
        musicPlayerTimeout++;
        if (musicPlayerTimeout > 100) {
            musicPlayerTimeout = 0;
            DebugLog.logInfo(TAG, "*** btMusicPlayerTimeout!!! ***");
            sendWhat(MSG_DISCONNECTED);
        }
    }

    /**
     * Does at most one job per tick, in priority order: a requested command, a requested track,
     * the ID3 read, then the music list walk. Commands it issues itself go through
     * requestMusicCommand, so they go out a tick later.
     */
    private void tickMusicIni() {
        if (musicCmdRequested) {
            musicCmdRequested = false;
            sendMusicCmd(requestedMusicCmd);
        } else if (trackPlayRequested) {
            trackPlayRequested = false;
            sendTrackPlay(requestedTrack);
        } else if (readingId3) {
            musicPlayerReadID3Time++;
            // startId3Read presets the timer to 20, so the first request goes out on the very next
            // tick. After that a request goes out every 21 ticks until both ID3 parts arrive.
            if (musicPlayerReadID3Time > 20) {
                musicPlayerReadID3Time = 0;
                musicPlayerReadID3Count++;
                if (musicPlayerReadID3Count > 5) {
                    musicPlayerReadID3Count = 0;
                    sendWhat(MSG_DISCONNECTED);
                }
                // The log starts at the second request, because the first one is not a retry.
                if (musicPlayerReadID3Count > 1) {
                    DebugLog.logInfo(TAG, String.format("*** btMusicPlayerReadID3Error - %d !!! ***", musicPlayerReadID3Count));
                }
                requestMusicCommand(MUSIC_CHECK_PLAY_FOLDER);
            }
        } else if (readingMusicList) {
            if (readTrackInfoTask) {
                readTrackInfoTask = false;
                musicPlayerReadInfoTime = 0;
                musicPlayerReadInfoCount = 0;
                // Right after startMusicScan there is one folder (ROOT) and no track, so the else
                // branch opens ROOT. After that, the first folder not yet complete is served.
                if (folderCount != 1 || tracksCount != 0) {
                    boolean allChecked = true;
                    for (int i = 0; i < folderCount; i++) {
                        if (folders.get(i).isComplete()) {
                            continue;
                        }
                        // A newly picked folder is opened: its subfolders will be inserted right
                        // after it, and its tracks start at the current track count. Picking the
                        // same folder again means its entries continue on the next page.
                        if (i != currentFolderIndex) {
                            currentFolderIndex = i;
                            folderInsertIndex = currentFolderIndex + 1;
                            folders.get(currentFolderIndex).setTrackStart(tracksCount);
                            folderMode = true;
                            resetID3();
                            sendFolderOpen(currentFolderIndex);
                            musicMultiplePage = 0;
                            DebugLog.logInfo(TAG, "setMusicPlayerFolderIn: " + currentFolderIndex);
                        } else {
                            DebugLog.logInfo(TAG, "setMusicPlayerPageDown!");
                            folderMode = false;
                            requestMusicCommand(MUSIC_CHECK_PAGE_DOWN);
                            musicMultiplePage++;
                        }
                        // The counts at request time form the rollback point used if this request
                        // times out.
                        savedFolderInsertIndex = folderInsertIndex;
                        savedFolderCount = folderCount;
                        savedTrackCount = tracksCount;
                        allChecked = false;
                        break;
                    }
                    if (allChecked) {
                        DebugLog.logInfo(TAG, "musicFolders CheckOver!");
                        DebugLog.logInfo(TAG, "reCheckCount: " + reCheckCount);
                        DebugLog.logInfo(TAG, "musicFolders size: " + folders.size());
                        DebugLog.logInfo(TAG, "musicTracks size: " + tracks.size());
                        reCheckCount = 0;
                        sendWhat(MSG_MUSIC_LIST_FINISHED);
                        readingMusicList = false;
                    }
                } else {
                    folders.get(currentFolderIndex).setTrackStart(tracksCount);
                    folderMode = true;
                    resetID3();
                    sendFolderOpen(currentFolderIndex);
                }
            }
            musicPlayerReadInfoTime++;
            // More than 50 ticks without an answer (about 5 s) repeats the request, and the sixth
            // time-out reports a disconnect.
            if (musicPlayerReadInfoTime > 50) {
                musicPlayerReadInfoTime = 0;
                musicPlayerReadInfoCount++;
                if (musicPlayerReadInfoCount > 5) {
                    musicPlayerReadInfoCount = 0;
                    DebugLog.logInfo(TAG, "*** btMusicPlayerReadInfoError!!! ***");
                    sendWhat(MSG_DISCONNECTED);
                }
                reCheckCount++;
                DebugLog.logInfo(TAG, "+++++++++++++++ reCheckCount: " + reCheckCount + " +++++++++++++++");
                if (folderMode) {
                    DebugLog.logInfo(TAG, "+++++++++++++++ setMusicPlayerFolderIn: " + currentFolderIndex + " +++++++++++++++");
                } else {
                    DebugLog.logInfo(TAG, "+++++++++++++++ setMusicPlayerPage: " + musicMultiplePage + " +++++++++++++++");
                }
                // 丢弃本次未完成读取的条目后重新请求
                synchronized (this) {
                    // This block holds the service monitor because musicPlayerInfoProcess adds
                    // entries under the same monitor on the GATT callback thread. For example, a
                    // saved insert index of 3 and a current one of 5 remove the folders at
                    // positions 4 and 3.
                    for (int j = folderInsertIndex; j > savedFolderInsertIndex; j--) {
                        folders.remove(j - 1);
                    }
                    for (int j = tracksCount; j > savedTrackCount; j--) {
                        tracks.remove(j - 1);
                    }
                    folderInsertIndex = savedFolderInsertIndex;
                    folderCount = savedFolderCount;
                    tracksCount = savedTrackCount;
                    resetID3();
                }

                if (folderMode) {
                    sendFolderOpen(currentFolderIndex);
                } else {
                    sendPageCheck(musicMultiplePage);
                }
            }
        }
    }

    /**
     * Packs every pending musicCmdMaps entry into one command 114 frame, three bytes each, sent in
     * the order byte 0, 1, 2. The opcode that sendFolderOpen stores in byte 2 therefore closes its
     * triple. Three entries give 9 + 3 + 2 = 14 bytes.
     */
    private void sendCommand() {
        if (musicCmdPending) {
            musicCmdPending = false;
            sendLength = 0;
            sendIndex = 3;
            for (int i = 0; i < musicCmdMaps.length; i++) {
                if (musicCmdMaps[i].isPending()) {
                    musicCmdMaps[i].setPending(false);
                    send[sendIndex++] = musicCmdMaps[i].getByte(0);
                    send[sendIndex++] = musicCmdMaps[i].getByte(1);
                    send[sendIndex++] = musicCmdMaps[i].getByte(2);

                    DebugLog.logInfo(TAG, String.format("cmdBase[%d] send - %02X, %02X, %02X", i, musicCmdMaps[i].getByte(2), musicCmdMaps[i].getByte(1), musicCmdMaps[i].getByte(0)));
                    sendLength += 3;
                }
            }
            if (sendLength > 0) {
                sendLength = (sendLength + 3) + 2;
                sendPacket(sendLength, 114);
            }
        }
    }

    /**
     * Called after the writer has stopped, so no frame can go out for a slot while its flags are
     * being cleared.
     */
    private synchronized void resetFileSlots() {
        for (int i = 0; i < fileMax; i++) {
            fileMap[i].setWritePending(false);
            fileMap[i].setReadPending(false);
            fileMap[i].resetRetry();
        }
    }

    /**
     * Clears the send, name-request and select flags and the retry counter of all eight named
     * slots, so no slot request survives into a later session.
     */
    private synchronized void resetSlots() {
        for (int i = 0; i < 8; i++) {
            slotMaps[i].setSendPending(false);
            slotMaps[i].setNameRequestPending(false);
            slotMaps[i].setSelectPending(false);
            slotMaps[i].resetRetry();
        }

    }

    /**
     * Handles one checked frame by its command byte at index 2. The payload starts at index 3, and
     * inAPackLen, the frame's length byte, is the index of the first checksum byte, so the payload
     * loops stop before it.
     */
    private void parseDataA() {
        int idx = 3;
        switch (inAPackData[2]) {
            case 0:
                // The ID is big endian in bytes 3 and 4, and either result ends the ID check.
                if ((((inAPackData[3] & 255) << 8) | (inAPackData[4] & 255)) != customID) {
                    sendWhat(MSG_DISCONNECTED);
                } else {
                    sendWhat(MSG_CONNECTED);
                }
                customIDCheck = false;
                customIDCheckTime = 0;
                break;
            case 1: {
                // Slot numbers on the wire are 1-based, and a select reply clears only the slot
                // that sendSlotFlagsD asked for last.
                int slot = inAPackData[3] - 1;
                if (!isSlotIndex(slot)) {
                    break;
                }
                if (slot == selectSlot && slotMaps[slot].isSelectPending()) {
                    slotMaps[slot].setSelectPending(false);
                    slotMaps[slot].resetRetry();
                    sendWhat(MSG_SLOT_SELECTED);
                    slotBusy = false;
                }
                break;
            }
            case 3:
                // Write acknowledgements arrive as 4-byte (index, value) entries. A slot stays
                // pending if the echoed value differs from its target, but its retry counter is
                // still reset. With three entries, inAPackLen is 15 and the entries start at 3, 7
                // and 11.
                for (; idx < inAPackLen; idx += 4) {
                    int x = ((inAPackData[idx] & 255) << 8) | (inAPackData[idx + 1] & 255);
                    int y = ((inAPackData[idx + 2] & 255) << 8) | (inAPackData[idx + 3] & 255);
                    if (!isFileIndex(x)) {
                        continue;
                    }
                    if (x != pageLimit - 1) {}
                    if (y == fileMap[x].getTarget()) {
                        fileMap[x].setWritePending(false);
                        fileMap[x].setValue(y);
                    }
                    fileMap[x].resetRetry();
                }
                break;
            case 4: {
                int slot = inAPackData[3] - 1;
                if (!isSlotIndex(slot)) {
                    break;
                }
                // Copies 14 characters from bytes 4 to 17 into the name buffer before passing it
                // to the slot.
                for (int i = 0; i < 14; i++) {
                    name[i] = (char) inAPackData[i + 4];
                }
                slotMaps[slot].setName(name);
                slotMaps[slot].setNameRequestPending(false);
                slotMaps[slot].resetRetry();
                lastSlot = slot;
                sendCharMessage(MSG_SLOT_NAME, slotMaps[lastSlot].getName());
                slotBusy = false;
                break;
            }
            case 6:
                // Read replies are 4-byte (index, value) entries, and an index outside the table
                // is skipped.
                for (; idx < inAPackLen; idx += 4) {
                    int x = ((inAPackData[idx] & 255) << 8) | (inAPackData[idx + 1] & 255);
                    int value = ((inAPackData[idx + 2] & 255) << 8) | (inAPackData[idx + 3] & 255);
                    if (!isFileIndex(x)) {
                        continue;
                    }
                    fileMap[x].setValue(value);
                    fileMap[x].setReadPending(false);
                    fileMap[x].resetRetry();
                }
                break;
            case 16: {
                // Name and store replies apply to currentSlot, not to a slot number taken from the
                // frame.
                int slot = currentSlot;
                slotMaps[slot].setSendPending(false);
                slotMaps[slot].resetRetry();
                sendWhat(MSG_SLOT_NAME_WRITTEN);
                slotBusy = false;
                break;
            }
            case 17: {
                int slot = currentSlot;
                slotMaps[slot].setSendPending(false);
                slotMaps[slot].resetRetry();
                sendWhat(MSG_SLOT_STORED);
                slotBusy = false;
                folderFlag = false;
                break;
            }
            case 49:
                // Only a 2-byte payload (length byte 5) counts as an acknowledgement. It clears
                // six slots from the given start, and both ends of that range must lie inside the
                // table.
                if (inAPackLen == 5) {
                    int start = ((inAPackData[3] & 255) << 8) | (inAPackData[4] & 255);
                    if (!isFileIndex(start) || !isFileIndex(start + 5)) {
                        break;
                    }
                    for (int i = 0; i < 6; i++) {
                        fileMap[start + i].setWritePending(false);
                        fileMap[start + i].resetRetry();
                    }
                }
                break;
            case 97: {
                int x = ((inAPackData[3] & 255) << 8) | (inAPackData[4] & 255);
                // Replies for any address other than fileAdress are ignored. The values follow the
                // address as 16-bit pairs, (inAPackLen - 5) / 2 of them, clamped to the slots
                // left. With fileAdress 4064, fileMax 4096 and 64 values, only 32 are taken,
                // fileAdress reaches 4096 and bulk mode ends.
                if (x == fileAdress) {
                    int len = (inAPackLen - 5) / 2;
                    if (len - (fileMax - fileAdress) >= 0) {
                        len = fileMax - fileAdress;
                    }
                    for (int i = 0; i < len; i++) {
                        int value = ((inAPackData[i * 2 + 5] & 255) << 8) | (inAPackData[i * 2 + 5 + 1] & 255);
                        fileMap[x + i].setValue(value);
                        fileMap[x + i].setReadPending(false);
                        fileMap[x + i].resetRetry();
                    }
                    fileAdress = len + fileAdress;
                    if (fileMax == fileAdress) {
                        folderSend = false;
                        fileAdress = 0;
                    }
                    resendCount = 0;
                    folderSendRun = 10 - 1;
                }
                break;
            }
            case 113:
                parseStatusPacket();
                break;
            default:
                break;
        }
    }

    /**
     * Checks both limits because setCapacity can change fileMax without resizing the array.
     */
    private boolean isFileIndex(int index) {
        return index >= 0 && index < fileMax && index < fileMap.length;
    }

    private boolean isSlotIndex(int slot) {
        return slot >= 0 && slot < slotMaps.length;
    }

    /**
     * These send helpers are called from the writer thread, the GATT callback thread and the
     * handler thread. Each queues one Message taken from the Message pool, and handleMessage
     * processes them in the order they were queued.
     */
    private synchronized void sendMessageWithArgs(int what, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;

        handler.sendMessage(msg);
    }

    private synchronized void sendStringMessage(int what, String obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;

        handler.sendMessage(msg);
    }

    private synchronized void sendCharMessage(int what, char[] obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;

        handler.sendMessage(msg);
    }

    /**
     * setCharacteristicNotification only enables delivery on the phone's side; writing
     * ENABLE_NOTIFICATION_VALUE to the descriptor asks the device to send notifications. A missing
     * descriptor is reported as a disconnect.
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt.setCharacteristicNotification(characteristic, enable)) {
            DebugLog.logInfo(TAG, "设置通知成功！");
        } else {
            DebugLog.logInfo(TAG, "设置通知失败！");
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);

        DebugLog.logInfo(TAG, "descriptor: " + descriptor);
        if (descriptor != null) {
            DebugLog.logInfo(TAG, "write descriptor: " + descriptor.getUuid().toString());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        } else {
            sendWhat(MSG_DISCONNECTED);
        }
    }

    /**
     * Logs every service and characteristic, which shows what the device offers when the expected
     * ones are missing.
     */
    private void logServices(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            String uuid = service.getUuid().toString();
            DebugLog.logInfo(TAG, "Service ID: " + service.getInstanceId() + " String: " + uuid);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String characteristicUuid = characteristic.getUuid().toString();
                DebugLog.logInfo(TAG, "Characteristic ID: " + characteristic.getInstanceId() + " String: " + characteristicUuid);
            }
        }
    }

    /**
     * Ignores data unless the link is connected, and copies it into inDPackData, the fixed buffer
     * that parseDataD reads.
     */
    private void onDataReceived(byte[] data) {
        if (gattStatus == BluetoothProfile.STATE_CONNECTED) {
            inDPackLen = data.length;
            if (inDPackLen > 0) {
                System.arraycopy(data, 0, inDPackData, 0, inDPackLen);
                parseDataD();
            }
        }
    }

    private synchronized void sendMessageWithArg(int what, int arg1) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;

        handler.sendMessage(msg);
    }

    /**
     * Decodes one checked inner frame. Byte 3 is the reply type (0 for ID3 data, 2 for an empty
     * folder, anything else for a listing entry), bytes 4 and 5 are an index, byte 6 holds flags
     * and bytes 8 to 11 a big endian cluster, and the name runs from byte 12 to the byte before
     * the checksum. It is synchronized because the writer's rollback removes entries from the same
     * lists.
     */
    private synchronized void musicPlayerInfoProcess(boolean result) {
        DebugLog.logInfo(TAG, "==== musicPlayerInfoProcess: " + result + " ===");
        if (result) {
            boolean id3Info;
            if ((musicPlayerTrackData[3] & 255) == 0) {
                DebugLog.logInfo(TAG, "id3 info read");
                id3Info = true;
            } else {
                if ((musicPlayerTrackData[3] & 255) == 2) {
                    DebugLog.logInfo(TAG, "folder is empty!");
                    // An empty folder is marked complete, so the walk moves on and nothing is
                    // added.
                    folders.get(currentFolderIndex).setComplete(true);
                    readTrackInfoTask = true;
                    return;
                }
                id3Info = false;
            }
            int countID = ((musicPlayerTrackData[4] & 255) << 8) | (musicPlayerTrackData[5] & 255);
            DebugLog.logInfo(TAG, "index: " + countID);
            //属性bit，最高位为大端，功能码：最低位1表示文件，0表示文件夹
            int flag = musicPlayerTrackData[6] & 255;

            int cluster = ((musicPlayerTrackData[8] & 255) << 24) | ((musicPlayerTrackData[9] & 255) << 16) | ((musicPlayerTrackData[10] & 255) << 8) | (musicPlayerTrackData[11] & 255);
            DebugLog.logInfo(TAG, String.format("cluster: %08X", cluster));
            // With declared length L, the name spans L - 10 bytes. A listing entry also drops its
            // last 2 bytes when flag bit 7 is set, or its last byte otherwise.
            int nameLength = musicInfoProcessLength - 10;
            byte[] trackName;
            // With bit 7 set, the name already has two bytes per character and each pair is
            // swapped, so 41 00 becomes 00 41. With bit 7 clear, each byte is widened to a pair
            // with a zero first byte, so 41 42 becomes 00 41 00 42 and nameLength doubles.
            if ((flag & 128) == 128) {
                if (!id3Info) {
                    nameLength -= 2;
                }
                trackName = new byte[nameLength];
                for (int i2 = 0; i2 < nameLength / 2; i2++) {
                    trackName[(i2 * 2) + 1] = musicPlayerTrackData[(i2 * 2) + 12];
                    trackName[i2 * 2] = musicPlayerTrackData[((i2 * 2) + 12) + 1];
                }
            } else {
                if (!id3Info) {
                    nameLength--;
                }
                trackName = new byte[(nameLength * 2)];
                for (int i = 0; i < nameLength; i++) {
                    trackName[i * 2] = (byte) 0;
                    trackName[(i * 2) + 1] = musicPlayerTrackData[i + 12];
                }
                nameLength *= 2;
            }
            if (!id3Info) {
                // Tracks of the current folder start at trackStart, which was recorded when the
                // folder was opened.
                int trackStart = folders.get(currentFolderIndex).getStartIndex();
                if ((flag & 1) == 0) {
                    DebugLog.logInfo(TAG, "folder: " + folderInsertIndex);
                    FolderEntry folder = new FolderEntry();
                    folder.setName(trackName, 0, nameLength);
                    folder.setCluster(cluster);
                    folder.setComplete(false);
                    folder.setReady(false);
                    // A subfolder goes in right after its parent and the siblings already
                    // inserted, so each folder's children stay together. folderCount grows, so the
                    // walk later opens the new folder too.
                    folders.add(folderInsertIndex, folder);
                    DebugLog.logInfo(TAG, "String:" + folders.get(folderInsertIndex).getName());
                    folderInsertIndex++;
                    folderCount++;
                } else if ((flag & 1) == 1) {
                    TrackEntry track = new TrackEntry();
                    track.setFolderIndex(currentFolderIndex);
                    track.setCluster(cluster);
                    track.setName(trackName, 0, nameLength);
                    // Tracks are appended at tracksCount, and the first track of a folder marks
                    // that folder ready. With trackStart 10, adding the track at 10 makes
                    // tracksCount 11 and trackNum 1.
                    tracks.add(tracksCount, track);
                    DebugLog.logInfo(TAG, "String:" + tracks.get(tracksCount).getName());
                    if (tracksCount == trackStart) {
                        folders.get(currentFolderIndex).setReady(true);
                        sendMessageWithArg(MSG_FOLDER_READY, currentFolderIndex);
                    }
                    sendMessageWithArg(MSG_TRACK_ADDED, tracksCount);
                    tracksCount++;
                    DebugLog.logInfo(TAG, "track: " + tracksCount);
                    folders.get(currentFolderIndex).setTrackNum(tracksCount - trackStart);
                }
                // Bit 6 marks the folder's last entry, so the walk stops paging that folder.
                if ((flag & 64) == 64) {
                    folders.get(currentFolderIndex).setComplete(true);
                }
                // Each handled entry triggers the next request on the writer's next tick.
                readTrackInfoTask = true;
            } else {
                // An ID3 name may end with a 00 00 pair, which is dropped.
                if (nameLength >= 2 && trackName[nameLength - 1] == (byte) 0 && trackName[nameLength - 2] == (byte) 0) {
                    nameLength -= 2;
                }
                if ((flag & 1) == 0) {
                    id3Folder.setName(trackName, 0, nameLength);
                    id3Folder.setComplete(true);
                    DebugLog.logInfo(TAG, "ID3-Folder String:" + id3Folder.getName());
                    sendWhat(MSG_ID3_FOLDER);
                } else if ((flag & 1) == 1) {
                    id3Track.setName(trackName, 0, nameLength);
                    id3Track.setId3Read(true);
                    DebugLog.logInfo(TAG, "ID3-Track String:" + id3Track.getName());
                    sendWhat(MSG_ID3_TRACK);
                }
                // ID3 reading ends only once both the folder name and the track name have arrived.
                if (id3Folder.isComplete() && id3Track.isId3Read()) {
                    readingId3 = false;
                }
            }
        }
    }

    /**
     * Completes the frame in send: 0x80, the length byte totalLength - 2, the command byte, then a
     * big endian Checksum.compute over the first totalLength - 2 bytes. The checksum is written at
     * sendIndex, which must equal totalLength - 2. The frame is copied to its exact length and
     * written only while connected; otherwise it is dropped.
     */
    private void sendPacket(int totalLength, int commandByte) {
        send[0] = (byte) 0x80;
        send[1] = (byte) (totalLength - 2);
        send[2] = (byte) commandByte;
        int checksum = Checksum.compute(send, totalLength - 2);
        send[sendIndex++] = (byte) (checksum >> 8);
        send[sendIndex++] = (byte) checksum;

        if (gattStatus == BluetoothProfile.STATE_CONNECTED) {
            byte[] outByte = new byte[totalLength];
            System.arraycopy(send, 0, outByte, 0, totalLength);
            writeCharacteristic.setValue(outByte);
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * shutdownService still calls the callback, so the callback is cleared only after it returns.
     */
    private void releaseResources() {
        shutdownService();
        this.callback = null;
        DebugLog.logInfo(TAG, "onDestroy");
    }

    /**
     * Reports connecting, then either opens a new GATT client with autoConnect false or reconnects
     * the existing one. A missing client while the state is not disconnected is reported as a
     * failure, and both connect paths arm the 5 s connectTimeout.
     */
    private void connectDevice() {
        sendWhat(MSG_CONNECTING);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAdr);

        bluetoothAdapter.cancelDiscovery();
        if (gatt == null && gattStatus == BluetoothProfile.STATE_DISCONNECTED) {
            DebugLog.logInfo(TAG, "try to connect with connectGatt");
            gatt = bluetoothDevice.connectGatt(this, false, gattCallback);
            gattStatus = BluetoothProfile.STATE_CONNECTING;
            handler.postDelayed(connectTimeout, 5000);
        } else if (gatt != null) {
            DebugLog.logInfo(TAG, "try to re-connect with connectGatt");
            gatt.connect();
            gatt.discoverServices();
            gattStatus = BluetoothProfile.STATE_CONNECTING;
            handler.postDelayed(connectTimeout, 5000);
        } else {
            DebugLog.logInfo(TAG, "status error!");
            sendWhat(MSG_DISCONNECTED);
        }
    }

    /**
     * Queues a message with no arguments; used for the connection, progress-free and finish
     * events.
     */
    private synchronized void sendWhat(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Disconnects only an active or pending link, but always closes the client and drops it, so
     * the next connectDevice opens a new one. The status is left disconnected, so sendPacket
     * writes nothing afterwards.
     */
    private void disconnectGatt() {
        if (writeCharacteristic != null) {
            writeCharacteristic = null;
        }
        if (readCharacteristic != null) {
            readCharacteristic = null;
        }
        if (gatt != null) {
            if (gattStatus == BluetoothProfile.STATE_CONNECTING || gattStatus == BluetoothProfile.STATE_CONNECTED)
                gatt.disconnect();
            gatt.close();// make sure all previous connection to GATT releases
            gatt = null;
        }
        gattStatus = BluetoothProfile.STATE_DISCONNECTED;
        DebugLog.logInfo(TAG, "设备关闭!");
    }

    /**
     * Any code other than connecting or connected is treated as a failure and ends the session
     * through shutdownService. connected is set only here, after a matching ID reply.
     */
    private void notifyConnectionState(int state) {
        if (state == MSG_CONNECTING) {
            callback.onConnecting();
            DebugLog.logInfo(TAG, "Device Connecting");
        } else if (state == MSG_CONNECTED) {
            callback.onConnected();
            DebugLog.logInfo(TAG, "Device Connected");
            connected = true;
        } else {
            callback.onConnectFailed();
            DebugLog.logInfo(TAG, "Device Disconnected");
            shutdownService();
        }
    }

    /**
     * Runs on the handler thread after discovery. It clears the receive assembler and every
     * send-side flag, turns on the ID check and the music player, and starts a new WriteThread.
     * Setting iniWrite here is what lets the public request methods queue work.
     */
    private void initState() {
        //初始化设备读写状态
        connected = false;
        iniWrite = true;
        inAPack = false;
        inAPackCnt = 0;
        inAPackLen = 0;
        running = true;
        writeTime = 10;
        writeTimeBase = 0;
        customIDCheck = true;
        customIDCheckTime = 0;
        keepAliveEnabled = true;
        keepAliveCount = 4;
        idleCount = 0;
        idleCheck = false;
        seekPending = false;
        folderSend = false;
        slotBusy = false;
        fileStartPending = false;
        sendingBatch = false;
        folderFlag = false;
        musicPlayerActive = true;
        musicPlayerTimeout = 0;
        resetMusicPlayerParams();
        //--------将写线程安全启动-----
        writeThread = new WriteThread();
        writeThread.start();
    }

    /**
     * Joining waits until the writer finishes its current tick, so slot and music state are
     * cleared only once nothing can send from them any more.
     */
    private void stopWriteThread() {
        //安全停止写线程操作
        keepAliveEnabled = false;
        running = false;
        try {
            writeThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetFileSlots();
        resetSlots();
        resetMusicPlayerParams();
    }

    /**
     * Returns false when the service or either characteristic is missing. Once notifications have
     * been requested it returns true, even if enableNotification reported a disconnect, so
     * MSG_INIT is posted as well.
     */
    private boolean initCharacteristics() {
        List<BluetoothGattService> services = gatt.getServices();
        DebugLog.logInfo(TAG, services.toString());
        logServices(services);

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service != null) {
            writeCharacteristic = service.getCharacteristic(writeCharUuid);
            readCharacteristic = service.getCharacteristic(readCharUuid);
        }

        if (writeCharacteristic != null && readCharacteristic != null) {
            DebugLog.logInfo(TAG, "writeCharacteristic UUID: " + writeCharacteristic.getUuid());
            DebugLog.logInfo(TAG, "readCharacteristic UUID: " + readCharacteristic.getUuid());
            enableNotification(readCharacteristic, true);
        } else {
            return false;
        }

        return true;

    }

    /**
     * Rebuilds frames from notification bytes, across several notifications when needed. A frame
     * has 0x80 at index 0, length L at index 1, and a checksum over the first L bytes in bytes L
     * and L+1, so it is L + 2 bytes long; for L = 4 the frame has 6 bytes with the checksum at 4
     * and 5. Bytes between frames are skipped until the next 0x80.
     */
    private void parseDataD() {
        for (int i = 0; i < inDPackLen; i++) {
            byte data = inDPackData[i];
            if (inAPack) {
                inAPackCnt++;
                // A frame longer than the 512-byte buffer is dropped rather than overflowing it.
                if (inAPackCnt >= inAPackData.length) {
                    inAPackCnt = 0;
                    inAPack = false;
                }
                inAPackData[inAPackCnt] = data;
                if (inAPackCnt == 1) inAPackLen = data & 0xFF;
                // A length byte of 0 never completes, so such a frame is dropped only when the
                // buffer fills. A frame with a failed checksum is dropped without any report.
                if (inAPackLen > 0 && inAPackCnt == ((inAPackLen + 2) - 1)) {
                    int checksum = (inAPackData[inAPackLen] & 0xFF) << 8;
                    checksum += inAPackData[inAPackLen + 1] & 0xFF;

                    if (Checksum.compute(inAPackData, inAPackLen) == checksum) {
                        parseDataA();
                    }
                    inAPackCnt = 0;
                    inAPack = false;
                }
            } else {
                if (inAPackCnt == 0 && data == (byte) 0x80) {
                    inAPack = true;
                    inAPackLen = 0;
                    inAPackData[inAPackCnt] = data;
                }
            }
        }
    }

    /**
     * Every outgoing frame is built and written on this thread, one tick per loop, with a sleep of
     * writeTime * 10 ms between ticks.
     */
    private class WriteThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (running) {
                writeTick();
                try {
                    Thread.sleep(writeTime * 10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DebugLog.logInfo(TAG, "WriteThread Over!");
        }
    }

    /**
     * Gives clients in the same process the service object itself.
     */
    public class LocalBinder extends Binder {
        public BTService getService() {
            return BTService.this;
        }
    }

    //-----------From Activity To Service-----------

    public FolderEntry getFolder(int index) {
        // The index must be below getFolderCount(); ArrayList throws otherwise.
        return folders.get(index);
    }

    /**
     * Clears the results of any previous scan, so each device is reported once per scan. The scan
     * stops by itself after 5 s.
     */
    public void startBtDiscovery() {
        DebugLog.logInfo(TAG, "doBTDiscovery!!!");
        if (!devices.isEmpty())
            devices.clear();
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        handler.postDelayed(discoveryStopper, 5000);
        discovering = true;
        bluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * The index is 1-based. The target is always stored, but the write is queued only after
     * initState, so a target set before connecting is not sent until a later call.
     */
    public void setFileSlot(int index, int value) {
        fileMap[index - 1].setTarget(value);
        if (iniWrite) {
            fileMap[index - 1].setWritePending(true);
        }
    }

    public void setCallback(BTCallback callback) {
        this.callback = callback;
    }

    /**
     * Resets the retry budget that onConnectionStateChange uses.
     */
    public void connect(String deviceAddress) {
        this.deviceAdr = deviceAddress;
        reconnectCount = 0;
        connectDevice();
    }

    /**
     * Synchronized like the other request methods, because tickMusicPlayer reads this flag on the
     * writer thread.
     */
    public synchronized void setMusicPlayerActive(boolean active) {
        musicPlayerActive = active;
    }

    /**
     * The index must be below getTrackCount(); ArrayList throws otherwise.
     */
    public TrackEntry getTrack(int index) {
        return tracks.get(index);
    }

    public void stopBtDiscovery() {
        DebugLog.logInfo(TAG, "stopBTDiscovery!!!");
        if (bluetoothAdapter != null && discovering) {
            discovering = false;
            bluetoothAdapter.stopLeScan(mLeScanCallback);
            handler.removeCallbacks(discoveryStopper);
        }
    }

    /**
     * Only turns on read progress reporting; the slots to read are marked with markFileSlot. With
     * reset true reads start at once, with false they wait 11 send cycles.
     */
    public synchronized void requestSeek(boolean reset) {
        if (iniWrite) {
            progressTick = 0;
            seekPending = true;
            if (reset) {
                seekDelay = 0;
            } else {
                seekDelay = 12 - 1;
            }
            sendWhat(MSG_READ_STARTED);
        }
    }

    /**
     * Stops the writer before closing the GATT client, so no frame is written to a closed client.
     * It then drops every queued message and timer, including connectTimeout and discoveryStopper,
     * before telling the callback, so it needs a non-null callback.
     */
    public void shutdownService() {
        DebugLog.logInfo(TAG, "btStopService");
        connected = false;
        if (iniWrite) {
            iniWrite = false;
            stopWriteThread();
        }
        stopBtDiscovery();
        disconnectGatt();
        handler.removeCallbacksAndMessages(null);
        callback.onBtStopped();
    }

    public void setCurrentFolderIndex(int playIndex) {
        this.currentFolderIndex = playIndex;
    }

    /**
     * Returns the folder index of the first track whose cluster matches, or -1 when no track
     * matches.
     */
    public int findTrackValue(int pathId) {
        for (int i = 0; i < tracks.size(); i++) {
            if (pathId == tracks.get(i).getCluster()) {
                return tracks.get(i).getFolderIndex();
            }
        }
        return -1;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns the list position of the first track whose cluster matches, or -1. Short status
     * frames report the playing cluster in the same form.
     */
    public int findTrackPosition(int pathID) {
        for (int i = 0; i < tracks.size(); i++) {
            if (pathID == tracks.get(i).getCluster()) {
                return i;
            }
        }
        return -1;
    }

    public boolean isMusicIdle() {
        return !readingMusicList;
    }

    public FolderEntry getRootFolder() {
        return id3Folder;
    }

    /**
     * Sends nothing itself. The writer picks the code up on its next tick, and a code given before
     * initState is dropped.
     */
    public synchronized void requestMusicCommand(int cmd) {
        if (iniWrite) {
            requestedMusicCmd = cmd;
            musicCmdRequested = true;
        }
    }

    public TrackEntry getRootTrack() {
        return id3Track;
    }

    /**
     * track is a position in tracks, read on the writer thread when the tick sends it.
     */
    public synchronized void requestTrackCommand(int track) {
        if (iniWrite) {
            requestedTrack = track;
            trackPlayRequested = true;
        }
    }

    public int getTrackCount() {
        return tracks.size();
    }

    /**
     * Fills only entry 0 and sets musicCmdPending. An unknown code changes no entry, so
     * sendCommand sends a frame only if some entry was already pending.
     */
    public void sendMusicCmd(int cmd) {
        if (cmd == MUSIC_PLAY) {
            DebugLog.logInfo(TAG, "setMusicPlayerCMD: MUSIC_PLAY");
            for (int i = 0; i < CommandFrames.PLAY.length; i++) {
                musicCmdMaps[0].setByte(i, CommandFrames.PLAY[i]);
                musicCmdMaps[0].setPending(true);
            }
        } else if (cmd == MUSIC_PAUSE) {
            DebugLog.logInfo(TAG, "setMusicPlayerCMD: MUSIC_PAUSE");
            for (int i = 0; i < CommandFrames.PAUSE.length; i++) {
                musicCmdMaps[0].setByte(i, CommandFrames.PAUSE[i]);
                musicCmdMaps[0].setPending(true);
            }
        } else if (cmd == MUSIC_STOP) {
            DebugLog.logInfo(TAG, "setMusicPlayerCMD: MUSIC_STOP");
            for (int i = 0; i < CommandFrames.STOP.length; i++) {
                musicCmdMaps[0].setByte(i, CommandFrames.STOP[i]);
                musicCmdMaps[0].setPending(true);
            }
        } else if (cmd == MUSIC_PREV) {
            DebugLog.logInfo(TAG, "setMusicPlayerCMD: MUSIC_PREV");
            for (int i = 0; i < CommandFrames.PREV.length; i++) {
                musicCmdMaps[0].setByte(i, CommandFrames.PREV[i]);
                musicCmdMaps[0].setPending(true);
            }
        } else if (cmd == MUSIC_NEXT) {
            DebugLog.logInfo(TAG, "setMusicPlayerCMD: MUSIC_NEXT");
            for (int i = 0; i < CommandFrames.NEXT.length; i++) {
                musicCmdMaps[0].setByte(i, CommandFrames.NEXT[i]);
                musicCmdMaps[0].setPending(true);
            }
        } else if (cmd == MUSIC_REPEAT) {
            DebugLog.logInfo(TAG, "setMusicPlayerCMD: MUSIC_REPEAT");
            for (int i = 0; i < CommandFrames.REPEAT.length; i++) {
                musicCmdMaps[0].setByte(i, CommandFrames.REPEAT[i]);
                musicCmdMaps[0].setPending(true);
            }
        } else if (cmd == MUSIC_CHECK_PLAY_FOLDER) {
            DebugLog.logInfo(TAG, "setMusicPlayerCMD: MUSIC_CHECK_PLAY_FOLDER");
            for (int i = 0; i < CommandFrames.CHECK_PLAY_FOLDER.length; i++) {
                musicCmdMaps[0].setByte(i, CommandFrames.CHECK_PLAY_FOLDER[i]);
                musicCmdMaps[0].setPending(true);
            }
        } else if (cmd == MUSIC_CHECK_PAGE_DOWN) {
            DebugLog.logInfo(TAG, "setMusicPlayerCMD: MUSIC_CHECK_PAGE_DOWN");
            for (int i = 0; i < CommandFrames.CHECK_PAGE_DOWN.length; i++) {
                musicCmdMaps[0].setByte(i, CommandFrames.CHECK_PAGE_DOWN[i]);
                musicCmdMaps[0].setPending(true);
            }
        }
        musicCmdPending = true;
    }

    public int getFolderCount() {
        return folders.size();
    }

    /**
     * Splits the 32-bit cluster across two entries, opcode 0xD1 with the high 16 bits and 0xD2
     * with the low 16 bits, followed by a 0xD0 entry with argument 2. For cluster 0x00123456 the
     * first two entries hold 00 12 and 34 56, and sendCommand sends all three together.
     */
    public void sendFolderOpen(int index) {
        int cluster = folders.get(index).getCluster();
        musicCmdMaps[0].setByte(2, (byte) 0xD1);
        musicCmdMaps[0].setByte(1, (byte) (cluster >> 24));
        musicCmdMaps[0].setByte(0, (byte) (cluster >> 16));
        musicCmdMaps[1].setByte(2, (byte) 0xD2);
        musicCmdMaps[1].setByte(1, (byte) (cluster >> 8));
        musicCmdMaps[1].setByte(0, (byte) cluster);
        musicCmdMaps[2].setByte(2, (byte) 0xD0);
        musicCmdMaps[2].setByte(1, (byte) 0);
        musicCmdMaps[2].setByte(0, (byte) 2);
        musicCmdMaps[0].setPending(true);
        musicCmdMaps[1].setPending(true);
        musicCmdMaps[2].setPending(true);
        musicCmdPending = true;
    }

    public int getCurrentFolderIndex() {
        return currentFolderIndex;
    }

    /**
     * Same form as sendFolderOpen, but with two entries: the 16-bit page number under 0xD1 and
     * argument 8 under 0xD0.
     */
    public void sendPageCheck(int page) {
        musicCmdMaps[0].setByte(2, (byte) 0xD1);
        musicCmdMaps[0].setByte(1, (byte) (page >> 8));
        musicCmdMaps[0].setByte(0, (byte) page);
        musicCmdMaps[1].setByte(2, (byte) 0xD0);
        musicCmdMaps[1].setByte(1, (byte) 0);
        musicCmdMaps[1].setByte(0, (byte) 8);
        musicCmdMaps[0].setPending(true);
        musicCmdMaps[1].setPending(true);
        musicCmdPending = true;
    }

    public int getCurrentTrackCount() {
        return tracksCount;
    }

    /**
     * Same three-entry layout as sendFolderOpen, using the track's cluster and argument 1 under
     * 0xD0.
     */
    public void sendTrackPlay(int index) {
        DebugLog.logInfo(TAG, String.format("setMusicPlayerTrackPlay: %x", index));
        int cluster = tracks.get(index).getCluster();
        musicCmdMaps[0].setByte(2, (byte) 0xD1);
        musicCmdMaps[0].setByte(1, (byte) (cluster >> 24));
        musicCmdMaps[0].setByte(0, (byte) (cluster >> 16));
        musicCmdMaps[1].setByte(2, (byte) 0xD2);
        musicCmdMaps[1].setByte(1, (byte) (cluster >> 8));
        musicCmdMaps[1].setByte(0, (byte) cluster);
        musicCmdMaps[2].setByte(2, (byte) 0xD0);
        musicCmdMaps[2].setByte(1, (byte) 0);
        musicCmdMaps[2].setByte(0, (byte) 1);
        musicCmdMaps[0].setPending(true);
        musicCmdMaps[1].setPending(true);
        musicCmdMaps[2].setPending(true);
        musicCmdPending = true;
    }

    public int getStatusMode() {
        return statusFlags & 0xF;
    }

    /**
     * Replaces the list with folderCount entries loaded from FolderFactory for positions 0 to
     * folderCount - 1.
     */
    public void loadFolders(int folderCount) {
        folders.clear();
        for (int i = 0; i < folderCount; i++) {
            folders.add(i, FolderFactory.loadFolder(this, i));
        }
    }

    /**
     * Replaces the list with tracksCount entries loaded from TrackFactory for positions 0 to
     * tracksCount - 1.
     */
    public void loadTracks(int tracksCount) {
        tracks.clear();
        for (int i = 0; i < tracksCount; i++) {
            tracks.add(i, TrackFactory.loadTrack(this, i));
        }
    }

    /**
     * False when bit 0x80 is set, which a full status frame with byte 3 zero forces.
     */
    public boolean isStatusOk() {
        return (statusFlags & 0x80) != 128;
    }

    /**
     * Seeds the walk with a ROOT folder at position 0 with cluster 0, and sets the counts and
     * rollback points to match; the next writer tick opens ROOT. It does nothing before initState.
     */
    public synchronized void startMusicScan() {
        if (iniWrite) {
            folderInsertIndex = 1;
            savedFolderInsertIndex = 1;
            folderCount = 1;
            savedFolderCount = 1;
            currentFolderIndex = 0;
            tracksCount = 0;
            savedTrackCount = 0;
            musicMultiplePage = 0;
            reCheckCount = 0;
            FolderEntry root = new FolderEntry();
            root.setName("ROOT");
            root.setCluster(0);
            root.setComplete(false);
            root.setReady(false);
            folders.add(0, root);
            musicPlayerReadInfoTime = 0;
            musicPlayerReadInfoCount = 0;
            readTrackInfoTask = true;
            readingMusicList = true;
        }
    }

    /**
     * Changes how many slots the scans and the progress and completion checks cover; the arrays
     * keep the size set in the constructor.
     */
    public void setCapacity(int fileMax) {
        this.fileMax = fileMax;
    }

    /**
     * Resets both ID3 parts, so reading continues until a new folder name and a new track name
     * have arrived. It does nothing before initState.
     */
    public synchronized void startId3Read() {
        if (iniWrite) {
            DebugLog.logInfo(TAG, "setMusicPlayerID3In");
            id3Folder.setComplete(false);
            id3Track.setId3Read(false);
            musicPlayerReadID3Time = 20;
            musicPlayerReadID3Count = 0;
            readingId3 = true;
        }
    }

    /**
     * Must hold the expected value before the command 0 reply arrives, which happens shortly after
     * initState.
     */
    public void setCustomId(int customID) {
        this.customID = customID;
    }

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.logInfo(TAG, "onBind");
        return binder;
    }

    /**
     * binder and devices are created here, before any client can bind or start a scan.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logInfo(TAG, "onCreate");
        binder = new LocalBinder();
        devices = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logInfo(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.logInfo(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Clears every pending music request, the inner frame assembler, all command entries and both
     * lists. initState and stopWriteThread both call it.
     */
    public synchronized void resetMusicPlayerParams() {
        DebugLog.logInfo(TAG, "resetMusicPlayerAllParams");
        musicCmdPending = false;
        readingMusicList = false;
        readTrackInfoTask = false;
        musicPlayerReadInfoTime = 0;
        musicPlayerReadInfoCount = 0;
        readingId3 = false;
        musicPlayerReadID3Time = 0;
        musicPlayerReadID3Count = 0;
        musicCmdRequested = false;
        trackPlayRequested = false;
        resetID3();
        for (int i = 0; i < musicCmdMaps.length; i++) {
            musicCmdMaps[i].setPending(false);
            musicCmdMaps[i].setByte(0, (byte) 0x00);
            musicCmdMaps[i].setByte(1, (byte) 0x00);
            musicCmdMaps[i].setByte(2, (byte) 0x00);
        }
        folders.clear();
        tracks.clear();
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    /**
     * The index is 1-based; returns the last value read from the device or confirmed by it.
     */
    public int getFileSlotValue(int index) {
        return fileMap[index - 1].getValue();
    }

    /**
     * Stores each folder under its list position, the same positions loadFolders reads back.
     */
    public void saveFolders() {
        if (folders.size() > 0) {
            for (int i = 0; i < folders.size(); i++) {
                FolderFactory.saveFolder(this, i, folders.get(i));
            }
        }
    }

    /**
     * Stores each track under its list position, the same positions loadTracks reads back.
     */
    public void saveTracks() {
        if (tracks.size() > 0) {
            for (int i = 0; i < tracks.size(); i++) {
                TrackFactory.saveTrack(this, i, tracks.get(i));
            }
        }
    }

    /**
     * The index is 1-based. It queues a read and, unlike setFileSlot, does not wait for initState.
     */
    public void markFileSlot(int index) {
        fileMap[index - 1].setReadPending(true);
    }

    /**
     * slot is 0-based here and goes out as slot + 1. Presetting cycleCounter to 3 makes the next
     * send cycle run the slot senders.
     */
    public void requestSlotSend(int slot) {
        if (iniWrite) {
            slotBusy = true;
            slotMaps[slot].setSelectPending(true);
            cycleCounter = 3;
            sendWhat(MSG_SLOT_SELECT_STARTED);
        }
    }
}
