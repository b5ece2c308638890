/*
 * Writes a segment under /dev/shm and checks that SharedMemoryHandler reads its header size,
 * returns data bounded by that size, exports to a file, and refuses calls once closed or never
 * opened.
 */
package com.talvovik.DataProcessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

@EnabledOnOs(OS.LINUX)
class SharedMemoryHandlerTest {
	private static final String NAME = "smh-test-" + ProcessHandle.current().pid();

	@Test
	void segmentIsReadAndExported() throws IOException {
		// Header: the written size and a second 4-byte field, in the machine's byte order.
		ByteBuffer segment = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder()).putInt(40).putInt(7);
		for (int i = 8; i < 64; i++)
			segment.put((byte) i);
		byte[] bytes = segment.array();
		Path shm = Files.write(Paths.get("/dev/shm", NAME), bytes);
		// On Linux this is a relative path whose first folder is "C:", under the working
		// directory.
		Path export = Paths.get("C:/data/java/data_read_" + NAME + ".bin");
		// Recorded so cleanup removes only folders the export created.
		boolean exportDirExisted = Files.exists(export.getParent());
		SharedMemoryHandler handler = new SharedMemoryHandler(NAME, bytes.length);
		try {
			assertTrue(handler.initializeSharedMemory());
			assertEquals(40, handler.getWrittenSize());
			// Reads stop at the written size 40, so asking for 100 bytes from 8 yields bytes 8 to
			// 39.
			assertArrayEquals(Arrays.copyOfRange(bytes, 8, 40), handler.readData(8, 100));
			assertArrayEquals(new byte[0], handler.readData(40, 10));
			handler.exportToFile();
			// The export holds 40 bytes starting after the 8-byte header, bytes 8 to 47.
			assertArrayEquals(Arrays.copyOfRange(bytes, 8, 48), Files.readAllBytes(export));
		} finally {
			handler.closeSharedMemory();
			Files.delete(shm);
			Files.deleteIfExists(export);
			// Walks up from the export folder, deleting each level only when none existed before.
			for (Path d = export.getParent(); !exportDirExisted && d != null; d = d.getParent())
				Files.deleteIfExists(d);
		}
		assertThrows(IllegalStateException.class, () -> handler.readData(8, 1));
	}

	@Test
	void missingSegmentFailsToOpen() {
		SharedMemoryHandler handler = new SharedMemoryHandler(NAME + "-missing", 64);
		// A missing segment gives false instead of throwing, and later calls throw
		// IllegalStateException.
		assertFalse(handler.initializeSharedMemory());
		assertThrows(IllegalStateException.class, handler::getWrittenSize);
		assertThrows(IllegalStateException.class, handler::exportToFile);
	}
}
