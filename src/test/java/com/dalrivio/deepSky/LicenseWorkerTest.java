/*
 * Points user.home at a fresh temporary folder before any test runs, so at first there is no
 * licence file. The first test checks that the background licence worker rejects, and that a
 * licence file encrypted under an arbitrary key leaves the manager unlicensed. The second test
 * checks that the cipher reads back a line only with the key it was encrypted with.
 */
package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

/** The licence check refuses: without a licence file, with a file it can't read, and the cipher refuses a wrong key. */
class LicenseWorkerTest {

    static {
        try {
            // The static initializer runs when the class loads, before the first test, so every
            // licence path built from user.home lands in the temporary folder.
            System.setProperty("user.home", Files.createTempDirectory("home").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void silentCheckRefusesWithoutAndWithAnUnreadableLicenceFile() throws Exception {
        LicenseWorker worker = new LicenseWorker(false);
        worker.execute();
        // get() blocks until the worker's background work ends, so the static flags below are read
        // after the check has finished.
        worker.get();
        assertTrue(LicenseWorker.checkFinished);
        assertTrue(LicenseWorker.licenseRejected);

        try (FileWriter writer = new FileWriter(new File(System.getProperty("user.home"), "APP-License.lic"))) {
            // The file is written into the temporary home folder, where the manager looks for it;
            // its content is encrypted under "some key", which the manager is expected not to
            // accept.
            writer.write(new LicenseCipher().encrypt("some key", "name d abcdefgh g OWNER d abcdefgh g code"));
        }
        LicenseManager manager = new LicenseManager(false, LicenseManager.activateString, false, -1, -1, false);
        manager.checkLicense();
        assertFalse(manager.licensed);
    }

    @Test
    void cipherReadsItsOwnLineOnlyWithTheSameKey() throws Exception {
        LicenseCipher cipher = new LicenseCipher();
        String line = cipher.encrypt("first key", "licence text");
        assertTrue(cipher.decrypt("first key", line).equals("licence text"));
        String other;
        // A wrong key either throws BadPaddingException, counted here as null, or decrypts to some
        // other text; the assertion treats both as refusal.
        try {
            other = cipher.decrypt("second key", line);
        } catch (BadPaddingException e) {
            other = null;
        }
        assertNotEquals("licence text", other);
    }
}
