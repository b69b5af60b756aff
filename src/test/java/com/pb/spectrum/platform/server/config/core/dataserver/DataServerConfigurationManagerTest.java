/*
 * Checks that field separators, record separators and text qualifiers are stored as separate
 * kinds, and that deletion matches on both the value and the flag.
 */
package com.pb.spectrum.platform.server.config.core.dataserver;

import static org.junit.Assert.assertEquals;

import com.pb.spectrum.platform.server.config.core.ServerTestSupport;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class DataServerConfigurationManagerTest extends ServerTestSupport {
    @Test
    public void savesGetsAndDeletesSeparatorsPerKind() throws Exception {
        loginAsAdmin();
        DataServerConfigurationManager manager = bean("dataServerConfigurationManager", DataServerConfigurationManager.class);
        manager.saveFieldSeparator(new Separator(";", false));
        // The "#" separator, saved with the flag true, is missing from the field separator list
        // below, so only entries with the flag false are listed.
        manager.saveFieldSeparator(new Separator("#", true));
        manager.saveRecordSeparator(new Separator("\n", false));
        manager.saveTextQualifier(new Separator("'", false));
        assertEquals(Arrays.asList(";"), values(manager.getFieldSeparators()));
        assertEquals(Arrays.asList("\n"), values(manager.getRecordSeparators()));
        assertEquals(Arrays.asList("'"), values(manager.getTextQualifiers()));

        // Deleting ";" with the flag true leaves the stored false-flag ";" in place, and only the
        // exact match on the next call removes it.
        manager.deleteFieldSeparator(new Separator(";", true));
        assertEquals(Arrays.asList(";"), values(manager.getFieldSeparators()));
        manager.deleteFieldSeparator(new Separator(";", false));
        assertEquals(Arrays.asList(), values(manager.getFieldSeparators()));
    }

    /**
     * Maps to plain values so the assertions compare strings instead of Separator objects.
     */
    private static List<String> values(List<Separator> separators) {
        return separators.stream().map(Separator::getValue).collect(Collectors.toList());
    }
}
