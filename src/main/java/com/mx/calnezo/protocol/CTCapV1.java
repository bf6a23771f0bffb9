/*
 * Empty protocol class with no fields or behavior.
 */
package com.mx.calnezo.protocol;

public class CTCapV1 {

}
