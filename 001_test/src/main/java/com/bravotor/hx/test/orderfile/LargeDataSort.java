/*
 * Sorts the rows of large comma-separated files by a date column with an external merge sort. main
 * lists input files in the working directory by prefix. separateFile splits each one into numbered
 * chunk files of about MAX_LINES rows. everySingleFileSort sorts each chunk in memory and rewrites
 * it in place, and mergeFile merges the chunks into one output file. Static state shared across
 * steps holds the header line, the sort column's index found in it, the chunk counter and the
 * in/out row counts, so separateFile must run before the other steps.
 */
package com.bravotor.hx.test.orderfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 大数据排序
 * <P>
 * 
 * 思路：<br>
 * 1.把一个大文件分割成小文件,数据按行来分 <br>
 * 2.对小文件直接循环读入内存,并进行排序 <br>
 * 3.排好序后,再写入新文件 <br>
 * 4.对所有小文件进行循环同时读取,保存日期字段每个小文件第一条数据,对其进行排序 <br>
 * 5.把排好的结果，把第一条数据写入最终文件，并标记是从哪个小文件读出来的数据 <br>
 * 6.再读取下一条数据,只需从刚读过数据的文件中读 <br>
 * 7.把排好的结果，把第一条数据写入最终文件，并标记是从哪个小文件读出来的数据 <br>
 * 8.一直壮读到所有要文件都读完
 * 
 */
public class LargeDataSort {
	protected static Logger logger = Logger.getLogger(LargeDataSort.class);

	/** 文件的前缀 */
	private static String ORI_FILE_PREFIX = "MONTH_PRODUCT_ORDER_";

	/** 分割的小文件前缀 */
	private static String SEP_FILE_PREFIX = "SMALL_MONTH_PRODUCT_ORDER_";

	/** 最终的大文件前缀 */
	private static String BIG_FILE_PREFIX = "BIG_MONTH_PRODUCT_ORDER";

	/** 工作路径 */
	private static String WORK_PATH = "./";

	/** 比较列名称 */
	private static String COL_NAME = "SPEAKFOR_DATE";

	/** 比较列索引，从0开始 */
	private static int COL_INDXE = -1;

	/** 小文件最大行数(大概值) */
	private static int MAX_LINES = 100000;

	/** 字段名那行 */
	private static String FIRST_LINE = null;

	/**
	 * Each phase lists the directory again, so the chunk files written by separateFile are found
	 * by the second findFiles call; any exception is logged and ends the process with exit status
	 * 0.
	 */
	public static void main(String[] args) {
		List<File> fileList = findFiles(ORI_FILE_PREFIX);
		for (File f : fileList) {
			logger.info("separate file:" + f.getName());
			try {
				separateFile(f);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				System.exit(0);
			}
		}

		// Chunk names start with SMALL_, not with the input prefix, so chunks and the BIG_ result
		// are never picked up as inputs.
		List<File> smallFileList = findFiles(SEP_FILE_PREFIX);
		for (File f : smallFileList) {
			logger.info("sort small file:" + f.getName());
			try {
				everySingleFileSort(f);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				System.exit(0);
			}
		}

		logger.info("merge " + BIG_FILE_PREFIX);
		try {
			mergeFile(smallFileList);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			System.exit(0);
		}

		logger.info("in lines=" + in + ", out lines=" + out);
		logger.info("!!!!!!!!!! SORT END !!!!!!!!!!");
	}

	/**
	 * 按照MAX_LINES把文件分割
	 * 
	 * @param file
	 * @throws IOException
	 */
	public static void separateFile(File file) throws IOException {
		int currentLins = 0; // 当前行数
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);
		FileWriter fw = null;
		// The counter is static and not reset, so chunk numbering continues across input files: if
		// the first input yields chunks 1 and 2, the second starts at 3.
		currentFileIndex++;
		String newFile = WORK_PATH + SEP_FILE_PREFIX + currentFileIndex + ".dat";
		logger.info("new file:" + newFile);
		fw = new FileWriter(newFile);
		while (br.ready()) {
			// The check runs before each read, so a chunk rolls over after MAX_LINES + 1 lines;
			// with 100000, the first chunk holds the header plus 100000 rows, and each later chunk
			// gets the header first.
			if (currentLins > MAX_LINES) { // 如果超过最大数字，则关闭文件，并新建一个中间文件接着写入
				fw.close();
				currentFileIndex++;
				newFile = WORK_PATH + SEP_FILE_PREFIX + currentFileIndex + ".dat";
				logger.info("new file:" + newFile);
				fw = new FileWriter(newFile);
				currentLins = 0; // 把行数设为0
				// 把字段那行写入到文件
				fw.write(FIRST_LINE + "\n");
				currentLins++;
			}
			String line = br.readLine();
			// Only the first line read across all inputs becomes the header; the header of any
			// later input is copied as an ordinary row. If COL_NAME is absent, COL_INDXE stays -1;
			// if it repeats, the last match wins.
			if (FIRST_LINE == null) {
				FIRST_LINE = line;
				String[] cols = line.split(",");
				for (int i = 0; i < cols.length; i++) {
					if (COL_NAME.equals(cols[i])) {
						logger.info("compare column name is " + COL_NAME + ", index is " + i);
						COL_INDXE = i;
					}
				}
			}
			fw.write(line + "\n");
			currentLins++;
		}
		br.close();
		fr.close();
		fw.close();
	}

	/**
	 * 本地文件排序
	 * 
	 * @param file
	 *            分割过后的小文件
	 * @throws Exception
	 */
	public static void everySingleFileSort(File file) throws Exception {
		List<DataBean> datas = new LinkedList<DataBean>();
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);
		while (br.ready()) {
			String content = br.readLine();
			if (!StringUtils.isEmpty(content)) {
				// Rows whose sort column does not parse as a date give null and are dropped, which
				// removes the chunk's own header; FIRST_LINE is written back explicitly below.
				DataBean data = convertStr2Data(content, COL_INDXE, 0);
				if (data != null) {
					datas.add(data);
				}
			}
		}
		br.close();
		fr.close();

		logger.info("start sort data for " + file.getName());
		// Collections.sort is stable, so rows with equal timestamps keep their chunk order.
		Collections.sort(datas, new ListComparator());
		logger.info("end sort data, start write to " + file.getName());
		FileWriter fw = null;
		// Writes over the chunk just read, after its reader has been closed above.
		String newFile = WORK_PATH + file.getName();
		fw = new FileWriter(newFile);
		fw.write(FIRST_LINE + "\n");
		for (DataBean data : datas) {
			fw.write(data.getContent() + "\n");
		}
		fw.flush();
		fw.close();
	}

	/** 进入的行数 */
	private static int in = 0;

	/** 出去的行数 */
	private static int out = 0;

	/**
	 * 合并文件
	 * 
	 * @param smallFileList
	 * @throws Exception
	 */
	private static void mergeFile(List<File> smallFileList) throws Exception {
		List<FileReader> frList = new ArrayList<FileReader>();
		List<BufferedReader> brList = new ArrayList<BufferedReader>();
		List<DataBean> eachFileFirstData = new ArrayList<DataBean>();
		FileWriter fw = null;
		String bigFile = WORK_PATH + BIG_FILE_PREFIX + ".dat";
		logger.info("new big file:" + bigFile);
		fw = new FileWriter(bigFile);
		// 把字段名那行写入到文件
		fw.write(FIRST_LINE + "\n");
		for (int i = 0; i < smallFileList.size(); i++) {
			FileReader fr = new FileReader(smallFileList.get(i));
			BufferedReader br = new BufferedReader(fr);
			frList.add(fr);
			brList.add(br);
		}
		// With -1, one dated row from every chunk enters the buffer. The earliest is written out,
		// and its fromWhich tells the next call which single chunk to refill from.
		getSmallContent(brList, eachFileFirstData, -1);
		DataBean data = eachFileFirstData.get(0);
		fw.write(data.getContent() + "\n");
		eachFileFirstData.remove(0);
		out++;
		logger.info("in lines=" + in + ", out lines=" + out);

		// reday counts readers that were ready before this call read anything.
		while (getSmallContent(brList, eachFileFirstData, data.getFromWhich()) > 0) {
			data = eachFileFirstData.get(0);
			fw.write(data.getContent() + "\n");
			eachFileFirstData.remove(0);
			out++;
			logger.info("in lines=" + in + ", out lines=" + out);
		}

		// 所有文件读完后，把缓冲中剩下的数据(已排好序)写入
		for (DataBean rest : eachFileFirstData) {
			fw.write(rest.getContent() + "\n");
			out++;
		}

		fw.flush();
		fw.close();

		for (int i = 0; i < frList.size(); i++) {
			frList.get(i).close();
			brList.get(i).close();
		}
	}

	/**
	 * 每次从缓冲中拿出最新一条数据
	 * 
	 * @param brList
	 * @param datas
	 * @param useBrIndex
	 * @return
	 * @throws IOException
	 */
	private static int getSmallContent(List<BufferedReader> brList, List<DataBean> datas, int useBrIndex)
			throws IOException {
		// Counts the readers that still report input ready, whether or not they are read from in
		// this call.
		int reday = 0;
		// 现在每个文件读取出一个数据
		for (int i = 0; i < brList.size(); i++) {
			BufferedReader br = brList.get(i);
			if (br.ready()) {
				reday++;
			}
			// 第一次，index为-1，每次循环都会走进判断, 之后只有取数据的文件符合条件, 每次按规则只会读取一条数据
			if ((useBrIndex < 0 || useBrIndex == i)) {
				if (br.ready()) {
					DataBean data = null;
					// Keeps reading until a line parses, which skips a chunk's header row.
					while (data == null) {
						String content = br.readLine();
						data = convertStr2Data(content, COL_INDXE, i);
						if (content.contains("200003096873620") || content.contains("200003096873582")) {
							logger.info("");
						}
					}
					in++;
					datas.add(data);
				}
			}
		}
		// The buffer holds at most one row per chunk, since each call refills only the chunk whose
		// row was just removed. Re-sorting keeps the earliest row at index 0.
		Collections.sort(datas, new ListComparator());
		return reday;
	}

	private static int currentFileIndex = 0;

	/**
	 * 根据前缀，筛选工作目录
	 * 
	 * @param prefix
	 * @return
	 */
	private static List<File> findFiles(String prefix) {
		List<File> list = new ArrayList<File>();
		File f = new File(WORK_PATH);
		if (f != null) {
			// listFiles returns null when WORK_PATH is not a readable directory, which leaves the
			// list empty; matching uses the name prefix only, not the extension.
			File fs[] = f.listFiles();
			if (fs != null) {
				for (int i = 0; i < fs.length; i++) {
					if (fs[i].getName().startsWith(prefix)) {
						list.add(fs[i]);
					}
				}
			}
		}
		return list;
	}

	/**
	 * 把一行文本组装成对象
	 * 
	 * @param content
	 * @param colIndex
	 * @param fromWhich
	 * @return
	 */
	private static DataBean convertStr2Data(String content, int colIndex, int fromWhich) {
		DataBean data = null;
		String[] cols = content.split(",");
		// colIndex must be a valid index for every row; String.split drops trailing empty fields,
		// so short rows can have fewer columns.
		String val = cols[colIndex];
		Date date = str2Date(val, "yyyy-MM-dd HH:mm:ss.SSS");
		if (date != null) {
			data = new DataBean();
			data.setFromWhich(fromWhich);
			// Stored as epoch milliseconds, so ordering rows reduces to comparing longs.
			data.setTime(date.getTime());
			data.setContent(content);
		}
		return data;
	}

	/**
	 * 字符串转日期
	 * 
	 * @param date
	 * @param format
	 * @return
	 */
	public static Date str2Date(final String date, final String format) {
		if (!StringUtils.isEmpty(date)) {
			// SimpleDateFormat is lenient by default. Empty or unparsable text returns null
			// instead of throwing, and callers use that null to skip rows.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			try {
				return sdf.parse(date.trim());
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}
}
