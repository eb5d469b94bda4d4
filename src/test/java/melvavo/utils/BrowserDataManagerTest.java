/*
 * Fills the JcefRuntime profile folder before each test and checks that BrowserDataManager deletes
 * folders only after a request. The asserts show a cache request removes three folders and a local
 * storage request the other three. After being carried out, a request does not apply to the next
 * call.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BrowserDataManagerTest {

    /**
     * The six folders the test works with; per the asserts, the first three are removed by a cache
     * request and the last three by a local storage request.
     */
    private static final List<String> ALL = List.of("Cache", "Code Cache", "GPUCache", "Local Storage", "Session Storage", "IndexedDB");

    @BeforeEach
    void fillProfile() throws Exception {
        // Each folder gets a subfolder holding a file, so deletion has to remove non-empty trees.
        for (String folder : ALL) {
            Files.createDirectories(JcefRuntime.getProfileDir().resolve(folder).resolve("sub"));
            Files.writeString(JcefRuntime.getProfileDir().resolve(folder).resolve("sub/data"), "x");
        }
    }

    private static List<String> remaining() throws Exception {
        // Only names from ALL are kept, sorted, so other entries in the profile folder don't
        // affect the result.
        try (Stream<Path> entries = Files.list(JcefRuntime.getProfileDir())) {
            return entries.map(p -> p.getFileName().toString()).filter(ALL::contains).sorted().toList();
        }
    }

    @Test
    void deletesOnlyWhatWasRequestedAndOnlyOnce() throws Exception {
        BrowserDataManager.deleteRequestedData();
        assertEquals(ALL.stream().sorted().toList(), remaining());

        BrowserDataManager.requestCacheDeletion();
        BrowserDataManager.deleteRequestedData();
        assertEquals(List.of("IndexedDB", "Local Storage", "Session Storage"), remaining());

        // Restores the three cache folders removed above before the next request.
        fillProfile();
        BrowserDataManager.requestLocalStorageDeletion();
        BrowserDataManager.deleteRequestedData();
        assertEquals(List.of("Cache", "Code Cache", "GPUCache"), remaining());

        // The requests are cleared once carried out.
        fillProfile();
        BrowserDataManager.deleteRequestedData();
        assertEquals(ALL.stream().sorted().toList(), remaining());
    }
}
