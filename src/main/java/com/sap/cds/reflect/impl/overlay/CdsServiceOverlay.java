/*
 * Service view in a model overlay: it lists the same events, entities, functions and actions as
 * the base service, but maps each one through the model. Callers therefore reach the shared
 * overlays, including extended entities, instead of base definitions.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsService;

import java.util.stream.Stream;

class CdsServiceOverlay extends CdsDefinitionOverlay implements CdsService {

  private final CdsModelOverlay model;
  private final CdsService base;

  CdsServiceOverlay(CdsModelOverlay model, CdsService base) {
    super(base);
    this.model = model;
    this.base = base;
  }

  @Override
  public Stream<CdsEvent> events() {
    return base.events().map(model::getOverlay);
  }

  @Override
  public Stream<CdsEntity> entities() {
    return base.entities().map(model::getOverlay);
  }

  @Override
  public Stream<CdsFunction> functions() {
    return base.functions().map(model::getOverlay);
  }

  @Override
  public Stream<CdsAction> actions() {
    return base.actions().map(model::getOverlay);
  }
}
