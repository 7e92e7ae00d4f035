package keyless;

import java.util.HashMap;

public abstract class UuidStrings {

    private static HashMap names = new HashMap();

    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static String keylessServiceUuid = "0001c100-cdab-1000-8000-00805f9bece7";
    public static String keylessReadUuid = "0001c110-cdab-1000-8000-00805f9bece7";
    public static String keylessWriteUuid = "0001c120-cdab-1000-8000-00805f9bece7";

    public static String secondaryUuid = "0000e7ec-0000-1000-8000-00805f9b34fb";

    public static String beaconIdentifierUuid = "0001b000-cdAB-1000-8003-00805f9bece7";

    static {
        names.put(keylessServiceUuid, "Keyless Service");

        names.put(keylessReadUuid, "Keyless Read Characteristic");
        names.put(keylessWriteUuid, "Keyless Write Characteristic");

    }

}
