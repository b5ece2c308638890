/*
 * Maps an existing named Windows file-mapping object read-only through kernel32. openAndLoadData
 * stores the mapping handle and the view pointer in fields. getData wraps the view as a ByteBuffer
 * of the configured size, and finalizeAndClose unmaps the view before closing the handle.
 */
package com.talvovik.SharedMemory;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.nio.ByteBuffer;

public class SharedMemoryWindows implements SharedMemoryInterface {

    private WinNT.HANDLE hMapFile = null;
    private Pointer sharedMemoryPointer = null;
    private String sharedMemoryName = "";
    private int sharedMemorySize = 0;

    public SharedMemoryWindows(String sharedMemName, int size) {
        this.sharedMemoryName = sharedMemName;
        this.sharedMemorySize = size;
    }

    public boolean openAndLoadData() {
        // Asks for read access only, does not let child processes inherit the handle, and passes
        // the name unchanged.
        hMapFile = MyKernel32.INSTANCE.OpenFileMapping(WinNT.GENERIC_READ, false, sharedMemoryName);

        // OpenFileMapping signals failure with a null handle; the INVALID_HANDLE_VALUE sentinel is
        // also treated as failure.
        if (hMapFile == null || WinNT.INVALID_HANDLE_VALUE.equals(hMapFile)) {
            System.err.println("Failed to open shared memory: " + Native.getLastError());
            return false;
        }

        // Zero high and low offsets map from the start of the object, covering sharedMemorySize
        // bytes; a size larger than the object makes the call fail.
        sharedMemoryPointer = MyKernel32.INSTANCE.MapViewOfFile(hMapFile, WinNT.FILE_MAP_READ, 0, 0, sharedMemorySize);

        if (sharedMemoryPointer == null) {
            System.err.println("Failed to map shared memory: " + Native.getLastError());
            // The handle is closed and cleared on this path so finalizeAndClose does not close it
            // a second time.
            Kernel32.INSTANCE.CloseHandle(hMapFile);
            hMapFile = null;
            return false;
        }
        System.out.println(
                "Buffer Size :: " + sharedMemorySize +
                " ::" + "Shared memory initialized successfully: " + sharedMemoryName);
        return true;
    }

    /**
     * Wraps the mapped view, so it is valid only between a successful openAndLoadData and
     * finalizeAndClose.
     */
    public ByteBuffer getData() {
        return sharedMemoryPointer.getByteBuffer(0, sharedMemorySize);
    }

    /**
     * The view is unmapped before its handle is closed, and each field is reset, so later calls
     * skip resources already released.
     */
    public void finalizeAndClose() {
        if (sharedMemoryPointer != null) {
            Kernel32.INSTANCE.UnmapViewOfFile(sharedMemoryPointer);
            sharedMemoryPointer = null;
        }
        if (hMapFile != null) {
            Kernel32.INSTANCE.CloseHandle(hMapFile);
            hMapFile = null;
        }
        System.out.println("Shared memory closed successfully:: "+ sharedMemoryName);
    }
}
