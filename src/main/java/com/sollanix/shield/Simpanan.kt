/*
 * Reads and writes settings and records in the private SharedPreferences file simpanan. Each
 * getter falls back to null, 0 or false when nothing is stored, and each setter writes with apply,
 * which saves asynchronously. hashApp caches one APK hash per package, tied to that package's
 * lastUpdateTime.
 */
package com.sollanix.shield

import android.content.Context

/** Pengaturan dan catatan app di SharedPreferences. */
class Simpanan(ctx: Context) {
    private val sp = ctx.getSharedPreferences("simpanan", Context.MODE_PRIVATE)

    var feedLastModified: String?
        get() = sp.getString("feedLastModified", null)
        set(v) = sp.edit().putString("feedLastModified", v).apply()
    var feedDicek: Long
        get() = sp.getLong("feedDicek", 0L)
        set(v) = sp.edit().putLong("feedDicek", v).apply()
    var iklanLastModified: String?
        get() = sp.getString("iklanLastModified", null)
        set(v) = sp.edit().putString("iklanLastModified", v).apply()
    var iklanDicek: Long
        get() = sp.getLong("iklanDicek", 0L)
        set(v) = sp.edit().putLong("iklanDicek", v).apply()
    var iklanAktif: Boolean
        get() = sp.getBoolean("iklanAktif", false)
        set(v) = sp.edit().putBoolean("iklanAktif", v).apply()
    /** Domain yang tidak pernah diblokir, beserta subdomainnya. */
    val iklanDiizinkan: Set<String>
        get() = sp.getStringSet("iklanDiizinkan", null) ?: emptySet()
    var versiDicek: Long
        get() = sp.getLong("versiDicek", 0L)
        set(v) = sp.edit().putLong("versiDicek", v).apply()
    var versiDikabari: Int
        get() = sp.getInt("versiDikabari", 0)
        set(v) = sp.edit().putInt("versiDikabari", v).apply()
    /** Kunci "paket:sha256" temuan yang sudah dikabarkan. */
    var sudahDikabari: Set<String>
        get() = sp.getStringSet("sudahDikabari", null) ?: emptySet()
        set(v) = sp.edit().putStringSet("sudahDikabari", HashSet(v)).apply()

    /** Hash APK paket yang tersimpan selama lastUpdateTime-nya sama; selain itu dihitung ulang. */
    fun hashApp(paket: String, lastUpdateTime: Long, hitung: () -> String?): String? {
        // A hit needs the stored time to equal lastUpdateTime and a stored hash to exist. The
        // default -1 marks a package that was never cached, and an update that changes the time
        // forces a new hash.
        if (sp.getLong("waktu:$paket", -1L) == lastUpdateTime) sp.getString("hash:$paket", null)?.let { return it }
        // When hitung gives null nothing is stored, so the next call tries again.
        val hash = hitung() ?: return null
        sp.edit().putLong("waktu:$paket", lastUpdateTime).putString("hash:$paket", hash).apply()
        return hash
    }
}
