package com.moloco.sdk.adapter

/** Represents the current connection type of the device on which the application is running. */
public enum class ConnectionType {
    /** The specific type for 2G mobile connections. */
    Mobile2g,
    /** The specific type for 3G mobile connections. */
    Mobile3g,
    /** The specific type for 4G mobile connections. */
    Mobile4g,
    /** The specific type for 5G mobile connections. */
    Mobile5g,

    /**
     * The type used for mobile connections when the network detection logic cannot detect a specific mobile generation (2G, 3G, 4G, 5G).
     */
    MobileUnknown,

    /** The type for Wifi connections. */
    WIFI,
    /** The type for Ethernet connections. */
    Ethernet,

    /** The type used for unknown connection types. */
    Unknown,
}
