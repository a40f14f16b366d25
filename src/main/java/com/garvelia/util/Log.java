/*
 * Appends timestamped send and receive lines to a day-stamped text file. The constructor opens the
 * writer once and each write flushes it. If opening fails, the writer stays null and later writes
 * do nothing.
 */
package com.garvelia.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Log {
	private BufferedWriter writer;

	public Log() {
		this.openLogFile(null);
	}

	public Log(String path) {
		this.openLogFile(path);
	}

	private void openLogFile(String path) {
		String str = Util.getCurrentTime("yyyyMMdd", null);

		if (path == null) {
			path = "./Log";
		}

		File logDir = new File(path);

		if (!logDir.exists()) {
			// mkdir creates only the last directory level, so a missing parent leaves the writer
			// null.
			logDir.mkdir();
		}

		// The date is fixed at construction, so writes after midnight still go to the earlier
		// day's file.
		String logFile = path + "/" + str + "_comGarveliaLibrary.txt";

		this.writer = null;
		try {
			// The file is opened once in append mode and kept open for all later writes
			this.writer = new BufferedWriter(new FileWriter(logFile, true));
		} catch (Exception e) {
			;
		}
	}

	public void writeToLogFile(String lpData, int command) {
		if (this.writer == null) {
			return;
		}

		String str = Util.getCurrentTime("HH:mm:ss:SS", null);

		try {
			// Any command other than 0 or 1 writes no text but still adds an empty line.
			switch (command) {
			case 0:
				this.writer.write("[" + str + "]Send: " + lpData);
				break;
			case 1:
				this.writer.write("[" + str + "]Recv: " + lpData);
				break;
			}

			this.writer.newLine();

			this.writer.flush();
		} catch (Exception e) {
			;
		}
	}

	public void writeToLogFile(byte[] lpData, int command) {
		// Bytes are decoded with the platform default charset.
		String strData = new String(lpData, 0, lpData.length);
		this.writeToLogFile(strData, command);
	}

}
