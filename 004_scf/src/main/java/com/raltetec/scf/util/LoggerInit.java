/*
 * Sets up the framework's commons-logging logger, which log4j backs. It loads scf_log4j.xml from
 * the context class loader, finds the first FileAppender on the log4j root logger, and redirects
 * the framework logger's FileAppender to scf.log in that appender's directory. A volatile flag
 * makes later calls return at once, but only after a full run. If the root logger has no
 * FileAppender, the method only warns, so the next call tries again.
 */
package com.raltetec.scf.util;

import java.io.File;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * 使用Common Logging统一接口声明.
 * 使用SCF内部Log4j的日志实现. 
 * 本类为LoggerInit，完成对SCF内部日志实现的初始化
 */
public class LoggerInit {
	private final static String LOGGER_NAME = "com.raltetec.scf.common";
	//SCF框架使用的Logger
	public final static Log LOGGER = LogFactory.getLog(LOGGER_NAME);
	/**
	 * Set only at the very end, so both early-return paths leave it false.
	 */
	private volatile static boolean initOK = false;
	/**
	 * SCF日志使用的是common-logging的接口, 以log4j做实现.
	 * 
	 * SCF将继承业务应用ROOT LOGGER上FileAppender的配置,同时把SCF LOGGER的日志输出文件设置到和应用的配置相同目录,以scf.log来命名.
	 * 如果业务应用的ROOT LOGGER上没有FileAppender,只输出一条警告.
	 */
	public static void initScfLogFromBizLog(){
		//已初始化则直接返回
		if(initOK){
			return ;
		}
		//优先加载scf_log4j.xml配置文件
		DOMConfigurator.configure(Thread.currentThread().getContextClassLoader().getResource("scf_log4j.xml"));
		
		FileAppender bizFileAppender = getFileAppender(Logger.getRootLogger());
		
		//如果业务层没有设置任何File Appender
		if(bizFileAppender == null){
			LoggerInit.LOGGER.warn("上层业务层没有在ROOT LOGGER上设置FileAppender!!!");
			return ;
		}
		//scf custom logger
		FileAppender scfFileAppender = getFileAppender(Logger.getLogger(LOGGER_NAME));
		
		// Example: a root appender writing /var/app/logs/biz.log gives the directory /var/app/logs
		// and so the file /var/app/logs/scf.log.
		String bizLogDir = new File(bizFileAppender.getFile()).getParent();
		File scfLogFile = new File(bizLogDir,"scf.log"); 
		scfFileAppender.setFile(scfLogFile.getAbsolutePath());
		// In log4j 1.x setFile only records the name; activateOptions is what reopens the appender
		// on the new file.
		scfFileAppender.activateOptions();
		LOGGER.warn("成功为SCF LOGGER添加Appender. 输出路径:"+scfLogFile.getAbsolutePath());
		
		initOK = true;
	}
	/**
	 * 查找对应Logger上的FileAppender.
	 * 本方法使用<code>FileAppender.class.isInstance()</code>判断类型
	 * @param log4jLogger
	 * @return 如果有FileAppender则返回该FileAppender，没有返回NULL
	 */
	private static FileAppender getFileAppender(Logger log4jLogger){
		FileAppender fileAppender = null;
		Enumeration enumeration = log4jLogger.getAllAppenders();

        // Stops at the first match, so when a logger has several FileAppenders only the earliest
        // in its appender enumeration is used.
        while ( fileAppender == null && enumeration.hasMoreElements() ) {
            Appender appender = (Appender) enumeration.nextElement();

            if ( FileAppender.class.isInstance(appender)) {
            	fileAppender  = (FileAppender) appender;
            }
        }
		return fileAppender;
	}

}
