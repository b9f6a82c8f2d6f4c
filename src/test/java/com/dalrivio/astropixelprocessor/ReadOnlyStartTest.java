package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/** A start where neither the stored settings nor the temporary folder can be written (this JVM's paths for them can't be made) runs with the defaults. */
class ReadOnlyStartTest {

    @Test
    void startsWithDefaultsWhenNothingCanBeWritten() throws Exception {
        System.setProperty("java.util.prefs.userRoot", "/dev/null/prefs");
        System.setProperty("java.io.tmpdir", "/dev/null/tmp");
        StartedProgram.start();
        assertEquals(new File(System.getProperty("user.home")), PreferenceSaver.userDataDirectory);
    }
}
