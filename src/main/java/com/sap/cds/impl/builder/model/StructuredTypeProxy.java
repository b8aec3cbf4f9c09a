package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

/**
 * Implements a structured type interface, such as a generated entity interface, by a
 * {@link StructuredTypeImpl}. The methods of {@link StructuredType} run on the implementation, and
 * the types they return are given the same interface; other methods without arguments return the element ref of their name, or the type navigated to
 * if they return a structured type. A {@link CdsName} annotation gives a name other than the
 * method's.
 */
public class StructuredTypeProxy implements InvocationHandler {

	private final StructuredTypeImpl type;
	private final Class<?> typeInterface;

	private StructuredTypeProxy(StructuredTypeImpl type, Class<?> typeInterface) {
		this.type = type;
		this.typeInterface = typeInterface;
	}

	/**
	 * The entity name is taken from the {@link CdsName} annotation of the interface.
	 */
	public static <E extends StructuredType<E>> E create(Class<E> entity) {
		return CQL.entity(entity, null);
	}

	@SuppressWarnings("unchecked")
	public static <T extends StructuredType<?>> T create(StructuredType<?> type, Class<T> typeInterface) {
		StructuredTypeImpl impl = type instanceof StructuredTypeImpl t ? t : StructuredTypeImpl.structuredType(type.asRef());
		return (T) Proxy.newProxyInstance(typeInterface.getClassLoader(), new Class<?>[] { typeInterface },
				new StructuredTypeProxy(impl, typeInterface));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			return switch (name) {
			case "equals" -> proxy == args[0];
			case "hashCode" -> System.identityHashCode(proxy);
			default -> type.toString();
			};
		}
		Function<StructuredTypeImpl, Object> typed = t -> create(t, (Class<StructuredType<?>>) typeInterface);
		if (method.getDeclaringClass().isAssignableFrom(StructuredTypeImpl.class)) {
			// the functions of these receive the proxy type
			switch (name) {
			case "expand":
				ExpandBuilder<?> expand = ExpandBuilder.expand((StructuredType) typed.apply(type.relative()));
				return args == null ? expand.all() : expand.items((Iterable) args[0]);
			case "exists":
				return type.exists((Function<Object, CqnSelect>) args[0], typed);
			case "aggregate":
				return type.aggregate((Function<Object, CqnValue>) args[0], typed);
			default:
				Object result = invoke(method, args);
				if (result instanceof StructuredTypeImpl t) {
					return t == type ? proxy : typed.apply(t);
				}
				return result;
			}
		}
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		if (args != null) {
			throw new UnsupportedOperationException("Unsupported method " + method);
		}
		CdsName cdsName = method.getAnnotation(CdsName.class);
		String element = cdsName != null ? cdsName.value() : name;
		Class<?> returnType = method.getReturnType();
		if (StructuredType.class.isAssignableFrom(returnType)) {
			return create(type.navigate(element), (Class<StructuredType<?>>) returnType);
		}
		if (returnType.isAssignableFrom(ElementRef.class)) {
			return type.get(element);
		}
		throw new UnsupportedOperationException("Unsupported method " + method);
	}

	private Object invoke(Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(type, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
