/*
 * Contract for reading backup data: set a buffer, then decode one block per call into a caller's
 * BlockMetaData.
 */
package com.talvovik.DataProcessor;

import java.nio.ByteBuffer;

public interface BackupDataDeserializer {
	public void Initialize();

	public void SetDataBuffer(ByteBuffer data);

	public ByteBuffer GetVersionBlock();

	public void DeserializeNextBlock(BlockMetaData blockData);
}
