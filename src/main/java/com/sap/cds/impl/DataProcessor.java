package com.sap.cds.impl;

import com.google.common.collect.Lists;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.impl.PathImpl;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Default implementation of a data processor for <em>deep</em> processing of data (see {@link CdsDataProcessor}).
 */
public class DataProcessor implements CdsDataProcessor {

	public static class Factory implements CdsDataProcessor.Factory {

		@Override
		public CdsDataProcessor create() {
			return DataProcessor.create();
		}

	}

	/**
	 * An action to perform during traversal, wherever possible with simultaneous access to <code>entry</code> or <code>entries</code>
	 * for code efficiency.
	 */
	public interface Action {

		/**
		 * Applies this action to an entry in a nested structure.
		 *
		 * @param path A path in the current processed entity,
		 * @param element The current element the entity referenced by the given element is evaluated
		 * @param type The type to which the given entry has to comply. See {@link DataProcessor#process(Map, CdsStructuredType)}.
		 * @param entry The actual entry
		 */
		default void entry(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
			// The default entry and entries methods call each other. An Action must override at
			// least one of them, or calling it recurses without end.
			entries(path, element, type, Lists.newArrayList(entry));
		}

		/**
		 * Applies this action to several entries in a nested structure.
		 *
		 * @param path A path in the current processed entity,
		 * @param element The child element whose value contains the given entries
		 * @param type The type to which the given entries have to comply. Might be equal to the given element if the entries are a structured
		 *        value
		 *        in their own right, such as a CDS <code>array of</code>. Otherwise, it is the type referenced by the given element, such as
		 *        when the
		 *        given element is an association or composition of x. See {@link DataProcessor#process(Map, CdsStructuredType)}.
		 * @param entries The actual entries
		 */
		default void entries(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
			entries.forEach(entry -> entry(path, element, type, entry));
		}

		/**
		 * Applies this action to a simple array contained in the current element of the entity currently processed.
		 *
		 * @param path A path in the current processed entity,
		 * @param element The current element in the entity currently processed
		 * @param type The CDS type of the array's items
		 * @param items The actual items
		 */
		default void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
		}
	}

	@FunctionalInterface
	private static interface Handler {
		/**
		 * Decides, per validation Mode, whether the callback runs for a key and with which value.
		 */
		void apply(Map<String, Object> map, String key, Consumer<Object> callback);
	}

	final private List<Action> actions = new ArrayList<>();
	/**
	 * Null means every association is followed. forInsert and forUpdate restrict traversal to
	 * associations cascading for that operation.
	 */
	private CdsModelUtils.CascadeType cascadeType;
	private boolean depthFirst;

	public static DataProcessor create() {
		return new DataProcessor();
	}

	public DataProcessor forInsert() {
		this.cascadeType = CdsModelUtils.CascadeType.INSERT;
		return this;
	}

	public DataProcessor forUpdate() {
		this.cascadeType = CdsModelUtils.CascadeType.UPDATE;
		return this;
	}

	public DataProcessor withDepthFirst() {
		this.depthFirst = true;
		return this;
	}

	/**
	 * Actions run in registration order at each level.
	 */
	public CdsDataProcessor action(Action action) {
		this.actions.add(action);
		return this;
	}

	public DataProcessor action(BiConsumer<CdsStructuredType, Map<String, Object>> action) {
		actions.add(new Action() {
			@Override
			public void entry(Path path, CdsElement unused, CdsStructuredType type, Map<String, Object> entry) {
				action.accept(type, entry);
			}
		});
		return this;
	}

	public DataProcessor bulkAction(BiConsumer<CdsStructuredType, Iterable<Map<String, Object>>> action) {
		actions.add(new Action() {
			@Override
			public void entries(Path path, CdsElement unused, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
				action.accept(type, entries);
			}
		});
		return this;
	}

	/**
	 * Add a converter used to replace element values.
	 *
	 * @param filter A test to filter the type of elements to consider, applied first during traversal
	 * @param valConverter The converter used to convert element values or elements in collections.
	 */
	@Override
	public DataProcessor addConverter(Filter filter, Converter valConverter) {
		this.actions.add(new Action() {
			@Override
			public void entries(Path path2e, CdsElement e, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
				// Only elements present in the entry are converted. Elements of a list value are
				// converted one by one.
				forAllEntries(path(path2e, e, type), entries, type, filter, (element, entry) -> {
					if (entry.containsKey(element.getName())) {
						Path path = path(path2e, e, type, entry);
						String name = element.getName();
						Object value = entry.get(name);
						convert(path, element, entry, name, value, valConverter);
					}
				});
			}

			private void convert(Path path, CdsElement element, Map<String, Object> entry, String name, Object value, Converter converter) {
				if (value instanceof List) {
					@SuppressWarnings("unchecked")
					ListIterator<Object> iterator = ((List<Object>) value).listIterator();
					while (iterator.hasNext()) {
						// REMOVE is compared by identity. The ListIterator lets items be removed
						// or replaced while iterating.
						final Object val = converter.convert(path, element, iterator.next());
						if (val == REMOVE) {
							iterator.remove();
						} else {
							iterator.set(val);
						}
					}
				} else {
					final Object val = converter.convert(path, element, entry.get(name));
					if (val == REMOVE) {
						// REMOVE deletes the key rather than storing a value.
						entry.remove(name);
					} else {
						entry.put(name, val);
					}
				}
			}

			@Override
			public void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
				if (filter.test(path, element, type)) {
					// A list value is converted item by item; entry and name are not used for it.
					convert(path, element, null, null, items, valConverter);
				}
			}

		});

		return this;
	}

	@Override
	public DataProcessor addGenerator(Filter filter, Generator valGenerator) {
		this.actions.add(new Action() {
			@Override
			public void entries(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
				// The filter is tested per element with an entry-less path. Only null or missing
				// values are generated, and associations are never filled.
				type.concreteNonAssociationElements().filter(e -> filter.test(path(path, element, type), e)).forEach(e -> {
					entries.forEach(entry -> {
						final String name = e.getName();
						if (entry.get(name) == null) {
							// The last argument tells the generator whether the key was present
							// with an explicit null.
							entry.put(name, valGenerator.generate(path(path, element, type, entry), e, entry.containsKey(name)));
						}
					});
				});
			}
		});

		return this;
	}

	@Override
	public DataProcessor addValidator(Filter filter, Validator validator, Mode mode) {
		this.actions.add(new Action() {
			// Built once per validator and shared by all entries.
			final Handler handler = validationHandler(mode);

			@Override
			public void entries(Path path2e, CdsElement e, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
				forAllEntries(path(path2e, e, type), entries, type, filter, (element, entry) -> {
					final Path path = path(path2e, e, type, entry);
					handler.apply(entry, element.getName(), value -> validate(path, element, value, validator));
				});
			}

			private void validate(Path path, CdsElement element, Object value, Validator validator) {
				if (value instanceof List) {
					((List<?>) value).forEach(v -> validator.validate(path, element, v));
				} else {
					validator.validate(path, element, value);
				}
			}

			@Override
			public void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
				if (filter.test(path, element, type)) {
					items.forEach(value -> validator.validate(path, element, value));
				}
			}
		});

		return this;
	}

	private static Handler validationHandler(Mode mode) {
		switch (mode) {
		case DECLARED:
			// Missing keys reach the callback as the ABSENT marker, so they can be told apart from
			// explicit nulls.
			return (map, key, consumer) -> {
				Object value = map.getOrDefault(key, ABSENT);
				consumer.accept(value);
			};
		case NOT_NULL:
			// Skips both null and missing values.
			return (map, key, consumer) -> {
				Object value = map.get(key);
				if (value != null) {
					consumer.accept(value);
				}
			};
		case NULL:
			// Only null or missing values reach the callback, the latter as ABSENT.
			return (map, key, consumer) -> {
				Object value = map.getOrDefault(key, ABSENT);
				if (value == null || value == ABSENT) {
					consumer.accept(value);
				}
			};
		default:
			// Present keys only, explicit null included.
			return (map, key, consumer) -> {
				if (map.containsKey(key)) {
					consumer.accept(map.get(key));
				}
			};
		}
	}

	private static Path path(Path path, CdsElement e, CdsStructuredType type) {
		// Used where no single entry is known yet, as in filter tests. The segment gets an empty
		// map instead.
		return ((PathImpl) path).append(e, type, new HashMap<>());
	}

	private static Path path(Path path, CdsElement e, CdsStructuredType type, Map<String, Object> entry) {
		return ((PathImpl) path).append(e, type, entry);
	}

	private static void forAllEntries(Path path, Iterable<Map<String, Object>> entries, CdsStructuredType type, Filter filter,
			BiConsumer<CdsElement, Map<String, Object>> handler) {
		// The filter sees each element's own type and runs once per element, not once per entry.
		type.elements().filter(e -> filter.test(path, e, e.getType())).forEach(element -> {
			entries.forEach(entry -> handler.accept(element, entry));
		});
	}

	public void process(Map<String, Object> entry, CdsStructuredType entryType) {
		// Wraps the entry in a fixed-size one-element list. The entry itself stays mutable.
		process(Arrays.asList(entry), entryType);
	}

	@Override
	public void process(Iterable<? extends Map<String, Object>> entries, CdsStructuredType entryType) {
		if (entryType == null) {
			throw new IllegalArgumentException("Entry type must not be null");
		}
		// The root path starts empty, and the root level has no element.
		Path path = new PathImpl(new LinkedList<>());
		executeAndTraverse(() -> performActions(path, null, entryType, (Iterable<Map<String, Object>>) entries),
				() -> traverseEntries(path, null, entryType, entries));
	}

	private void performActions(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
		actions.stream().forEach(action -> {
			action.entries(path, element, type, entries);
		});
	}

	private void performActions(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
		actions.stream().forEach(action -> {
			action.entry(path, element, type, entry);
		});
	}

	private void performActions(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
		for (Action action : actions) {
			action.array(path, element, type, items);
		}
	}

	@SuppressWarnings("unchecked")
	private void traverseEntries(Path path, CdsElement element, final CdsStructuredType struct,
			Iterable<? extends Map<String, Object>> entries) {
		entries.forEach(entry -> {
			entry.forEach((key, value) -> {
				// Only List and Map values are descended into. Scalars, and keys without an
				// element in the type, are skipped.
				if (value instanceof List) {
					struct.findElement(key).filter(this::cascade)
							.ifPresent(e -> traverseMany(path(path, element, struct, entry), e, (List<?>) value));
				} else if (value instanceof Map) {
					struct.findElement(key).filter(this::cascade)
							.ifPresent(e -> traverseOne(path(path, element, struct, entry), e, (Map<String, Object>) value));
				}
			});
		});
	}

	private boolean cascade(CdsElement e) {
		// Map-typed elements are never descended into. Structured and arrayed elements always are,
		// and associations only when they cascade for the set cascade type.
		return !e.getType().isSimpleType(CdsBaseType.MAP) && (cascadeType == null
				|| !e.getType().isAssociation() || CdsModelUtils.isCascading(cascadeType, e));
	}

	private void traverseOne(Path path, CdsElement element, Map<String, Object> entry) {
		final CdsStructuredType struct = struct(element);
		executeAndTraverse(() -> performActions(path, element, struct, entry),
				() -> traverseEntries(path, element, struct, Arrays.asList(entry)));
	}

	private void traverseMany(Path path, CdsElement element, List<?> entries) {
		final CdsType type = type(element);
		// Arrays of a simple type only get the array() callback. There is nothing below them to
		// traverse.
		if (type.isSimple()) {
			performActions(path, element, type.as(CdsSimpleType.class), (List<Object>) entries);
		} else {
			final CdsStructuredType struct = type.as(CdsStructuredType.class);
			final List<Map<String, Object>> structEntries = (List<Map<String, Object>>) entries;
			executeAndTraverse(() -> performActions(path, element, struct, structEntries),
					() -> traverseEntries(path, element, struct, structEntries));
		}
	}

	private void executeAndTraverse(Runnable execution, Runnable traversal) {
		// By default a level's actions run before its children. With depth-first, children are
		// processed first, so actions see already processed nested data.
		if (depthFirst) {
			traversal.run();
			execution.run();
		} else {
			execution.run();
			traversal.run();
		}
	}

	private static CdsStructuredType struct(CdsElement element) {
		final CdsType type = element.getType();
		if (type.isAssociation()) {
			// For an association the target entity type is used.
			return type.as(CdsAssociationType.class).getTarget();
		} else {
			return type.as(CdsStructuredType.class);
		}
	}

	private static CdsType type(CdsElement element) {
		final CdsType type = element.getType();
		if (type.isStructured() || type.isAssociation()) {
			return struct(element);
		} else if (type.isArrayed()) {
			// Arrays yield their items type, which may be structured or simple.
			return type.as(CdsArrayedType.class).getItemsType();
		}
		return type;
	}
}
