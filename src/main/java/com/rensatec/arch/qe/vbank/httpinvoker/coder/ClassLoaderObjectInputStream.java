package com.rensatec.arch.qe.vbank.httpinvoker.coder;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.ConfigurableObjectInputStream;

/**
 * Reads serialized objects resolving their classes through the given loader (the backend's
 * contract jars); with a null loader, through the default one.
 */
public class ClassLoaderObjectInputStream extends ConfigurableObjectInputStream {

	public ClassLoaderObjectInputStream(ClassLoader classLoader, InputStream in) throws IOException {
		super(in, classLoader);
	}

}
