package yq.unitrust.factory;

import yq.unitrust.signature.SystemParam;
import yq.unitrust.signature.YiQianClient;

/**
 * @Description 签章对象工厂
 */
public class SignFactory {

	/**
	 * @Description 新建 yq.unitrust.signature 包中该类名的实例, 如 build("WordPosition")
	 */
	public static Object build(String name) throws Exception {
		// The class needs a no-argument constructor. A name outside this package throws
		// ClassNotFoundException.
		return Class.forName("yq.unitrust.signature." + name).getDeclaredConstructor().newInstance();
	}

	/**
	 * @Description 读取 config.properties 并新建客户端
	 */
	public static YiQianClient getYiQianClient() {
		// execute reads pin, sd and url from SystemParam, so they are loaded here first.
		SystemParam.init();
		return new YiQianClient();
	}
}
