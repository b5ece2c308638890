package com.talvovik.DataProcessor;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BlockMetaDataParser {

	/**
	 * Reads fields in exactly the order BlockMetaDataWriter writes them, as little-endian, and
	 * sets that order on recvBuffer, which holds this block's metadata from 0. metaDataLen must
	 * already be set, because the optional trailing fields are read only while metadata bytes
	 * remain. Truncated input throws BufferUnderflowException.
	 */
	public BlockMetaData DeserializeBlockMetaData(ByteBuffer recvBuffer,
			BlockMetaData blockMetadata) {

		recvBuffer.order(ByteOrder.LITTLE_ENDIAN);

		blockMetadata.isDup = recvBuffer.getInt();
		blockMetadata.fullBackupID = recvBuffer.getInt();
		blockMetadata.incrBackupID = recvBuffer.getInt();
		blockMetadata.clientGroupID = recvBuffer.getInt();
		blockMetadata.backupGroupID = recvBuffer.getInt();
		blockMetadata.versionID = recvBuffer.getInt();

		// reading FileGUID
		blockMetadata.fileGUIDLen = recvBuffer.getInt();
		byte[] buf = new byte[checkLength(blockMetadata.fileGUIDLen, recvBuffer)];
		recvBuffer.get(buf);
		blockMetadata.fileGUID = ByteBuffer.wrap(buf);

		// Uses the platform default charset.
		blockMetadata.fGUID = new String(buf);

		blockMetadata.backupPluginType = recvBuffer.getInt();
		blockMetadata.filAckStatus = recvBuffer.getInt();
		blockMetadata.StartBlockIndex = recvBuffer.getInt();
		blockMetadata.indexID = recvBuffer.getInt();
		blockMetadata.blockLen = recvBuffer.getInt();

		// Unused int for 8 bytes allignment
		recvBuffer.position(recvBuffer.position() + 4);

		// For non-duplicates srcSeekPos mirrors seekPos. Duplicates leave chunkFID and seekPos
		// untouched.
		if (blockMetadata.isDup == 0) {
			blockMetadata.chunkFID = recvBuffer.getInt();
			blockMetadata.seekPos = recvBuffer.getDouble();
			blockMetadata.srcSeekPos = blockMetadata.seekPos;
		} else {
			blockMetadata.sChunkFID = recvBuffer.getInt();
			blockMetadata.srcSeekPos = recvBuffer.getDouble();
		}

		// Simple acks carry no checksum, so blockID falls back to StartBlockIndex.
		if (!isSimpleAck(blockMetadata.filAckStatus)) {
			// reading Checksum
			blockMetadata.cksmLen = recvBuffer.getInt();
			buf = new byte[checkLength(blockMetadata.cksmLen, recvBuffer)];
			recvBuffer.get(buf);
			blockMetadata.cksm = ByteBuffer.wrap(buf);
			blockMetadata.chkSm = new String(buf);

			if (blockMetadata.isDup == 0) {
				blockMetadata.cryptoType = recvBuffer.getInt();
				blockMetadata.actBlockLen = recvBuffer.getInt();
			}

			blockMetadata.blockID = recvBuffer.getInt();
		} else
			blockMetadata.blockID = blockMetadata.StartBlockIndex;

		if (blockMetadata.isDup == 0) {
			blockMetadata.isValid = recvBuffer.getShort();
			// calculate the block checksum load and load it if present

			if (blockMetadata.metaDataLen > recvBuffer.position()) {
				blockMetadata.blockCheckSumLen = recvBuffer.getInt();
				byte[] blkCksm = new byte[checkLength(
						blockMetadata.blockCheckSumLen, recvBuffer)];
				recvBuffer.get(blkCksm);
				blockMetadata.blockCheckSum = ByteBuffer.wrap(blkCksm);
			}

			// Calculate Diskname load and load it if present

			if (blockMetadata.metaDataLen > recvBuffer.position()) {
				blockMetadata.diskNameLen = recvBuffer.getInt();
				blockMetadata.isSharedDiskAvailable = true;
				// A zero diskNameLen still marks the shared disk as present, so the writer writes
				// the zero length back.
				if (blockMetadata.diskNameLen > 0) {
					byte[] diskNameBytes = new byte[checkLength(
							blockMetadata.diskNameLen, recvBuffer)];
					recvBuffer.get(diskNameBytes);
					blockMetadata.diskName = ByteBuffer.wrap(diskNameBytes);
					blockMetadata.dskName = new String(diskNameBytes);
				}

			}
		}
		return blockMetadata;
	}

	private static int checkLength(int len, ByteBuffer buf) {
		if (len < 0 || len > buf.remaining())
			throw new BufferUnderflowException();
		return len;
	}

	private static boolean isSimpleAck(int filAckStatus) {
		return (filAckStatus == 2
				|| filAckStatus == 3
				|| filAckStatus == 4 || filAckStatus == 27);
	}

}
