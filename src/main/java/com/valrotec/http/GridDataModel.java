/*
 * Holds a parsed server reply: a list of module entries with status code, data version and
 * message.
 */
package com.valrotec.http;

import java.util.List;

public class GridDataModel {

	public List<DataModel> module;
	public int retcode;
	public int dataver;
	public String msg;
	
	public class DataModel{
		public String moduleselect;
		public String sequence;
		public String name;
		public String img;
		public String url;
		
	}
}
