package com.talvovik.DataProcessor;

import com.talvovik.SharedMemory.SharedMemoryInterface;
import com.talvovik.SharedMemory.SharedMemoryLinux;
import com.talvovik.SharedMemory.SharedMemoryWindows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * This class is responsible for managing shared memory for both Windows and Linux.
 * It initializes and uses the correct shared memory handler based on the OS but keeps the same interface.
 */
public class SharedMemoryHandler {

    private static final String DATA_SAVE_DIR = "C:/data/java/";
    private ByteBuffer sharedMemoryBuffer;
    private final String sharedMemoryName;
    private SharedMemoryInterface osDepSharedMemoryHandler;

    /**
     * Constructor for SharedMemoryHandler.
     * 
     * @param a_sharedMemoryName Name of the shared memory object.
     * @param a_bufferSize Size of the shared memory buffer.
     */
    public SharedMemoryHandler(String a_sharedMemoryName, int a_bufferSize) {
        this.sharedMemoryName = a_sharedMemoryName;

        // Detect OS and initialize the correct shared memory handler
        String os = System.getProperty("os.name").toLowerCase();
        // The name is lowercased so the "win" test ignores case. Every non-Windows OS gets the
        // Linux handler.
        if (os.contains("win")) {
            // Windows OS detected
            osDepSharedMemoryHandler = new SharedMemoryWindows(sharedMemoryName, a_bufferSize);
        } else {
            // Any other OS is treated as Linux
            osDepSharedMemoryHandler = new SharedMemoryLinux(sharedMemoryName, a_bufferSize);
        }
    }

    /**
     * Initializes the shared memory.
     * 
     * @return true if successful, false otherwise.
     */
    public boolean initializeSharedMemory() {
        // Open the shared memory and load data
        boolean status = osDepSharedMemoryHandler.openAndLoadData();
        // On failure the buffer stays null, so every accessor guarded by ensureInitialized throws
        // IllegalStateException.
        if (!status) return status;

        // Get the memory buffer
        sharedMemoryBuffer = osDepSharedMemoryHandler.getData();

        return status;
    }

    /**
     * Retrieves the currently written payload size from shared memory.
     * This method assumes that the payload size is written at the first 4 bytes of the shared memory.
     * 
     * @return The number of valid bytes written to the shared memory.
     */
    public int getWrittenSize() {
        ensureInitialized();

        // The header is read at an absolute start, so earlier reads that moved the position do not
        // affect it.
        sharedMemoryBuffer.position(0);  // Move to the beginning of the memory

        // Read the actual number of bytes written (payload size)
        int writtenSize = sharedMemoryBuffer.getInt();

        // Skip the following 4-byte field
        sharedMemoryBuffer.getInt();

        // The position is left at byte 8, after the two 4-byte header fields.
        return writtenSize;
    }

    /**
     * Reads data from the shared memory buffer at the specified offset.
     * 
     * @param offset The offset from which to start reading data.
     * @param dataSize The number of bytes to read.
     * @return A byte array containing the read data.
     */
    public byte[] readData(int offset, int dataSize) {
        ensureInitialized();

        // getWrittenSize moves the buffer position, so the position is set again below before the
        // copy.
        int writtenSize = getWrittenSize();
        int remainingBytes = writtenSize - offset;

        // For example, writtenSize 100, offset 40 and dataSize 80 give 60 bytes; offset 100 or
        // beyond gives an empty array.
        int bytesToRead = Math.min(dataSize, remainingBytes);
        if (bytesToRead <= 0) {
            return new byte[0];  // No data to read
        }

        byte[] dataArray = new byte[bytesToRead];
        // offset is an absolute position in the whole buffer, header included.
        sharedMemoryBuffer.position(offset);  // Move to the correct offset
        sharedMemoryBuffer.get(dataArray, 0, bytesToRead);  // Read data into byte array

        return dataArray;
    }

    /**
     * Retrieves the ByteBuffer that represents the shared memory.
     * 
     * @return The shared memory ByteBuffer.
     */
    public ByteBuffer getSharedMemoryBuffer() {
        // The buffer is shared, not copied, so readers and this handler move the same position.
        ensureInitialized();
        return sharedMemoryBuffer;
    }

    /**
     * Closes the shared memory.
     */
    public void closeSharedMemory() {
        // Release the OS-specific shared memory resources
        osDepSharedMemoryHandler.finalizeAndClose();
        // Dropping the reference makes later calls throw IllegalStateException instead of touching
        // released memory.
        sharedMemoryBuffer = null;
    }

    /**
     * Exports the shared memory contents (if any) to a file for debugging or inspection purposes.
     * This method reads the number of written bytes and exports them to a file.
     */
    public void exportToFile() {
        ensureInitialized();

        // Rewind to the start of the buffer
        sharedMemoryBuffer.rewind();

        // Print the first 20 bytes for inspection
        byte[] initialBytes = new byte[20];
        // The buffer must hold at least 20 bytes, or get throws BufferUnderflowException.
        sharedMemoryBuffer.get(initialBytes);
        System.out.println("Initial bytes: " + Arrays.toString(initialBytes));

        // Reset the position to read the actual data size
        sharedMemoryBuffer.rewind();
        int size = sharedMemoryBuffer.getInt();
        // Skip the following 4-byte field, so the export starts at byte 8.
        sharedMemoryBuffer.getInt();
        if (size <= 0) {
            System.err.println("No data to export.");
            return;
        }

        // Read the available data
        byte[] dataArray = new byte[size];
        // size must not exceed the bytes left after byte 8, or get throws BufferUnderflowException
        // before anything is written.
        sharedMemoryBuffer.get(dataArray, 0, size);

        // Construct the file path and ensure the directory exists
        String fileName = DATA_SAVE_DIR + "data_read_" + sharedMemoryName + ".bin";
        Path dirPath = Paths.get(fileName).getParent();
        try {
            if (!Files.exists(dirPath)) {
                // Creates any missing parent directories so the FileOutputStream open does not
                // fail on a fresh machine.
                Files.createDirectories(dirPath);
            }

            // Write the data to the file
            try (FileOutputStream fos = new FileOutputStream(fileName)) {
                fos.write(dataArray);
                System.out.println("Exported data to: " + fileName);
            }
        } catch (IOException e) {
            // Export failures are only reported, never thrown, so callers cannot tell whether a
            // file was written.
            System.err.println("Export failed: " + e.getMessage());
        }
    }

    /**
     * Ensures that the shared memory has been initialized before any operation is performed.
     * 
     * @throws IllegalStateException if the shared memory is not initialized.
     */
    private void ensureInitialized() {
        // Every public accessor except closeSharedMemory goes through this check, so use before a
        // successful initializeSharedMemory or after close fails fast.
        if (sharedMemoryBuffer == null) {
            throw new IllegalStateException("Shared memory not initialized.");
        }
    }
}
