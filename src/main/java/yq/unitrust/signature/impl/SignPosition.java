/*
 * Describes where a signature field goes: a rectangle in page points, a page and the field name,
 * plus an optional reason and location. The four corners are fixed at construction; getRectangle()
 * builds a new iText Rectangle on each call, so changing that result leaves this object as it was.
 */
package yq.unitrust.signature.impl;

import com.itextpdf.text.Rectangle;

/**
 * @Description 签名位置: 页码、签名域名称及签名框左下、右上角坐标
 */
public class SignPosition {

	private int llx;

	private int lly;

	private int urx;

	private int ury;

	/**
	 * Left at 0 unless set; stampSign rejects page 0 with code "4".
	 */
	private int page; // 页码, 从 1 开始

	private String signAreaName; // 签名域名称

	private String reason;

	private String location;

	/**
	 * Corners are stored as given, without checks. YiQianClient passes (x, y, x + 200, y + 200),
	 * and (0, 0, 0, 0) gives the zero-size box of an invisible signature.
	 */
	public SignPosition(int llx, int lly, int urx, int ury) {
		this.llx = llx;
		this.lly = lly;
		this.urx = urx;
		this.ury = ury;
	}

	public Rectangle getRectangle() {
		return new Rectangle(llx, lly, urx, ury);
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getSignAreaName() {
		return signAreaName;
	}

	public void setSignAreaName(String signAreaName) {
		this.signAreaName = signAreaName;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
