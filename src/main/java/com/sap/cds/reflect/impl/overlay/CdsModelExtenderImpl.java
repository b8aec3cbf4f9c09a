/*
 * Entry point of the extension API: Factory wraps a base model, entity() hands out one entity
 * extender per qualified name, and build() creates a CdsModelOverlay over the base and registers
 * each extended entity's overlay in it. All other definitions are left for the overlay to wrap
 * lazily when requested.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.overlay.CdsEntityExtender;
import com.sap.cds.reflect.overlay.CdsModelExtender;
import com.sap.cds.util.CdsModelUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class CdsModelExtenderImpl extends AbstractModelExtender<CdsModelExtenderImpl>
    implements CdsModelExtender {
  private final CdsModel base;
  private final Map<String, CdsEntityExtenderImpl> entityExtenders = new LinkedHashMap<>();

  private CdsModelExtenderImpl(CdsModel base) {
    // The model extender is the root of the chain, so it has no parent.
    super(null);
    this.base = base;
  }

  @Override
  public CdsEntityExtender entity(String qualifiedName) {
    // An unknown name fails at once with the not-found exception from CdsModelUtils instead of
    // when build() runs.
    CdsEntity entity =
        base.findEntity(qualifiedName)
            .orElseThrow(CdsModelUtils.notFound(CdsKind.ENTITY, qualifiedName));
    // Calling entity() again for the same name continues with the earlier extender.
    return entityExtenders.computeIfAbsent(
        entity.getQualifiedName(), name -> new CdsEntityExtenderImpl(this, base, name));
  }

  @Override
  public CdsModel build() {
    CdsModelOverlay overlaid = new CdsModelOverlay(base);
    entityExtenders
        .values()
        .forEach(
            entityExtensionBuilder -> {
              CdsEntityOverlay entity = entityExtensionBuilder.build(overlaid);
              // The base entity is the map key, so later lookups of that entity through the
              // overlay find this extended overlay instead of creating a plain wrapper.
              overlaid.extend(base.getEntity(entity.getQualifiedName()), entity);
            });
    return overlaid;
  }

  public static class Factory implements CdsModelExtender.Factory {
    public CdsModelExtender create(CdsModel model) {
      return new CdsModelExtenderImpl(model);
    }
  }
}
