package yq.unitrust.classloader;

import java.util.function.Supplier;

/** The class that UnitrustClassLoaderTest encrypts and loads; nothing else may load it. */
public class EncryptedHello implements Supplier<String> {

	public String get() {
		// The test checks for this exact string after loading through UnitrustClassLoader.
		return "hello";
	}
}
