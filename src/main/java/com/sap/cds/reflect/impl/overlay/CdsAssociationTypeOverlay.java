/*
 * Association-type overlay that answers cardinality, composition flag, refs, on-condition and
 * enclosed flag straight from the wrapped base type. Only the target entity and the target aspect
 * are passed through the model's getOverlay before they are returned.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Optional;
import java.util.stream.Stream;

class CdsAssociationTypeOverlay extends CdsTypeOverlay implements CdsAssociationType {

	private final CdsModelOverlay model;
	private final CdsAssociationType base;

	CdsAssociationTypeOverlay(CdsModelOverlay model, CdsAssociationType base) {
		super(base);
		this.model = model;
		this.base = base;
	}

	@Override
	public CdsEntity getTarget() {
		CdsEntity target = base.getTarget();
		// A null target is returned as null and never handed to getOverlay.
		if(target != null) {
			return model.getOverlay(target);
		}
		return null;
	}

	@Override
	public Optional<CdsStructuredType> getTargetAspect() {
		Optional<CdsStructuredType> targetAspect = base.getTargetAspect();
		Optional<CdsStructuredType> opt = targetAspect.map(model::getOverlay);
		// If getOverlay returns null for a present aspect, map yields empty and the base's
		// Optional is returned instead.
		if (opt.isPresent()) {
			return opt;
		}
		return targetAspect;
	}

	@Override
	public Cardinality getCardinality() {
		return base.getCardinality();
	}

	@Override
	public boolean isComposition() {
		return base.isComposition();
	}

	@Override
	public Stream<CqnElementRef> refs() {
		return base.refs();
	}

	@Override
	public Optional<CqnPredicate> onCondition() {
		return base.onCondition();
	}

	@Override
	public boolean isEnclosed() {
		return base.isEnclosed();
	}

}
