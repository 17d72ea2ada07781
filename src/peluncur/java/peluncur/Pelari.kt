package peluncur

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric as a device starts the app: the manifest's providers are installed (so WorkManager
 * starts through androidx.startup), and the WorkManager and AppInitializer instances of an earlier
 * test in the same sandbox, which point at the earlier Application, are dropped first.
 */
class Pelari(kelas: Class<*>) : RobolectricTestRunner(kelas) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bodyMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        for ((kelas, medan) in listOf(
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
            "androidx.startup.AppInitializer" to "sInstance")) {
            sandbox.robolectricClassLoader.loadClass(kelas).getDeclaredField(medan)
                .apply { isAccessible = true }.set(null, null)
        }
        super.beforeTest(sandbox, method, bodyMethod)
    }
}
