package com.talvovik.DataProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class BlockInfoFileSerializer implements BackupDataSerializer {
	BlockMetaDataWriter blockMetaDataWriter;

	private ByteBuffer writeBuffer;

	private int currentOffset = 0;// Offset of the block currently being
									// written
	private int blkOff = 100;

	@Override
	public void Initialize() {
		blockMetaDataWriter = new BlockMetaDataWriter();
	}

	@Override
	public ByteBuffer SerializeNextBlock(BlockMetaData blockMetaData) {

		boolean hasBlockData = blockMetaData.filAckStatus == 2
				|| blockMetaData.filAckStatus == 3
				|| blockMetaData.filAckStatus == 4
				|| blockMetaData.filAckStatus == 27
				|| blockMetaData.filAckStatus == -3
				|| blockMetaData.filAckStatus == -4;

		// Allocate and write 4 bytes of metadatalen followed by the metadata, and for an ack
		// block 4 bytes of blocklen followed by the block data
		int metaDataLen = blockMetaData.metaDataLen + 4;
		if (hasBlockData)
			metaDataLen += 4 + blockMetaData.blockLen;
		// metaDataLen must count every metadata byte put after the length prefix, or a put throws
		// BufferOverflowException.
		writeBuffer = ByteBuffer.allocate(metaDataLen);
		writeBuffer.order(ByteOrder.LITTLE_ENDIAN);

		currentOffset = blkOff;
		writeBuffer.putInt(blockMetaData.metaDataLen);
		blkOff += 4;

		// The writer emits newSeekPos rather than seekPos, so this block's own start offset is
		// what gets stored.
		blockMetaData.newSeekPos = currentOffset;// old offset

		blockMetaDataWriter.SerializeBlockMetaData(writeBuffer, blockMetaData);
		blkOff += blockMetaData.metaDataLen;// Main offset calculation

		if (hasBlockData) {

			writeBuffer.putInt(blockMetaData.blockLen);
			writeBuffer.put(blockMetaData.blockData);
			blkOff += 4 + blockMetaData.blockLen;

		}

		writeBuffer.flip();
		return writeBuffer;
	}

}
