/*
 * Shared base for action and function overlays: parameters are wrapped once, in base order, when
 * the overlay is created. The return type is wrapped through the model on each call, while the
 * returns parameter comes unwrapped from the base.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsOperation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

abstract class CdsOperationOverlay extends CdsDefinitionOverlay implements CdsOperation {
  private final CdsModelOverlay model;
  private final CdsOperation base;
  private final List<CdsParameterOverlay> parameterOverlays = new ArrayList<>();

  CdsOperationOverlay(CdsModelOverlay model, CdsOperation base) {
    super(base);
    this.model = model;
    this.base = base;
    base.parameters().forEach(parameter -> parameterOverlays.add(new CdsParameterOverlay(model, parameter)));
  }

  @Override
  public Stream<CdsParameter> parameters() {
    // Function.identity() only widens CdsParameterOverlay to CdsParameter.
    return parameterOverlays.stream().map(Function.identity());
  }

  @Override
  public Optional<CdsType> returnType() {
    return base.returnType().map(model::getOverlay);
  }

  @Override
  public Optional<CdsParameter> returns() {
    return base.returns();
  }
}
