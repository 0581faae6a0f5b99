/*
 * Checks that UbId.create joins an ad space id with an "ad space:session" string, matching the ad
 * space without regard to case and keeping the first argument's spelling. It returns null for
 * null, empty, session-less, three-part or other-ad-space input.
 */
package com.smaato.sdk.ub

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UbIdTest {
    @Test
    fun createParsesAdSpaceAndSessionIds() {
        val id = UbId.create("Ab12", "ab12:s9")!!
        assertEquals("Ab12" to "s9", id.adSpaceId() to id.sessionId())
        assertEquals("Ab12:s9", id.toString())
        for (other in listOf(null, "", "ab12", "ab12:", "ab12:s9:x", "zz:s9")) assertNull(other, UbId.create("Ab12", other))
    }
}
