/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.zenrovik.coupon;

public class Placeholder {

}
