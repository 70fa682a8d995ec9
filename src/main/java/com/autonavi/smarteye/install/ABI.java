/*
 * Maps native-library directory names inside an apk to CPU ABI constants, looked up either from an
 * entry path or from the device's primary ABI.
 */
package com.autonavi.smarteye.install;

import android.os.Build;

/**
 * Android ABI，按apk里lib/下的目录名
 */
public enum ABI {
    ARM("armeabi"),
    ARM_V7A("armeabi-v7a"),
    ARM64_V8A("arm64-v8a"),
    X86("x86"),
    X86_64("x86_64"),
    MIPS("mips"),
    MIPS64("mips64"),
    RISCV64("riscv64");

    private static final String SO_DIR_PREFIX = "lib/";

    private final String dirName;

    ABI(String dirName) {
        this.dirName = dirName;
    }

    /**
     * @param soDir "lib/<目录名>"
     * @return 该目录的ABI，未知目录为null
     */
    public static ABI fastValueOfSoDir(String soDir) {
        for (ABI abi : values()) {
            // Exact match on the full prefixed path: "lib/arm64-v8a" gives ARM64_V8A, while
            // "lib/arm64-v8a/" or a nested path gives null.
            if (soDir.equals(SO_DIR_PREFIX + abi.dirName)) {
                return abi;
            }
        }
        return null;
    }

    /**
     * 设备的主ABI
     */
    public static ABI getSystemArch() {
        // Returns null when the device reports an ABI not listed above.
        return fastValueOfSoDir(SO_DIR_PREFIX + Build.CPU_ABI);
    }
}
