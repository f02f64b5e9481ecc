package com.torlenex.android.altimeter;

import java.io.File;

public class FileUtils {
	
	//Given a File object that represents a directory,
	//recursively delete the files contained in 
	//that directory and then the directory itself.
	public static boolean deleteRecursively(File directory) {
		
		File[] files = directory.listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			
			if(file.isDirectory()) {
				if (!deleteRecursively(file)) {
					return false;
				}
			}
			else if (!file.delete()) {
				return false;
			}
		}
		
		return directory.delete();
	}

}
