package yq.unitrust.signature;

import java.io.InputStream;

/**
 * @Description 证书验证及信息读取
 */
public interface ValidateLicence {

    /**
     * @Description 证书验证
     * @param licence 证书内容
     * @return 证书验证状态  true:成功  false:失败
     * @throws Exception 
     */
	boolean Validate(InputStream licence) throws Exception;

	/**
	 * 证书序列号
	 */
	String getSequenceNumber();
	
	/**
	 * 买方名称
	 */
	String getBuyerName();
	
	
	/**
	 * 使用范围
	 */
	String getUseType();

	/**
	 * 服务开始时间
	 */
	String getBeginTime();
	
	
	/**
	 * 服务结束时间
	 */
	String getEndTime();

	/**
	 * 获取时间戳服务器URL
	 */
	String getTimeStampUrl();

	/**
	 * 获取时间戳服务器用户名
	 */
	String getTimeStampUsername();

	/**
	 * 获取时间戳服务器密码
	 */
	String getTimeStampPassword();
}
