/*
 * Declares an empty package-private class with no members.
 */
package com.miremex.ui;

class EmptyUiHolder {
}
