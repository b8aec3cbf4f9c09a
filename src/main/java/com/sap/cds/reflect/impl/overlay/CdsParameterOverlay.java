/*
 * Parameter view in a model overlay: name, default value and not-null flag pass through to the
 * base parameter. getType goes through the model, so any type other than a simple or symbolic one
 * comes back as its shared overlay.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.Optional;

class CdsParameterOverlay extends CdsAnnotatableOverlay implements CdsParameter {
  private final CdsModelOverlay model;
  private final CdsParameter base;

  CdsParameterOverlay(CdsModelOverlay model, CdsParameter base) {
    super(base);
    this.model = model;
    this.base = base;
  }

  @Override
  public String getName() {
    return base.getName();
  }

  @Override
  public CdsType getType() {
    return model.getOverlay(base.getType());
  }

  @Override
  public Optional<Object> getDefaultValue() {
    return base.getDefaultValue();
  }

  @Override
  public boolean isNotNull() {
    return base.isNotNull();
  }
}
