/*
 * Exports the rows of one configured SQL query to a comma-separated text file, page by page.
 * initDs must run first: it reads the query, page size and thread count from db.properties under
 * the classpath root and builds the Druid pool. export then submits one task per page. Each task
 * fetches rows through the retrying executeQuery, joins them in the order of the aliases found in
 * the SQL, and appends them through the synchronized writeFile. The volatile empty flag, raised by
 * an empty page or in test mode, stops new pages, and the process exits once the pool has drained.
 */
package com.bravotor.hx.test.druid;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DbServiceBase {
	protected static Logger logger = Logger.getLogger(DbServiceBase.class);
	public static final int DRUID_MYSQL_SOURCE = 0;
	/**
	 * 配置文件
	 */
	public static String confile = "db.properties";

	/**
	 * 连接池
	 */
	public static DruidDataSource dataSource = null;

	/**
	 * 导出sql
	 */
	private static String sqlStr = "";

	/**
	 * 分页大小
	 */
	private static int showCount = 10000;

	/**
	 * 线程数
	 */
	private static int threadNum = 1;

	/**
	 * 一条sql连续失败的最多尝试次数
	 */
	private static final int SQL_TRIES = 3;

	/**
	 * 导出列标题
	 */
	private static String titles;

	/**
	 * Rebuilt by export with one core thread, at most threadNum threads and a one-slot queue, so
	 * at most threadNum + 1 pages are pending at once and extra submissions are rejected.
	 */
	private static ThreadPoolExecutor queryThreadPool = null;

	/**
	 * 文件导出总数量
	 */
	private AtomicLong count = new AtomicLong();

	/**
	 * 记录为空
	 */
	private static volatile boolean empty = false;

	public void export(boolean isTest, final String outputFile) {
		long st = System.currentTimeMillis();

		queryThreadPool = new ThreadPoolExecutor(1, threadNum, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1), new ThreadPoolExecutor.AbortPolicy());

		titles = getTitle();
		logger.info("title:" + titles);

		// 写入标题
		writeFile(false, titles, outputFile);

		int page = 0;
		while (true) {
			if (empty) {
				if (!queryThreadPool.isShutdown()) {
					queryThreadPool.shutdown();
				}

				// After shutdown the process exits only when every accepted page task has
				// finished; until then this polls once a second.
				while (queryThreadPool.isTerminated()) {
					logger.info(outputFile + " finshed, total " + count + " records, spent " + (System.currentTimeMillis() - st) + " seconds");
					System.exit(0);
				}

				sleep(1000);
			} else {
				++page;
				final String runSql = pageSql(page);

				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							List<Map<String, Object>> rs = executeQuery(runSql);
							if (rs != null && rs.size() > 0) {
								logger.info("writing " + rs.size() + " records to HDD ......");
								// rs2String leaves no trailing newline, so writeFile's leading
								// newline separates this block from earlier content.
								writeFile(true, rs2String(rs).toString(), outputFile);
								logger.info("total " + count.addAndGet(rs.size()) + " records");
							} else {
								empty = true;
								logger.info("record is empty");
							}
						} catch (Exception e) {
							// The page is lost, so the export ends as failed.
							logger.error(e.getMessage(), e);
							System.exit(1);
						}
					}
				});

				try {
					queryThreadPool.execute(thread);
					// Test mode exports only the first page: the flag is raised as soon as that
					// page is accepted.
					if (isTest) {
						logger.info("!!!!!!!!!!!!!! THIS IS TEST !!!!!!!!!!!!!!");
						empty = true;
					}
				} catch (RejectedExecutionException e) {
					// Rejected because all threads and the queue slot are busy, so the same page
					// is rebuilt and offered again after a second.
					--page;
					sleep(1000);
				}
			}
		}
	}

	/**
	 * Builds one line per row, reading values in titles order, so a key the row lacks prints as
	 * null. Example: titles ID,NAME and row {ID=7, NAME=Bob} give 7,Bob.
	 */
	private StringBuilder rs2String(List<Map<String, Object>> rs) {
		StringBuilder result = new StringBuilder();

		for (Map<String, Object> row : rs) {
			StringBuilder sb = new StringBuilder();
			for (String key : titles.split(",")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(row.get(key));
			}
			if (result.length() > 0) {
				result.append("\n");
			}

			result.append(sb);
		}

		return result;
	}

	/**
	 * Cuts the configured query into windows of showCount rows with ROWNUM bounds. Example:
	 * showCount 10000 and page 2 give ROWNUM<=20000 and row_id>10000, which is rows 10001 to
	 * 20000.
	 */
	private String pageSql(int pageNum) {
		StringBuilder pageSql = new StringBuilder();
		pageSql.append("select * from (select tmp_tb.*,ROWNUM row_id from (");
		pageSql.append(sqlStr);
		pageSql.append(") tmp_tb where ROWNUM<=");
		pageSql.append(showCount * pageNum);
		pageSql.append(") where row_id>");
		pageSql.append(showCount * (pageNum - 1));

		return pageSql.toString();
	}

	private String getTitle() {
		StringBuilder titles = new StringBuilder();
		// 从sql的AS别名中提取列名
		Pattern p = Pattern.compile("AS\\s+(\\w+)[,|\\s]+");
		Matcher matcher = p.matcher(sqlStr.toUpperCase());
		while (matcher.find()) {
			if (titles.length() > 0) {
				titles.append(",");
			}
			titles.append(matcher.group(1).trim());
		}

		return titles.toString();
	}

	public void initDs() {
		InputStream inputStream = null;
		try {
			Properties pps = new Properties();
			// confile becomes a file path under the classpath root directory, and this is also the
			// path named in the error if loading fails.
			confile = DbServiceBase.class.getClassLoader().getResource("").getPath() + confile;
			inputStream = new FileInputStream(confile);
			pps.load(inputStream);
			logger.info("configure file load successful!");

			logger.info("url=" + pps.getProperty("url"));
			logger.info("username=" + pps.getProperty("username"));
			logger.info("password=******");
			logger.info("showCount=" + pps.getProperty("showCount"));
			logger.info("threadNum=" + pps.getProperty("threadNum"));
			logger.info("sql=" + pps.getProperty("sql"));
			sqlStr = pps.getProperty("sql");
			// Both must be present integers; a missing or non-numeric value ends in the
			// IllegalStateException below.
			showCount = Integer.parseInt(pps.getProperty("showCount").trim());
			threadNum = Integer.parseInt(pps.getProperty("threadNum").trim());

			// The pool is built once per process; a failure or null result is only logged, and
			// loading still completes.
			if (dataSource == null) {
				try {
					dataSource = getDataSource("testDS", pps.getProperty("url"), pps.getProperty("username"), pps.getProperty("password"));
					logger.info("db connect successful");
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

		} catch (Exception e) {
			// Without its settings the export cannot run: the program ends with this error.
			throw new IllegalStateException("cannot load " + confile, e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used by every page task; the exception thrown here reaches that task's catch, which ends the
	 * process with status 1.
	 */
	protected List<Map<String, Object>> executeQuery(String sqlStr, Object... args) {
		List<Map<String, Object>> list = null;
		// executeQuerySql returns null whenever the query throws; a query that fails SQL_TRIES
		// times running throws here.
		for (int tries = 0; list == null && tries < SQL_TRIES; tries++) {
			list = executeQuerySql(sqlStr, args);
		}
		if (list == null) {
			throw new IllegalStateException("query failed " + SQL_TRIES + " times: " + sqlStr);
		}

		return list;
	}

	private List<Map<String, Object>> executeQuerySql(String sqlStr, Object... args) {
		List<Map<String, Object>> list = null;

		// A null connection, returned when the pool fails or times out, makes prepareStatement
		// throw inside the try, so it counts as a failed try.
		Connection conn = getConnection();
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sqlStr);
			int i = 0;
			if (args != null) {
				for (Object obj : args) {
					pstmt.setObject(++i, obj);
				}
			}
			rs = pstmt.executeQuery();
			if (rs != null) {
				list = new ArrayList<Map<String, Object>>();
				ResultSetMetaData md = rs.getMetaData();
				int columnCount = md.getColumnCount();
				String strVal;
				while (rs.next()) {
					Map<String, Object> rowData = new TreeMap<String, Object>();
					for (int n = 1; n <= columnCount; n++) {
						// 排除分页产生的ROW_ID
						if ("ROW_ID".equals(md.getColumnName(n))) {
							continue;
						}

						String colType = md.getColumnTypeName(n);
						Object ObjVal = rs.getObject(n);
						if (ObjVal == null) {
							rowData.put(md.getColumnName(n), "");
						} else {
							// 是否字符串
							if (colType.indexOf("CHAR") >= 0) {
								// Types whose names contain CHAR have commas turned into @^& and
								// newlines into @#&, which keeps each row on one line with one
								// comma per column.
								strVal = ObjVal.toString();
								// 去除csv关键符号
								strVal = strVal.replaceAll(",", "@^&");
								strVal = strVal.replaceAll("\n", "@#&");
								rowData.put(md.getColumnName(n), strVal);
							} else {
								rowData.put(md.getColumnName(n), ObjVal);
							}
						}
					}
					list.add(rowData);
				}
			}
		} catch (Exception e) {
			logger.error("run query error," + e.getMessage(), e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
					pstmt = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			release(conn);
		}

		return list;
	}

	protected long executeInsert(String sqlStr, Object... args) {
		long ret = -1;
		// Retries only while executeSql returns -1; zero affected rows counts as success.
		for (int tries = 0; ret < 0 && tries < SQL_TRIES; tries++) {
			ret = executeSql(sqlStr, true, args);
		}

		return ret;
	}

	protected int executeUpdate(String sqlStr, Object... args) {
		int ret = -1;
		for (int tries = 0; ret < 0 && tries < SQL_TRIES; tries++) {
			ret = (int) executeSql(sqlStr, false, args);
		}

		return ret;
	}

	/**
	 * Returns a generated key when one is requested and produced, otherwise the affected row
	 * count.
	 */
	protected long executeUpdate(String sqlStr, boolean autoGeneratedKeys, Object... args) {
		long ret = -1;
		for (int tries = 0; ret < 0 && tries < SQL_TRIES; tries++) {
			ret = executeSql(sqlStr, autoGeneratedKeys, args);
		}
		return ret;
	}

	protected long executeSql(String sqlStr, boolean autoGeneratedKeys, Object... args) {
		Connection conn = getConnection();
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			if (autoGeneratedKeys) {
				pstmt = conn.prepareStatement(sqlStr, Statement.RETURN_GENERATED_KEYS);
			} else {
				pstmt = conn.prepareStatement(sqlStr);
			}
			int i = 0;

			// A null args array throws here and, like any failure, yields -1.
			for (Object obj : args) {
				pstmt.setObject(++i, obj);
			}

			int ret = pstmt.executeUpdate();
			// Only the first column of the first generated-key row is returned; with no key row
			// the row count is returned.
			if (ret > 0) {
				if (!autoGeneratedKeys) {
					return ret;
				}

				rs = pstmt.getGeneratedKeys();
				if (rs.next()) {
					return rs.getLong(1);
				}
			}
			return ret;
		} catch (Exception e) {
			String errMsg = "SQL:" + sqlStr;
			logger.error("run insert error, sql info(" + errMsg + ")", e);
			return -1;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
					pstmt = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			release(conn);
		}
	}

	private void release(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private static DruidDataSource getDataSource(String dataSourceName, String url, String username, String password) {
		DruidDataSource ds = new DruidDataSource();
		ds.setName(dataSourceName);
		ds.setUrl(url);
		ds.setUsername(username);
		ds.setPassword(password);
		// At most 50 connections are open at once; a caller waits up to 10000 ms for one before
		// getConnection logs the failure and returns null.
		ds.setMaxActive(50);
		ds.setMaxWait(10000);
		try {
			ds.setFilters("config");
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return ds;
	}

	public boolean createBookForYuanChuang() {
		return false;
	}

	protected Connection getConnection() {
		DruidPooledConnection connection = null;
		try {
			connection = dataSource.getConnection();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return connection;
	}

	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Synchronized on the instance, so the title and each page block land whole and never
	 * interleave. The file is reopened in append mode on each call, so a reused path keeps its old
	 * content.
	 */
	private synchronized void writeFile(boolean cr, String content, String outputFile) {
		try (FileWriter fw = new FileWriter(outputFile, true)) {
			if (cr) {
				fw.append("\n");
			}
			fw.append(content);
			fw.flush();
		} catch (IOException e) {
			// Rows that cannot be written are lost, so the export ends as failed.
			logger.error(e.getMessage(), e);
			System.exit(1);
		}
	}
}
