/*
 * Recognizes mirror frames in BLE scan records and turns them into Mirror packets. isMirror
 * requires service data under ESTIMOTE_SERVICE_UUID that is at least 18 bytes long and has 6 in
 * the low nibble of its first byte. tryParse repeats that check, then reads in order the frame
 * byte, a 16-byte device id, a measured-power byte and an optional flags byte. The RSSI stored in
 * the packet comes from the shared rssiCache estimate, not directly from the record.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.android_21.ScanRecord;

import java.nio.ByteBuffer;
import java.util.UUID;

public class MirrorParser extends AbstractParser<Mirror> {

    public MirrorParser(RssiCache rssiCache, Listener<Mirror> listener) {
        super(rssiCache, listener);
    }

    private static final ParcelUuid ESTIMOTE_SERVICE_UUID = new ParcelUuid(
        UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    /**
     * The 18-byte minimum covers exactly the frame byte, the 16 id bytes and measured power, so
     * tryParse's fixed reads stay in range; only the flags byte may be absent.
     */
    public static boolean isMirror(ScanRecord scanRecord) {
        return (scanRecord != null
            && scanRecord.getServiceData() != null && scanRecord.getServiceData().size() != 0
            && scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID) != null
            && scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID).length >= 18
            && (scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID)[0] & 0x0f) == 6);
    }

    @Override protected Mirror tryParse(UnparsedScanRecord unparsedScanRecord) {
        if (!isMirror(unparsedScanRecord.scanRecord)) {
            return null;
        }
        final MacAddress macAddress = MacAddress.fromString(unparsedScanRecord.device.getAddress());
        final byte[] estimoteServiceData = unparsedScanRecord.scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID);
        ByteBuffer bytes = ByteBuffer.wrap(estimoteServiceData);
        bytes.get(); // shift past the frame byte

        final byte[] deviceIdBytes = new byte[16];
        bytes.get(deviceIdBytes);
        DeviceId deviceId = DeviceId.fromBytes(deviceIdBytes);

        final byte measuredPower = bytes.get();
        // With no 19th byte, access control defaults to true; otherwise the flags byte's top bit
        // decides, so 0x80 gives true and 0x7F gives false.
        boolean accessControl = true;
        if (bytes.hasRemaining()) {
            byte flags = bytes.get();
            accessControl = (flags & 0x80) > 0;
        }

        return new Mirror(deviceId, macAddress,
            rssiCache.getEstimatedRssiForDevice(unparsedScanRecord.device, unparsedScanRecord.rssi, unparsedScanRecord.timestamp),
            measuredPower, accessControl, unparsedScanRecord.getTime());
    }
}
