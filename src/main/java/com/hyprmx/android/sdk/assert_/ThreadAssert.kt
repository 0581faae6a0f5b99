/*
 * An empty class with no members or behaviour here.
 */
package com.hyprmx.android.sdk.assert_

class ThreadAssert
