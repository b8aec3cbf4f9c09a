/*
 * Collects element builders for one structured type and, on the first build(), turns them into a
 * single type implementation. The kind passed by the caller decides what getKind() reports. Later
 * build() calls return that same instance, so elements added after the first build are not
 * included in it. The nested implementation stores its elements only once and wraps each returned
 * definition in a DeclaredElement tied to this type. For names not declared directly, it derives
 * foreign-key elements on demand from managed to-one associations; dotted paths are resolved
 * through CdsModelUtils.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Stream;

public class CdsStructuredTypeBuilder<T extends CdsStructuredType> extends CdsTypeBuilder<T> {
	
	/**
	 * Keyed by element name: adding a builder under an existing name replaces it but keeps the
	 * position of the first entry, so element order follows the first insertion.
	 */
	protected final Map<String, CdsElementBuilder<?>> elements = new LinkedHashMap<>();
	
	protected final CdsKind kind;
	protected final String doc;
	
	private CdsStructuredTypeImpl impl;
	
	public CdsStructuredTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			CdsKind kind, String doc) {
		super(annotations, qualifiedName, name);
		this.kind = kind;
		this.doc = doc;
	}

	/**
	 * With an empty qualified name, the ignore check in putElements sees paths such as ".title".
	 */
	public static  CdsStructuredTypeBuilder<?> anonymous(){
		return new CdsStructuredTypeBuilder<CdsStructuredType>(Collections.emptyList(), "", "", CdsKind.ENTITY, null);
	}
	
	public void addElement(CdsElementBuilder<?> e) {
		elements.put(e.getName(), e);
	}

	public void addElement(CdsElementDefinition def) {
		// Only name, type, not-null and key are taken from the definition; nothing else from it
		// reaches the new builder.
		addElement(CdsElementBuilder.element(def.getName()).type(def.getType()).isNotNull(def.isNotNull()).isKey(def.isKey()));
	}

	public void addElement(String name, CdsType type) {
		addElement(CdsElementBuilder.element(name).type(type).build());
	}
	
	public void addElements(List<CdsElementBuilder<?>> elements) {
		elements.forEach(this::addElement);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T build() {
		// The implementation is created and filled only once, so every build() returns the same
		// object.
		if (impl == null) {
			impl = new StructuredOrAspect(annotations, qualifiedName, getName(), kind, doc);
			putElements(impl);
		}
		return (T) impl;
	}
	
	protected void putElements(CdsStructuredTypeImpl st) {
		// Each builder decides from its full path, e.g. "my.Books.title", whether it is left out;
		// the remaining builders are built in map order.
		List<CdsElementDefinition> definitions = elements.values().stream().filter(e -> !e.toBeIgnored(st.getQualifiedName() + "." + e.getName()))
				.map(eb -> eb.build()).toList();
		st.setElements(definitions);
	}

	@Override
	public boolean isStructured() {
		return true;
	}
	
	@Override
	public String toString() {
		return qualifiedName;
	}

	private static class StructuredOrAspect extends CdsStructuredTypeImpl {
		private final CdsKind kind;

		public StructuredOrAspect(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsKind kind, String doc) {
			super(annotations, qualifiedName, name, doc);
			this.kind = kind;
		}

		@Override
		public CdsKind getKind() {
			return kind;
		}
	}

	protected static abstract class CdsStructuredTypeImpl extends CdsDefinitionImpl implements CdsStructuredType {
		/**
		 * setElements must run before elements(), findElement or anything built on them, because
		 * these dereference the stored map without a null check.
		 */
		private final AtomicReference<StreamableMap<CdsElementDefinition>> elements = new AtomicReference<>();
		private final AtomicReference<Map<String, CdsElementDefinition>> fkElements = new AtomicReference<>();
		
		protected CdsStructuredTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc) {
			super(annotations, qualifiedName, name, doc);
		}
		
		public void setElements(List<CdsElementDefinition> definitions) {
			// compareAndSet keeps the first element list; later calls leave it unchanged.
			elements.compareAndSet(null, StreamableMapFactory.create(definitions));
		}

		@Override
		public Stream<CdsElement> elements() {
			return elements.get().stream().map(this::ofThis);
		}

		@Override
		public Optional<CdsElement> findElement(String path) {
			// The lookup runs in three steps: a declared element by exact name, then a dotted path
			// through the model utilities, then a derived foreign-key element.
			CdsElementDefinition element = elements.get().get(path);
			if (element != null) {
				return Optional.of(element).map(this::ofThis);
			} else if (path.contains(".")) {
				return CdsModelUtils.findElementByPath(this, path);
			} else {
				return Optional.ofNullable(getFkElement(path)).map(this::ofThis);
			}
		}
		
		private CdsElementDefinition getFkElement(String name) {
			Map<String, CdsElementDefinition> fks = fkElements.get();
			// Concurrent callers may each compute the map. Only the first one is stored, but each
			// caller reads from the map it holds.
			if(fks == null) {
				fks = calcFkElements();
				fkElements.compareAndSet(null, fks);
			}
			return fks.get(name);
		}
		
		private Map<String, CdsElementDefinition> calcFkElements() {
			Map<String, CdsElementDefinition> fkElements = new HashMap<>();
			// Only associations that CdsModelUtils classifies as managed to-one contribute; other
			// associations add nothing.
			associations()
				.filter(a -> CdsModelUtils.managedToOne(a.getType()))
				.forEach(a -> CdsModelUtils.resolveManagedToOneAssociationMapping(a)
						.forEach((keyPaths) -> addFkElements(fkElements, keyPaths, a.isKey())));
			return fkElements;
		}
		
		private void addFkElements(Map<String, CdsElementDefinition> fkElements, Map<CdsElement, List<String>> keyPaths, boolean isKey) {
			keyPaths.forEach((element, path) -> {
					// The path segments are joined with underscores, so the segments [author, ID]
					// give the name "author_ID". The copied element takes that name and the
					// association's key flag.
					String fkName = String.join("_", path);
					fkElements.put(fkName, CdsElementBuilder.copy(element).name(fkName).isKey(isKey).build());
				});
		}

		@Override
		public CdsElement getElement(String name) {
			return findElement(name).orElseThrow(CdsModelUtils.noSuchElement(name, this));
		}

		public Optional<CdsElement> findAssociation(String name) {
			// Because this goes through findElement, a derived foreign-key name can be found too,
			// but it passes the filter only if its type is an association.
			return findElement(name).filter(e -> e.getType().isAssociation());
		}

		@Override
		public CdsElement getAssociation(String name) {
			return findAssociation(name).orElseThrow(CdsModelUtils.noSuchElement(name, this));
		}


		@SuppressWarnings("unchecked")
		@Override
		public <S extends CdsStructuredType> S getTargetOf(String path) {
			return (S)CdsModelUtils.getTargetOf(this, path);
		}

		private CdsElement ofThis(CdsElementDefinition	def) {
			// A new wrapper is created on every call; DeclaredElement equality compares name and
			// declaring type, so wrappers for the same element still compare equal.
			return new DeclaredElement(this, def);
		}
	}
	
	public CdsElementBuilder<?> putStructuredElementIfAbsent(String name, Function<String, CdsElementBuilder<?>> mappingFunction) {
		CdsElementBuilder<?> current = elements.get(name);
	    // Unlike Map.computeIfAbsent, an existing entry is also replaced when it has no type
	    // builder. An entry that already has a type builder is kept and returned.
	    if (current == null || current.getTypeBuilder() == null) {
	    	current = mappingFunction.apply(name);
	        elements.put(name, current);
	    } 
	    return current;
	}
}
