/*
 * Enums that pair each name with the int or String other classes are handed, so callers pass
 * getValue() rather than the enum itself.
 */
package com.talvovik.Constants;

/**
 * Values shared by the data processor. File names are matched with contains and swapped with
 * String.replace, so no extension may contain another.
 */
public class Constants {

	/**
	 * Passed as the source type to DataSourceProcessor: LOCAL_CACHE goes with a file path,
	 * SHARED_MEMORY with a segment name.
	 */
	public enum DATA_CONTEXT {
		LOCAL_CACHE(1),
		SHARED_MEMORY(2);

		private final int value;

		DATA_CONTEXT(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum FILE_EXTENTIONS {
		CHUNK_FILE_EXTENTION(".chunk"),
		SHARED_MEMORY_EXTENTION(".shm"),
		BLOCK_INFO_EXTENTION(".binfo"),
		TEMPORARY_BLOCK_INFO_EXTENTION(".tbinfo"),
		FLAT_FILE_EXTENTION(".flat"),
		DEL_BLK_FLAT_FILE_EXTENTION(".dflat");

		private final String value;

		FILE_EXTENTIONS(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Passed to FileUtil.GetMetaFileNameFromFileName to pick the extension the name is given.
	 */
	public enum META_FILE_TYPE {
		BLOCK_INFO_FILE(1),
		TEMP_BLK_INFO_FILE(2),
		DB_FLAT_FILE(3),
		DELETE_BLK_FLAT_FILE(4);

		private final int value;

		META_FILE_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
