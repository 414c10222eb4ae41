/*
 * Checks that "User Guide" looks for its PDF under the home folder from SystemConfig and reports a
 * missing file. The action runs through later, and answer clicks OK on the message and returns its
 * text, which must name the file's path.
 */
package com.solnolix.ide.plugin.support;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.config.IdeConfig;
import org.junit.jupiter.api.Test;

import java.io.File;

import static com.solnolix.ide.plugin.PluginTestSupport.answer;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "User Guide" opens the guide installed under the program's folder.
 */
class SupportPluginTest {

    @Test
    void userGuideIsLookedUpUnderTheProgramFolderAndItsAbsenceReported() throws Exception {
        IdeConfig.instance();
        final File guide = new File(SystemConfig.instance().getHome(), "doc/data-explorer-user-guide.pdf");
        // Precondition: the guide must be absent from the home folder, or the test stops here.
        assertFalse(guide.exists());

        later(() -> new DocAction().invokeAction(null, null, null, null));
        final String message = answer("OK");

        assertTrue(message.startsWith("Error opening user guide."), message);
        assertTrue(message.contains(guide.getPath()), message);
    }
}
