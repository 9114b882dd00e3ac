package com.telvidor.updater

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DomesticApkUpdaterPackage : ReactPackage {
    /**
     * Registers only the updater module, named TelretorApkUpdater in JavaScript, and no views.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(DomesticApkUpdaterModule(context))
    override fun createViewManagers(context: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
