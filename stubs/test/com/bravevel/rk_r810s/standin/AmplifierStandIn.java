// Stand-in for the DSP amplifier the app controls over Bluetooth LE (no amplifier exists here). It
// plays the device's side of the app's frame protocol through Robolectric's Bluetooth shadows:
// answers LE scans, offers service AE00 (writes on AE01, notifications on AE02), answers the ID,
// read, write and preset commands from a table of slot values, carries out the USB player's
// commands over a folder/track tree it is given and reports its state in status frames, and signals
// the A2DP link when the app pairs with it.
package com.bravevel.rk_r810s.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AmplifierStandIn {
    public static final UUID SERVICE = UUID.fromString("0000AE00-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** Slot the app writes to pick an input; the input then shows in the low bits of INPUT_STATE. */
    public static final int INPUT_REQUEST = 3085;
    public static final int INPUT_STATE = 3099;
    /** Slot holding the recalled DSP preset (1..8). */
    public static final int PRESET = 3093;
    public static final int PLAY_STOPPED = 1;
    public static final int PLAY_PLAYING = 2;
    public static final int PLAY_PAUSED = 3;

    public static class Track {
        final String name;
        final int cluster;
        final int seconds;
        final int form;

        /** form: the 0x10..0x50 format code of status byte 14. */
        public Track(String name, int cluster, int seconds, int form) {
            this.name = name;
            this.cluster = cluster;
            this.seconds = seconds;
            this.form = form;
        }
    }

    public static class Folder {
        final String name;
        final int cluster;
        final List<Object> entries = new ArrayList<>();

        public Folder(String name, int cluster) {
            this.name = name;
            this.cluster = cluster;
        }

        /** Adds a Track or a Folder, in listing order. */
        public Folder add(Object entry) {
            entries.add(entry);
            return this;
        }
    }

    private final String address;
    private final int customId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, Integer> slots = new HashMap<>();
    private final List<Track> tracks = new ArrayList<>();
    private final Map<Object, Folder> parents = new HashMap<>();
    private final List<String> commands = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private BluetoothDevice a2dpDevice;
    private boolean a2dpLinked;
    private Folder root;
    private int current;
    private int playState = PLAY_STOPPED;
    private int elapsed;
    private int repeat;
    private Folder listing;
    private int listPosition;
    private int high;
    private int low;

    public AmplifierStandIn(String address, int customId) {
        this.address = address;
        this.customId = customId;
    }

    /** Switches the phone's Bluetooth on and makes this amplifier reachable at its address. */
    public AmplifierStandIn install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("DSP amplifier");
        shadowOf(device).setGattConnectionInterceptor(newGatt -> main.post(() -> accept(newGatt)));
        // The app pairs with the audio side at the address written backwards.
        StringBuilder reversed = new StringBuilder();
        String[] parts = address.split(":");
        for (int i = parts.length - 1; i >= 0; i--) {
            reversed.append(parts[i]).append(i > 0 ? ":" : "");
        }
        a2dpDevice = adapter.getRemoteDevice(reversed.toString());
        shadowOf(a2dpDevice).setCreatedBond(true);
        return this;
    }

    /** Answers every LE scan the phone is running with this amplifier's advertisement. */
    public void answerScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Each answer carries signal strength -50 and an empty scan record, whereas a real
            // scan hands on the bytes the device advertised.
            callback.onLeScan(adapter.getRemoteDevice(address), -50, new byte[0]);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            // A platform characteristic's setValue only stores the bytes. This one also handles
            // them as a received frame at once, so the replies reach the app inside its own
            // setValue call, before writeCharacteristic runs and even if it never does.
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                received(value);
                return set;
            }
        };
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.setGattCallback(new PhoneStackCallback(newGatt, shadowGatt.getGattCallback()));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        synchronized (this) {
            gatt = newGatt;
            notify = notifyCharacteristic;
        }
        shadowGatt.notifyConnection(address);
    }

    /**
     * Hands the app's callbacks on as the phone's Bluetooth stack does: connection changes arrive
     * later on another thread (here: posted to the main looper), and none after close().
     */
    private class PhoneStackCallback extends BluetoothGattCallback {
        private final BluetoothGatt owner;
        private final BluetoothGattCallback app;

        PhoneStackCallback(BluetoothGatt owner, BluetoothGattCallback app) {
            this.owner = owner;
            this.app = app;
        }

        /**
         * Only connection changes are deferred. On a phone every GATT callback arrives on a
         * Bluetooth binder thread, but the three below are handed on at once, on whichever thread
         * calls them.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (!shadowOf(owner).isClosed()) {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(g, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    public synchronized void setSlot(int slot, int value) {
        slots.put(slot, value);
    }

    public synchronized int getSlot(int slot) {
        Integer value = slots.get(slot);
        return value == null ? 0 : value;
    }

    /** Inserts a USB stick holding this tree; null takes it out. */
    public synchronized void setUsb(Folder usbRoot) {
        root = usbRoot;
        tracks.clear();
        parents.clear();
        if (root != null) {
            collect(root);
        }
        current = 0;
        elapsed = 0;
        playState = PLAY_STOPPED;
    }

    // Numbers the tracks folder by folder, each folder's own tracks before its subfolders' tracks,
    // in the order the app reads the listing.
    private void collect(Folder folder) {
        List<Folder> subfolders = new ArrayList<>();
        for (Object entry : folder.entries) {
            parents.put(entry, folder);
            if (entry instanceof Track) {
                tracks.add((Track) entry);
            } else {
                subfolders.add((Folder) entry);
            }
        }
        for (Folder subfolder : subfolders) {
            collect(subfolder);
        }
    }

    public synchronized int getPlayState() {
        return playState;
    }

    public synchronized String getPlayingTrack() {
        return tracks.isEmpty() ? null : tracks.get(current).name;
    }

    public synchronized int getRepeat() {
        return repeat;
    }

    /** The transport and list commands received, e.g. "A0" or "D0:1", oldest first. */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    /** Lets playback time run on by the given seconds, moving on at the end of a track. */
    public synchronized void elapse(int seconds) {
        if (playState != PLAY_PLAYING || tracks.isEmpty()) {
            return;
        }
        elapsed += seconds;
        while (elapsed >= tracks.get(current).seconds) {
            elapsed -= tracks.get(current).seconds;
            if (repeat == 0) {
                current = (current + 1) % tracks.size();
            }
        }
    }

    /** Sends the status frames now. */
    public void pulse() {
        send(status());
        send(trackFrame());
    }

    private void received(byte[] frame) {
        int length = frame.length > 1 ? frame[1] & 0xFF : 0;
        if (frame.length < 3 || (frame[0] & 0xFF) != 0x80 || frame.length < length + 2
                || crc(frame, length) != (((frame[length] & 0xFF) << 8) | (frame[length + 1] & 0xFF))) {
            return;
        }
        int command = frame[2] & 0xFF;
        List<byte[]> replies = new ArrayList<>();
        synchronized (this) {
            switch (command) {
                case 0:
                    replies.add(frame(0, customId >> 8, customId));
                    break;
                case 1:
                    slots.put(PRESET, frame[3] & 0xFF);
                    replies.add(frame(1, frame[3]));
                    break;
                case 3: {
                    ByteArrayOutputStream ack = new ByteArrayOutputStream();
                    for (int i = 3; i + 3 < length; i += 4) {
                        int slot = word(frame, i) + 1;
                        int value = word(frame, i + 2);
                        slots.put(slot, value);
                        if (slot == INPUT_REQUEST) {
                            slots.put(INPUT_STATE, (getSlot(INPUT_STATE) & ~0xF) | (value & 0xF));
                        }
                        ack.write(frame, i, 4);
                    }
                    replies.add(frame(3, ack.toByteArray()));
                    break;
                }
                case 6: {
                    ByteArrayOutputStream values = new ByteArrayOutputStream();
                    for (int i = 3; i + 1 < length; i += 2) {
                        int value = getSlot(word(frame, i) + 1);
                        values.write(frame, i, 2);
                        values.write(value >> 8);
                        values.write(value);
                    }
                    replies.add(frame(6, values.toByteArray()));
                    replies.add(status());
                    break;
                }
                case 114:
                    for (int i = 3; i + 2 < length; i += 3) {
                        music(frame[i + 2] & 0xFF, ((frame[i + 1] & 0xFF) << 8) | (frame[i] & 0xFF), replies);
                    }
                    replies.add(status());
                    replies.add(trackFrame());
                    break;
                default:
                    break;
            }
        }
        for (byte[] reply : replies) {
            send(reply);
        }
        if (!a2dpLinked && a2dpDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            a2dpLinked = true;
            main.post(this::linkA2dp);
        }
    }

    private void music(int opcode, int value, List<byte[]> replies) {
        commands.add(opcode == 0xD0 ? "D0:" + value : String.format("%02X", opcode));
        switch (opcode) {
            case 0xA0:
                playState = tracks.isEmpty() ? PLAY_STOPPED : PLAY_PLAYING;
                break;
            case 0xA1:
                playState = PLAY_PAUSED;
                break;
            case 0xA3:
                playState = PLAY_STOPPED;
                elapsed = 0;
                break;
            case 0xA4:
            case 0xA6:
                if (!tracks.isEmpty()) {
                    current = (current + (opcode == 0xA6 ? 1 : tracks.size() - 1)) % tracks.size();
                    elapsed = 0;
                }
                break;
            case 0xAA:
                repeat = repeat == 0 ? 8 : 0;
                break;
            case 0xD1:
                high = value;
                break;
            case 0xD2:
                low = value;
                break;
            case 0xD0:
                control(value, (high << 16) | low, replies);
                break;
            default:
                break;
        }
    }

    private void control(int sub, int cluster, List<byte[]> replies) {
        if (root == null) {
            return;
        }
        if (sub == 1) {
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).cluster == cluster) {
                    current = i;
                    elapsed = 0;
                    playState = PLAY_PLAYING;
                }
            }
        } else if (sub == 2) {
            listing = cluster == 0 ? root : findFolder(root, cluster);
            listPosition = 0;
            replies.add(listEntry());
        } else if (sub == 7 && listing != null) {
            listPosition++;
            replies.add(listEntry());
        } else if (sub == 8 && listing != null) {
            listPosition = high;
            replies.add(listEntry());
        } else if (sub == 4 && !tracks.isEmpty()) {
            Track track = tracks.get(current);
            replies.add(info(0, current, 0x80, parents.get(track).cluster, parents.get(track).name, true));
            replies.add(info(0, current, 0x81, track.cluster, track.name, true));
        }
    }

    private Folder findFolder(Folder folder, int cluster) {
        for (Object entry : folder.entries) {
            if (entry instanceof Folder) {
                Folder found = ((Folder) entry).cluster == cluster ? (Folder) entry : findFolder((Folder) entry, cluster);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private byte[] listEntry() {
        if (listing == null || listing.entries.isEmpty()) {
            return info(2, 0, 0, 0, "", false);
        }
        if (listPosition >= listing.entries.size()) {
            return null;
        }
        Object entry = listing.entries.get(listPosition);
        int flag = entry instanceof Track ? 1 : 0;
        if (listPosition == listing.entries.size() - 1) {
            flag |= 0x40;
        }
        boolean wide = false;
        String name = entry instanceof Track ? ((Track) entry).name : ((Folder) entry).name;
        for (char c : name.toCharArray()) {
            wide |= c > 0x7F;
        }
        int cluster = entry instanceof Track ? ((Track) entry).cluster : ((Folder) entry).cluster;
        return info(1, listPosition, wide ? flag | 0x80 : flag, cluster, name, wide);
    }

    // An info record: AA, 16-bit length, type, 16-bit index, flag, 0, 32-bit cluster, the name
    // (UTF-16 low byte first when flag bit 7 is set, else 8-bit) ending in a zero character, and an
    // 8-bit sum; carried in a status frame of kind 0x82.
    private byte[] info(int type, int index, int flag, int cluster, String name, boolean wide) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] text = wide ? name.getBytes(StandardCharsets.UTF_16LE) : name.getBytes(StandardCharsets.ISO_8859_1);
        int length = 10 + text.length + (wide ? 2 : 1);
        record.write(0xAA);
        record.write(length >> 8);
        record.write(length);
        record.write(type);
        record.write(index >> 8);
        record.write(index);
        record.write(flag);
        record.write(0);
        for (int shift = 24; shift >= 0; shift -= 8) {
            record.write(cluster >> shift);
        }
        record.write(text, 0, text.length);
        record.write(new byte[wide ? 2 : 1], 0, wide ? 2 : 1);
        int sum = 0;
        for (byte b : record.toByteArray()) {
            sum += b & 0xFF;
        }
        record.write(sum);
        byte[] body = record.toByteArray();
        byte[] data = new byte[body.length + 2];
        data[0] = (byte) 0x82;
        data[1] = (byte) body.length;
        System.arraycopy(body, 0, data, 2, body.length);
        return frame(113, data);
    }

    private byte[] status() {
        if (root == null) {
            return frame(113, new byte[12]);
        }
        int form = tracks.isEmpty() ? 0 : tracks.get(current).form;
        int number = tracks.isEmpty() ? 0 : current + 1;
        return frame(113, 1, 0, playState, 0, 0, tracks.size(), tracks.size() >> 8, number, number >> 8,
                elapsed / 60, elapsed % 60, repeat | form);
    }

    private byte[] trackFrame() {
        if (root == null || tracks.isEmpty()) {
            return null;
        }
        Track track = tracks.get(current);
        int cluster = track.cluster;
        return frame(113, 0x80, elapsed % 60, track.seconds / 60, track.seconds % 60,
                cluster >> 24, cluster >> 16, cluster >> 8, cluster);
    }

    /**
     * Only the final bond and connection states are broadcast, and the application itself sends
     * them. They also lack EXTRA_PREVIOUS_BOND_STATE and EXTRA_PREVIOUS_STATE, which the system's
     * broadcasts carry, so a receiver that reads those extras gets its default value.
     */
    private void linkA2dp() {
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, a2dpDevice);
        bonded.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(bonded);
        Intent connected = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        connected.putExtra(BluetoothDevice.EXTRA_DEVICE, a2dpDevice);
        connected.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(connected);
    }

    private void send(byte[] frame) {
        BluetoothGatt target;
        BluetoothGattCharacteristic characteristic;
        synchronized (this) {
            target = gatt;
            characteristic = notify;
        }
        if (frame == null || target == null || shadowOf(target).isClosed()) {
            return;
        }
        // The app's callback is called directly on this thread, whereas a phone delivers
        // notifications from its Bluetooth stack. The lock on the characteristic keeps another
        // send that also locks it from replacing the value before the callback has read it.
        synchronized (characteristic) {
            characteristic.setValue(frame);
            shadowOf(target).getGattCallback().onCharacteristicChanged(target, characteristic);
        }
    }

    private static int word(byte[] data, int at) {
        return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
    }

    private static byte[] frame(int command, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return frame(command, bytes);
    }

    /** 0x80, length before the CRC, command, data, CRC-16 (polynomial 0xA001) high byte first. */
    private static byte[] frame(int command, byte[] data) {
        int length = 3 + data.length;
        byte[] frame = new byte[length + 2];
        frame[0] = (byte) 0x80;
        frame[1] = (byte) length;
        frame[2] = (byte) command;
        System.arraycopy(data, 0, frame, 3, data.length);
        int crc = crc(frame, length);
        frame[length] = (byte) (crc >> 8);
        frame[length + 1] = (byte) crc;
        return frame;
    }

    static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
