/*
 * Loads client records from a CSV file whose bytes are stored inverted. One shared instance finds
 * the file, writes a byte-inverted copy next to its path, parses each data row of that copy into a
 * DateHead, deletes the copy and keeps the result in a static list. getHeadList resolves the path
 * on each call and parses again when nothing is cached or the file's modification time differs
 * from the one recorded at the last load. Failures are logged with the thread's client IP and
 * Constant.LOGREQUESTURL instead of thrown, so callers may get an empty list or null.
 */
package com.dorlarex.fileloading;

import com.dorlarex.constant.Constant;
import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.header.modle.DateHead;
import com.dorlarex.header.tools.HeaderTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <H1>interface 客户端模块</H1>
 * <H2>该文件布局到相应的classpath</H2>
 * <H2>工程发布时需要把文本文件加密（按字节取反）</H2>
 * 单例化，避免每次都从文件拉去信息
 */
public class FileLoadingClient {
	private static Logger logger = LoggerFactory.getLogger("INTERFACE");

	/**
	 * Modification time of the file when it was last parsed, and 0 until one is recorded. It is
	 * compared with file.lastModified() to decide on a reload.
	 */
	private long fileupdateTime;

	private File file;

	private String filepath;

	private static final String filename = "interfaceUseClient.csv";

	/**
	 * Cache of parsed DateHead rows, static and shared by every caller; null until a load
	 * succeeds.
	 */
	private static List list;

	private static FileLoadingClient fileloding;

	/**
	 * Read from the "interface" bundle when the class initializes and used as the directory for
	 * the second lookup in lodingFile.
	 */
	private static final String csvPath = ResourceBundle.getBundle("interface",
			Locale.getDefault()).getString("filepath");

	/**
	 * Resolves the file and records its time without parsing, so the first getHeadList call still
	 * finds list null and loads it.
	 */
	private FileLoadingClient() {
		lodingFile();
		if (file.exists())
			fileupdateTime = file.lastModified();
	}

	public synchronized static FileLoadingClient getInstance() {
		if (fileloding == null)
			fileloding = new FileLoadingClient();
		return fileloding;
	}

	/**
	 * 解析解密后的文件
	 * 
	 * @param tempfile
	 */
	private List parseFile(File tempfile) {
		BufferedReader reader = null;
		List dateHeads = new ArrayList();
		try {
			if (tempfile.exists()) {
				reader = new BufferedReader(new FileReader(tempfile));
				// The first line is read and dropped as the header row; the loop starts at the
				// second line.
				String temp = reader.readLine();
				while ((temp = reader.readLine()) != null) {
					// This is a plain comma split, so a quoted field containing a comma is cut in
					// two. Quotes are stripped from each field afterwards. Column 0 is ignored.
					// split drops trailing empty cells, so a blank line or a row without a password
					// is skipped: the list is only looked up by password.
					String[] head = temp.split(",");
					// Rows need at least five cells. For example a,"u1",T,1.0,pw yields user and
					// sender u1, request_type T, server_version 1.0 and password pw; an empty cell
					// leaves that field unset.
					if (head.length > 4) {
						DateHead datehead = new DateHead();
						if (!isNull(head[1])) {
							datehead.setUser(head[1].replaceAll("\"", ""));
							datehead.setSender(head[1].replaceAll("\"", ""));
						}
						if (!isNull(head[2]))
							datehead.setRequest_type(head[2]
									.replaceAll("\"", ""));
						if (!isNull(head[3]))
							datehead.setServer_version(head[3].replaceAll(
									"\"", ""));
						if (!isNull(head[4]))
							datehead
									.setPassword(head[4].replaceAll("\"", ""));
						dateHeads.add(datehead);

					}
				}
			} else
				logger
						.error(new StringBuffer("[")
								.append(HeaderTool.formatDate(new Date()))
								.append("] [")
								.append(ThreadLocalConstant.getClientip())
								.append("] [")
								.append(Constant.LOGREQUESTURL).append(
										"] [客户端CSV文件没找到]").toString());
		} catch (FileNotFoundException e) {
			logger.error(new StringBuffer("[").append(
					HeaderTool.formatDate(new Date())).append("] [").append(
					ThreadLocalConstant.getClientip()).append("] [").append(
					Constant.LOGREQUESTURL).append("] [客户端CSV文件没找到]")
					.toString());
		} catch (IOException e) {
			logger.error(new StringBuffer("[").append(
					HeaderTool.formatDate(new Date())).append("] [").append(
					ThreadLocalConstant.getClientip()).append("] [").append(
					Constant.LOGREQUESTURL).append("] [客户端CSV文件读取错误]")
					.toString());

		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		// Empty when the file is missing; if reading fails part way, rows parsed before the
		// failure are still returned.
		return dateHeads;

	}

	/**
	 * Only null and the empty string count as empty; a cell of spaces is kept.
	 */
	private boolean isNull(String temp) {
		if (temp == null || "".equals(temp)) {
			return true;
		}
		return false;

	}

	/**
	 * 解密并解析客户端文件
	 * 
	 * @return
	 */
	private List parseEncryptFile() {
		// The decrypted copy's path is the CSV path with clienttemp.csv appended, so it lands in
		// the same directory.
		File out = new File(this.filepath + "clienttemp.csv");
		if (file.exists()) {
			synchronized (this) {

				// Checked again under the lock: a thread that waited here sees the list and time
				// set by the thread before it and skips the work.
				if ((list == null) || (fileupdateTime != file.lastModified())) {
					// If decryption fails, the cached list and recorded time stay as they were.
					if (fileDecrypt(file, out)) {
						list = parseFile(out);
						if (file.exists())
							fileupdateTime = file.lastModified();
						// The plain-text copy exists only between decryption and parsing.
						out.delete();
					}
				}
			}
		} else {

			logger
					.error(new StringBuffer("[").append(
							HeaderTool.formatDate(new Date())).append("] [")
							.append(ThreadLocalConstant.getClientip()).append(
									"] [").append(Constant.LOGREQUESTURL)
							.append("] [客户端CSV文件没找到]").toString());

		}
		return list;
	}

	/**
	 * 找到文件路经
	 * The lookup order is the current path, then the "filepath" bundle directory, then
	 * FilePath.getFilePath. The first call starts at the classpath root instead of the current
	 * path.
	 */
	private void lodingFile() {
		if (this.filepath != null) {// 已有路径时先检查该路径
			this.file = new File(this.filepath);
			if (!this.file.exists()) {//若路经不正确先去全局配置文件中查找路经
				String temppath = csvPath + "/" + filename;
				if (!"".equals(temppath)) {
					this.filepath = temppath;
					this.file = new File(this.filepath);
				}
			}
			if (!this.file.exists()) {
				// Last fallback; the file may still not exist after it, and later calls report it
				// as missing.
				this.filepath = FilePath.getFilePath(filename) + "/" + filename;
				this.file = new File(this.filepath);
			}
		} else {
			// The resource root of this class's loader is the classpath directory where the CSV is
			// expected first; its path is decoded (e.g. %20 back to a space).
			String defaultPath = URI.create(FileLoadingClient.class.getClassLoader()
					.getResource("").toString()).getSchemeSpecificPart();
			this.filepath = defaultPath + filename;
			this.file = new File(this.filepath);

			if (!this.file.exists()) {
				String temppath = csvPath + "/" + filename;
				if (!"".equals(temppath)) {
					this.filepath = temppath;
					this.file = new File(this.filepath);
				}
			}

			if (!this.file.exists()) {
				this.filepath = FilePath.getFilePath(filename) + "/" + filename;
				this.file = new File(this.filepath);
			}
		}
	}

	/**
	 * 取客户端信息
	 * 
	 * @return
	 */
	public List getHeadList() {
		// Resolving on each call lets a file that turns up at another location in the lookup order
		// be picked up.
		this.lodingFile();
		if (list == null) {
			logger.info(new StringBuffer("[").append(
					HeaderTool.formatDate(new Date())).append("] [").append(
					ThreadLocalConstant.getClientip()).append("] [").append(
					Constant.LOGREQUESTURL).append("] [加载客户端文件]")
					.toString());
			list = parseEncryptFile();
		}
		// Example: loaded when the file's time was T; an edit sets it to T2, the times differ and
		// it is parsed again. If no location has the file, lastModified gives 0, this branch runs,
		// parseEncryptFile logs it missing and the old list is kept.
		if ((fileupdateTime == 0)
				|| (fileupdateTime != this.file.lastModified())) {
			logger.info(new StringBuffer("[").append(
					HeaderTool.formatDate(new Date())).append("] [").append(
					ThreadLocalConstant.getClientip()).append("] [").append(
					Constant.LOGREQUESTURL).append("] [重新加载客户端文件]")
					.toString());
			list = parseEncryptFile();

		}
		return list;

	}

	/**
	 * Writes each byte inverted; write keeps the low eight bits of ~value, so 0x41 becomes 0xBE.
	 * Returns true only after the whole input is copied.
	 */
	public boolean fileEncrypt(File inFile, File outFile) {
		boolean flag = false;

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			int value = 0;
			while ((value = in.read()) != -1) {
				out.write(~value);
			}
			flag = true;
		} catch (FileNotFoundException e) {
			logger.error(new StringBuffer("[").append(
					HeaderTool.formatDate(new Date())).append("] [").append(
					ThreadLocalConstant.getClientip()).append("] [").append(
					Constant.LOGREQUESTURL).append("] [客户端CSV文件没找到]")
					.toString());
		} catch (IOException e) {
			logger.error(new StringBuffer("[").append(
					HeaderTool.formatDate(new Date())).append("] [").append(
					ThreadLocalConstant.getClientip()).append("] [").append(
					Constant.LOGREQUESTURL).append("] [客户端CSV文件读取错误]")
					.toString());
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {

			}

		}

		return flag;
	}

	/**
	 * Inversion undoes itself, so this is the same transform as fileEncrypt: applied to the stored
	 * file it restores the original text, one byte at a time.
	 */
	public boolean fileDecrypt(File inFile, File outFile) {

		boolean flag = false;

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			int value = 0;
			while ((value = in.read()) != -1) {
				out.write(~value);
			}
			flag = true;
		} catch (FileNotFoundException e) {
			logger.error(new StringBuffer("[").append(
					HeaderTool.formatDate(new Date())).append("] [").append(
					ThreadLocalConstant.getClientip()).append("] [").append(
					Constant.LOGREQUESTURL).append("] [客户端CSV文件没找到]")
					.toString());
		} catch (IOException e) {
			logger.error(new StringBuffer("[").append(
					HeaderTool.formatDate(new Date())).append("] [").append(
					ThreadLocalConstant.getClientip()).append("] [").append(
					Constant.LOGREQUESTURL).append("] [客户端CSV文件读取错误]")
					.toString());
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {

			}

		}

		return flag;
	}

}
