/*
 * Holds reference segments and an optional alias for a structured type reference, and renders them
 * as CQN JSON with a "ref" entry and an "as" entry only when an alias is set; toString returns the
 * same JSON.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.base.Strings;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.RefBuilder.RefSegment;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.StructuredTypeRef;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

@Deprecated
public class MutableStructuredTypeRefImpl implements StructuredTypeRef
{
    private final List<RefBuilder.RefSegment> segments;
    private String alias;

    MutableStructuredTypeRefImpl(List<RefBuilder.RefSegment> segments)
    {
        this.segments = segments;
    }

    @Override
    public StructuredTypeRef as(String alias)
    {
        // An empty string is stored as null, so as("") removes the alias and toJson() writes no
        // "as" key.
        this.alias = Strings.emptyToNull(alias);
        return this;
    }

    @Override
    public List<CqnReference.Segment> segments()
    {
        return Collections.unmodifiableList(segments);
    }

    @Override
    public Optional<String> alias()
    {
        return Optional.ofNullable(alias);
    }

    @Override
    public String toJson()
    {
        Jsonizer cqn = Jsonizer.object("ref", segments);
        alias().ifPresent(a -> cqn.put("as", a));
        return cqn.toJson();
    }

    @Override
    public String toString()
    {
        return toJson();
    }

    @Override
    public RefSegment rootSegment()
    {
        return segments.get(0);
    }

    @Override
    public RefSegment targetSegment()
    {
        // The last segment is the target; an empty list makes the index -1 and throws
        // IndexOutOfBoundsException.
        return segments.get(segments.size() - 1);
    }
}
