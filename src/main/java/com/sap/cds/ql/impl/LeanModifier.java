/*
 * Supplies defaults for the reference, match, inline and expand callbacks of Modifier. The
 * Cqn-typed variants return their input unchanged. The deprecated variants cast or rebuild their
 * arguments into Cqn types and route through those variants, so overriding only the Cqn-typed
 * methods affects both call paths.
 */
package com.sap.cds.ql.impl;

import com.google.common.annotations.Beta;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;

import java.util.List;

/**
 * A {@link Modifier} whose deprecated methods delegate to the Cqn-based variants.
 */
@Beta
public interface LeanModifier extends Modifier
{
    @Override
    default CqnStructuredTypeRef ref(CqnStructuredTypeRef ref)
    {
        return ref;
    }

    @Deprecated
    default CqnStructuredTypeRef ref(StructuredTypeRef ref)
    {
        // The cast requires the argument to also implement CqnStructuredTypeRef; otherwise a
        // ClassCastException is thrown.
        return ref((CqnStructuredTypeRef) ref);
    }

    @Override
    default CqnValue ref(CqnElementRef ref)
    {
        return ref;
    }

    @Deprecated
    default Value<?> ref(ElementRef<?> ref)
    {
        // The result of ref(CqnElementRef) is cast back to Value, so an override of that method
        // must return a Value when reached through this path.
        return (Value<?>) ref((CqnElementRef) ref);
    }

    @Override
    default CqnPredicate match(CqnMatchPredicate match)
    {
        return match;
    }

    @Deprecated
    default Predicate match(StructuredTypeRef ref, Predicate pred, CqnMatchPredicate.Quantifier quantifier)
    {
        // Builds a fresh match predicate from the three parts, then lets match(CqnMatchPredicate)
        // modify it before casting the result to Predicate.
        CqnMatchPredicate match = (CqnMatchPredicate) CQL.match(ref, pred, quantifier);
        return (Predicate) match(match);
    }

    @Override
    default CqnSelectListItem inline(CqnInline inline)
    {
        return inline;
    }

    /**
     * Rebuilds the reference from its segments and alias via CQL.to, turns it into an inline with
     * the given items, and passes that to inline(CqnInline).
     */
    @Deprecated
    default CqnSelectListItem inline(StructuredTypeRef ref, List<CqnSelectListItem> items)
    {
        // An absent alias becomes null.
        return inline((CqnInline) CQL.to(ref.segments()).as(ref.alias().orElse(null))
                .inline(items));
    }

    @Override
    default CqnSelectListItem expand(CqnExpand expand)
    {
        return expand;
    }

    @Deprecated
    default CqnSelectListItem expand(Expand<?> expand)
    {
        return expand((CqnExpand) expand);
    }

    @Deprecated
    default CqnSelectListItem expand(StructuredTypeRef ref, List<CqnSelectListItem> items,
            List<CqnSortSpecification> orderBy, CqnLimit limit)
    {
        Expand<?> expand = CQL.to(ref.segments()).as(ref.alias().orElse(null)).expand(items).orderBy(orderBy);
        // A null limit leaves the expand without top or skip; otherwise both values are copied
        // from the limit.
        if (limit != null) {
            expand.limit(limit.top(), limit.skip());
        }
        return expand((CqnExpand) expand);
    }
}
