/*
 * Base for fluent builders that describe one element for a parent extender: it keeps the element
 * name and the annotations added with addAnnotation, and() returns to the parent, and subclasses
 * turn that state into a T in build().
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.impl.CdsAnnotatableImpl;

import java.util.ArrayList;
import java.util.List;

abstract class CdsElementExtensionBuilder<S extends AbstractModelExtender<?>, T, U extends AbstractModelExtender<?>>
    extends AbstractModelExtender<U> {

  private final List<CdsAnnotation<?>> additionalAnnotations = new ArrayList<>();
  private final String name;

  CdsElementExtensionBuilder(U parent, String name) {
    super(parent);
    this.name = name;
  }

  abstract T build();

  protected String getName() {
    return name;
  }

  protected List<CdsAnnotation<?>> getAdditionalAnnotations() {
    return additionalAnnotations;
  }

  public U and() {
    return parent();
  }

  @SuppressWarnings("unchecked")
  public S addAnnotation(String key, Object value) {
    additionalAnnotations.add(CdsAnnotatableImpl.CdsAnnotationImpl.annotation(key, value));
    // The cast assumes each subclass passes its own type as S, so chained calls keep the subclass
    // type.
    return (S) this;
  }
}
