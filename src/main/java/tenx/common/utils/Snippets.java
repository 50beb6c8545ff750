/*
 * Static checks that reject bad arguments before a constructor or method changes any state.
 */
package tenx.common.utils;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Argument checks shared by the ring. Every Throw* check throws IllegalArgumentException.
 */
public class Snippets {

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private Snippets() {}

	public static boolean IsNull(Object o) {
		return o == null;
	}

	public static boolean IsStringNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static void ThrowIfNull(Object o, String message) {
		if (IsNull(o)) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void ThrowIfNullOrEmptyString(String s, String message) {
		if (IsStringNullOrEmpty(s)) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * The minimum comes first. ThrowIfLessThan(1, 0) throws "0 is less than 1 !", while equal
	 * values pass.
	 */
	public static void ThrowIfLessThan(int min, int value) {
		if (value < min) {
			throw new IllegalArgumentException(value + " is less than " + min + " !");
		}
	}

	/**
	 * Both a null reference and Jackson's missing node, which path() returns for an absent field,
	 * count as missing. A JSON null node does not count as missing.
	 */
	public static void ThrowIfMissingNode(JsonNode node, String name) {
		if (IsNull(node) || node.isMissingNode()) {
			throw new IllegalArgumentException(name + " is missing !");
		}
	}

	/**
	 * Integer and floating point nodes both pass. A numeric string such as "5" is a text node and
	 * fails.
	 */
	public static void ThrowIfNotNumericValueNode(JsonNode node, String message) {
		if (IsNull(node) || !node.isNumber()) {
			throw new IllegalArgumentException(message);
		}
	}
}
