/*
 * Writes text to a file in a RokuRemote folder on external storage, keeping one buffered writer
 * open between calls.
 */
package com.quamevio.rokuremote;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a text file in the RokuRemote folder on external storage: Open, then Write, then Close.
 */
public class FileUtil {

	private File root;
	private String AppDir;
	private File gpxfile;
	private FileWriter gpxwriter;
	private BufferedWriter out;

	public void FileUtil(){
		root = null;
		AppDir = null;
		gpxfile = null;
		gpxwriter = null;
		out = null;
	}
	/**
	 * Write and Close depend on Open having run, because out is set only there.
	 */
	public void Close() {
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Creates the folder if it is missing and replaces any file with the same name. If the folder
	 * still cannot be made, the FileWriter constructor throws IOException to the caller.
	 */
	public void Open(String sFileName, String s) throws IOException{
		root = Environment.getExternalStorageDirectory();
		AppDir = root + "/" + "RokuRemote";
		gpxfile = new File(AppDir);
		if (!gpxfile.isDirectory()) {
			gpxfile.mkdirs();
		}
		gpxwriter = new FileWriter(AppDir + "/" + sFileName);
		out = new BufferedWriter(gpxwriter);
		out.write(s);
	}

	/**
	 * Errors are only printed. Text stays buffered until Close flushes it.
	 */
	public void Write(String s) {
		try {
			out.write(s);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
