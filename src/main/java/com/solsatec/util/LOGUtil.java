/*
 * Keeps two append-only text logs under a folder on external storage: a record log that is written
 * only while logging is switched on, and a result log that is always written. It also serves them
 * back to the caller 500 lines at a time. receiveDictate is the single command entry: it toggles
 * logging, deletes either file, or starts or continues paging. Paging keeps static state shared by
 * every caller: the current file, page count, current page, and a map from page number to that
 * page's character length. readLOG uses that map to skip to the right character offset.
 */
package com.solsatec.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LOGUtil {
	
	/**
	 * Tag used for all Logcat error output in this class.
	 */
	private static String TAG = "ERROR";
	
	/**
	 * Folder holding both log files; it is created on demand by initRecord and initResult.
	 */
	private static final String ROOTPATH = Environment.getExternalStorageDirectory().getPath()+"/solsatec";
	
	/**
	 * Gates writeLOG only; writeResultLog ignores it.
	 */
	private static boolean logFlag = false;
	
	/**
	 * Command codes for receiveDictate; PAGE_UP and PAGE_DOWN share the same switch, so all values
	 * must stay distinct.
	 */
	public static final int CLOSE_LOG = 2;
	
	public static final int OPEN_LOG = 3;
	
	public static final int DELETE_RECORD_LOG = 4;
	
	public static final int READ_RECORD_LOG = 5;
	
	public static final int READ_RESULT_LOG = 6;
	
	public static final int DELETE_RESULT_LOG = 7;
	
	public static final int PAGE_UP = -1;
	
	public static final int PAGE_DOWN = 1;
	
	private static File recordFile = null;
	
	private static File resultFile = null;
	
	/**
	 * File that PAGE_UP and PAGE_DOWN read from; set by the two read commands.
	 */
	private static File currFile = null;
	
	private static SimpleDateFormat simpleDateFormat = null;
	
	/**
	 * Lines per page returned by readLOG.
	 */
	private static final int PAGESIZE = 500;
	
	private static int pages = 0;
	
	/**
	 * Ranges from 0 (before the first page) to pages + 1 (after the last page).
	 */
	private static int currPage = 0;
	
	/**
	 * Character offset where the most recently read page starts.
	 */
	private static int preStart = 0;
	
	/**
	 * Maps a page number to that page's length in the file, filled as pages are first read
	 * downward; key 0 holds 0 so page 1 starts at offset 0.
	 */
	private static Map<Integer, Integer> allSize = null;
	
	/**
	 * Appends one timestamped line; initResult runs first because it also creates the shared date
	 * format.
	 */
	public static void writeResultLog(String result){
		
		initResult();
		
		FileWriter resultWriter = null;
		try {
		    resultWriter = new FileWriter(resultFile, true);
		    Date date = new Date();
		    resultWriter.write(simpleDateFormat.format(date) + " " + result + "\n");
		    resultWriter.flush();
		} catch (IOException e) {
			Log.e(TAG, "文件写入异常");
		    e.printStackTrace();
		} finally{
			try {
				if(resultWriter!=null){
					resultWriter.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "文件关闭异常");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns page text for read and paging commands. It returns "-1" when the file is too large,
	 * "-2" before the first page, "-3" past the last page, and null for the other commands.
	 */
	public static String receiveDictate(int dictate){
		switch (dictate) {
		case OPEN_LOG:
			logFlag = true;
			break;
		case CLOSE_LOG:
			logFlag = false;
			break;
		case DELETE_RECORD_LOG:
			deleteRecordLOG();
			break;
		case DELETE_RESULT_LOG:
			deleteResultLOG();
			break;
		case READ_RECORD_LOG:
			initRecord();
			currFile = recordFile;
			pages = getPageCount(currFile);
			if(pages==-1){
				return "-1";
			}
			// Starting a read always shows page 1, because getPageCount has reset currPage to 0.
			return readLOG(PAGE_DOWN);
		case READ_RESULT_LOG:
			initResult();
			currFile = resultFile;
			pages = getPageCount(resultFile);
			if(pages==-1){
				return "-1";
			}
			return readLOG(PAGE_DOWN);
		case PAGE_UP:
			return readLOG(PAGE_UP);
		case PAGE_DOWN:
			return readLOG(PAGE_DOWN);
		default:
			Log.e(TAG,"LOG指令出错");
		}
		return null;
	}
	
	/**
	 * Does nothing while logFlag is false, so record lines are kept only between OPEN_LOG and
	 * CLOSE_LOG.
	 */
	public static void writeLOG(String logContent){
		if(!logFlag){
			return;
		}
		FileWriter logWriter = null;
		try {
			initRecord();
			logWriter = new FileWriter(recordFile, true);
		    Date date = new Date();
		    logWriter.write(simpleDateFormat.format(date) + " " + logContent + "\n");
		    logWriter.flush();
		} catch (IOException e) {
			Log.e(TAG, "文件写入异常");
		    e.printStackTrace();
		} finally{
			try {
				if(logWriter!=null){
					logWriter.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "文件关闭异常");
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private static void initRecord(){
		try {
			if(simpleDateFormat==null){
				// Shared by both logs; the trailing spaces separate the timestamp from the message
				// text.
				simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS   ");
			}
			File rootPath = new File(ROOTPATH);
			if(!rootPath.exists()){
				rootPath.mkdirs();
			}
			recordFile = new File(ROOTPATH+"/solsatecReadRecord.txt");
			// Creates an empty file when it does not exist; an existing file is kept and appended
			// to.
			if(recordFile == null || !recordFile.exists()){
			    recordFile.createNewFile();
			}
		} catch (IOException e) {
			Log.e(TAG, "文件创建失败");
			e.printStackTrace();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private static void initResult(){
		
			if(simpleDateFormat==null){
				simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS   ");
			}
			File rootPath = new File(ROOTPATH);
			if(!rootPath.exists()){
				rootPath.mkdirs();
			}
			resultFile = new File(ROOTPATH+"/solsatecReadResult.txt");
			try {
				if(resultFile == null || !resultFile.exists()){
				    resultFile.createNewFile();
				}
			} catch (IOException e) {
				Log.e(TAG, "文件创建失败");
				e.printStackTrace();
			}
	}
	
	// Resets paging state and returns the page count, or -1 if the file exceeds 10 MB
	@SuppressLint("UseSparseArrays")
	private static int getPageCount(File currFile){
		
		currPage = 0;
		preStart = 0;
		allSize = new HashMap<Integer, Integer>();
		allSize.put(0, 0);
		// Integer division rounds down to whole megabytes, so a 10.9 MB file gives 10 and is still
		// accepted, while 11 MB gives 11 and returns -1.
		long size = currFile.length()/1024/1024;
		if(size>10){
			return -1;
		}
		BufferedReader bufferedReader = null;
		int count = 0;
		try {
			bufferedReader = new BufferedReader(new FileReader(currFile));
			while ((bufferedReader.readLine()) != null) {
                count++;
            }
			
		} catch (IOException e) {
			e.printStackTrace();
		}  finally{
			try {
				if(bufferedReader!=null){
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Rounds up. For example, 1234 lines give 2 full pages plus 234 lines, so 3 pages; an
		// empty file gives 0 pages.
		int pageCount = count / PAGESIZE;
         if (count%PAGESIZE != 0) {
         	pageCount++;
         }
		return pageCount;
	}
	
	/**
	 * Reopens the file on every call and skips to the page's start by character count, not by
	 * line. It returns "" if reading fails.
	 */
	private static String readLOG(int pageDictate){
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		// Before any read command there is no file and no page: down is past the last, up before the first.
		if(currFile==null){
			return pageDictate==PAGE_DOWN ? "-3" : "-2";
		}
		try {
			fileReader = new FileReader(currFile);
			bufferedReader = new BufferedReader(fileReader);
			int currStart = 0;
			if(pageDictate==PAGE_DOWN){
				currPage++;
				// The page number may go one past the last page and stops there. For example, with
				// pages=3, going down from page 3 sets currPage to 4 and returns "-3". Going down
				// again moves it to 5, which is turned back to 4.
				if(currPage>pages){
					if(currPage>pages+1){
						currPage--;
					}
					return "-3";
				}
				currStart += preStart;
				currStart += allSize.get(currPage-1);
			}else if(pageDictate==PAGE_UP){
				currPage--;
				if(currPage<=0){
					if(currPage<0){
						currPage++;
					}
					return "-2";
				}
				// Moving up from the past-the-end state at page 4 to page 3 keeps preStart,
				// because it already marks page 3's start. Moving from page 3 to page 2 subtracts
				// page 2's length, so preStart becomes page 1's length, which is page 2's start.
				if(currPage<pages){
					preStart -= allSize.get(currPage);
				}
				currStart += preStart;
			}
			bufferedReader.skip(currStart);
			String line = null;
			int index = 0;
			StringBuffer sb = new StringBuffer();
			// The read in the condition runs before the index check, so after 500 lines one more
			// line is read and dropped. Offsets come from the text's length, not the reader's
			// position, so this does not shift the next page.
			while((line=bufferedReader.readLine())!=null&&index<PAGESIZE){
				sb.append(line+"\r\n");
				index++;
			}
			String content = sb.toString();
			if(pageDictate==PAGE_DOWN){
				preStart = currStart;
				if(!allSize.containsKey(currPage)){
					// The stored length is the page's length in the file, whose lines end in
					// "\n" where the returned text has "\r\n".
					allSize.put(currPage, content.length() - index);
				}
			}
			return content;
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				if(fileReader!=null){
					fileReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	
	private static void deleteRecordLOG(){
		// initRecord runs first so recordFile is set. If the file was missing, it is created and
		// then deleted right away.
		initRecord();
		recordFile.delete();
	}
	
	private static void deleteResultLOG(){
		initResult();
		resultFile.delete();
	}
	
	public static String getFilePath(){
		initRecord();
		return recordFile.getPath();
	}
	
	public static int getPages(){
		return pages;
	}
	
	public static int getCurrPage(){
		return currPage;
	}
	
	public static String getRootPath(){
		return ROOTPATH;
	}
	
}
