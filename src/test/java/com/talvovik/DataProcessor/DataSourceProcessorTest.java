/*
 * Checks DataSourceProcessor against files built in the test: block-info files written and read
 * back, and chunks read from a local file or a /dev/shm segment. chunk lays out bytes the way the
 * processor is expected to read them, block builds records whose metaDataLen is measured with
 * BlockMetaDataWriter, and assertSameBlock decides which fields must survive each kind of record.
 * Shared-memory tests run only on Linux and remove their segment after each test.
 */
package com.talvovik.DataProcessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvovik.Constants.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

class DataSourceProcessorTest {
	private static final int LOCAL = Constants.DATA_CONTEXT.LOCAL_CACHE.getValue();
	private static final int SHM = Constants.DATA_CONTEXT.SHARED_MEMORY.getValue();
	private static final String CHUNK_EXT = Constants.FILE_EXTENTIONS.CHUNK_FILE_EXTENTION.getValue();
	private static final String SHM_EXT = Constants.FILE_EXTENTIONS.SHARED_MEMORY_EXTENTION.getValue();
	/**
	 * The process id keeps segments of concurrent test runs apart; the processor gets this bare
	 * name, while the test writes it under /dev/shm.
	 */
	private static final String SEGMENT = "dsp-test-" + ProcessHandle.current().pid() + SHM_EXT;
	/**
	 * Every file starts with these 100 bytes, so the first block always sits at offset 100.
	 */
	private static final byte[] VERSION = body(100);

	@TempDir
	Path dir;

	@AfterEach
	void removeSegment() throws IOException {
		Files.deleteIfExists(Paths.get("/dev/shm", SEGMENT));
	}

	@Test
	void blockInfoFileReadsBackWhatWasWritten() throws IOException {
		Path file = dir.resolve("blocks" + Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue());
		// Five records: one with block checksum and disk name, a plain one, a duplicate, one with
		// ack status 2 and a 5-byte body, and another plain one.
		BlockMetaData[] written = { block(0, 0, "blockcksm", "disk1", 50), block(0, 0, null, null, 60),
				block(1, 0, null, null, 70), block(0, 2, null, null, 5), block(0, 0, null, null, 80) };

		DataSourceProcessor writer = new DataSourceProcessor();
		writer.InitializeModuleToSerialize(file.toString(), 4096, LOCAL);
		writer.WriteVersionBlock(ByteBuffer.wrap(VERSION));
		for (BlockMetaData block : written)
			writer.WriteNextBlock(block);
		writer.Finalize();

		DataSourceProcessor reader = new DataSourceProcessor();
		reader.InitializeModuleToDeserialize(file.toString(), 0, LOCAL);
		assertArrayEquals(VERSION, reader.GetVersionBlock().array());
		// offset follows where each record should begin: 100 after the version block, then 4 plus
		// metaDataLen per record, plus 4 plus blockLen when a body is stored.
		double offset = 100;
		for (BlockMetaData w : written) {
			BlockMetaData r = new BlockMetaData();
			reader.GetNextBlock(r);
			assertSameBlock(w, r);
			// Duplicates report their position in srcSeekPos, all others in seekPos.
			assertEquals(offset, r.isDup == 0 ? r.seekPos : r.srcSeekPos);
			offset += 4 + w.metaDataLen;
			// Only ack status 2 stores a body in a block-info file; the 5-byte body adds 9 bytes
			// to offset.
			if (w.filAckStatus == 2) {
				assertArrayEquals(body(w.blockLen), r.blockData.array());
				offset += 4 + w.blockLen;
			}
		}
		reader.Finalize();
		// The summed offset must equal the file size, so nothing else is written after the
		// records.
		assertEquals(Files.size(file), (long) offset);
	}

	@Test
	void chunkFileReadsFromLocalCache() throws IOException {
		Path file = Files.write(dir.resolve("data" + CHUNK_EXT), chunk(chunkBlocks()));
		assertReadsChunk(file.toString(), LOCAL);
	}

	@Test
	@EnabledOnOs(OS.LINUX)
	void chunkReadsFromSharedMemory() throws IOException {
		Files.write(Paths.get("/dev/shm", SEGMENT), chunk(chunkBlocks()));
		assertReadsChunk(SEGMENT, SHM);
	}

	@Test
	@EnabledOnOs(OS.LINUX)
	void chunkForUploadComesFromFileAndSharedMemory() throws IOException {
		byte[] bytes = chunk(chunkBlocks());
		Path file = Files.write(dir.resolve("upload" + CHUNK_EXT), bytes);
		Files.write(Paths.get("/dev/shm", SEGMENT), bytes);
		// Each pair is a source name and its type as text, parsed back to int below.
		for (String[] source : new String[][] { { file.toString(), "" + LOCAL }, { SEGMENT, "" + SHM } }) {
			DataSourceProcessor processor = new DataSourceProcessor();
			ByteBuffer upload = processor.InitializeAndGetChunkForUpload(source[0], bytes.length,
					Integer.parseInt(source[1]));
			byte[] got = new byte[bytes.length];
			upload.get(got);
			processor.Finalize();
			assertArrayEquals(bytes, got, source[0]);
		}
	}

	@Test
	@EnabledOnOs(OS.LINUX)
	void chunkCopiesFromSharedMemoryToLocalCache() throws IOException {
		byte[] bytes = chunk(chunkBlocks());
		Files.write(Paths.get("/dev/shm", SEGMENT), bytes);
		Path copy = dir.resolve("copy" + CHUNK_EXT);

		DataSourceProcessor processor = new DataSourceProcessor();
		processor.InitializeModuleToDeserialize(SEGMENT, bytes.length, SHM);
		// One processor holds both a reader and a writer; copying the version block and then every
		// record must reproduce the chunk byte for byte.
		processor.InitializeModuleToSerialize(copy.toString(), bytes.length, LOCAL);
		processor.WriteVersionBlock(processor.GetVersionBlock());
		for (int i = 0; i < chunkBlocks().length; i++) {
			BlockMetaData block = new BlockMetaData();
			processor.GetNextBlock(block);
			processor.WriteNextBlock(block);
		}
		processor.Finalize();
		assertArrayEquals(bytes, Files.readAllBytes(copy));
		// toRealPath resolves links in the temporary path, since /proc/self/fd entries point at
		// resolved paths; no open descriptor may name the copy after Finalize.
		Path real = copy.toRealPath();
		try (var fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertTrue(fds.noneMatch(fd -> real.equals(target(fd))), "copy left open");
		}
	}

	@Test
	void debugStatusPrintsTheBlockMetaData() throws IOException {
		Path file = Files.write(dir.resolve("debug" + CHUNK_EXT), chunk(chunkBlocks()));
		DataSourceProcessor processor = new DataSourceProcessor();
		processor.debugStatus = true;
		processor.InitializeModuleToDeserialize(file.toString(), 0, LOCAL);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped so the debug print can be captured, and restored in finally even
		// when GetNextBlock throws.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			processor.GetNextBlock(new BlockMetaData());
		} finally {
			System.setOut(stdout);
			processor.Finalize();
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		// Pattern: the label, spaces, one or more colons, then the value and a line break.
		assertTrue(text.matches("(?s).*FILE GUID\\s+:+guid-0-0-50\\R.*"), text);
		assertTrue(text.matches("(?s).*DISK NAME\\s+:+disk1\\R.*"), text);
	}

	@Test
	void blockMetaDataEncodesTheSameTwiceAndDecodes() {
		BlockMetaData written = block(0, 0, "blockcksm", "disk1", 50);
		ByteBuffer first = encode(written);
		// Equal encodings show the writer leaves the record unchanged.
		assertEquals(first, encode(written));

		BlockMetaData read = new BlockMetaData();
		read.metaDataLen = written.metaDataLen;
		new BlockMetaDataParser().DeserializeBlockMetaData(first, read);
		assertSameBlock(written, read);
		// The parser also fills dskName with the disk name as a String.
		assertEquals("disk1", read.dskName);
	}

	@Test
	void truncatedChunkAndOversizedMetaDataThrow() throws IOException {
		byte[] bytes = chunk(chunkBlocks());
		// One byte short: the first record reads whole, the second runs out of bytes in its body.
		Path truncated = Files.write(dir.resolve("cut" + CHUNK_EXT), Arrays.copyOf(bytes, bytes.length - 1));
		DataSourceProcessor processor = new DataSourceProcessor();
		processor.InitializeModuleToDeserialize(truncated.toString(), 0, LOCAL);
		processor.GetNextBlock(new BlockMetaData());
		assertThrows(BufferUnderflowException.class, () -> processor.GetNextBlock(new BlockMetaData()));
		processor.Finalize();

		// wrap shares the array, so this writes into bytes itself: offset 100 holds the first
		// record's metadata length, now set to the whole file length, which overruns the buffer.
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(100, bytes.length);
		Path oversized = Files.write(dir.resolve("long" + CHUNK_EXT), bytes);
		// The same processor is opened again after Finalize.
		processor.InitializeModuleToDeserialize(oversized.toString(), 0, LOCAL);
		assertThrows(BufferUnderflowException.class, () -> processor.GetNextBlock(new BlockMetaData()));
		processor.Finalize();
	}

	private void assertReadsChunk(String name, int type) throws IOException {
		BlockMetaData[] blocks = chunkBlocks();
		byte[] bytes = chunk(blocks);
		DataSourceProcessor processor = new DataSourceProcessor();
		processor.InitializeModuleToDeserialize(name, bytes.length, type);
		assertArrayEquals(VERSION, processor.GetVersionBlock().array());
		int offset = 100;
		for (BlockMetaData w : blocks) {
			BlockMetaData r = new BlockMetaData();
			processor.GetNextBlock(r);
			assertSameBlock(w, r);
			assertEquals(offset, r.seekPos);
			// In a chunk blockData holds the whole record, two 4-byte lengths plus metadata plus
			// body, e.g. 8 + metaDataLen + 50 for the first block.
			int size = 8 + w.metaDataLen + w.blockLen;
			assertArrayEquals(Arrays.copyOfRange(bytes, offset, offset + size), r.blockData.array());
			offset += size;
		}
		processor.Finalize();
	}

	private static BlockMetaData[] chunkBlocks() {
		return new BlockMetaData[] { block(0, 0, "blockcksm", "disk1", 50), block(0, 0, null, null, 60) };
	}

	/**
	 * A chunk as the backup engine lays it out: the version block, then per block the metadata
	 * length, the metadata, the block length and the body, little-endian.
	 */
	private static byte[] chunk(BlockMetaData[] blocks) {
		// 4096 bytes is ample for the version block and two small records; the result is trimmed
		// to what was written.
		ByteBuffer out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		out.put(VERSION);
		for (BlockMetaData block : blocks) {
			// The record's start is stored before serializing, so the writer sees it.
			block.newSeekPos = out.position();
			out.putInt(block.metaDataLen);
			new BlockMetaDataWriter().SerializeBlockMetaData(out, block);
			out.putInt(block.blockLen).put(body(block.blockLen));
		}
		return Arrays.copyOf(out.array(), out.position());
	}

	/**
	 * A block as the backup engine fills it; its metaDataLen is measured with BlockMetaDataWriter.
	 */
	private static BlockMetaData block(int isDup, int ackStatus, String blockCheckSum, String diskName, int blockLen) {
		BlockMetaData b = new BlockMetaData();
		b.isDup = isDup;
		b.fullBackupID = 11;
		b.incrBackupID = 12;
		b.clientGroupID = 13;
		b.backupGroupID = 14;
		b.versionID = 15;
		// The GUID encodes the arguments, e.g. "guid-0-0-50", which the debug test looks for.
		b.fileGUID = text("guid-" + isDup + "-" + ackStatus + "-" + blockLen);
		b.fileGUIDLen = b.fileGUID.remaining();
		b.backupPluginType = 3;
		b.filAckStatus = ackStatus;
		b.StartBlockIndex = 21;
		b.indexID = 22;
		b.blockLen = blockLen;
		b.chunkFID = 31;
		b.sChunkFID = 32;
		b.cksm = text("cksm" + blockLen);
		b.cksmLen = b.cksm.remaining();
		b.cryptoType = 1;
		// actBlockLen differs from blockLen so a swapped field would show.
		b.actBlockLen = blockLen + 1;
		b.blockID = 41;
		b.newValid = 1;
		if (blockCheckSum != null) {
			b.blockCheckSum = text(blockCheckSum);
			b.blockCheckSumLen = b.blockCheckSum.remaining();
		}
		if (diskName != null) {
			b.isSharedDiskAvailable = true;
			b.diskName = text(diskName);
			b.diskNameLen = b.diskName.remaining();
		}
		b.blockData = ByteBuffer.wrap(body(blockLen));
		// metaDataLen is the encoded size, counted after encode flips its buffer.
		b.metaDataLen = encode(b).remaining();
		return b;
	}

	private static ByteBuffer encode(BlockMetaData block) {
		ByteBuffer buffer = ByteBuffer.allocate(512);
		new BlockMetaDataWriter().SerializeBlockMetaData(buffer, block);
		return buffer.flip();
	}

	private static void assertSameBlock(BlockMetaData w, BlockMetaData r) {
		assertArrayEquals(
				new int[] { w.metaDataLen, w.isDup, w.fullBackupID, w.incrBackupID, w.clientGroupID, w.backupGroupID,
						w.versionID, w.fileGUIDLen, w.backupPluginType, w.filAckStatus, w.StartBlockIndex, w.indexID,
						w.blockLen },
				new int[] { r.metaDataLen, r.isDup, r.fullBackupID, r.incrBackupID, r.clientGroupID, r.backupGroupID,
						r.versionID, r.fileGUIDLen, r.backupPluginType, r.filAckStatus, r.StartBlockIndex, r.indexID,
						r.blockLen });
		assertEquals(w.fileGUID, r.fileGUID);
		// With ack status 2 the read record has no cksm, takes StartBlockIndex as blockID, and
		// reads cryptoType and actBlockLen as 0.
		boolean simpleAck = w.filAckStatus == 2;
		assertEquals(simpleAck ? null : w.cksm, r.cksm);
		assertEquals(simpleAck ? w.StartBlockIndex : w.blockID, r.blockID);
		// For duplicates only sChunkFID is compared beyond the common fields.
		if (w.isDup != 0) {
			assertEquals(w.sChunkFID, r.sChunkFID);
			return;
		}
		assertEquals(w.chunkFID, r.chunkFID);
		assertEquals(simpleAck ? 0 : w.cryptoType, r.cryptoType);
		assertEquals(simpleAck ? 0 : w.actBlockLen, r.actBlockLen);
		// newValid on the written record comes back as isValid.
		assertEquals(w.newValid, r.isValid);
		assertEquals(w.blockCheckSum, r.blockCheckSum);
		assertEquals(w.isSharedDiskAvailable, r.isSharedDiskAvailable);
		assertEquals(w.diskName, r.diskName);
	}

	private static Path target(Path fd) {
		try {
			return Files.readSymbolicLink(fd);
		} catch (IOException e) {
			// The descriptor that listed the folder is closed by now.
			return fd;
		}
	}

	private static ByteBuffer text(String s) {
		return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Bytes depend on index and length, so bodies of different sizes differ; length 5 gives 5, 12,
	 * 19, 26, 33.
	 */
	private static byte[] body(int length) {
		byte[] body = new byte[length];
		for (int i = 0; i < length; i++)
			body[i] = (byte) (i * 7 + length);
		return body;
	}
}
