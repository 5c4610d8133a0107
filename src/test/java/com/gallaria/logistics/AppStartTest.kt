package com.gallaria.logistics

import com.gallaria.logistics.config.Constant
import com.umeng.message.PushAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test
    fun startMakesStorageFolderAndAliasesOnlyAStoredManager() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(File(Constant.SD_CARD).isDirectory)
        assertTrue(PushAgent.getInstance(app).aliases.isEmpty())

        managerSession()
        app.onCreate() // the next start finds the stored manager login
        assertEquals(setOf("leader:m1"), PushAgent.getInstance(app).aliases)
    }
}
