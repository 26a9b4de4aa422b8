package com.obrozo.connection;

public class DataType {
	public static class MindDataType {
		/**
		 * The values are the ones the headset uses: the byte after 0xBC in a set command and the
		 * value of its filter-type row.
		 */
		public enum FilterType {
			FILTER_50HZ(1),
			FILTER_60HZ(2);

			private final int value;

			FilterType(int value) {
				this.value = value;
			}

			public int getValue() {
				return value;
			}
		}
	}
}
