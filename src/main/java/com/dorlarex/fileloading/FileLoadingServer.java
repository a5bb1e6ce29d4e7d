/*
 * Finds a comma-separated file through a chain of fallback directories, turns it back into plain
 * text by complementing every byte into a temporary file, and parses the rows into DateHead
 * objects. The parsed list is kept in a static cache that every caller of the single shared
 * instance reads. getHeadList drives the flow: it resolves the path, then calls parseEncryptFile,
 * which calls fileDecrypt and parseFile. It parses again only when nothing is cached yet or the
 * file's last-modified time differs from the one recorded.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载服务端文件。
 */
public class FileLoadingServer {

	private static Logger logger = LoggerFactory
			.getLogger("INTERFACE");

	/**
	 * Last-modified time at the last successful parse. It stays 0 until one is recorded, and 0
	 * makes getHeadList try again.
	 */
	private long fileupdateTime;
	private File file;
	/**
	 * 文件路径。
	 */
	private String filepath;
	private final String filename = "interfaceUseServer.csv";
	private static List list;
	private static FileLoadingServer fileloding;
	/**
	 * Read once when the class loads. An empty value turns off the step in lodingFile that tries
	 * this directory.
	 */
	private static final String csvPath = ResourceBundle.getBundle(
			"interface", Locale.getDefault()).getString("filepath");

	/**
	 * Records the time only when the file exists, so a missing file leaves it at 0.
	 */
	private FileLoadingServer() {
		lodingFile();
		if (this.file.exists()) {
			this.fileupdateTime = this.file.lastModified();
		}
	}

	public synchronized static FileLoadingServer getInstance() {
		if (fileloding == null) {
			fileloding = new FileLoadingServer();
		}
		return fileloding;
	}

	
	
	/**
	 * Skips the first line as a header and splits each later line on every comma, so quoted commas
	 * are not respected. Column 0 is ignored. For the row x,"bob",login,1.0,pw, user and sender
	 * both become bob, request_type becomes login, server_version 1.0 and password pw. Empty
	 * fields are left unset. A missing file gives an empty list, and a read error returns only the
	 * rows parsed so far.
	 */
	private List parseFile(File servertempfile) {
		BufferedReader input = null;
		List dateHeads = new ArrayList();
		try {
			if (servertempfile.exists()) {
				input = new BufferedReader(new FileReader(servertempfile));

				input.readLine();
				String temp;
				while ((temp = input.readLine()) != null) {
					// String.split drops trailing empty fields, so "a,b,," yields two elements.
					String[] head = temp.split(",");
					DateHead datehead = new DateHead();
					for (int i = 0; i < head.length; i++) {
						if (!isNull(head[i])) {
							switch (i) {
							case 1:
								datehead.setUser(head[1].replaceAll("\"", ""));
								datehead.setSender(head[1].replaceAll("\"", ""));
								break;
							case 2:
								datehead.setRequest_type(head[2].replaceAll("\"", ""));
								break;
							case 3:
								datehead.setServer_version(head[3].replaceAll("\"", ""));
								break;
							case 4:
								datehead.setPassword(head[4].replaceAll("\"", ""));
								break;
							default:
								break;
							}
						}
					}
					dateHeads.add(datehead);
				}
			}
		} catch (FileNotFoundException e) {
			logger.error(new StringBuffer("[")
			.append(HeaderTool.formatDate(new Date()))
			.append("] [").append(ThreadLocalConstant.getClientip())
			.append("] [")
			.append(Constant.LOGREQUESTURL).append("] ")
			.append("[服务端CSV文件没找到]")
			.toString());
			
		} catch (IOException e) {
			logger.error(new StringBuffer("[")
			.append(HeaderTool.formatDate(new Date()))
			.append("] [").append(ThreadLocalConstant.getClientip())
			.append("] [")
			.append(Constant.LOGREQUESTURL).append("] ")
			.append("[服务端CSV读取错误]")
			.toString());
			
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dateHeads;

	}

	private boolean isNull(String str) {
		if (str == null || "".equals(str)) {
			return true;
		}
		return false;
	}

	/**
	 * The temporary file's path is filepath with servertemp.csv appended. The lock and the
	 * repeated check let only one thread decrypt and parse for a given change. If decryption
	 * fails, the cached list and timestamp stay as they were and the temporary file is not
	 * deleted.
	 */
	private List parseEncryptFile() {
		File servertempfile = new File(filepath + "servertemp.csv");
		if (this.file.exists()) {
			synchronized (this) {
				if (list == null || this.fileupdateTime != this.file.lastModified()) {
					if (fileDecrypt(this.file, servertempfile)) {
						list = parseFile(servertempfile);
						if (this.file.exists()) {
							// The timestamp is taken after parsing, so getHeadList's second check
							// then sees no change.
							fileupdateTime = this.file.lastModified();
						}
						servertempfile.delete();
					}
				}
			}
		} else {
			logger.error(new StringBuffer("[")
			.append(HeaderTool.formatDate(new Date()))
			.append("] [").append(ThreadLocalConstant.getClientip())
			.append("] [")
			.append(Constant.LOGREQUESTURL).append("] ")
			.append("[服务端CSV文件没找到]")
			.toString());
		}

		return list;
	}

	/**
	 * Tries the current path, then csvPath, then the directory that FilePath.getFilePath returns.
	 * The last candidate is kept even if it does not exist. On the first call the current path is
	 * Constant.FILE_PATH, and later calls start from the path resolved before.
	 */
	private void lodingFile() {
		if(this.filepath!=null){
			this.file = new File(this.filepath);
			if (!this.file.exists() && !"".equals(csvPath)) {
				this.filepath = csvPath + "/" + this.filename;
				this.file = new File(filepath);
			}
			if (!this.file.exists()) {
				this.filepath = FilePath.getFilePath(this.filename) + "/" + this.filename;
				this.file = new File(this.filepath);
			}
		}else{
			this.filepath = Constant.FILE_PATH + "/" + this.filename;
			this.file = new File(this.filepath);
			if (!this.file.exists() && !"".equals(csvPath)) {
				this.filepath = csvPath + "/" + this.filename;
				this.file = new File(this.filepath);
			}
			if (!this.file.exists()) {
				this.filepath = FilePath.getFilePath(this.filename) + "/" + this.filename;
				this.file = new File(this.filepath);
			}
		}
	}

	/**
	 * The path is resolved again on every call, so a file that appears later can be picked up. If
	 * the file is missing, File.lastModified returns 0, the second check fires, and
	 * parseEncryptFile logs an error and returns the old list.
	 */
	public List getHeadList() {
		lodingFile();
		if (list == null) {
			logger.info(new StringBuffer("[")
			.append(HeaderTool.formatDate(new Date()))
			.append("] [").append(ThreadLocalConstant.getClientip())
			.append("] [")
			.append(Constant.LOGREQUESTURL).append("] ")
			.append("[加载服务器端文件]")
			.toString());
			list = parseEncryptFile();
		}
		if (this.fileupdateTime == 0
				|| this.fileupdateTime != this.file.lastModified()) {
			logger.info(new StringBuffer("[")
			.append(HeaderTool.formatDate(new Date()))
			.append("] [").append(ThreadLocalConstant.getClientip())
			.append("] [")
			.append(Constant.LOGREQUESTURL).append("] ")
			.append("[重新加载服务器端文件]")
			.toString());
			list = parseEncryptFile();
		}
		return list;
	}

	/**
	 * Writes the bitwise complement of every byte. write keeps the low 8 bits, so 0x41 becomes
	 * 0xBE, and applying the transform twice restores the input. It returns true only when the
	 * whole copy finishes, and errors on close are ignored.
	 */
	public boolean fileEncrypt(File inFile, File outFile) {
		boolean flag = false;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			int c;
			while ((c = in.read()) != -1) {
				out.write(~c);
			}
			flag = true;
		} catch (FileNotFoundException e) {
			logger.error(new StringBuffer("[")
			.append(HeaderTool.formatDate(new Date()))
			.append("] [").append(ThreadLocalConstant.getClientip())
			.append("] [")
			.append(Constant.LOGREQUESTURL).append("] ")
			.append("[服务端CSV文件没找到]")
			.toString());
		} catch (IOException e) {
			logger.error(new StringBuffer("[")
			.append(HeaderTool.formatDate(new Date()))
			.append("] [").append(ThreadLocalConstant.getClientip())
			.append("] [")
			.append(Constant.LOGREQUESTURL).append("] ")
			.append("[服务端CSV读取错误]")
			.toString());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		return flag;
	}

	/**
	 * 解密文件
	 * 
	 * @param inFile
	 *            需要解密的文件
	 * @param outFile
	 *            将解密文件保存到此处
	 * @return 解密成功或失败
	 */
	public boolean fileDecrypt(File inFile, File outFile) {
		boolean flag = false;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			int c;
			// The same complement as fileEncrypt, which works here because the transform undoes
			// itself.
			while ((c = in.read()) != -1) {
				out.write(~c);
			}
			flag = true;
		} catch (FileNotFoundException e) {
			logger.error(new StringBuffer("[")
			.append(HeaderTool.formatDate(new Date()))
			.append("] [").append(ThreadLocalConstant.getClientip())
			.append("] [")
			.append(Constant.LOGREQUESTURL).append("] ")
			.append("[服务端CSV文件没找到]")
			.toString());
		} catch (IOException e) {
			logger.error(new StringBuffer("[")
			.append(HeaderTool.formatDate(new Date()))
			.append("] [").append(ThreadLocalConstant.getClientip())
			.append("] [")
			.append(Constant.LOGREQUESTURL).append("] ")
			.append("[服务端CSV读取错误]")
			.toString());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		return flag;
	}

}
