package yq.unitrust.signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import yq.unitrust.exception.StampException;
import yq.unitrust.signature.impl.SignPosition;

/**
 * @Description 签章相关接口
 */
public interface UnitrustSign {

	/**
	 * 1 CA证书签名
	 * @param inputstream
	 * @param outputstream
	 * @param pos
	 * @throws StampException
	 */
	public int CAcertSign(InputStream inputstream,OutputStream outputstream,SignPosition pos) throws StampException;

	/**
	 * 2 个人章签名
	 * @param inputstream
	 * @param outputstream
	 * @param stampStream
	 * @param pos
	 * @throws StampException
	 */
	public int stampSign(InputStream inputstream,OutputStream outputstream,InputStream stampStream,SignPosition  pos) throws StampException;
	
	/**
	 * 3 个人章签名 含透明度
	 * @param inputstream
	 * @param outputstream
	 * @param stampStream
	 * @param pos
	 * @throws StampException
	 */
	public int stampSignSetAlpha(InputStream inputstream, OutputStream outputstream,InputStream stampStream,  SignPosition pos) throws StampException;
	
	/**
	 * 4 骑缝章签名
	 * @param inputstream
	 * @param outputstream
	 * @param seStream 骑缝章图片
	 */
	public int qifengzhang(InputStream inputstream, OutputStream outputstream,InputStream seStream);
	
	
	/**
	 * 设置证书密码
	 * @param pin
	 */
	public void setPin(String pin);
	
	/**
	 * 设置证书路径
	 * @param sd
	 */
	public void setSd(String sd);

	/**
	 * 5 初始化证书
	 * @param baseUrl
	 * @param email
	 * @throws IOException
	 */
	public void getCAcert(String baseUrl,String email) throws IOException;
	
	/**
	 * This method declares no checked exception, so implementations cannot throw IOException from
	 * it, unlike getCAcert.
	 */
	public void initCAcertKey(String CAcertPassword)  ;

	/**
	 * 6 关键字签名，自动盖章
	 * @param inputstream
	 * @param outputstream
	 * @param signInfo
	 * @throws StampException 
	 */
	public int stampSignByKeyword(InputStream inputstream, OutputStream outputstream, SignInfo signInfo)  throws StampException ;
	/**
	 * 6 关键字签名，自动盖章
	 * @param inputstream
	 * @param outputstream
	 * @param stampStream
	 * @param keyword  关键字
	 * @throws StampException 
	 */
	public int stampSignByKeyword(InputStream inputstream,OutputStream outputstream, InputStream stampStream, String keyword ) throws StampException ; 
	
	/**
	 * 6 关键字签名，自动盖章
	 * @param inputstream
	 * @param name
	 * @param outputstream
	 * @param stampStream
	 * @param keyword  关键字
	 * @throws StampException 
	 */
	public int  stampSignByKeyword(InputStream inputstream,String name, OutputStream outputstream, InputStream stampStream, String keyword ) throws StampException ;
	
	/**
	 * 6 关键字签名，自动盖章，含透明度
	 * @param inputstream
	 * @param outputstream
	 * @param signInfo
	 * @throws StampException 
	 */
	public int stampSignByKeywordSetAlpha(InputStream inputstream, OutputStream outputstream, SignInfo signInfo)  throws StampException ;
	/**
	 * 6 关键字签名，自动盖章，含透明度
	 * @param inputstream
	 * @param outputstream
	 * @param stampStream
	 * @param keyword  关键字
	 * @throws StampException 
	 */
	public int stampSignByKeywordSetAlpha(InputStream inputstream,OutputStream outputstream, InputStream stampStream, String keyword ) throws StampException ; 
	
	/**
	 * 6 关键字签名，自动盖章，含透明度
	 * @param inputstream
	 * @param name
	 * @param outputstream
	 * @param stampStream
	 * @param keyword  关键字
	 * @throws StampException 
	 */
	public int  stampSignByKeywordSetAlpha(InputStream inputstream,String name, OutputStream outputstream, InputStream stampStream, String keyword ) throws StampException ;
	/**
	 * 7 盖章时间戳
	 * @param src 源文件路径
	 * @param dest 盖章结果路径
	 * @param watermark_path 时间戳图片路径
	 * @param offset_x
	 * @param offset_y
	 * @param height
	 * @param width
	 */
	public int watermarkAllPage(String src, String dest,
			String watermark_path, final int offset_x, final int offset_y,final float height,final float width) throws StampException, Exception;

	/**
	 * 8 盖章时间戳
	 * @param src 源文件路径
	 * @param dest 盖章结果路径
	 * @param watermark_path 时间戳图片路径
	 * @param offset_x
	 * @param offset_y
	 */
	public int watermarkAllPage(String src, String dest,
			String watermark_path, final int offset_x, final int offset_y) throws StampException, Exception;
	
	/**
	 * 8 盖章时间戳
	 * @param ois 源文件
	 * @param oos 盖章结果
	 * @param watermark 时间戳图片
	 * @param offset_x
	 * @param offset_y
	 */
	public int watermarkAllPage(InputStream ois, OutputStream oos,
			InputStream watermark, final int offset_x, final int offset_y) throws StampException;
	
	/**
	 * 8 盖章时间戳
	 * @param ois 源文件
	 * @param oos 盖章结果
	 * @param watermark 时间戳图片
	 * @param offset_x
	 * @param offset_y
	 * @param height
	 * @param width
	 */
	public int watermarkAllPage(InputStream ois, OutputStream oos,
			InputStream watermark, final int offset_x, final int offset_y, final float height, final float width) throws StampException;

	/**
	 * 10 根据关键词盖章
	 * @param ois 源文件
	 * @param outputPath
	 * @param watermark 时间戳图片
	 * @param fg
	 * @param width
	 * @param height
	 * @param keyword
	 */
	public int stampSignByAllKeyword(InputStream ois, String outputPath,
					InputStream watermark, Boolean fg, Integer width, Integer height, String keyword) throws StampException ;
	
	/**
	 * 10 根据关键词盖章
	 * @param ois 源文件
	 * @param password 源pdf文件密码
	 * @param outputPath
	 * @param watermark 时间戳图片
	 * @param fg
	 * @param width
	 * @param height
	 * @param keyword
	 */
	public int stampSignByAllKeyword(InputStream ois,byte[] password, String outputPath,
			InputStream watermark, Boolean fg, Integer width, Integer height, String keyword) throws StampException ;
	
	/**
	 * 获得已加密的pfx证书长度
	 */
	public byte[] getPfxLength();

}
