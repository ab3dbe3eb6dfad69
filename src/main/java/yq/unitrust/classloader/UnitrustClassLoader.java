/*
 * Turns a class name into a new instance of a class whose bytecode ships as an RSA-encrypted .uni
 * resource. unitrustLoadClass takes the bytes either from a static cache keyed by name or from
 * getClassBytes. getClassBytes reads the resource and decrypts it block by block with the public
 * key of the bundled X.509 certificate. The bytes are defined in the thread context class loader
 * through reflective calls to ClassLoader's protected methods, then instantiated with the
 * no-argument constructor. A class that loader has already loaded is reused instead of being
 * defined again.
 */
package yq.unitrust.classloader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import java.security.cert.CertificateFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * @Description 加载并实例化加密后的类(.uni资源)
 */
public class UnitrustClassLoader {
	/**
	 * Decrypted bytecode keyed by class name is shared by every instance. It is filled on the
	 * first request for a name and never cleared.
	 */
	private static Map<String, byte[]> bytes = new HashMap<String,byte[]>();
    /**
     * @Description unitrust加载类, 返回类的无参实例对象
     * @param 类的包.文件名
     * @return Object
     */
	public Object unitrustLoadClass(String className) throws Exception {
		byte[] code;
		if(bytes.get(className)==null) {
			 code = getClassBytes(className);
			 bytes.put(className, code);
		}else {
			 code = bytes.get(className);
		}
		ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
		Class<?> cls = ClassLoader.class;
		try {
			// 已加载过的类直接通过上下文加载器获取
			Method loaderMethod = cls.getDeclaredMethod("findLoadedClass",
					String.class);
			// 设置受保护方法findLoadedClass访问权限
			loaderMethod.setAccessible(true);
			// A non-null result from findLoadedClass means the loader already holds the class.
			// Calling defineClass again for that name would throw LinkageError, so the existing
			// class is instantiated instead.
			if(loaderMethod.invoke(currentLoader,
					className)!=null){
				Method method=cls.getDeclaredMethod("loadClass",
						String.class);	
				// 设置方法loadClass访问权限
				method.setAccessible(true);
				// 加载指定类
				Class clazz = (Class)method.invoke(currentLoader,className);
				// 创建类的无参实例
				Object obj = clazz.newInstance();
				return obj;
			}

			// 类加载逻辑
			Method method = cls.getDeclaredMethod("defineClass", String.class, byte[].class,
					int.class, int.class);
			// 设置受保护方法访问权限
			method.setAccessible(true);
			Object[] args = { className, code, 0, code.length};
			// 由解密后的字节定义类
			Class clazz = (Class)method.invoke(currentLoader, args);
			// 创建类的无参实例
			Object obj = clazz.newInstance();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is reached when lookup, definition or instantiation fails. Callers get null, while
		// failures in getClassBytes propagate as exceptions.
		return null;
	}
	
    /**
     * @Description 读取加密类资源并解密
     * @param 类的包.文件名
     * @return btye[]
     */
	private synchronized byte[] getClassBytes(String className) throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A name such as a.b.C maps to the classpath resource /a/b/C.uni.
		InputStream is = this.getClass().getResourceAsStream("/"+className.replace(".", "/")+".uni");
		byte[] buff = new byte[4096];
		int len = -1;
		while ((len = is.read(buff)) != - 1) {
			baos.write(buff, 0, len);
		}
		byte[] encryptByte = baos.toByteArray();
		return decrypt(getPublicKey(), encryptByte);
	}

	
    /**
     * @Description RSA公钥解密
     * @param PublicKey, 需要解密的字节数组
     * @return 已解密的字节数组
     * @throws Exception 
     */
	private byte[] decrypt(PublicKey recoveryPubKey, byte[] raw) throws Exception {
			// RSA算法
			Cipher cipher = Cipher.getInstance("RSA", new BouncyCastleProvider());
			// 初始化模式
			cipher.init(Cipher.DECRYPT_MODE, recoveryPubKey);
			int blockSize = cipher.getBlockSize();
			ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
			int j = 0;
			// Each blockSize slice is decrypted on its own. With blockSize 256, a 512-byte input
			// takes two passes, j = 0 and j = 1.
			while (raw.length - j * blockSize > 0) {
				byte[] temp = cipher.doFinal(raw, j * blockSize, blockSize);
					// 去掉每块解密结果的首字节
					byte[] temp_ = new byte[temp.length - 1];
					for (int i = 0; i < temp_.length; i++) {
						temp_[i] = temp[i + 1];
					}
					bout.write(temp_);
				j++;
			}
			System.gc();
			return bout.toByteArray();
	}

	
	/**
     * @Description unitrust公钥对象创建
     * @return PublicKey
     */
	private PublicKey getPublicKey(){
			InputStream fis;
			try {
				// If reading the certificate fails, the error is printed and null is returned, and
				// decrypt then passes that null to cipher.init.
				fis = this.getClass().getResourceAsStream("/yq/certificate/unitrust.cer");
				java.security.cert.Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(fis);
				PublicKey publicKey = cert.getPublicKey();
				return publicKey;
			} catch (Exception e) {
				e.printStackTrace();
			}	
		return null;
		
	}
}
