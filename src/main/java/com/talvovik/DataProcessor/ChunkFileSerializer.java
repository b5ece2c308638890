package com.talvovik.DataProcessor;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads blocks from the buffer given to SetDataBuffer. That method must be called before
 * SerializeNextBlock, and Initialize must be called too.
 */
class ChunkFileSerializer implements BackupDataSerializer {

	BlockMetaDataWriter blockMetaDataWriter;

	private ByteBuffer readBuffer;
	private ByteBuffer wrapBuf;
	private byte[] intByte = new byte[4];

	private int startOffset = 0; // Offset of the block currently being
									// processed
	private int blkOff = 100;

	@Override
	public void Initialize() {
		blockMetaDataWriter = new BlockMetaDataWriter();
	}

	/**
	 * Moves readBuffer's position 100 bytes past startOffset. Throws BufferUnderflowException if
	 * fewer remain.
	 */
	public boolean GetVersionBlock() {
		boolean writeStatus = false;
		byte[] dataBytes = new byte[100];
		readBuffer.position(startOffset);
		readBuffer.get(dataBytes);

		return writeStatus;
	}

	public void SetDataBuffer(ByteBuffer dataBuffer) {
		readBuffer = dataBuffer;
	}

	@Override
	public ByteBuffer SerializeNextBlock(BlockMetaData blockMetaData) {
		if (readBuffer.position() == readBuffer.limit())
			readBuffer.flip();

		// startOffset records this block's first byte, which is later used to copy the whole
		// block.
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

		blkOff += 4 + blockMetaData.metaDataLen;// Main offset calculation

		ByteBuffer metaDataBuffer = ByteBuffer.wrap(metaDataBytes);
		// The writer fills metaDataBytes, a copy, so readBuffer is unchanged. Metadata longer
		// than metaDataLen throws BufferOverflowException.
		blockMetaDataWriter.SerializeBlockMetaData(metaDataBuffer,
				blockMetaData);

		// 8 extra bytes for the metadatalen and blockLen fields
		checkLength(blockMetaData.blockLen, readBuffer);
		// For example, metaDataLen 60 and blockLen 200 give 268 bytes: both 4-byte prefixes plus
		// the metadata and the body.
		int blockSize = blockMetaData.metaDataLen + blockMetaData.blockLen + 8;
		blkOff += blockMetaData.blockLen + 4;
		// read the EBlock
		readBuffer.position(startOffset);
		byte[] blockData = new byte[checkLength(blockSize, readBuffer)];

		readBuffer.get(blockData);

		blockMetaData.blockSize = blockSize;
		blockMetaData.blockData = ByteBuffer.wrap(blockData);

		// The block's own bytes, so that a copy of every block equals its source.
		return blockMetaData.blockData;
	}

	private static int checkLength(int len, ByteBuffer buf) {
		if (len < 0 || len > buf.remaining())
			throw new BufferUnderflowException();
		return len;
	}
}
