/*
 * Writes one block's metadata little-endian into a caller-sized buffer, in the field order
 * BlockMetaDataParser reads. Duplicate blocks (isDup nonzero) and simple ack statuses leave out
 * groups of fields. The buffer must have room for every field written, or a put throws
 * BufferOverflowException. Each ByteBuffer field is flipped after its put, which rewinds it when
 * it was written from position 0, so it can be written again on a later call.
 */
package com.talvovik.DataProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BlockMetaDataWriter {

	public void SerializeBlockMetaData(ByteBuffer writeBuffer,
			BlockMetaData blockMetadata) {
		writeBuffer.order(ByteOrder.LITTLE_ENDIAN);

		writeBuffer.putInt(blockMetadata.isDup);
		writeBuffer.putInt(blockMetadata.fullBackupID);
		writeBuffer.putInt(blockMetadata.incrBackupID);
		writeBuffer.putInt(blockMetadata.clientGroupID);
		writeBuffer.putInt(blockMetadata.backupGroupID);
		writeBuffer.putInt(blockMetadata.versionID);
		writeBuffer.putInt(blockMetadata.fileGUIDLen);
		// fileGUID is written from its current position. The flip then rewinds it to 0 with its
		// limit at the end.
		writeBuffer.put(blockMetadata.fileGUID);
		blockMetadata.fileGUID.flip();
		writeBuffer.putInt(blockMetadata.backupPluginType);
		writeBuffer.putInt(blockMetadata.filAckStatus);
		writeBuffer.putInt(blockMetadata.StartBlockIndex);
		writeBuffer.putInt(blockMetadata.indexID);
		writeBuffer.putInt(blockMetadata.blockLen);

		writeBuffer.putInt(0);// Unused int for 8 bytes allignment

		// newSeekPos is written in both branches; the parser reads it back as seekPos for a
		// non-duplicate and as srcSeekPos for a duplicate.
		if (blockMetadata.isDup == 0) {
			writeBuffer.putInt(blockMetadata.chunkFID);
			writeBuffer.putDouble(blockMetadata.newSeekPos);
		} else {
			writeBuffer.putInt(blockMetadata.sChunkFID);
			writeBuffer.putDouble(blockMetadata.newSeekPos);
		}

		// Statuses 2, 3, 4 and 27 skip the checksum, crypto fields and blockID, and the parser
		// then takes blockID from StartBlockIndex; -3 and -4 still write them.
		if (!IsBackupAcks(blockMetadata.filAckStatus)) {
			writeBuffer.putInt(blockMetadata.cksmLen);
			writeBuffer.put(blockMetadata.cksm);
			blockMetadata.cksm.flip();
			if (blockMetadata.isDup == 0) {
				writeBuffer.putInt(blockMetadata.cryptoType);
				writeBuffer.putInt(blockMetadata.actBlockLen);
			}
			writeBuffer.putInt(blockMetadata.blockID);
		}

		if (blockMetadata.isDup == 0) {
			// newValid goes where the parser reads isValid.
			writeBuffer.putShort(blockMetadata.newValid);
			// The block checksum and disk name carry no flags; the parser finds each only by
			// comparing its position with metaDataLen.
			if (blockMetadata.blockCheckSumLen > 0) {
				writeBuffer.putInt(blockMetadata.blockCheckSumLen);

				writeBuffer.put(blockMetadata.blockCheckSum);
				blockMetadata.blockCheckSum.flip();
			}
			if (blockMetadata.isSharedDiskAvailable) {
				writeBuffer.putInt(blockMetadata.diskNameLen);
				// A zero-length disk name writes only its length, and diskName is not touched.
				if (blockMetadata.diskNameLen > 0) {
					writeBuffer.put(blockMetadata.diskName);
					blockMetadata.diskName.flip();
				}
			}
		}
	}

	/**
	 * Matches the parser's set of simple ack statuses, so both sides skip the same fields.
	 */
	private boolean IsBackupAcks(int filAckStatus) {
		return (filAckStatus == 2
				|| filAckStatus == 3
				|| filAckStatus == 4 || filAckStatus == 27);
	}

}
