/*
 * Builds the element definition for a new association or composition added through an entity
 * extension. toOne or toMany records the target, looked up in the model by qualified name,
 * together with the target maximum, and on() stores an optional on-condition. build() then creates
 * an unmanaged association type and hands it to a plain element extender together with the
 * collected annotations.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsAssociationTypeBuilder;
import com.sap.cds.reflect.overlay.CdsAssociationExtender;

import java.util.Collections;

/**
 * Implementation of the extension builder for associations and compositions,
 * which internally re-uses the
 * {@link CdsElementExtensionBuilder} and introduces the specific methods for an association.
 *
 */
public class CdsAssociationExtenderImpl
    extends CdsElementExtensionBuilder<CdsAssociationExtenderImpl, CdsElementDefinition, CdsEntityExtenderImpl>
    implements CdsAssociationExtender {

  private final CdsModel model;
  private final boolean composition;
  /**
   * Stays null until toOne or toMany is called; build() throws an IllegalStateException without
   * it, and a later call overwrites an earlier one.
   */
  private CdsEntity target;
  private String targetMax;
  private CqnPredicate onCondition;

  CdsAssociationExtenderImpl(CdsEntityExtenderImpl parent, CdsModel model, String name, boolean isComposition) {
    super(parent, name);
    this.model = model;
    this.composition = isComposition;

    // set 1 as default
    this.targetMax = "1";
  }

  @Override
  public CdsAssociationExtender toOne(String qualifiedName) {
    this.targetMax = "1";
    target = model.getEntity(qualifiedName);
    return this;
  }

  @Override
  public CdsAssociationExtender toMany(String qualifiedName) {
    this.targetMax = "*";
    target = model.getEntity(qualifiedName);
    return this;
  }

  @Override
  public CdsAssociationExtender on(CqnPredicate onCondition) {
    this.onCondition = onCondition;
    return this;
  }

  @Override
  CdsElementDefinition build() {
    if(target == null) {
      throw new IllegalStateException("The target entity for %s element '%s' has not been set, yet".formatted(composition ? "composition" : "association", getName()));
    }
    // the cardinality of the source always depends on the composition flag
    CdsAssociationType.Cardinality cardinality = CdsAssociationTypeBuilder.CardinalityImpl.create(composition ? "1" : "*", "0", targetMax);
    var assocType = CdsAssociationTypeBuilder.unmanaged(
      Collections.emptyList(), target,cardinality, composition, onCondition, null, false, null).build();
    // The association goes through a fresh extender under the same name, so it follows the path
    // for new elements instead of copying an existing one.
    var builder = new CdsElementExtenderImpl(parent(), getName()).type(assocType);
    getAdditionalAnnotations().forEach(a -> builder.addAnnotation(a.getKey(), a.getValue()));
    return builder.build();
  }

}
