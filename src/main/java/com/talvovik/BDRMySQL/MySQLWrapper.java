/*
 * A single static ConcurrentHashMap, shared by every caller in the process, lets counts be written
 * and read from different threads without extra locking.
 */
package com.talvovik.BDRMySQL;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the count of open database connections per database URL, as ResourceMonitor reports them.
 * This library opens no connection itself; whatever opens one keeps this map up to date.
 */
public class MySQLWrapper {
    public static final Map<String, Integer> activeConnections = new ConcurrentHashMap<>();
}
