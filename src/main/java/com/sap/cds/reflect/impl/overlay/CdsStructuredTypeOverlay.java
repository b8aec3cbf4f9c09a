/*
 * Wraps an existing structured type and layers added annotations and element definitions over it
 * without changing the base. The constructor copies the base elements and then the added ones into
 * one name-keyed, insertion-ordered map, wrapping each so that this overlay is its declaring type.
 * Lookups read that map first and then fall back to the base. Annotations are merged only when
 * extra ones are passed; otherwise every annotation query is answered by the base.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.impl.CdsAnnotatableImpl;
import com.sap.cds.reflect.impl.DeclaredElement;
import com.sap.cds.util.CdsModelUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

class CdsStructuredTypeOverlay extends CdsTypeOverlay implements CdsStructuredType {

	private final Map<String, CdsAnnotation<?>> allAnnotations;
	private final Map<String, CdsElement> allElements = new LinkedHashMap<>();
	private final CdsModelOverlay model;
	private final CdsStructuredType base;

	CdsStructuredTypeOverlay(CdsModelOverlay model, CdsStructuredType base) {
		this(model, base, Collections.emptyList(), Collections.emptyList());
	}

	CdsStructuredTypeOverlay(
		CdsModelOverlay model,
		CdsStructuredType base,
		List<CdsAnnotation<?>> annotations,
		List<CdsElementDefinition> elements) {
		super(base);
		this.model = model;
		this.base = base;

		// An empty list leaves the map null, which annotations() and findAnnotation treat as
		// "delegate to base". When there are added annotations, those put second replace base
		// entries with the same key.
		if (annotations.isEmpty()) {
			allAnnotations = null;
		} else {
			allAnnotations = new LinkedHashMap<>();
			base.annotations().forEach(a -> allAnnotations.put(a.getKey(), a));
			annotations.forEach(a -> allAnnotations.put(a.getKey(), a));
		}

		// Base elements go in first. An added element with the same name then replaces the base
		// entry but keeps that entry's position in iteration order, because LinkedHashMap keeps
		// the original insertion slot when a key is overwritten.
		base.elements().forEach(e -> allElements.put(e.getName(), ofThis(new CdsElementDefinitionOverlay(model, e))));
		elements.forEach(e -> allElements.put(e.getName(), ofThis(new CdsElementDefinitionOverlay(model, e))));
	}

	@Override
	public CdsElement getElement(String name) {
		return findElement(name).orElseThrow(CdsModelUtils.noSuchElement(name, this));
	}

	@Override
	public Optional<CdsElement> findElement(String path) {
		// Any name containing a dot is passed whole to CdsModelUtils.findElementByPath and never
		// checked against allElements.
		if (path.contains(".")) {
			return CdsModelUtils.findElementByPath(this, path);
		}
		CdsElement element = allElements.get(path);
		if (element != null) {
			return Optional.of(element);
		}
		// Names missing from the map are looked up on the base and wrapped again on every call, so
		// two lookups of the same fallback name return distinct DeclaredElement objects.
		return base.findElement(path).map(def -> ofThis(new CdsElementDefinitionOverlay(model, def)));
	}

	@Override
	public CdsElement getAssociation(String name) {
		return findAssociation(name).orElseThrow(CdsModelUtils.noSuchElement(name, this));
	}

	public Optional<CdsElement> findAssociation(String name) {
		return findElement(name).filter(e -> e.getType().isAssociation());
	}

	@Override
	@SuppressWarnings("unchecked")
	public <S extends CdsStructuredType> S getTargetOf(String path) {
		return (S) CdsModelUtils.getTargetOf(this, path);
	}

	@Override
	public Stream<CdsElement> elements() {
		return allElements.values().stream();
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		if (allAnnotations == null) {
			return base.annotations();
		}
		return allAnnotations.values().stream();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
		if (allAnnotations == null) {
			return base.findAnnotation(name);
		}
		// The requested name goes through CdsAnnotatableImpl.removeAt before lookup, while stored
		// keys come from getKey, so both spellings must agree for a hit.
		return Optional.ofNullable((CdsAnnotation<T>) allAnnotations.get(CdsAnnotatableImpl.removeAt(name)));
	}

	/**
	 * Wraps a definition with this overlay, not the base, as its declaring type, so callers
	 * walking up from an element reach the overlay.
	 */
	private CdsElement ofThis(CdsElementDefinition def) {
		return new DeclaredElement(this, def);
	}
}
