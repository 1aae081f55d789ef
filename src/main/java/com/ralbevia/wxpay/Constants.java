/*
 * Declares an empty class with no fields or methods.
 */
package com.ralbevia.wxpay;

public class Constants {
}
