/*
 * Builds the test account lists once per JVM. The server list holds one account. The client list
 * adds an account the server lacks, a row with no password and a blank line. Both are written
 * through fileEncrypt.
 */
package com.dorlarex;

import com.dorlarex.constant.Constant;
import com.dorlarex.fileloading.FileLoadingClient;
import com.dorlarex.fileloading.FilePath;
import com.dorlarex.header.modle.RequestHead;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 测试用账户列表：服务端列表放在临时目录（Constant.FILE_PATH），客户端列表放在classpath根目录，
 * 均用fileEncrypt按字节取反后写入。客户端列表多一个服务端没有的账户（pw0105），还有一行没有密码和一个空行。
 */
public class Accounts {
	/**
	 * A single server account: user 0104, password pw0104.
	 */
	public static final String SERVER = "id,user,request_type,server_version,password\n"
			+ "1,0104,06010003,00000001,pw0104\n";
	public static final String CLIENT = SERVER + "2,0105,06010003,00000001,pw0105\n"
			+ "3,0106,06010003,00000001,\n\n";
	public static File serverFile;

	/**
	 * Synchronized and guarded by serverFile so several test classes share one setup. serverFile
	 * is set last, so a failed write leaves it null and a later call retries. Constant.FILE_PATH
	 * is redirected to a new temp directory each time setup runs. The client list overwrites any
	 * interfaceUseClient.csv in the classpath directory.
	 */
	public static synchronized void init() throws IOException {
		if (serverFile == null) {
			File dir = Files.createTempDirectory("accounts").toFile();
			Constant.FILE_PATH = dir.getPath();
			write(new File(dir, "interfaceUseServer.csv"), SERVER);
			write(new File(FilePath.getFilePath("interfaceUseClient.csv"), "interfaceUseClient.csv"), CLIENT);
			serverFile = new File(dir, "interfaceUseServer.csv");
		}
	}

	/**
	 * Writes the CSV to a temporary plain file, passes it through fileEncrypt to the target, then
	 * deletes the plain copy.
	 */
	public static void write(File target, String csv) throws IOException {
		File plain = File.createTempFile("plain", ".csv");
		Files.write(plain.toPath(), csv.getBytes("UTF-8"));
		FileLoadingClient.getInstance().fileEncrypt(plain, target);
		plain.delete();
	}

	public static RequestHead head(String password) {
		RequestHead head = new RequestHead();
		head.setPassword(password);
		return head;
	}
}
