package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.reader.model.CdsConstants;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects what a definition is made of while the model is read; build() gives the definition.
 */
public abstract class CdsDefinitionBuilder<T extends CdsDefinition> {
	private static final Logger logger = LoggerFactory.getLogger(CdsDefinitionBuilder.class);
	private static final String IGNORE = CdsAnnotatableImpl.removeAt(CdsConstants.ANNOTATION_RUNTIME_IGNORE);

	protected final List<CdsAnnotation<?>> annotations;
	protected final String qualifiedName;
	private final String name;

	protected CdsDefinitionBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name) {
		this.annotations = new ArrayList<>(annotations);
		this.qualifiedName = qualifiedName;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public abstract T build();

	/**
	 * For definitions that need the finished model; the others ignore it.
	 */
	public T build(CdsModel model) {
		return build();
	}

	public void annotation(CdsAnnotation<?> annotation) {
		annotations.add(annotation);
	}

	/**
	 * True if the definition is annotated to be ignored at run time; path names it in the log.
	 */
	public boolean toBeIgnored(String path) {
		return toBeIgnored(annotations, path);
	}

	static boolean toBeIgnored(List<CdsAnnotation<?>> annotations, String path) {
		boolean ignored = annotations.stream()
				.anyMatch(a -> IGNORE.equals(a.getName()) && Boolean.TRUE.equals(a.getValue()));
		if (ignored) {
			logger.debug("{} is ignored", path);
		}
		return ignored;
	}
}
