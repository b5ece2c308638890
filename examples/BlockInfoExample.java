/*
 * Builds two BlockMetaData records and writes them after a 100-byte version block into a temporary
 * block-info file with one DataSourceProcessor. A second processor then opens the finished file
 * and reads the version block and both records back. Reading mirrors writing: version block first,
 * then one GetNextBlock per written block, each followed by FetchBackupMetaData on that record.
 * Finalize ends each processor before the file and folder are removed.
 */
import com.talvovik.Constants.Constants;
import com.talvovik.DataProcessor.BlockMetaData;
import com.talvovik.DataProcessor.BlockMetaDataWriter;
import com.talvovik.DataProcessor.DataSourceProcessor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a block-info file with two blocks through DataSourceProcessor, reads it back and prints
 * each block.
 */
public class BlockInfoExample {

	public static void main(String[] args) throws Exception {
		int localCache = Constants.DATA_CONTEXT.LOCAL_CACHE.getValue();
		Path dir = Files.createTempDirectory("blockinfo");
		String fileName = dir.resolve("example" + Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue()).toString();

		DataSourceProcessor writer = new DataSourceProcessor();
		writer.InitializeModuleToSerialize(fileName, 4096, localCache);
		writer.WriteVersionBlock(ByteBuffer.allocate(100));
		writer.WriteNextBlock(block(1, "sda"));
		writer.WriteNextBlock(block(2, "sdb"));
		writer.Finalize();

		DataSourceProcessor reader = new DataSourceProcessor();
		reader.InitializeModuleToDeserialize(fileName, 0, localCache);
		reader.GetVersionBlock();
		// Two reads match the two blocks written.
		for (int i = 0; i < 2; i++) {
			BlockMetaData blockMetaData = new BlockMetaData();
			reader.GetNextBlock(blockMetaData);
			reader.FetchBackupMetaData(blockMetaData);
		}
		reader.Finalize();
		// The file is deleted first because Files.delete refuses a folder that is not empty.
		Files.delete(Path.of(fileName));
		Files.delete(dir);
	}

	private static BlockMetaData block(int blockID, String diskName) {
		BlockMetaData block = new BlockMetaData();
		block.fullBackupID = 1;
		block.fileGUID = text("file-guid-" + blockID);
		// Each length is the UTF-8 byte count of its text, e.g. "file-guid-1" gives 11 and "sda"
		// gives 3.
		block.fileGUIDLen = block.fileGUID.remaining();
		block.blockLen = 4096;
		block.chunkFID = 7;
		block.cksm = text("checksum-" + blockID);
		block.cksmLen = block.cksm.remaining();
		block.actBlockLen = 4096;
		block.blockID = blockID;
		block.newValid = 1;
		block.isSharedDiskAvailable = true;
		block.blockCheckSum = text("block-checksum");
		block.blockCheckSumLen = block.blockCheckSum.remaining();
		block.diskName = text(diskName);
		block.diskNameLen = block.diskName.remaining();

		// The metadata length is what BlockMetaDataWriter writes for this block.
		ByteBuffer measure = ByteBuffer.allocate(1024);
		// The scratch buffer starts at position 0, so its position after serializing is the
		// encoded byte count; 1024 must stay larger than that encoding.
		new BlockMetaDataWriter().SerializeBlockMetaData(measure, block);
		block.metaDataLen = measure.position();
		return block;
	}

	private static ByteBuffer text(String value) {
		return ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8));
	}
}
