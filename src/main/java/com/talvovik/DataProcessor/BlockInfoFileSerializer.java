package com.talvovik.DataProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class BlockInfoFileSerializer implements BackupDataSerializer {
	BlockMetaDataWriter blockMetaDataWriter;

	private ByteBuffer writeBuffer;
	private ByteBuffer wrapBuf;

	private int currentOffset = 0;// Offset of the block currently being
									// written
	private int blkOff = 100;

	@Override
	public void Initialize() {
		blockMetaDataWriter = new BlockMetaDataWriter();
	}

	@Override
	public ByteBuffer SerializeNextBlock(BlockMetaData blockMetaData) {

		// Allocate and write 4 bytes of metadatalen followed by the metadata
		int metaDataLen = blockMetaData.metaDataLen + 4;
		// Capacity is exactly metaDataLen + 4, so metaDataLen must count every byte put after the
		// length prefix, or a put throws BufferOverflowException.
		writeBuffer = ByteBuffer.allocate(metaDataLen);
		writeBuffer.order(ByteOrder.LITTLE_ENDIAN);

		currentOffset = blkOff;
		writeBuffer.putInt(blockMetaData.metaDataLen);
		blkOff += 4;

		// The writer emits newSeekPos rather than seekPos, so this block's own start offset is
		// what gets stored.
		blockMetaData.newSeekPos = (double) currentOffset;// old offset

		blockMetaDataWriter.SerializeBlockMetaData(writeBuffer, blockMetaData);
		blkOff += blockMetaData.metaDataLen;// Main offset calculation

		if (blockMetaData.filAckStatus == 2
				|| blockMetaData.filAckStatus == 3
				|| blockMetaData.filAckStatus == 4
				|| blockMetaData.filAckStatus == 27
				|| blockMetaData.filAckStatus == -3
				|| blockMetaData.filAckStatus == -4) {

			writeBuffer.putInt(blockMetaData.blockLen);
			writeBuffer.put(blockMetaData.blockData);

		}

		// The position is left after the last byte written, so callers must flip before reading.
		return writeBuffer;
	}

}
