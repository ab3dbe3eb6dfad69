/*
 * Holds the timestamp-service settings as static fields filled by init from config.properties,
 * read as UTF-8. A file in the working directory (user.dir) takes precedence over the copy on the
 * classpath. The fields stay null until init runs.
 */
package yq.unitrust.signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import yq.unitrust.exception.StampException;
import yq.unitrust.factory.SignFactory;

public class SystemParam {
	public static String url ;
	public static String pin ;
	public static String sd  ;
	public static String basePath ;
	
	/**
	 *  *** MUST 进行 init() 初始化 ！ ***
	 */
	public static void init() {
		Properties prop = new Properties();
        try {
        	//获取项目根目录绝对路径  user.dir
        	String userDir = System.getProperty("user.dir");
        	File f = new File(userDir + "/config.properties");
        	if(f.exists()) {
            	try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
            		prop.load(in);
            	}
        	}else {
        		//如果外面没有config文件，就用jar里面的config文件
        		prop.load(new InputStreamReader(SignFactory.class.getClassLoader().getResourceAsStream("config.properties"), "UTF-8"));
        	}
        	
        	url = prop.getProperty("tsa.URL", "");
        	pin = prop.getProperty("tsa.PIN", "");
        	sd = prop.getProperty("tsa.SD", "");
        	basePath = prop.getProperty("tsa.tmp_path", "");
        	// All four keys must be present and non-empty; a missing key defaults to "" and fails
        	// this check.
        	if("".equals(url) || "".equals(pin) || "".equals(sd) || "".equals(basePath)) {
        		throw new StampException("1", "资源文件读取参数错误");
        	}
        	
		} catch (Exception e) {
			// Any failure, including the check above, sets all four fields back to null, so a bad
			// configuration leaves none half-filled.
			url = null;
			pin = null;
			sd = null;
			basePath = null;
			e.printStackTrace();
		}
	}
}
