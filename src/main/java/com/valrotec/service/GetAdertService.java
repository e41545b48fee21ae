/*
 * Downloads advert data from the server in a fixed order of advert types and mirrors it into the
 * local advert and message databases. onHandleIntent runs four XML requests and one JSON request
 * in turn. Each request method writes the shared field type before posting, and postExecute, getAd
 * and saveGridData read type to pick the parser, the table rows and the insert form. The XML
 * replies pass through postExecute into getAd, which either caches image adverts by file name or
 * stores numbered text. Grid adverts take a separate JSON path that is gated by a stored data
 * version.
 */
package com.valrotec.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.valrotec.Common;
import com.valrotec.db.AdvertBaseHelper;
import com.valrotec.db.DatabaseHelper;
import com.valrotec.http.GridDataModel;
import com.valrotec.http.HttpEngine;
import com.valrotec.http.HttpOperation;
import com.valrotec.setting.AnalysisXML;
import com.valrotec.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class GetAdertService extends IntentService {

	private String TAG = "GetAdertService";
	/**
	 * Receives the file name of the last dial-panel advert (type 9) inserted by the merge pass in
	 * getAd.
	 */
	private String cop_Name="";
	private String cop_oldName="";

	// 当前请求的广告类型
	private int type = 0;
	/**
	 * When true, the deletion pass in getAd deletes every stored row of the current type once,
	 * then resets this flag and stops that pass.
	 */
	private boolean mepost=false;
	private boolean me2post=false;
	/**
	 * Gates the download and insert of server entries that match no stored row during the merge
	 * pass.
	 */
	private boolean me2insert=true;

	public GetAdertService() {
		super("GetAdertService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Order matters because each call overwrites the shared type field that the later parsing
		// and database steps read; the sequence is 9, 1, 3, 4, then 5.
		getDialAdert();
		getCallAdert();
		getinterAdert();
		getTextAdert();
		getGridData();
	}

	/** 获取通话广告 */
	private void getCallAdert() {
		type = 1;
		String mUrl = Common.getCallAdertPath();
		// The same request body is built for every advert type; only the adtype element changes,
		// taken from type, which must be set first.
		String mParamString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
						+ "<productid>"
						+ Common.iAgentId
						+ "</productid>"
						+ "<cert>"
						+ Common.iCertification
						+ "</cert>"
						+ "<adtype>"+type+"</adtype>"
						+ "<platform>android</platform></request>";

		HttpEngine httpEngine = new HttpEngine("POST", mUrl, mParamString);
		String xml = httpEngine.requestPost();
		Log.i(TAG, "return = " + xml);
		// postExecute reads type, so it acts on the type-1 rows only because nothing changes type
		// between these lines.
		postExecute(xml);
	}

	/** 3 getInterAdert */
	private void getinterAdert() {
		type = 3;
		String mUrl = Common.getCallAdertPath();
		String mParamString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
						+ "<productid>"
						+ Common.iAgentId
						+ "</productid>"
						+ "<cert>"
						+ Common.iCertification
						+ "</cert>"
						+ "<adtype>"+type+"</adtype>"
						+ "<platform>android</platform></request>";

		HttpEngine httpEngine = new HttpEngine("POST", mUrl, mParamString);
		String xml = httpEngine.requestPost();
		Log.i(TAG, "getInterAdert =!! " + xml);
		postExecute(xml);

	}
	
	/** 获取滚动条广告 */
	private void getTextAdert() {
		// The text-ticker type is the one case in getAd that also writes to msg_db, under key 9.
		type = 4; // 滚动条
		String mUrl = Common.getCallAdertPath();
		String mParamString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
						+ "<productid>"
						+ Common.iAgentId
						+ "</productid>"
						+ "<cert>"
						+ Common.iCertification
						+ "</cert>"
						+ "<adtype>"+type+"</adtype>"
						+ "<platform>android</platform></request>";

		HttpEngine httpEngine = new HttpEngine("POST", mUrl, mParamString);
		String xml = httpEngine.requestPost();
		Log.i(TAG, "getTextAdert = " + xml);
		postExecute(xml);
	}

	/** 获取拨号面板滚动条广告 */
	private void getDialAdert() {
		// Dial-panel entries may carry a link after an "@", which getAd splits off and stores with
		// the image.
		type = 9; // 拨号滚动条广告条
		String mUrl = Common.getCallAdertPath();
		String mParamString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
						+ "<productid>"
						+ Common.iAgentId
						+ "</productid>"
						+ "<cert>"
						+ Common.iCertification
						+ "</cert>"
						+ "<adtype>"+type+"</adtype>"
						+ "<platform>android</platform></request>";

		HttpEngine httpEngine = new HttpEngine("POST", mUrl, mParamString);
		String xml = httpEngine.requestPost();
		Log.i(TAG, "getDialAdert = " + xml);
		postExecute(xml);
	}

	/***
	 * 获取9宫格广告
	 */
	private void getGridData() {
		type = 5;
		// Grid adverts use their own endpoint and a JSON reply, not the XML path through
		// postExecute.
		String url = Common.getGridDataPath();
		String mParamString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
				+ "<productid>"
				+ Common.iAgentId
				+ "</productid>"
				+ "<cert>"
				+ Common.iCertification
				+ "</cert>"
				+ "<adtype>"+type+"</adtype>"
				+ "<platform>android</platform></request>";
		HttpEngine httpEngine = new HttpEngine("POST", url, mParamString);
		String value = httpEngine.requestPost();
		Log.e("test", "getGridData = " + value);
		// An empty or null reply leaves both the stored grid adverts and the stored version
		// untouched.
		if (!TextUtils.isEmpty(value)) {
			GridDataModel mode = GsonUtils.parseJson(value, GridDataModel.class);
			// Example: with iGridDataVes at 3, a reply with retcode 1 and dataver 4 is saved,
			// while dataver 3 or retcode 0 leaves everything as it is.
			if (mode != null && mode.retcode==1 && mode.dataver>Common.iGridDataVes) {
				//有新的广告
				saveGridData(mode);
				// The version is raised and persisted only after saveGridData returns, so a save
				// that throws does not mark the data as current.
				Common.iGridDataVes=mode.dataver;
				Common.saveUserInfo(getApplicationContext());
			}
		}
	}

	/***
	 * 入库保存
	 * @param mode
	 */
	private void saveGridData(GridDataModel mode) {
		// Every row of the current type (5 when called from getGridData) is deleted before
		// inserting, so the grid set is replaced as a whole rather than merged.
		AdvertBaseHelper abh = new AdvertBaseHelper(this, "advert_db", null, 8);
		abh.delete(type);
		abh.close();
		abh = new AdvertBaseHelper(this, "advert_db", null, 8);
		if (mode.module != null && mode.module.size()>0) {
			for (int i = 0; i < mode.module.size(); i++) {
				//获取图片
				Bitmap bitmap =HttpOperation.getHttpBitmap(mode.module.get(i).img);
				// Modules whose image fails to download are skipped, so fewer rows than modules
				// may be stored.
				if (bitmap != null) {
					// Only modules with moduleselect "url" are stored.
					if ("url".equals(mode.module.get(i).moduleselect)) {
						abh.insert(mode.module.get(i).name, bitmap, type, mode.module.get(i).url);
					}
				}
			}
		}
		abh.close();
	}

	public void postExecute(String paramXml) {
		// Empty replies end here without touching any cached adverts.
		if (paramXml == null || paramXml.length() == 0) {
			return;
		}
		// xml 转义
		paramXml = paramXml.replace("&", "&amp;");

		// 获取错误码
		String mRetCode = AnalysisXML.parseResponseXML(paramXml, "code");
		// Any code other than "0" clears the cached adverts of the current type; for the text type
		// it also removes the ticker row under key 9 in msg_db.
		if (!mRetCode.equals("0")) {
			AdvertBaseHelper abh = new AdvertBaseHelper(this, "advert_db", null, 8);
			abh.delete(type);
			if (4 == type) {
				DatabaseHelper mdData = new DatabaseHelper(this, "msg_db", null, 1);
				mdData.delete(9);
				mdData.close();
			}
			abh.close();
		} else {
			getAd(paramXml);
		}
	}

	/** 获取广告 */
	private void getAd(String xml) {
		// Types with no branch below keep this empty list, which leads to their stored rows being
		// deleted.
		List<String> _ReturnList = new ArrayList<String>();
		if (type == 1) {
			_ReturnList = AnalysisXML.parseResponseXML(xml, "url", 0, false);
		}else if (type == 9) {
			Log.e("test","9  xml ="+xml);
			// The screen width picks the index passed to the parser: for example, 400 px gives
			// index 1, and 240 px gives index 2.
			if (Common.iWidthPixels>=480) {//高清屏-- 取0
				 _ReturnList = AnalysisXML.parseResponseXML(xml, "url", 0, true);
				Log.e("test","9  urlList ="+_ReturnList);
			} else if (Common.iWidthPixels>=320) {//普通屏-取1
				_ReturnList = AnalysisXML.parseResponseXML(xml, "url", 1, true);
			}else{//低分屏 -取2
				_ReturnList = AnalysisXML.parseResponseXML(xml, "url", 2, true);
			}
		} else if (type==3) {
			_ReturnList = AnalysisXML.parseResponseXML(xml, "url", 0, false);
		}  else if (type == 4) { // 4滚动条
			_ReturnList = AnalysisXML.parseResponseXML(xml, "url", 0, false);
			String _Content = "";
			String MessageType="1.0";
			int MessageType_Key=9;

			if (_ReturnList.size() != 0) {
				for (int i = 0; i < _ReturnList.size(); i++) {
					// Example: entries "a" and "b" become "1、a   2、b   ".
					_Content += String.valueOf(i + 1) + "、" + _ReturnList.get(i)
							+ "   ";
				}
			}
			// Turns the two-character sequence backslash-n sent by the server into real line
			// breaks.
			_Content=_Content.replace("\\n", "\n");
			Log.i("getAdertText", _Content);
			DatabaseHelper _mdData = new DatabaseHelper(this, "msg_db", null, 1);
			// One ticker row is kept under key 9: it is updated when a row exists and inserted
			// otherwise.
			Cursor cursor = _mdData.getCursor(MessageType_Key);
			if (cursor != null) {
				if (cursor.getCount()>0) {
					_mdData.update(MessageType_Key, MessageType, _Content);
					Log.i("getAdertText", "update");
				}else {
					_mdData.insert(MessageType_Key, MessageType, _Content);
					Log.i("getAdertText", "insert");
				}
			}
			cursor.close();
			_mdData.close();
			
			Log.i(TAG, "text=" + _ReturnList);
		} else if (type == 5) {
			_ReturnList = AnalysisXML.parseResponseXML(xml, "url", 0,
					true);
			
		}

		if (_ReturnList != null) {
			// An empty URL list deletes every cached row of this type.
			if (_ReturnList.size() == 0) {
				AdvertBaseHelper _DataBaseHelper = new AdvertBaseHelper(this,
						"advert_db", null, 8);
				_DataBaseHelper.delete(type);
				_DataBaseHelper.close();
			} else {
				AdvertBaseHelper _DataBaseHelper = new AdvertBaseHelper(this,
						"advert_db", null, 8);
				Cursor _Cursor = _DataBaseHelper.queryByType(type);
				// With nothing cached yet, every entry is downloaded and stored with no
				// comparison.
				if (_Cursor.getCount()==0) {
					for (int i = 0; i < _ReturnList.size(); i++) {
						if (type == 1) {
							Bitmap bitmap = HttpOperation
									.getHttpBitmap(Common.iServiceUrlAdert
											+ _ReturnList.get(i));
							if (bitmap != null) {
								// The stored name is the last path segment minus its last four
								// characters; for example, "ad/img/top.png" becomes "top".
								int urlLength = _ReturnList.get(i).split("/").length;
								String fileName = _ReturnList.get(i).split(
										"/")[urlLength - 1];
								fileName = fileName.substring(0,fileName.length() - 4);
								_DataBaseHelper.insert(fileName,bitmap, type);
							}
						} else if (type == 9) {
							// Only an entry with exactly one "@" yields a link; with no "@",
							// linkString stays null.
							String string[]=_ReturnList.get(i).split("@");
							String linkString=null;
							if (string.length==2) {//拨号广告链接
								linkString=string[1];
							}
							Bitmap bitmap = HttpOperation.getHttpBitmap(Common.iServiceUrlAdert+ string[0]);
							if (bitmap != null) {
								int urlLength = string[0].split("/").length;
								String fileName = string[0].split(
										"/")[urlLength - 1];
								fileName = fileName.substring(0,fileName.length() - 4);
								_DataBaseHelper.insert(fileName,bitmap, type,linkString);
							}
						} else if (type == 3) {
							Bitmap bitmap = HttpOperation.getHttpBitmap(Common.iServiceUrlAdert+ _ReturnList.get(i));
							if (bitmap != null) {
								int urlLength = _ReturnList.get(i).split("/").length;
								String fileName = _ReturnList.get(i).split("/")[urlLength - 1];
								fileName = fileName.substring(0,
										fileName.length() - 4);
								_DataBaseHelper.insert(fileName,bitmap, type);
							}
						}

					}
				} else {

					// Merge pass: each server entry is looked up by name among the cached rows,
					// and only names with no match are downloaded and inserted.
					for (int i = 0; i < _ReturnList.size(); i++) {// 添加数据
						Log.i(TAG, "插入数据");
						String _FileName = null;
						String link = null;
						if (type == 9) {// 拨号界面
							String[] sStrings=_ReturnList.get(i).split("@");
							_FileName = sStrings[0];
							if (sStrings.length==2) {//拨号广告链接
								link=sStrings[1];
							}
						}else if (type==1) {
							_FileName=_ReturnList.get(i);
						}else if (type==3) {
							_FileName=_ReturnList.get(i);
						}
						// This derives the same name as the insert path above, so comparisons with
						// the name column line up.
						int urlLength = _FileName.split("/").length;
						String fileName = _FileName.split("/")[urlLength - 1];
						fileName = fileName.substring(0,fileName.length() - 4);
						
						// A match breaks out at once; the insert runs only on reaching the last
						// cached row without a match.
						for (int j = 0; j < _Cursor.getCount(); j++) {// 启动遍历数据库
							_Cursor.moveToPosition(j);
							String string = _Cursor.getString(_Cursor.getColumnIndex("name"));
							if (!fileName.equals(string)) {// 名字不同
								if (j==_Cursor.getCount()-1) {//最后一条判断
									if (me2insert) {
										Bitmap bitmap = HttpOperation.getHttpBitmap(Common.iServiceUrlAdert+ _FileName);
										if (bitmap != null) {
											// 图片名字
											int len = _FileName.split("/").length;
											String _FileNameString = _FileName.split("/")[len - 1];
											_FileNameString = _FileNameString.substring(0,_FileNameString.length() - 4);
											if (type==9) {//拨号广告链接
												_DataBaseHelper.insert(_FileNameString,bitmap, type,link);
												Log.i(TAG, "插入拨号界面广告"+ _FileNameString);
												Log.i(TAG, "j"+ j);
												Log.i(TAG, " _Cursor.getCount()"+ _Cursor.getCount());
												Log.i(TAG, " urlList.size()"+ _ReturnList.size());
												cop_Name=_FileNameString;
											}else if (type==1) {//界面广告
												_DataBaseHelper.insert(_FileNameString,bitmap, type);
												Log.i(TAG, "insert_type1"+ _FileNameString);
												
											}else if (type==3) {//界面广告
												_DataBaseHelper.insert(_FileNameString,bitmap, type);
												Log.i(TAG, "insert_type1"+ _FileNameString);
												
											}
										}
									}
								}// 结束最后一条判断
								continue;
							}else {
								// An already cached dial-panel advert keeps its image, but its
								// link is refreshed from the reply.
								if (type==9) {//拨号广告链接
									_DataBaseHelper.update(string, link);
									Log.i(TAG, "载入本地图片"+string);
								}
								// This compares the row index with the list size and only writes
								// log lines.
								if (j == _ReturnList.size() - 1) {
									Log.i(TAG, "存在最新数据"+fileName);
									Log.i(TAG, "j"+ j);
									Log.i(TAG, " _Cursor.getCount()"+ _Cursor.getCount());
									Log.i(TAG, " urlList.size()"+ _ReturnList.size());
								}
								break;
							}
						}

					}

					// Deletion pass: each cached row whose name appears in no server entry is
					// removed.
					for (int j = 0; j < _Cursor.getCount(); j++) {// 删除数据
						Log.i(TAG, "删除数据");
						_Cursor.moveToPosition(j);
						String string = _Cursor.getString(_Cursor.getColumnIndex("name"));
						Log.i(TAG, "本地数据名称="+string);
						if (mepost) {
							for (int k = 0; k < _Cursor.getCount(); k++)
							{
								_Cursor.moveToPosition(k);
								String meoldName = _Cursor.getString(_Cursor.getColumnIndex("name"));
								_DataBaseHelper.delete(meoldName,type);
								Log.i("Delete", "delete"+meoldName);
							}
								mepost=false;
								break;
						}
						for (int i = 0; i < _ReturnList.size(); i++) {
							String _FileName = null;
							if (type == 1) {
								_FileName = _ReturnList.get(i);
							} else if(type == 3) {
								_FileName = _ReturnList.get(i);
							}else{
								// 拨号界面
								_FileName = _ReturnList.get(i).split("@")[0];
							}
							int urlLength = _FileName.split("/").length;
							String fileName = _FileName.split("/")[urlLength - 1];
							fileName = fileName.substring(0,fileName.length() - 4);

							
							
							// The first matching entry ends the inner search for this cached row.
							if (string.equals(fileName)) {// 文件名相同，跳出
								break;
							}else if (i==_ReturnList.size()-1) {//结束比较 ，删掉不相同数据
								if (!fileName.contains("\\.")) {
									Log.i("不存在的数据名++服务器名",string+fileName);
									_DataBaseHelper.delete(string,type);
									Log.i(TAG, "删除"+string);
								}
							}

						}
					}

				}

				_Cursor.close();
				_DataBaseHelper.close();
			}
		}
	}

}
