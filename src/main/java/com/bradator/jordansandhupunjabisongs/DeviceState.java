package com.bradator.jordansandhupunjabisongs;

import java.io.File;

public final class DeviceState {
    private DeviceState() {
    }

    /**
     * Downloaded tracks live in the cache folder of {@link AudioCacheMap} (app storage), so the
     * storage counts as readable when that folder exists and can be read.
     */
    public static boolean isStorageReadable() {
        String directory = AudioCacheMap.getDirectory();
        if (directory == null || directory.length() == 0) {
            return false;
        }
        File dir = new File(directory);
        return dir.isDirectory() && dir.canRead();
    }
}
