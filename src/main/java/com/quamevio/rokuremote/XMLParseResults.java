/*
 * Holds app records as an ordered list of name and id pairs, one added per closed app element, and
 * returns a single field by zero-based record index and field code.
 */
package com.quamevio.rokuremote;

import java.util.ArrayList;

public class XMLParseResults
{
	public static final int	APP_NAME = 1;
	public static final int	APP_ID = 2;
	
	public ArrayList<Record> RecordList;

	public XMLParseResults()
	{
		RecordList = new ArrayList<Record>();
	}

	public void AddRecord(String sAppName, String sAppID)
	{
		Record r = new Record();
		r.sAppName = sAppName;
		r.sAppID = sAppID;
		
		RecordList.add(r);
	}
	
	public String GetField(int recnum, int fieldnum)
	{
		String ret = null, s;
		Record r;
		// An index at or past the size, such as 2 with two records, gives null; an unknown field
		// code gives an empty string.
		if (recnum < RecordList.size())
		{
			r = RecordList.get(recnum);

			if (fieldnum == XMLParseResults.APP_NAME) s = r.sAppName;
			else if (fieldnum == XMLParseResults.APP_ID) s = r.sAppID;
			else s = "";

			ret = s;
		}

		return ret;
	}
  
	// Define a simple record class to store data
	class Record
	{
	 	String sAppName, sAppID;

		Record()
		{
		 	sAppName = new String();
		 	sAppID = new String();
		}
	}
}
