/*
 * Has no members and a private constructor, so other classes cannot instantiate it.
 */
package com.selvonia.common.component;

public class CommonImageLoaderProvider{

	private CommonImageLoaderProvider(){}
}
