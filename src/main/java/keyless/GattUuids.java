package keyless;

import java.util.UUID;

public abstract class GattUuids {

    public static String defaultUniqueId = "00010203-0405-0607-0809-0a0b0c0d0e0f";

    final public static UUID readUuid = UUID.fromString(UuidStrings.keylessReadUuid);
    final public static UUID writeUuid = UUID.fromString(UuidStrings.keylessWriteUuid);
    final public static UUID serviceUuid = UUID.fromString(UuidStrings.keylessServiceUuid);
    final public static UUID secondaryServiceUuid = UUID.fromString(UuidStrings.secondaryUuid);
    final public static UUID beaconUuid = UUID.fromString(UuidStrings.beaconIdentifierUuid);

}
