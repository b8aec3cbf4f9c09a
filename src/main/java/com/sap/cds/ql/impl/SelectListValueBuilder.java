/*
 * Turns CQN values and selectable items into select-list entries for a select statement. Element
 * references are wrapped so that their display name, alias and JSON all come from the reference
 * itself, while other values keep a separate, optional alias. The builder is used as
 * select(value), then optionally as(alias), then build(). refToSlv converts the kinds of item that
 * SelectBuilder.addItem receives (element refs, structured types, scalar subqueries and
 * sub-selects), and casts anything else to a select-list item.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.ScalarSubquery;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;

import java.util.Optional;

public class SelectListValueBuilder {

    private CqnValue value;
    private String alias = null;

    /**
     * Built once when the class loads; plain "1" is not a ref, so build yields a value item
     * without alias.
     */
    public static final CqnSelectListValue ONE = select(CQL.plain("1")).build();

    private SelectListValueBuilder(CqnValue value) {
        this.value = value;
    }

    public static SelectListValueBuilder select(CqnValue value) {
        return new SelectListValueBuilder(value);
    }

    public static CqnSelectListValue select(CqnElementRef ref) {
        return new CqnSelectListRefImpl(ref);
    }

    public static CqnSelectListItem refToSlv(Selectable selectable) {

        if(selectable instanceof CqnElementRef ref){
            return select(ref);
        }

        // Handle StructuredType not using alias
        if(selectable instanceof StructuredType type){
            StructuredTypeRef ref = type.asRef();
            // Copies the type reference's segments and alias into a new element reference, so the
            // structured type becomes an ordinary ref column.
            CqnElementRef elementRef = ElementRefImpl.elementRef(ref.segments(), ref.alias().orElse(null), null);
            return select(elementRef);
        }

        // Handle scalar subquery not using AS
        if(selectable instanceof ScalarSubquery<?> sq){
            // The subquery gets an alias equal to its own value's display name, so the column has
            // a name even without an explicit as.
            return sq.as(sq.value().displayName());
        }

        // Handle sub-select
        if(selectable instanceof SelectBuilder subquery){
            // The sub-select is wrapped as a scalar subquery of undefined type, and the recursive
            // call sends that result back through the checks above.
            return refToSlv(subquery.type(CdsBaseType.UNDEFINED));
        }

        // CqnSelectListItem
        return (CqnSelectListItem)selectable;
    }

    public SelectListValueBuilder as(String alias) {
        // For a ref the alias goes into the reference itself and the alias field stays null, since
        // build wraps the aliased ref directly.
        if (value.isRef()) {
            this.value = ((ElementRef) value).as(alias);
        } else {
            this.alias = alias;
        }
        return this;
    }

    public CqnSelectListValue build() {
        if (value.isRef()) {
            return new CqnSelectListRefImpl(value.asRef());
        }

        return new CqnSelectListValueImpl(value, alias);
    }

    private static class CqnSelectListRefImpl implements CqnSelectListValue {

        private final CqnElementRef ref;

        private CqnSelectListRefImpl(CqnElementRef ref) {
            this.ref = ref;
        }

        @Override
        public CqnValue value() {
            return ref;
        }

        @Override
        public String displayName() {
            return ref.displayName();
        }

        @Override
        public Optional<String> alias() {
            return ref.alias();
        }

        @Override
        public String toJson() {
            return ref.toJson();
        }

        @Override
        public String toString() {
            return ref.toJson();
        }
    }

    private static class CqnSelectListValueImpl implements CqnSelectListValue {

        private final CqnValue value;
        private final String alias;

        private CqnSelectListValueImpl(CqnValue value, String alias) {
            this.value = value;
            this.alias = alias;
        }

        @Override
        public CqnValue value() {
            return value;
        }

        @Override
        public String displayName() {
            // Returns the alias, so this is null when no alias was set.
            return alias;
        }

        @Override
        public Optional<String> alias() {
            return Optional.ofNullable(alias);
        }

        @Override
        public String toJson() {
            if (alias != null) {
                Jsonizer object;
                // With an alias, a plain value is wrapped in an xpr array; any other value is
                // serialized as an object, falling back to an xpr wrapper if that throws, and then
                // "as" is added.
                if(value instanceof CqnPlain)
                    object = Jsonizer.object("xpr", new CqnValue[]{value});
                else{
                    try{
                        object = Jsonizer.object(value);
                    }
                    catch(Exception e){
                        object = Jsonizer.object("xpr", value);
                    }
                }
                return object.put("as", alias).toJson();
            }
            return value.toJson();
        }

        @Override
        public String toString() {
            return this.toJson();
        }
    }

}
