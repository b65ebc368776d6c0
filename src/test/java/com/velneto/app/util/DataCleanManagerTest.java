package com.velneto.app.util;

import com.velneto.app.AppTestCase;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;

public class DataCleanManagerTest extends AppTestCase {

    private static void write(File dir, String name, int bytes) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void sizeTextSumsBothCachesInTheLargestFittingUnit() throws Exception {
        assertEquals("0K", DataCleanManager.getTotalCacheSize(app));
        write(app.getCacheDir(), "a", 1000);
        assertEquals("1000B", DataCleanManager.getTotalCacheSize(app));
        write(app.getExternalCacheDir(), "img/b", 365);
        assertEquals("1.33KB", DataCleanManager.getTotalCacheSize(app));
        write(app.getCacheDir(), "web/c/d", 3 * 1024 * 1024 - 1365);
        assertEquals("3MB", DataCleanManager.getTotalCacheSize(app));
    }
}
