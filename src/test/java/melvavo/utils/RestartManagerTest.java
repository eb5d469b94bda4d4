/*
 * Starts a one-second sleep process and checks that waitForPreviousProcess returns only after the
 * process named by its pid in --restart-after has ended.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class RestartManagerTest {

    @Test
    void waitsUntilThePreviousProcessHasEnded() throws Exception {
        Process previous = new ProcessBuilder("sleep", "1").start();

        RestartManager.waitForPreviousProcess(new String[]{"--restart-after=" + previous.pid()});

        assertFalse(previous.isAlive());
    }
}
