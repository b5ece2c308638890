/*
 * Mutable record of one block's fields, filled by BlockMetaDataParser and the deserializers and
 * read by BlockMetaDataWriter; the order of fields here does not set the wire order.
 */
package com.talvovik.DataProcessor;

import java.nio.ByteBuffer;

public class BlockMetaData {

	public BlockMetaData() {
		blockCheckSumLen = 0;
		blockCheckSum = null;
	}

	public int metaDataLen;
	public int blockLen;
	public int isDup;
	public int fullBackupID;
	public int incrBackupID;
	public int clientGroupID;

	public int backupGroupID;

	public int versionID;
	public int fileGUIDLen;
	public ByteBuffer fileGUID = null;

	public int backupPluginType;
	public int filAckStatus;
	public int StartBlockIndex;
	public int indexID;

	public int chunkFID;
	public double seekPos;
	public int sChunkFID;
	public double srcSeekPos;
	/**
	 * The writer stores newSeekPos, not seekPos, as the seek position; the block-info serializer
	 * sets it to the block's file offset.
	 */
	public double newSeekPos;

	public int cksmLen;
	public ByteBuffer cksm = null;
	public int cryptoType;
	public int actBlockLen;
	public int blockID;

	public short isValid;
	public short newValid;

	public int blockCheckSumLen;
	public ByteBuffer blockCheckSum;

	public int diskNameLen;
	public ByteBuffer diskName;
	public double strtTime;
	public double endTime;
	public int statLen;
	public int dirNameLen;
	public ByteBuffer dirName;
	public String fGUID = null;
	public String chkSm = null;
	public String dskName;
	public ByteBuffer blockData;
	public ByteBuffer reservedBytes = null;
	/**
	 * Set by the parser when a disk-name length is present; the writer emits that length only when
	 * this is true.
	 */
	public boolean isSharedDiskAvailable;

	/**
	 * Set by the chunk deserializer to metaDataLen + blockLen + 8, the whole block with both
	 * length prefixes.
	 */
	public int blockSize;

	public int blockstoskip;

}
