package com.welmetec.launcher.launch;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/** Memoria del equipo y cálculo de la asignación de RAM para el juego. */
public final class MemoryUtil {

    private MemoryUtil() {}

    /** RAM total del equipo en MB (con un fallback prudente si no se puede leer). */
    public static long totalMemoryMb() {
        try {
            var bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // Bytes to MB.
            return bean.getTotalMemorySize() / (1024 * 1024);
        } catch (Throwable t) {
            // Any failure, such as a JVM without this bean type, falls back to 8192 MB.
            return 8192;
        }
    }

    /** Recomendación de RAM: hasta 75% del total, redondeado a múltiplos de 256 MB. */
    public static int recommendedMemoryMb() {
        double threeQuarters = totalMemoryMb() * 0.75;
        // Example: 16384 MB total gives 12288. 6000 MB gives 4500, rounded down to 4352.
        return ((int) threeQuarters) / 256 * 256;
    }

    /**
     * RAM efectiva para lanzar: la del ajuste si se fijó a mano, o —en "auto"— la recomendada
     * por el manifiesto capada por la recomendación del equipo, con un mínimo del manifiesto.
     */
    public static int memoryFor(int settingMb, int minMb, int recommendedMb) {
        // 0 or less means auto. A manual value is raised to the manifest minimum.
        if (settingMb > 0) return Math.max(settingMb, minMb);
        // Example: recommended 6144, machine 4352, minimum 4096 gives 4352.
        return Math.max(minMb, Math.min(recommendedMb, recommendedMemoryMb()));
    }
}
