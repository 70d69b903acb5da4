/*
 * Runs the export and sort tools end to end in child JVMs through run, then checks the files they
 * leave in the temp folder. Export tests build an H2 table with a db.properties beside it. Sort
 * tests write .dat inputs and read back the merged output. A hang or a wrong exit code fails the
 * test and shows the tool's console output.
 */
package com.bravotor.hx.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each tool in a process of its own, in a temp folder that also comes first on its classpath. */
class ToolsTest {
	/**
	 * Fresh for each test, so no database, settings or output carries over from one test to the
	 * next.
	 */
	@TempDir
	Path dir;

	private void run(String main, String... args) throws Exception {
		run(0, main, args);
	}

	private void run(int exitCode, String main, String... args) throws Exception {
		// Uses the java executable of the running JVM.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				dir + File.pathSeparator + System.getProperty("java.class.path"), main));
		cmd.addAll(List.of(args));
		File log = dir.resolve("run.log").toFile();
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
		boolean done = p.waitFor(60, TimeUnit.SECONDS);
		if (!done) {
			p.destroyForcibly();
		}
		// done is tested first, because exitValue on a still-running process throws instead of
		// failing the assertion.
		assertTrue(done && p.exitValue() == exitCode, "timed out or ended otherwise:\n" + Files.readString(log.toPath()));
	}

	/** Exports table T, 3 rows at 2 a page, through db.properties in the temp folder. */
	private List<String> export(String testMode) throws Exception {
		String url = "jdbc:h2:" + dir.resolve("db") + ";MODE=Oracle";
		// Closed before the tool starts, so the child can open the same embedded database file.
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("create table T(ID int, NAME varchar(20), NOTE varchar(20))");
			PreparedStatement ps = c.prepareStatement("insert into T values (?, ?, ?)");
			// Row 1 hides a comma and a line break in NAME; the nulls in rows 2 and 3 come out as
			// empty fields.
			for (Object[] row : new Object[][] { { 1, "a,b\nc", "x" }, { 2, null, "y" }, { 3, "d", null } }) {
				for (int i = 0; i < 3; i++) {
					ps.setObject(i + 1, row[i]);
				}
				ps.execute();
			}
		}
		// Backslashes are doubled because properties files read a backslash as an escape, which
		// would mangle a Windows path.
		Files.writeString(dir.resolve("db.properties"), "url=" + url.replace("\\", "\\\\") + "\nusername=sa\npassword=\n"
				+ "sql=select ID AS ID, NAME AS NAME, NOTE AS NOTE from T\nshowCount=2\nthreadNum=1\n");
		run("com.bravotor.hx.test.druid.App", testMode, "out.txt");
		return Files.readAllLines(dir.resolve("out.txt"));
	}

	@Test
	void exportWritesTitlesAndEveryRowAcrossPages() throws Exception {
		assertEquals(List.of("ID,NAME,NOTE", "1,a@^&b@#&c,x", "2,,y", "3,d,"), export("false"));
	}

	@Test
	void exportEndsAsFailedWithoutItsSettingsOrWhenItsQueryOrWritingFails() throws Exception {
		// No db.properties exists yet, so exit code 1 is expected.
		run(1, "com.bravotor.hx.test.druid.App", "false", "out.txt");
		Files.writeString(dir.resolve("db.properties"), "url=jdbc:h2:mem:x\nusername=sa\npassword=\n"
				+ "sql=select ID AS ID from NO_SUCH_TABLE\nshowCount=2\nthreadNum=1\n");
		run(1, "com.bravotor.hx.test.druid.App", "false", "out.txt");
		Files.writeString(dir.resolve("db.properties"), "url=jdbc:h2:mem:x\nusername=sa\npassword=\n"
				+ "sql=select 1 AS ID from DUAL\nshowCount=2\nthreadNum=1\n");
		// The query is valid, so only the missing output folder is left to fail.
		run(1, "com.bravotor.hx.test.druid.App", "false", "no-such-folder/out.txt");
	}

	@Test
	void exportInTestModeStopsAfterFirstPage() throws Exception {
		assertEquals(List.of("ID,NAME,NOTE", "1,a@^&b@#&c,x", "2,,y"), export("true"));
	}

	@Test
	void sortMergesInputFilesByDate() throws Exception {
		String head = "ID,SPEAKFOR_DATE,NAME";
		Files.writeString(dir.resolve("MONTH_PRODUCT_ORDER_1.dat"), head + "\n1,2015-03-04 10:00:00.000,a\n"
				+ "2,2015-03-01 10:00:00.250,b\n3,2015-03-03 10:00:00.000,c\n");
		Files.writeString(dir.resolve("MONTH_PRODUCT_ORDER_2.dat"), head + "\n4,2015-03-02 10:00:00.000,d\n"
				+ "5,2015-03-05 10:00:00.000,e\n6,2015-03-01 10:00:00.100,f\n");
		run("com.bravotor.hx.test.orderfile.LargeDataSort");
		// Rows 6 and 2 fall in the same second and are ordered by milliseconds; both inputs carry
		// the header, but the output has it once.
		assertEquals(List.of(head, "6,2015-03-01 10:00:00.100,f", "2,2015-03-01 10:00:00.250,b", "4,2015-03-02 10:00:00.000,d",
				"3,2015-03-03 10:00:00.000,c", "1,2015-03-04 10:00:00.000,a", "5,2015-03-05 10:00:00.000,e"),
				Files.readAllLines(dir.resolve("BIG_MONTH_PRODUCT_ORDER.dat")));
	}

	/** Over MAX_LINES (100000) rows a file is split into chunks, each sorted, then merged. */
	@Test
	void sortSplitsLargeFileIntoChunks() throws Exception {
		List<String> rows = new ArrayList<>();
		// Two rows past the limit; row i lies i seconds after the first, so i = 100001 is day 2 at
		// 03:46:41.
		for (int i = 0; i <= 100001; i++) {
			rows.add(i + String.format(",2015-01-%02d %02d:%02d:%02d.000", 1 + i / 86400, i / 3600 % 24, i / 60 % 60, i % 60));
		}
		List<String> input = new ArrayList<>(rows);
		// Newest first, so every chunk needs real sorting.
		Collections.reverse(input);
		input.add(0, "ID,SPEAKFOR_DATE");
		Files.write(dir.resolve("MONTH_PRODUCT_ORDER_1.dat"), input);
		run("com.bravotor.hx.test.orderfile.LargeDataSort");
		rows.add(0, "ID,SPEAKFOR_DATE");
		assertEquals(rows, Files.readAllLines(dir.resolve("BIG_MONTH_PRODUCT_ORDER.dat")));
	}
}
