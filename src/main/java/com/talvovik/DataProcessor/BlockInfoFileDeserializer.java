/*
 * Walks a buffer holding a 100-byte version header followed by blocks. Each block is a
 * little-endian 4-byte metadata length and that many metadata bytes. For filAckStatus 2, 3, 4, 27,
 * -3 or -4, a 4-byte block length and the block bytes follow. SetDataBuffer must come before the
 * other methods, and Initialize before DeserializeNextBlock, which hands the metadata bytes to
 * BlockMetaDataParser. blkOff carries the read position between calls, so blocks come back in file
 * order.
 */
package com.talvovik.DataProcessor;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class BlockInfoFileDeserializer implements BackupDataDeserializer {

	BlockMetaDataParser blockMetaDataParser;
	private ByteBuffer readBuffer;
	private ByteBuffer wrapBuf;
	private byte[] intByte = new byte[4];

	/**
	 * GetVersionBlock reads from here. It is 0 until the first DeserializeNextBlock, then holds
	 * the start of the last block read.
	 */
	private int startOffset = 0; // Offset from where the Deserializer has to
									// start reading
	private int blkOff = 100;// Main offset within the file

	@Override
	public void Initialize() {
		blockMetaDataParser = new BlockMetaDataParser();
	}

	@Override
	public ByteBuffer GetVersionBlock() {

		// Reads 100 bytes from startOffset and leaves readBuffer's position after them; fewer
		// remaining throws BufferUnderflowException.
		byte[] dataBytes = new byte[100];
		readBuffer.position(startOffset);
		readBuffer.get(dataBytes);

		return ByteBuffer.wrap(dataBytes);
	}

	@Override
	public void SetDataBuffer(ByteBuffer dataBuffer) {
		readBuffer = dataBuffer;
	}

	/**
	 * A buffer whose position is at its limit, as after filling it, is flipped first so that its
	 * limit marks the end of the data for the absolute reads below.
	 */
	@Override
	public void DeserializeNextBlock(BlockMetaData blockMetaData) {
		// Read 4 bytes metadataLen first
		if (readBuffer.position() == readBuffer.limit())
			readBuffer.flip();

		startOffset = blkOff;
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);

		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf.rewind();
		blockMetaData.metaDataLen = wrapBuf.getInt();
		blkOff += 4;

		// Read metadata with blen = metadatalen
		readBuffer.position(blkOff);
		byte[] metaDataBytes = new byte[checkLength(blockMetaData.metaDataLen,
				readBuffer)];
		readBuffer.get(metaDataBytes);
		// Example: a block at 100 with metaDataLen 60 has its metadata end at 100 + 4 + 60 = 164,
		// where blkOff now points.
		blkOff += blockMetaData.metaDataLen;

		ByteBuffer metaDataBuffer = ByteBuffer.wrap(metaDataBytes);
		// The parser needs metaDataLen, set above, because it reads the optional trailing fields
		// only while metadata bytes remain.
		blockMetaDataParser.DeserializeBlockMetaData(metaDataBuffer,
				blockMetaData);

		// if not chunk data then read length 4 bytes and read the eblock..
		if (blockMetaData.filAckStatus == 2
				|| blockMetaData.filAckStatus == 3
				|| blockMetaData.filAckStatus == 4
				|| blockMetaData.filAckStatus == 27
				|| blockMetaData.filAckStatus == -3
				|| blockMetaData.filAckStatus == -4) {

			// Only these statuses carry a length-prefixed block after the metadata; for any other
			// status blockLen keeps the value parsed from the metadata, and the next block starts
			// right after the metadata.
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order(ByteOrder.LITTLE_ENDIAN);

			int ackBlockLen = wrapBuf.getInt();
			wrapBuf.clear();
			blockMetaData.blockLen = ackBlockLen;

			blkOff += 4;
			// The block bytes follow the 4-byte block length.
			readBuffer.position(blkOff);
			byte[] blockData = new byte[checkLength(ackBlockLen, readBuffer)];
			readBuffer.get(blockData);

			blockMetaData.blockData = ByteBuffer.wrap(blockData);

			// Continuing the example, a block length of 20 moves blkOff from 168 to 188, the start
			// of the next block.
			blkOff += ackBlockLen;

		}

	}

	/**
	 * Rejects negative lengths or ones larger than what remains, before any array of that size is
	 * allocated.
	 */
	private static int checkLength(int len, ByteBuffer buf) {
		if (len < 0 || len > buf.remaining())
			throw new BufferUnderflowException();
		return len;
	}
}
