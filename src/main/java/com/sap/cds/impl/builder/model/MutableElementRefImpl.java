/*
 * Wraps a list of reference segments and an optional alias as a value reference. It exposes the
 * segments read-only and uses the alias as the display name when one is set. It writes both into
 * the CQN JSON form as "ref" and "as".
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.RefBuilder.RefSegment;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.Value;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Implementation of {@link ElementRef}.
 * 
 * @param <T>
 *          the type of the element reference
 */
@Deprecated
public class MutableElementRefImpl<T> extends AbstractValue<T> implements ElementRef<T>
{
    private final List<RefBuilder.RefSegment> segments;
    private String alias = null;

    MutableElementRefImpl(List<RefBuilder.RefSegment> segments)
    {
        super(null);
        this.segments = segments;
    }

    @Override
    public List<CqnReference.Segment> segments()
    {
        // The view wraps the same list given to the constructor, so later changes to that list
        // still show here; only writes through this view are blocked.
        return Collections.unmodifiableList(segments);
    }

    @Override
    public String displayName()
    {
        return alias().orElse(lastSegment());
    }

    @Override
    public Value<?> type(String cdsType)
    {
        return super.type(cdsType);
    }

    @Override
    public ElementRef<T> as(String alias)
    {
        // Changes this instance in place rather than returning a copy; passing null clears the
        // alias, so json() then leaves out "as".
        this.alias = alias;
        return this;
    }

    @Override
    public Optional<String> alias()
    {
        return Optional.ofNullable(alias);
    }

    @Override
    protected Jsonizer json()
    {
        Jsonizer cqn = Jsonizer.object("ref", segments);
        alias().ifPresent(a -> cqn.put("as", a));
        return cqn;
    }

    @Override
    public RefSegment rootSegment()
    {
        // Throws IndexOutOfBoundsException when the segment list is empty.
        return segments.get(0);
    }

    @Override
    public RefSegment targetSegment()
    {
        return segments.get(size() - 1);
    }
}
