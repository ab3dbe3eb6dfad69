/*
 * Unchecked, so signing methods can throw it without declaring it; callers tell failures apart by
 * getCode(), not by the message.
 */
package yq.unitrust.exception;

/**
 * @Description 签章异常, 带错误码
 */
public class StampException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String code;

	public StampException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
