/*
 * The four Java access levels, from public to private.
 */
package com.miremex.objectmodel.elements;

public enum AccessTypeEnum {
	publicAccess, protectedAccess, defaultAccess, privateAccess
}
