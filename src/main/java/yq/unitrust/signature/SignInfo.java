/*
 * Holds the inputs of a keyword stamp: the stamp image, the text to find and the box size.
 * UnitrustSignImplTest shows a 120 x 80 box centred on the first hit.
 */
package yq.unitrust.signature;

import java.io.InputStream;

/**
 * @Description 关键字签名信息
 */
public class SignInfo {

	/**
	 * The stream is only held here; nothing in this class reads or closes it.
	 */
	private InputStream stamp; // 图章

	private String keyword; // 关键字

	private int width; // 图章宽度, 0 为 200 x 200

	private int height; // 图章高度

	public InputStream getStamp() {
		return stamp;
	}

	public void setStamp(InputStream stamp) {
		this.stamp = stamp;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
