/*
 * Entity view inside a model overlay: extra annotations and elements go through
 * CdsStructuredTypeOverlay, a query from the extender can replace the base query, and view,
 * projection and parameter questions pass straight to the base entity. Bound actions and functions
 * are wrapped once, at construction, into overlays keyed by name. Lookups and streams then serve
 * those wrappers, not the base objects.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBoundAction;
import com.sap.cds.reflect.CdsBoundFunction;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsOperationNotFoundException;
import com.sap.cds.reflect.CdsParameter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class CdsEntityOverlay extends CdsStructuredTypeOverlay implements CdsEntity {
  private final CdsEntity base;
  private final Map<String, CdsBoundActionOverlay> actions;
  private final Map<String, CdsBoundFunctionOverlay> functions;
  private final CqnSelect query;

  /**
   * Used for an entity without an extension: no extra annotations or elements and no query of its
   * own.
   */
  CdsEntityOverlay(CdsModelOverlay model, CdsEntity base) {
    this(model, base, Collections.emptyList(), Collections.emptyList(), null);
  }

  CdsEntityOverlay(
      CdsModelOverlay model,
      CdsEntity base,
      List<CdsAnnotation<?>> annotations,
      List<CdsElementDefinition> elements,
      CqnSelect query) {
    super(model, base, annotations, elements);
    this.base = base;
    this.query = query;
    // Collectors.toMap throws IllegalStateException if two bound actions share a name; each action
    // is narrowed with as(CdsBoundAction.class) before wrapping, and functions below are handled
    // the same way.
    actions = base.actions()
        .collect(Collectors.toMap(
            CdsDefinition::getName,
            action -> new CdsBoundActionOverlay(model, action.as(CdsBoundAction.class))));
    functions = base.functions()
        .collect(Collectors.toMap(
            CdsDefinition::getName,
            function -> new CdsBoundFunctionOverlay(model, function.as(CdsBoundFunction.class))));
  }

  @Override
  public boolean isView() {
    return base.isView();
  }

  @Override
  public boolean isProjection() {
    return base.isProjection();
  }

  @Override
  public Optional<CqnSelect> query() {
    // The query set through the extender wins; with none, the base entity's query is returned,
    // which may itself be empty.
    if (query != null) {
      return Optional.of(query);
    }
    return base.query();
  }

  @Override
  public Stream<CdsParameter> params() {
    return base.params();
  }

  @Override
  public Stream<CdsAction> actions() {
    // map(Function.identity()) only widens the stream element type from the overlay class to
    // CdsAction; the map from toMap gives no fixed order.
    return actions.values().stream().map(Function.identity());
  }

  @Override
  public CdsAction getAction(String name) {
    // Names missing from the wrapped map fail with CdsOperationNotFoundException of kind ACTION,
    // naming this overlay as the owner.
    return findAction(name).orElseThrow(() -> new CdsOperationNotFoundException(CdsKind.ACTION, name, this));
  }

  @Override
  public Optional<CdsAction> findAction(String name) {
    return Optional.ofNullable(actions.get(name));
  }

  @Override
  public Stream<CdsFunction> functions() {
    return functions.values().stream().map(Function.identity());
  }

  @Override
  public CdsFunction getFunction(String name) {
    return findFunction(name).orElseThrow(() -> new CdsOperationNotFoundException(CdsKind.FUNCTION, name, this));
  }

  @Override
  public Optional<CdsFunction> findFunction(String name) {
    return Optional.ofNullable(functions.get(name));
  }
}
