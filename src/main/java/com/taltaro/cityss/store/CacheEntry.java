/*
 * Mutable holder pairing an entry kind and code with a version.
 */
package com.taltaro.cityss.store;

public class CacheEntry {

    enum EntryKind {
        Paradas,
        Concesion
    }


    EntryKind type;
    String code;
    public String version;
}
