/*
 * Declares the kernel32 file-mapping calls used to open a named mapping, map or unmap a view of
 * it, and close the handle, loaded once through JNA as a shared INSTANCE.
 */
package com.talvovik.SharedMemory;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

public interface MyKernel32 extends Kernel32 {
    /**
     * DEFAULT_OPTIONS lets JNA match these plain names to kernel32's wide or ANSI exports,
     * converting the Java String to suit.
     */
    MyKernel32 INSTANCE = Native.load("kernel32", MyKernel32.class, W32APIOptions.DEFAULT_OPTIONS);

    WinNT.HANDLE OpenFileMapping(int dwDesiredAccess, boolean bInheritHandle, String lpName);
    Pointer MapViewOfFile(WinNT.HANDLE hFileMappingObject, int dwDesiredAccess, int dwFileOffsetHigh, int dwFileOffsetLow, int dwNumberOfBytesToMap);
    boolean UnmapViewOfFile(Pointer lpBaseAddress);
    boolean CloseHandle(WinNT.HANDLE handle);
}
