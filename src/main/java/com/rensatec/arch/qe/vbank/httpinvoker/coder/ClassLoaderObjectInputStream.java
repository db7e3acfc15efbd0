package com.rensatec.arch.qe.vbank.httpinvoker.coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;

import org.springframework.core.ConfigurableObjectInputStream;

/**
 * Reads serialized objects resolving their classes through the given loader (the backend's
 * contract jars); with a null loader, through the default one. Only the invocation and its
 * result, the JDK's java.* classes (but java.security and java.rmi, whose objects deserialize
 * again) and the classes of the contract jars are read; any other class is rejected.
 */
public class ClassLoaderObjectInputStream extends ConfigurableObjectInputStream {

	public ClassLoaderObjectInputStream(ClassLoader classLoader, InputStream in) throws IOException {
		super(in, classLoader);
		setObjectInputFilter(info -> status(info.serialClass(), classLoader));
	}

	private static ObjectInputFilter.Status status(Class<?> type, ClassLoader classLoader) {
		while (type != null && type.isArray()) {
			type = type.getComponentType();
		}
		if (type == null) {
			return ObjectInputFilter.Status.UNDECIDED;
		}
		final String name = type.getName();
		final boolean allowed = type.isPrimitive() || (classLoader != null && type.getClassLoader() == classLoader)
				|| (name.startsWith("java.") && !name.startsWith("java.security.") && !name.startsWith("java.rmi."))
				|| name.startsWith("org.springframework.remoting.support.RemoteInvocation");
		return allowed ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
	}

}
