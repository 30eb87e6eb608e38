package com.jd.cachecloud.cfs.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the client of the config service, which cannot be had here: it serves each config
 * from the file named by its config id in a folder, and watches that file for new content.
 */
public class ConfigClient {
    private final File folder;

    public ConfigClient(File folder) {
        this.folder = folder;
    }

    /**
     * Returns the file's current content, then polls it about once a second on a daemon thread and
     * hands each new content to the watcher.
     */
    public VersionedConfig init(String configId, Map<String, String> env, final ConfigWatcher watcher) throws IOException {
        final File file = new File(folder, configId);
        final String content = read(file);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String last = content;
                while (true) {
                    try {
                        Thread.sleep(1000);
                        String current = read(file);
                        if (!current.equals(last)) {
                            last = current;
                            watcher.processModification(new VersionedConfig(current));
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        watcher.processException(e);
                    }
                }
            }
        }, "ConfigClient-" + configId);
        thread.setDaemon(true);
        thread.start();
        return new VersionedConfig(content);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
