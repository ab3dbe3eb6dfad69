package yq.unitrust.signature;

/**
 * @Description 签署类型
 */
public enum SignTypes {
	/**
	 * This is the only value; preSign takes a SignTypes.
	 */
	SIGN
}
