package com.pelvirex.collector.plugin.types;

import com.pelvirex.collector.plugin.ParameterType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Stands in for the collector's plugin API: finds the type of a text value and parses it.
 */
public class DataFieldFactory {
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * A whole number is INTEGER (Long), a decimal number DECIMAL (Double), a yyyy-MM-dd date DATE
	 * (LocalDate), anything else TEXT.
	 */
	public static DataField getDataField(String value) {
		DataField field = getDataField(value, ParameterType.INTEGER, null);
		return field.getType() == ParameterType.TEXT ? getDataField(value, ParameterType.DATE, null) : field;
	}

	/**
	 * Parses the value as the given type, widening it where it does not fit: INTEGER to DECIMAL to
	 * TEXT, DATE to TEXT. A null dateFormat means yyyy-MM-dd.
	 */
	public static DataField getDataField(String value, ParameterType type, String dateFormat) {
		try {
			switch (type) {
				case INTEGER:
					return new DataField(type, Long.valueOf(value.trim()));
				case DECIMAL:
					return new DataField(type, new BigDecimal(value.trim()).doubleValue());
				case DATE:
					return new DataField(type, LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern(dateFormat == null ? DEFAULT_DATE_FORMAT : dateFormat)));
				default:
					return new DataField(ParameterType.TEXT, value);
			}
		} catch (RuntimeException notOfThatType) {
			return getDataField(value, type == ParameterType.INTEGER ? ParameterType.DECIMAL : ParameterType.TEXT, dateFormat);
		}
	}
}
