/*
 * Collects changes to one entity of a base model: new elements, associations and compositions,
 * edits to elements the entity itself declares, extra annotations and a replacement query. Each
 * element change is a builder stored by element name in insertion order. build(CdsModelOverlay)
 * turns every builder into an element definition and wraps the base entity, those elements, the
 * annotations and the query in a CdsEntityOverlay. Entity-level calls return this extender so they
 * chain, and and() hands control back to the model extender.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsAnnotatableImpl;
import com.sap.cds.reflect.overlay.CdsAssociationExtender;
import com.sap.cds.reflect.overlay.CdsElementExtender;
import com.sap.cds.reflect.overlay.CdsEntityExtender;
import com.sap.cds.reflect.overlay.CdsModelExtender;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CdsEntityExtenderImpl extends AbstractModelExtender<CdsModelExtenderImpl>
    implements CdsEntityExtender {

  private final CdsModel base;
  private final CdsEntity baseEntity;
  private final List<CdsAnnotation<?>> additionalAnnotations = new ArrayList<>();
  private final Map<String, CdsElementExtensionBuilder<?, CdsElementDefinition, CdsEntityExtenderImpl>>
      additionalElements = new LinkedHashMap<>();
  private CqnSelect query;

  CdsEntityExtenderImpl(CdsModelExtenderImpl parent, CdsModel base, String qualifiedName) {
    super(parent);
    this.base = base;
    // The model extender constructs this class only with a qualified name it has already found
    // with findEntity.
    this.baseEntity = base.getEntity(qualifiedName);
  }

  /**
   * Throws IllegalArgumentException when the base entity already resolves the name through
   * findElement, so an added element, association or composition cannot take an existing name.
   */
  private void validateNewElement(String name) {
    Optional<CdsElement> element = baseEntity.findElement(name);
    if (element.isPresent()) {
      throw new IllegalArgumentException(
          "Element '%s' already exists in entity '%s'"
              .formatted(name, baseEntity.getQualifiedName()));
    }
  }

  String getQualifiedName() {
    return baseEntity.getQualifiedName();
  }

  @Override
  public CdsElementExtender addElement(String name) {
    validateNewElement(name);
    CdsElementExtenderImpl elementExtender = new CdsElementExtenderImpl(this, name);
    addExtender(elementExtender);
    return elementExtender;
  }

  @Override
  public CdsElementExtender element(String name) {
    CdsElement cdsElement = baseEntity.getElement(name);
    // getElement can return an element whose declaring type is some other definition; only
    // elements declared by this entity may be edited, and any other is reported as not found.
    boolean isDeclaredByThisEntity =
        cdsElement.getDeclaringType().getQualifiedName().equals(baseEntity.getQualifiedName());
    if (!isDeclaredByThisEntity) {
      throw new CdsElementNotFoundException(name, baseEntity);
    }
    CdsElementExtenderImpl elementExtender = new CdsElementExtenderImpl(this, cdsElement);
    addExtender(elementExtender);
    return elementExtender;
  }

  @Override
  public CdsAssociationExtender addAssociation(String name) {
    validateNewElement(name);
    CdsAssociationExtenderImpl associationExtender =
        new CdsAssociationExtenderImpl(this, base, name, false);
    addExtender(associationExtender);
    return associationExtender;
  }

  @Override
  public CdsAssociationExtender addComposition(String name) {
    validateNewElement(name);
    CdsAssociationExtenderImpl associationExtender =
        new CdsAssociationExtenderImpl(this, base, name, true);
    addExtender(associationExtender);
    return associationExtender;
  }

  @Override
  public CdsEntityExtender addAnnotation(String key, Object value) {
    additionalAnnotations.add(CdsAnnotatableImpl.CdsAnnotationImpl.annotation(key, value));
    return this;
  }

  @Override
  public CdsEntityExtender query(CqnSelect query) {
    // A later call replaces an earlier query; with null stored, the overlay falls back to the base
    // entity's query.
    this.query = query;
    return this;
  }

  @Override
  public CdsModelExtender and() {
    return parent();
  }

  CdsEntityOverlay build(CdsModelOverlay model) {
    // Builders are built in the order their names were first added, because LinkedHashMap keeps
    // insertion order even when a key is put again.
    List<CdsElementDefinition> elements = additionalElements.values().stream()
        .map(CdsElementExtensionBuilder::build)
        .toList();

    return new CdsEntityOverlay(
        model, baseEntity, additionalAnnotations, elements, query);
  }

  private void addExtender(CdsElementExtensionBuilder<?, CdsElementDefinition, CdsEntityExtenderImpl> builder) {
    // Keyed by element name, so a second builder for the same name replaces the first; calling
    // element("title") twice keeps only the second extender's changes.
    additionalElements.put(builder.getName(), builder);
  }
}
