/*
 * Lifecycle of named shared memory: open and map, read its bytes, release.
 */
package com.talvovik.SharedMemory;

import java.nio.ByteBuffer;

public interface SharedMemoryInterface {
	boolean openAndLoadData();
    ByteBuffer getData();
    void finalizeAndClose();
}
