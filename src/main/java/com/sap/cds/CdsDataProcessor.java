package com.sap.cds;

import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.Map;

/**
 * Runs converters, generators and validators over nested data by its structured type, following
 * structures and associations. The data is changed in place.
 */
public interface CdsDataProcessor {

	/**
	 * A converter returns this to remove the value.
	 */
	Object REMOVE = new Object() {
		@Override
		public String toString() {
			return "REMOVE";
		}
	};

	/**
	 * A validator of mode {@link Mode#DECLARED} or {@link Mode#NULL} gets this for an element
	 * that the data does not hold.
	 */
	Object ABSENT = new Object() {
		@Override
		public String toString() {
			return "ABSENT";
		}
	};

	static CdsDataProcessor create() {
		return Services.get(Factory.class).create();
	}

	CdsDataProcessor addConverter(Filter filter, Converter converter);

	CdsDataProcessor addGenerator(Filter filter, Generator generator);

	/**
	 * Adds a validator that sees the values present in the data.
	 */
	default CdsDataProcessor addValidator(Filter filter, Validator validator) {
		return addValidator(filter, validator, Mode.CONTAINED);
	}

	CdsDataProcessor addValidator(Filter filter, Validator validator, Mode mode);

	void process(Iterable<? extends Map<String, Object>> entries, CdsStructuredType entryType);

	void process(Map<String, Object> entry, CdsStructuredType entryType);

	/**
	 * Creates {@code CdsDataProcessor} instances.
	 */
	interface Factory {

		CdsDataProcessor create();
	}

	/**
	 * Selects the elements a handler applies to.
	 */
	@FunctionalInterface
	interface Filter {

		boolean test(Path path, CdsElement element, CdsType type);

		default boolean test(Path path, CdsElement element) {
			return test(path, element, element.getType());
		}
	}

	@FunctionalInterface
	interface Converter {

		/**
		 * @return the new value, or {@link CdsDataProcessor#REMOVE}
		 */
		Object convert(Path path, CdsElement element, Object value);
	}

	@FunctionalInterface
	interface Generator {

		/**
		 * Gives a value for an element that is missing or null.
		 *
		 * @param isNull whether the data holds the element with a null value
		 */
		Object generate(Path path, CdsElement element, boolean isNull);
	}

	@FunctionalInterface
	interface Validator {

		void validate(Path path, CdsElement element, Object value);
	}

	/**
	 * Which values a validator sees.
	 */
	enum Mode {
		/** every declared element, missing ones as {@link CdsDataProcessor#ABSENT} */
		DECLARED,
		/** the elements the data holds, null included */
		CONTAINED,
		/** the elements with a value other than null */
		NOT_NULL,
		/** the elements that are null or missing, missing ones as {@link CdsDataProcessor#ABSENT} */
		NULL
	}
}
