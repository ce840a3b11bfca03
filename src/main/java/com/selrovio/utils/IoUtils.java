/*
 * Static file and stream helpers: copying and moving files, checking whether two paths name the
 * same file, reading text from raw resources, files or streams, serializing a Parcelable through
 * object streams with a length prefix, and emptying a directory tree. Most methods report failure
 * through a boolean or a wrapped RuntimeException rather than a checked exception.
 */
package com.selrovio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

public class IoUtils {

	/**
	 * A simple copy functionality.
	 */
	public static boolean copyFile(File src, File dest) {
		boolean result = false;

		File destBaseDir = dest.getParentFile();
		// mkdirs() returns false when the directory already exists, so isDirectory() is what lets
		// an existing parent pass.
		boolean dirExists = destBaseDir.mkdirs() || destBaseDir.isDirectory();
		if (dirExists) {
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(src);
				out = new FileOutputStream(dest);

				FileChannel srcChannel = in.getChannel();
				FileChannel destChannel = out.getChannel();
				srcChannel.transferTo(0, srcChannel.size(), destChannel);

				result = true;
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Despite the indentation this is a separate statement, so out is closed even
					// when in is null; only a failed close of out turns result back to false.
					if (out != null)
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
							result = false;
						}
			}
		}

		return result;
	}

	public static boolean moveFile(File src, File dest) {
		
		File destBaseDir = dest.getParentFile();
		boolean dirExists = destBaseDir.mkdirs() || destBaseDir.isDirectory();
		if (dirExists) {
			// With file in the same mounting point file are simply renamed
			boolean result = src.renameTo(dest);
			if(!result){
				// Try copy
				if(copyFile(src, dest)){
					//File copied, remove old file
					result = src.delete();
				}
			}
			// After a copy, the result is the delete outcome, so a copied file whose source could
			// not be deleted returns false while dest exists.
			return result;
		}
		return false;
	}
	
	public static boolean isSameFile(File file1, File file2){
		boolean result = false;
		try {
    		// From API 26 Files.isSameFile decides; it can throw, for example on a missing file,
    		// and the catch turns that into false. Older versions compare canonical paths instead.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				result = Files.isSameFile(file1.toPath(), file2.toPath());
    		}else{
    			// File compare for previous Android version 
    		    // Check the canonical paths of the files.
    		    if (file1.getCanonicalPath().compareTo(file2.getCanonicalPath()) == 0) {
    		    	result = true;
    		    }
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    return result;
	}

	public static String readRawResource(Context context, int resourceId){

		StringBuilder body = new StringBuilder();
		try (InputStream inputStream = context.getResources().openRawResource(resourceId)){
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			String nextLine;
			while ((nextLine = bufferedReader.readLine()) != null){
				body.append(nextLine);
				// Every line, including the last, gets a newline, so content without a trailing
				// newline gains one: "a\nb" becomes "a\nb\n".
				body.append('\n');
			}
		}
		catch (IOException e){
			throw new RuntimeException("Cannot open file resource: " + resourceId, e);
		}
		catch (Resources.NotFoundException nfe){
			throw new RuntimeException("Not found file resource: " + resourceId, nfe);
		}

		return body.toString();
	}

	public static String readFile(Context context, String fileName){
		StringBuilder body = new StringBuilder();
		// fileName is opened as a path; lines are rebuilt with '\n' as in readRawResource, and any
		// IOException becomes a RuntimeException.
		try (FileInputStream fis = new FileInputStream(new File(fileName))){
			InputStreamReader inputStreamReader = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			String nextLine;
			while ((nextLine = bufferedReader.readLine()) != null){
				body.append(nextLine);
				body.append('\n');
			}
		}
		catch (IOException e){
			throw new RuntimeException("Cannot open file: " + fileName, e);
		}

		return body.toString();
	}

	static public String readStream(InputStream is) throws IOException {
		StringBuilder sb= new StringBuilder();
		BufferedReader r= new BufferedReader(new InputStreamReader(is),1000);
		// Lines are joined with no separator, so "a\nb" yields "ab"; the stream is closed only
		// after a full read, not when readLine throws.
		for (String line = r.readLine(); line != null; line =r.readLine()){
		    sb.append(line);
		}
		is.close();
		return sb.toString();
	}

	public static void writeParcelable(ObjectOutputStream stream, Parcelable parcel) throws IOException {
		Parcel p = Parcel.obtain();
		try {
			p.writeValue(parcel);
			byte[] data = p.marshall();
			// The length prefix lets readParcelable size its buffer, so the two methods must be
			// paired in the same order on the stream.
			stream.writeInt(data.length);
			stream.write(data);
		} finally {
			p.recycle();
		}
	}
	public static Parcelable readParcelable(ObjectInputStream stream, ClassLoader loader) throws IOException {
		int size = stream.readInt();
		byte[] data = new byte[size];
		Parcel p = Parcel.obtain();
		try {
			stream.readFully(data, 0, size);
			p.unmarshall(data, 0, size);
			p.setDataPosition(0);
			return (Parcelable)p.readValue(loader);
		} finally {
			p.recycle();
		}
	}

	public static void deleteRecursively(File dir) {
	    try{
	        if(dir.isDirectory()) {
	            String[] children = dir.list();
	            for (int i = 0; i < children.length; i++) {
	                File child = new File(dir, children[i]);
	                if (child.isDirectory())
	                    deleteRecursively(child);

	                // Deletes children only, bottom-up; dir itself stays, and any exception,
	                // including one from a null list(), ends the walk silently.
	                child.delete();
	            }
	        }
	    }
	    catch(Exception y){} //do-empty all attempts may fail
	}
}
