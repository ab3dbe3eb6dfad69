/*
 * Checked exception with only the implicit no-argument constructor, so it carries no message or
 * cause.
 */
package yq.unitrust.exception;

/**
 * @Description 签章器生成失败
 */
public class GenerateStamperExctption extends Exception {

	private static final long serialVersionUID = 1L;
}
