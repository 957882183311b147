/*
 * Checks which archive PluginLoader.checkPluginVersion leaves at BmPlugin.apk in the files
 * directory. Tests seed files from the plugin.dir archive directory, run the check with a callback
 * that appends to answers, and compare file contents byte for byte.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import hw.jokebm.PluginLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginVersionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives each value that checkPluginVersion passes to its callback, in call order.
     */
    private final List<Boolean> answers = new ArrayList<>();
    private File stored;

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
        stored = new File(app.getFilesDir(), "BmPlugin.apk");
    }

    private void place(String archive, File target) throws Exception {
        Files.copy(new File(SdkTestSupport.archive(archive)).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Robolectric caches a parsed archive by path, so a file rewritten in place is compared by its bytes. */
    private void assertSameBytes(String archive, File file) throws Exception {
        // Files.mismatch gives -1 only when both files have the same length and bytes. Otherwise
        // it gives the position of the first difference.
        assertEquals(-1, Files.mismatch(new File(SdkTestSupport.archive(archive)).toPath(), file.toPath()));
    }

    @Test
    public void newerAssetReplacesStoredPlugin() throws Exception {
        place("bare-old.apk", stored);

        PluginLoader.checkPluginVersion(app, answers::add);

        assertSameBytes("assets/pluginpaysdk.apk", stored);
        // Exactly one callback call, and it carried true.
        assertEquals(List.of(true), answers);
    }

    @Test
    public void newerDownloadedPluginReplacesStoredPlugin() throws Exception {
        place("assets/pluginpaysdk.apk", stored);
        File downloaded = new File(app.getFilesDir(), "hostTemp.apk");
        place("update.apk", downloaded);

        PluginLoader.checkPluginVersion(app, answers::add);

        assertSameBytes("update.apk", stored);
        // Once the stored plugin has taken the download's contents, hostTemp.apk must no longer
        // exist.
        assertFalse(downloaded.exists());
    }

    @Test
    public void withStoragePermissionStoredPluginIsCopiedToSharedStorage() throws Exception {
        place("assets/pluginpaysdk.apk", stored);
        shadowOf(app).grantPermissions(PluginLoader.STORAGE_PERMISSIONS);

        PluginLoader.checkPluginVersion(app, answers::add);

        // The shared-storage path is the external storage directory and getSdPluginPath joined by
        // plain string concatenation, with no separator added here.
        assertSameBytes("assets/pluginpaysdk.apk", new File(Environment.getExternalStorageDirectory() + PluginLoader.getSdPluginPath()));
    }
}
