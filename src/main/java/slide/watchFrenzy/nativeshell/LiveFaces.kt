package slide.watchFrenzy.nativeshell

import android.os.Build
import java.io.File

// Live faces are gated per device: blocked on known SoCs, matched by build props
// or by a vendor Vulkan driver for that chip.
object LiveFaces {
    /**
     * Computed once per process, with the file checks running on first access.
     */
    val allowed: Boolean by lazy {
        val props = listOf(
            Build.HARDWARE, Build.BOARD,
            if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else "",
        ).map { it.lowercase() }
        // Allowed only when no listed chip matches a build prop or a vendor Vulkan library in
        // lib64 or lib.
        listOf("mt6765", "mt6761", "sp9863a").none { bad ->
            props.any { it.contains(bad) } ||
                listOf("lib64", "lib").any { File("/vendor/$it/hw/vulkan.$bad.so").exists() }
        }
    }
}
