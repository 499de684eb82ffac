/*
 * Declares an empty public class with no state or behavior.
 */
package com.cyvato.extreme

class `ApiResult$$ExternalSyntheticBackport0`
