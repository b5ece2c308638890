/*
 * Checks two FileUtil services: mapping a chunk or block-info name to each metadata file type, and
 * reading a plugin's maximum file size from the shipped configuration.
 */
package com.talvovik.DataProcessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvovik.Constants.Constants.META_FILE_TYPE;

import org.junit.jupiter.api.Test;

class FileUtilTest {

	@Test
	void metaFileNameReplacesTheChunkOrBlockInfoExtension() {
		FileUtil fileUtil = new FileUtil();
		// Each row: type name, expected name from "c1.chunk", expected name from "b1.binfo".
		String[][] expected = { { "BLOCK_INFO_FILE", "c1.binfo", "b1.binfo" },
				{ "TEMP_BLK_INFO_FILE", "c1.tbinfo", "b1.tbinfo" }, { "DB_FLAT_FILE", "c1.flat", "b1.flat" },
				{ "DELETE_BLK_FLAT_FILE", "c1.dflat", "b1.dflat" } };
		for (String[] row : expected) {
			int type = META_FILE_TYPE.valueOf(row[0]).getValue();
			assertEquals(row[1], fileUtil.GetMetaFileNameFromFileName("c1.chunk", type));
			assertEquals(row[2], fileUtil.GetMetaFileNameFromFileName("b1.binfo", type));
		}
	}

	@Test
	void maxFileSizeComesFromTheShippedConfiguration() {
		// Plugin type 5 must resolve to 67108864 bytes, from its own entry or the default.
		assertEquals(64 * 1024 * 1024, new FileUtil().GetMaxFileSize(5));
	}
}
