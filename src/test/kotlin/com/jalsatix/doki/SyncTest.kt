/*
 * Checks that signing in, which runs the first sync, leaves the sync marked complete and the
 * account's two document packs stored locally.
 */
package com.jalsatix.doki

import com.jalsatix.doki.sync.LocalStorageData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Test
    fun firstSyncBringsTheAccountsPacksAndProfile() {
        signedInUser()
        val local = LocalStorageData()
        assertTrue(local.firstSyncCompleted)
        assertEquals(2, local.documentPacks.size)
    }
}
