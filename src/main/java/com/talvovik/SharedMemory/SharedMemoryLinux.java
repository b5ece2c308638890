/*
 * Maps an existing POSIX shared-memory object read-only through JNA calls into the C library, or
 * the System library on macOS. The constructor fixes the name and byte size. openAndLoadData opens
 * the object and maps that many bytes, getData wraps the mapping as a ByteBuffer, and
 * finalizeAndClose unmaps it and closes the descriptor. The pointer and descriptor fields carry
 * this state between the calls.
 */
package com.talvovik.SharedMemory;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public class SharedMemoryLinux implements SharedMemoryInterface {

    public interface LibC extends Library {
        LibC INSTANCE = Native.load(Platform.isMac() ? "System" : "c", LibC.class);

        int shm_open(String name, int oflag, int mode);
        int shm_unlink(String name);
        int ftruncate(int fd, int length);
        Pointer mmap(Pointer address, int length, int prot, int flags, int fd, long offset);
        int munmap(Pointer address, int length);
        int close(int fd);
    }

    private static final int O_CREAT = Platform.isMac() ? 0x0200 : 0x40;
    private static final int O_RDWR = 2;
    private static final int O_RDONLY=0;
    private static final int PROT_READ = 1;
    private static final int PROT_WRITE = 2;
    private static final int MAP_SHARED = 1;

    private Pointer sharedMemoryPointer = null;
    private int hMapFile = -1;
    private String sharedMemoryName = "";
    private int sharedMemorySize = 0;

    public SharedMemoryLinux(String sharedMemName, int size) {
        this.sharedMemoryName = sharedMemName;
        // POSIX shared-memory names begin with a slash, so "frames" becomes "/frames" while
        // "/frames" is kept as given.
        if (!this.sharedMemoryName.startsWith("/")) {
            this.sharedMemoryName = "/" + this.sharedMemoryName;
        }
        this.sharedMemorySize = size;
    }

    public boolean openAndLoadData() {
    	 // Opens read-only without a create flag, so it fails unless the object already exists; a
    	 // negative descriptor means failure.
    	 hMapFile = LibC.INSTANCE.shm_open(sharedMemoryName, O_RDONLY, 0666);
        if (hMapFile < 0) {
            System.err.println("shm_open failed");
            return false;
        }

        sharedMemoryPointer = LibC.INSTANCE.mmap(Pointer.NULL, sharedMemorySize, PROT_READ , MAP_SHARED, hMapFile, 0);

        // mmap reports failure as MAP_FAILED, the all-ones address, not as null. The descriptor is
        // closed and reset here so finalizeAndClose skips it.
        if (sharedMemoryPointer == null || sharedMemoryPointer.equals(Pointer.createConstant(-1))) {
            System.err.println("mmap failed");
            LibC.INSTANCE.close(hMapFile);
            hMapFile = -1;
            return false;
        }
        return true;
    }

    /**
     * Valid only after openAndLoadData returned true; before that the pointer is null.
     */
    public ByteBuffer getData() {
        return sharedMemoryPointer.getByteBuffer(0, sharedMemorySize);
    }

    /**
     * Each resource is released only while still held and is then reset, so a second call, or a
     * call after a failed open, does nothing.
     */
    public void finalizeAndClose() {
        if (sharedMemoryPointer != null) {
            LibC.INSTANCE.munmap(sharedMemoryPointer, sharedMemorySize);
            sharedMemoryPointer = null;
        }
        if (hMapFile >= 0) {
            LibC.INSTANCE.close(hMapFile);
            hMapFile = -1;
        }
    }
}
