/*
 * Reads a chunk file laid out as a 100-byte version header followed by blocks. Each block is a
 * little-endian 4-byte metadata length, the metadata, a 4-byte block length and the block bytes.
 * Each DeserializeNextBlock call parses the metadata with BlockMetaDataParser, then copies the
 * whole block, both prefixes included, into blockData, sized from the blockLen found in the
 * metadata. blkOff carries the next block's offset between calls; SetDataBuffer and Initialize
 * must precede it.
 */
package com.talvovik.DataProcessor;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ChunkFileDeserializer implements BackupDataDeserializer {

	BlockMetaDataParser blockMetaDataParser;
	private ByteBuffer readBuffer;
	private ByteBuffer wrapBuf;
	private byte[] intByte = new byte[4];

	private int startOffset = 0; // Offset from where the Deserializer has to
									// start reading
	private int blkOff = 100;// Main offset within the file

	@Override
	public void Initialize() {
		blockMetaDataParser = new BlockMetaDataParser();
	}

	@Override
	public ByteBuffer GetVersionBlock() {

		byte[] dataBytes = new byte[100];
		readBuffer.position(startOffset);
		readBuffer.get(dataBytes);

		return ByteBuffer.wrap(dataBytes);
	}

	@Override
	public void SetDataBuffer(ByteBuffer dataBuffer) {
		readBuffer = dataBuffer;
	}

	@Override
	public void DeserializeNextBlock(BlockMetaData blockMetaData) {
		if (readBuffer.position() == readBuffer.limit())
			readBuffer.flip();

		// After the first block this also makes GetVersionBlock read from the current block's
		// start rather than from the header.
		startOffset = blkOff;
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		int offset = startOffset;

		// Read 4 bytes metadataLen first
		readBuffer.position(offset);
		readBuffer.get(intByte);
		wrapBuf.rewind();
		blockMetaData.metaDataLen = wrapBuf.getInt();

		offset += 4;
		// Read metadata with blen = metadatalen
		readBuffer.position(offset);
		byte[] metaDataBytes = new byte[checkLength(blockMetaData.metaDataLen,
				readBuffer)];
		readBuffer.get(metaDataBytes);

		// Example: a block at 100 with metaDataLen 60 moves blkOff to 164.
		blkOff += 4 + blockMetaData.metaDataLen;// Main offset calculation

		ByteBuffer metaDataBuffer = ByteBuffer.wrap(metaDataBytes);

		blockMetaDataParser.DeserializeBlockMetaData(metaDataBuffer,
				blockMetaData);

		// 8 extra bytes for the metadatalen and blockLen fields
		checkLength(blockMetaData.blockLen, readBuffer);
		// With blockLen 20, blockSize is 60 + 20 + 8 = 88 and blkOff moves to 164 + 24 = 188,
		// which is 100 + 88.
		int blockSize = blockMetaData.metaDataLen + blockMetaData.blockLen + 8;
		blkOff += blockMetaData.blockLen + 4;

		// read the EBlock
		readBuffer.position(startOffset);
		// Copying from the block start makes blockData begin with the metadata length prefix, not
		// with the block bytes.
		byte[] blockData = new byte[checkLength(blockSize, readBuffer)];

		readBuffer.get(blockData);

		blockMetaData.blockSize = blockSize;
		blockMetaData.blockData = ByteBuffer.wrap(blockData);
	}

	/**
	 * Throws before allocating when the length is negative or exceeds the bytes remaining.
	 */
	private static int checkLength(int len, ByteBuffer buf) {
		if (len < 0 || len > buf.remaining())
			throw new BufferUnderflowException();
		return len;
	}
}
