/*
 * Contract for encoding one BlockMetaData per call into a ByteBuffer.
 */
package com.talvovik.DataProcessor;

import java.nio.ByteBuffer;

public interface BackupDataSerializer {
	public void Initialize();

	public ByteBuffer SerializeNextBlock(BlockMetaData blockData);
}
