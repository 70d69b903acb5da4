/*
 * Checks where LoggerInit.initScfLogFromBizLog sends the scf logger's output. With no FileAppender
 * on the root logger it writes a warning to scf.log in the working directory; once a root
 * FileAppender to biz.log in a temporary directory is added and the init runs again, scf output
 * goes to scf.log beside biz.log.
 */
package com.raltetec.scf.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerInitTest {

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void scfLogGoesNextToTheRootFileAppender(@TempDir Path dir) throws Exception {
        // without a FileAppender on the root logger: a warning, in scf_log4j.xml's own file
        Path fallback = Paths.get("scf.log");
        // Removed first so the assertion sees only what this run wrote.
        Files.deleteIfExists(fallback);
        LoggerInit.initScfLogFromBizLog();
        assertTrue(read(fallback).contains("上层业务层没有在ROOT LOGGER上设置FileAppender"));

        Logger.getRootLogger().addAppender(new FileAppender(new SimpleLayout(), dir.resolve("biz.log").toString()));
        LoggerInit.initScfLogFromBizLog();
        LoggerInit.LOGGER.warn("scf side");
        assertTrue(read(dir.resolve("scf.log")).contains("scf side"));
    }
}
