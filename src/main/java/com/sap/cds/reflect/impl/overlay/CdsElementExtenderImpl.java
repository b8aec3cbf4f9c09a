/*
 * Builds the element definition that an entity extension contributes, either as a copy of an
 * existing element or as a new element. For an existing element only annotations can be added, and
 * both public type setters throw. A new element takes its type from the last type call: a simple
 * type from a base type with optional properties or, through the package-private overload, an
 * association type. build() adds the collected annotations to whichever builder it chose.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsElementBuilder;
import com.sap.cds.reflect.impl.CdsSimpleTypeBuilder;
import com.sap.cds.reflect.overlay.CdsElementExtender;

import java.util.Map;

/**
 * Base implementation of an extender for {@link CdsElement} definitions.
 *
 */
public class CdsElementExtenderImpl
    extends CdsElementExtensionBuilder<CdsElementExtenderImpl, CdsElementDefinition, CdsEntityExtenderImpl>
    implements CdsElementExtender {

  /**
   * Null when a new element is created; when set, build() copies this element instead of starting
   * from a name.
   */
  private final CdsElement toExtend;
  private CdsType type;

  CdsElementExtenderImpl(CdsEntityExtenderImpl parent, CdsElement element) {
    this(parent, element, element.getName());
  }

  CdsElementExtenderImpl(CdsEntityExtenderImpl parent, String name) {
    this(parent, null, name);
  }

  private CdsElementExtenderImpl(CdsEntityExtenderImpl parent, CdsElement toExtend,
      String name) {
    // For an existing element its own name is used, and the name argument is ignored.
    super(parent, toExtend != null ? toExtend.getName() : name);
    this.toExtend = toExtend;
  }

  @Override
  public CdsElementExtender type(CdsBaseType baseType) {
    if (toExtend != null) {
      throw new IllegalStateException("Cannot set type for an existing element");
    }
    this.type = CdsSimpleTypeBuilder.simpleType(baseType);
    return this;
  }

  @Override
  public CdsElementExtender type(CdsBaseType baseType, Map<String, Object> properties) {
    if (toExtend != null) {
      throw new IllegalStateException("Cannot set type for an existing element");
    }
    this.type = CdsSimpleTypeBuilder.simpleType(baseType, properties).build();
    return this;
  }

  /**
   * Package-private and without the existing-element guard; CdsAssociationExtenderImpl uses it
   * only on extenders created for new elements.
   */
  CdsElementExtenderImpl type(CdsAssociationType type) {
    this.type = type;
    return this;
  }

  @Override
  CdsElementDefinition build() {
    final CdsElementBuilder<?> builder;

    // decide which factory method we should use
    if (toExtend != null) {
      // The copy keeps the existing element's type; a type set through the association overload is
      // not applied on this path.
      builder = CdsElementBuilder.copy(toExtend);
    } else {
      builder = CdsElementBuilder.element(getName());
      // Uses the type from the last type(...) call, or the undefined type when none was set.
      builder.type(this.type != null ? this.type : CdsSimpleTypeBuilder.undefinedType());
    }

    getAdditionalAnnotations().forEach(builder::annotation);
    return builder.build();
  }
}
