package com.zenvenor

import standin.StandInServer

/** Starts the stand-in server once per JVM on a free port and points the app's addresses at it (before BaseUrl/OSSHelper are first used). */
object TestServer {
    val server: StandInServer by lazy {
        StandInServer(0).also { s ->
            s.addresses().forEach { (k, v) -> System.setProperty(k, v) }
            // the first Application of the run set OSS up before the addresses existed
            com.zenvenor.oss.OSSHelper.manager.initOSS(org.robolectric.RuntimeEnvironment.getApplication())
        }
    }

    fun start() = server

    /** Reloads the seed data: call between tests. */
    fun reset() = server.reset()
}
