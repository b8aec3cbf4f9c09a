/*
 * Model view that answers each lookup from the base model and then swaps the found definition for
 * its overlay, so callers walking services, entities, types, actions, functions, events and
 * aspects see extensions registered here. Overlays live in a concurrent map keyed by the base
 * definition: extend() stores extended entity overlays up front, and getOverlay creates a missing
 * overlay on first request through a visitor and reuses it afterwards. Simple and symbolic types
 * are returned unwrapped. Model annotations, metadata and version come straight from the base.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.CdsVisitor;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

class CdsModelOverlay implements CdsModel {
  private final CdsModel base;
  /**
   * Keyed by the base definition as compared by its equals and hashCode; ConcurrentHashMap allows
   * overlays to be created lazily while several callers read the model.
   */
  private final Map<CdsDefinition, CdsDefinitionOverlay> definitions = new ConcurrentHashMap<>();

  CdsModelOverlay(CdsModel base) {
    this.base = base;
  }

  private static Supplier<CdsDefinitionNotFoundException> notFound(
      CdsKind kind, String qualifiedName) {
    return () -> new CdsDefinitionNotFoundException(kind, qualifiedName);
  }

  /**
   * put replaces any overlay already stored for the definition, but objects handed out before the
   * call keep the earlier one.
   */
  void extend(CdsDefinition definition, CdsDefinitionOverlay overlay) {
    definitions.put(definition, overlay);
  }

  @SuppressWarnings("unchecked")
  <T extends CdsDefinition> T getOverlay(T definition) {
    // Simple and symbolic types are returned as they are and never stored in the map.
    if (definition instanceof CdsType type && (type.isSimple() || type.isSymbolicType())) {
      return definition;
    }
    // computeIfAbsent creates the overlay once per definition and hands the same instance to every
    // later caller.
    return (T) definitions.computeIfAbsent(definition, this::getCdsDefinitionOverlay);
  }

  private <T extends CdsDefinition> CdsDefinitionOverlay getCdsDefinitionOverlay(T definition) {
    // A one-element array lets the anonymous visitor pass its result back, since an inner class
    // can only capture effectively final locals.
    var overlay = new CdsDefinitionOverlay[1];
    CdsVisitor visitor =
        new CdsVisitor() {

          // If accept reaches none of these methods, overlay[0] stays null, that null is returned,
          // and computeIfAbsent stores nothing for the definition.
          @Override
          public void visit(CdsService service) {
            overlay[0] = new CdsServiceOverlay(CdsModelOverlay.this, definition.as(CdsService.class));
          }

          @Override
          public void visit(CdsStructuredType type) {
            // Each branch wraps the requested definition narrowed with as(...), not the argument
            // passed to visit.
            overlay[0] = new CdsStructuredTypeOverlay(CdsModelOverlay.this, definition.as(CdsStructuredType.class));
          }

          @Override
          public void visit(CdsArrayedType type) {
            overlay[0] = new CdsArrayedTypeOverlay(CdsModelOverlay.this, definition.as(CdsArrayedType.class));
          }

          @Override
          public void visit(CdsAssociationType association) {
            overlay[0] = new CdsAssociationTypeOverlay(CdsModelOverlay.this, definition.as(CdsAssociationType.class));
          }

          @Override
          public void visit(CdsEntity entity) {
            // Reached only when extend registered no overlay for this entity, so it gets the plain
            // wrapper without extra annotations, elements or query.
            overlay[0] = new CdsEntityOverlay(CdsModelOverlay.this, definition.as(CdsEntity.class));
          }

          @Override
          public void visit(CdsAction action) {
            overlay[0] = new CdsActionOverlay(CdsModelOverlay.this, definition.as(CdsAction.class));
          }

          @Override
          public void visit(CdsFunction function) {
            overlay[0] = new CdsFunctionOverlay(CdsModelOverlay.this, definition.as(CdsFunction.class));
          }

          @Override
          public void visit(CdsEvent cdsEvent) {
            overlay[0] = new CdsEventOverlay(CdsModelOverlay.this, definition.as(CdsEvent.class));
          }
        };

    definition.accept(visitor);
    return overlay[0];
  }

  @Override
  public Stream<CdsAnnotation<?>> annotations(String namespace) {
    return base.annotations(namespace);
  }

  @Override
  public Stream<CdsService> services() {
    // Mapping is lazy, so overlays are created only as the caller consumes the stream.
    return base.services().map(this::getOverlay);
  }

  @Override
  public CdsService getService(String qualifiedName) {
    // The get* methods turn an empty find* result into CdsDefinitionNotFoundException naming the
    // kind and the qualified name.
    return findService(qualifiedName).orElseThrow(notFound(CdsKind.SERVICE, qualifiedName));
  }

  @Override
  public Optional<CdsService> findService(String qualifiedName) {
    Optional<CdsService> service = base.findService(qualifiedName);
    return service.map(this::getOverlay);
  }

  @Override
  public Stream<CdsType> types() {
    return base.types().map(this::getOverlay);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends CdsType> T getType(String qualifiedName) {
    return (T) findType(qualifiedName).orElseThrow(notFound(CdsKind.TYPE, qualifiedName));
  }

  @Override
  public <T extends CdsType> Optional<T> findType(String qualifiedName) {
    Optional<T> type = base.findType(qualifiedName);
    return type.map(this::getOverlay);
  }

  @Override
  public Stream<CdsEntity> entities() {
    return base.entities().map(this::getOverlay);
  }

  @Override
  public CdsEntity getEntity(String qualifiedName) {
    return findEntity(qualifiedName).orElseThrow(notFound(CdsKind.ENTITY, qualifiedName));
  }

  @Override
  public Optional<CdsEntity> findEntity(String qualifiedName) {
    Optional<CdsEntity> entity = base.findEntity(qualifiedName);
    return entity.map(this::getOverlay);
  }

  @Override
  public Stream<CdsAction> actions() {
    return base.actions().map(this::getOverlay);
  }

  @Override
  public CdsAction getAction(String qualifiedName) {
    return findAction(qualifiedName).orElseThrow(notFound(CdsKind.ACTION, qualifiedName));
  }

  @Override
  public Optional<CdsAction> findAction(String qualifiedName) {
    Optional<CdsAction> action = base.findAction(qualifiedName);
    return action.map(this::getOverlay);
  }

  @Override
  public Stream<CdsFunction> functions() {
    return base.functions().map(this::getOverlay);
  }

  @Override
  public CdsFunction getFunction(String qualifiedName) {
    return findFunction(qualifiedName).orElseThrow(notFound(CdsKind.FUNCTION, qualifiedName));
  }

  @Override
  public Optional<CdsFunction> findFunction(String qualifiedName) {
    Optional<CdsFunction> function = base.findFunction(qualifiedName);
    return function.map(this::getOverlay);
  }

  @Override
  public Stream<CdsEvent> events() {
    return base.events().map(this::getOverlay);
  }

  @Override
  public CdsEvent getEvent(String qualifiedName) {
    return findEvent(qualifiedName).orElseThrow(notFound(CdsKind.EVENT, qualifiedName));
  }

  @Override
  public Optional<CdsEvent> findEvent(String qualifiedName) {
    Optional<CdsEvent> event = base.findEvent(qualifiedName);
    return event.map(this::getOverlay);
  }

  @Override
  public Stream<CdsStructuredType> structuredTypes() {
    return base.structuredTypes().map(this::getOverlay);
  }

  @Override
  public CdsStructuredType getStructuredType(String qualifiedName) {
    // Unlike the other getters, the missing case here is left to the base model's own
    // getStructuredType.
    return getOverlay(base.getStructuredType(qualifiedName));
  }

  @Override
  public Optional<CdsStructuredType> findStructuredType(String qualifiedName) {
    Optional<CdsStructuredType> structuredType = base.findStructuredType(qualifiedName);
    return structuredType.map(this::getOverlay);
  }

  @Override
  public Stream<CdsStructuredType> aspects() {
    return base.aspects().map(this::getOverlay);
  }

  @Override
  public CdsStructuredType getAspect(String qualifiedName) {
    return findAspect(qualifiedName).orElseThrow(notFound(CdsKind.ASPECT, qualifiedName));
  }

  @Override
  public Optional<CdsStructuredType> findAspect(String qualifiedName) {
    Optional<CdsStructuredType> aspect = base.findAspect(qualifiedName);
    return aspect.map(this::getOverlay);
  }

  @Override
  public <T> T getMeta(String key) {
    return base.getMeta(key);
  }

  @Override
  public String getVersion() {
    return base.getVersion();
  }
}
