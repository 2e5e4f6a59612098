package com.quamevio.rokuremote;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Every method here has an empty body, so nothing is written to any file.
 */
public class FileUtil {

	private File root;
	private String AppDir;
	private File gpxfile;
	private FileWriter gpxwriter;
	private BufferedWriter out;

	/**
	 * Because this is declared with void, it is an ordinary method, not a constructor.
	 */
	public void FileUtil(){
		root = null;
		AppDir = null;
		gpxfile = null;
		gpxwriter = null;
		out = null;
	}
	public void Close() {
	}
	public void Open(String sFileName, String s) throws IOException{
	}

	public void Write(String s) {
	}

}
