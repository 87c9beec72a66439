/*
 * Holds GATT UUID strings as public constants, plus a table that names two of them for display.
 */
package com.teldezo.tpms.utility;

import java.util.HashMap;

public class SampleGattAttributes {
    private static HashMap<String, String> attributes = new HashMap<>();

    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static String SERVICE_NOTIFY = "0000fd01-0000-1000-8000-00805f9b34fb";

    public static String SERVICE_WRITE = "0000fd02-0000-1000-8000-00805f9b34fb";

    public static String SERVICE = "0000ed01-0000-1000-8000-00805f9b34fb";

    static {
        // Sample Services.
        attributes.put("0000fd02-0000-1000-8000-00805f9b34fb", "Writer Controller Service");

        attributes.put("0000fd01-0000-1000-8000-00805f9b34fb", "Notify Controller Service");

    }

    /**
     * Returns the table's name for the UUID, or defaultName for any UUID not in the table.
     * Matching is by exact string, so letter case must agree.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
