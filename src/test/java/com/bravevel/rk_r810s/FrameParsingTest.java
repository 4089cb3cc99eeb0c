/*
 * Feeds hand-built notifications straight into the app's GATT callback and checks what the app
 * shows or stores. frame builds the outer packet: 0x80, a length byte, a command byte, the data
 * and a two-byte CRC. status and id3 build the data for command 113. The tests show that a frame
 * with a bad CRC is dropped and a frame split over two notifications is joined. They also show
 * that an info record needs a correct byte sum, and that names decode from 8-bit or UTF-16.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.TextView;

import com.bravevel.rk_r810s.activity.MainActivity;
import com.bravevel.rk_r810s.standin.AmplifierStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Frame and info-record rules, delivered as notifications while connected (input USB, no stick,
 * so the amplifier's own status frames carry no track numbers).
 */
@RunWith(RobolectricTestRunner.class)
public class FrameParsingTest {
    private static final String ADDRESS = "11:22:33:44:55:66";
    private AppHarness h;
    private MainActivity a;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    @Before
    public void connect() throws Exception {
        h = new AppHarness();
        AmplifierStandIn amp = new AmplifierStandIn(ADDRESS, 4118).install();
        amp.setSlot(AmplifierStandIn.PRESET, 1);
        amp.setSlot(AmplifierStandIn.INPUT_STATE, 7);
        a = h.launch();
        h.connect(amp, ADDRESS);
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // The newest GATT made for the address, the one the app's connection uses.
        gatt = gatts.get(gatts.size() - 1);
        notify = gatt.getService(AmplifierStandIn.SERVICE).getCharacteristic(AmplifierStandIn.NOTIFY);
    }

    /** Delivers back to back, under the lock the stand-in sends with. */
    private void deliver(byte[]... notifications) {
        // Holds the same lock AmplifierStandIn sends with, so setting the value and calling the
        // callback cannot interleave with the amplifier's own notifications on this
        // characteristic.
        synchronized (notify) {
            for (byte[] value : notifications) {
                notify.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        }
        AppHarness.idle();
    }

    private static byte[] frame(int command, byte[] data) {
        // The length byte counts header and data but not the CRC; the 12 data bytes of a status
        // frame give a length of 15 in a 17-byte array.
        int length = 3 + data.length;
        byte[] f = Arrays.copyOf(new byte[] {(byte) 0x80, (byte) length, (byte) command}, length + 2);
        System.arraycopy(data, 0, f, 3, data.length);
        // Reflected CRC-16 with polynomial 0xA001 and start value 0xFFFF (the Modbus variant),
        // taken over header and data and stored high byte first.
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= f[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        f[length] = (byte) (crc >> 8);
        f[length + 1] = (byte) crc;
        return f;
    }

    /** A USB status frame: playing, track number of count (16-bit, low byte first), 1:05, MP3. */
    private static byte[] status(int number, int count) {
        // 300 is 0x012C, sent as 0x2C then 0x01, so a count above 255 needs the high byte read
        // too.
        return frame(113, new byte[] {1, 0, 2, 0, 0, (byte) count, (byte) (count >> 8),
                (byte) number, (byte) (number >> 8), 1, 5, 0x10});
    }

    /** An ID3 info record (type 0) in a status frame of kind 0x82; flag bit 0: track, bit 7: UTF-16. */
    private static byte[] id3(boolean track, String name, boolean wide, int sumError) {
        byte[] text = wide ? name.getBytes(StandardCharsets.UTF_16LE) : name.getBytes(StandardCharsets.US_ASCII);
        // The record length counts everything after the 0xAA and the two length bytes, including
        // the trailing sum. For "Rock" that is 10 + 4 + 1 = 15 of 18 bytes.
        int length = 10 + text.length + (wide ? 2 : 1);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.writeBytes(new byte[] {(byte) 0xAA, (byte) (length >> 8), (byte) length, 0, 0, 0,
                (byte) ((track ? 1 : 0) | (wide ? 0x80 : 0)), 0, 0, 0, 0x12, 0x34});
        r.writeBytes(text);
        r.writeBytes(new byte[wide ? 2 : 1]);
        // The check byte is the low eight bits of the sum of all record bytes before it; a
        // non-zero sumError skews it to make a record the app must reject.
        int sum = sumError;
        for (byte b : r.toByteArray()) {
            sum += b & 0xFF;
        }
        r.write(sum);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x82);
        // Kind 0x82 and the record size come before the record, with the size in a single byte.
        data.write(r.size());
        data.writeBytes(r.toByteArray());
        return frame(113, data.toByteArray());
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void statusFrameCountsOnlyWithItsCrcAndIsReassembledWhenSplit() {
        byte[] bad = status(5, 12);
        // Flipping one bit of the CRC's low byte is enough for the frame to be ignored, so no
        // track number appears.
        bad[bad.length - 1] ^= 0x01;
        deliver(bad);
        assertEquals("", text(R.id.tv_track_now));

        deliver(status(5, 12));
        assertEquals("5", text(R.id.tv_track_now));
        assertEquals("12", text(R.id.tv_track_all));

        byte[] split = status(7, 300);
        // The first piece holds the header and only three data bytes, so the app has to keep it
        // until the rest arrives.
        deliver(Arrays.copyOfRange(split, 0, 6), Arrays.copyOfRange(split, 6, split.length));
        assertEquals("7", text(R.id.tv_track_now));
        assertEquals("300", text(R.id.tv_track_all));
    }

    @Test
    public void id3NamesDecodeFromUtf16And8BitAndABadSumIsDropped() {
        // Two records in one delivery: the track flag sends the first to the root track and the
        // second to the root folder.
        deliver(id3(true, "歌 Ω.mp3", true, 0), id3(false, "Rock", false, 0));
        assertEquals("歌 Ω.mp3", h.btService.getRootTrack().getName());
        assertEquals("Rock", h.btService.getRootFolder().getName());

        deliver(id3(true, "Other.mp3", false, 1));
        assertEquals("歌 Ω.mp3", h.btService.getRootTrack().getName());
        // The same record with a correct sum is accepted, so the earlier refusal came from the sum
        // alone.
        deliver(id3(true, "Other.mp3", false, 0));
        assertEquals("Other.mp3", h.btService.getRootTrack().getName());
    }
}
