/*
 * Element overlay that answers its name, key, virtual, unique, not-null and localized flags,
 * default value and expression directly from the wrapped element. Only the type is routed through
 * the model's getOverlay, so overlay lookups apply to it.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsType;

import java.util.Optional;

class CdsElementDefinitionOverlay extends CdsAnnotatableOverlay implements CdsElementDefinition {

  private final CdsElementDefinition base;
  private final CdsModelOverlay model;

  CdsElementDefinitionOverlay(CdsModelOverlay model, CdsElementDefinition base) {
    super(base);
    this.model = model;
    this.base = base;
  }

  @Override
  public String getName() {
    return base.getName();
  }

  @Override
  public <T extends CdsType> T getType() {
    // The generic cast is unchecked here; a caller expecting a different CdsType subtype gets a
    // ClassCastException where the result is assigned.
    return (T) model.getOverlay(base.getType());
  }

  @Override
  public boolean isKey() {
    return base.isKey();
  }

  @Override
  public boolean isVirtual() {
    return base.isVirtual();
  }

  @Override
  public boolean isUnique() {
    return base.isUnique();
  }

  @Override
  public boolean isNotNull() {
    return base.isNotNull();
  }

  @Override
  public boolean isLocalized() {
    return base.isLocalized();
  }

  @Override
  public Optional<Object> defaultValue() {
    return base.defaultValue();
  }

  @Override
  public Optional<CqnValue> getExpression() {
    return base.getExpression();
  }

}
