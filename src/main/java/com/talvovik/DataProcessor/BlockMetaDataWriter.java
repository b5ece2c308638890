package com.talvovik.DataProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BlockMetaDataWriter {

	/**
	 * Mirror of BlockMetaDataParser; the field order must stay identical in both. fileGUID must be
	 * non-null, cksm non-null for non-simple acks, blockCheckSum non-null when its length is above
	 * 0, and diskName non-null when it is written.
	 */
	public void SerializeBlockMetaData(ByteBuffer recvBuffer,
			BlockMetaData blockMetadata) {
		recvBuffer.order(ByteOrder.LITTLE_ENDIAN);

		recvBuffer.putInt(blockMetadata.isDup);
		recvBuffer.putInt(blockMetadata.fullBackupID);
		recvBuffer.putInt(blockMetadata.incrBackupID);
		recvBuffer.putInt(blockMetadata.clientGroupID);
		recvBuffer.putInt(blockMetadata.backupGroupID);
		recvBuffer.putInt(blockMetadata.versionID);
		recvBuffer.putInt(blockMetadata.fileGUIDLen);
		// fileGUID is written from its current position. The flip then rewinds it to 0 with its
		// limit at the end.
		recvBuffer.put(blockMetadata.fileGUID);
		blockMetadata.fileGUID.flip();
		recvBuffer.putInt(blockMetadata.backupPluginType);
		recvBuffer.putInt(blockMetadata.filAckStatus);
		recvBuffer.putInt(blockMetadata.StartBlockIndex);
		recvBuffer.putInt(blockMetadata.indexID);
		recvBuffer.putInt(blockMetadata.blockLen);

		recvBuffer.putInt(0);// Unused int for 8 bytes allignment

		if (blockMetadata.isDup == 0) {
			recvBuffer.putInt(blockMetadata.chunkFID);
			// Both branches write newSeekPos, not seekPos or srcSeekPos.
			recvBuffer.putDouble(blockMetadata.newSeekPos);
		} else {
			recvBuffer.putInt(blockMetadata.sChunkFID);
			recvBuffer.putDouble(blockMetadata.newSeekPos);
		}

		// Must match BlockMetaDataParser.isSimpleAck, or the parser will misread the checksum
		// section.
		if (!IsBackupAcks(blockMetadata.filAckStatus)) {
			recvBuffer.putInt(blockMetadata.cksmLen);
			// cksm is written from its current position. The flip then rewinds it to 0 with its
			// limit at the end.
			recvBuffer.put(blockMetadata.cksm);
			blockMetadata.cksm.flip();
			if (blockMetadata.isDup == 0) {
				recvBuffer.putInt(blockMetadata.cryptoType);
				recvBuffer.putInt(blockMetadata.actBlockLen);
			}
			recvBuffer.putInt(blockMetadata.blockID);
		}

		if (blockMetadata.isDup == 0) {
			recvBuffer.putShort(blockMetadata.newValid);
			// The parser finds these optional fields only through metaDataLen, so that length must
			// include them.
			if (blockMetadata.blockCheckSumLen > 0) {
				recvBuffer.putInt(blockMetadata.blockCheckSumLen);

				recvBuffer.put(blockMetadata.blockCheckSum);
				blockMetadata.blockCheckSum.flip();
			}
			if (blockMetadata.isSharedDiskAvailable) {
				recvBuffer.putInt(blockMetadata.diskNameLen);
				if (blockMetadata.diskNameLen > 0) {
					recvBuffer.put(blockMetadata.diskName);
					blockMetadata.diskName.flip();
				}
			}
		}
	}

	private boolean IsBackupAcks(int filAckStatus) {
		return (filAckStatus == 2
				|| filAckStatus == 3
				|| filAckStatus == 4 || filAckStatus == 27);
	}

}
