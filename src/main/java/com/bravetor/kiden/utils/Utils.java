package com.bravetor.kiden.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import com.bravetor.kiden.R;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static String EXPRESSION = "";
	public static String AUDIOPATH = "";
	public static String VIDEOPATH = "";
	public static String VIDEOTHUMBPATH = "";
	public Utils(){

	}
	public static String getCurrentTime(String pattern) {
		Date newDate = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat(pattern,
				Locale.getDefault());
		return formatter.format(newDate);
	}

	public static Date StrToDate(String str) {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		try {
			d = sdf.parse(str);
		} catch (ParseException e) {
			Log.e("exception", "Utils.StrToDate"+e.toString());
		}
		return d;

	}
	public static String getCurrentTime() {

		return getCurrentTime("yyyy-MM-dd HH:mm:ss");
	}

	public static String CountBeforeSenvenDay() {
		Date nowdate = new Date();
		Calendar   ca = Calendar.getInstance();
		ca.setTime(nowdate);
		ca.add(Calendar.DAY_OF_YEAR, -7);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss");
		return sdf.format(ca.getTime());
	}


	public static String addFilePath(String[] paths) {
		String path = "";
		for (int i = 0; i < paths.length; i++) {
			path += paths[i] + ":";
		}
		return path;
	}

	/**
	 * 处理表情函数
	 */
	public static void dealExpression(Context context,
									  SpannableString spannableString, Pattern patten)
			throws NoSuchFieldException, NumberFormatException,
			IllegalArgumentException, IllegalAccessException {
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			// 返回第一个字符的索引的文本匹配整个正则表达式,ex:[f000]
			int start = matcher.start();
			// 获取到匹配表情的key
			String beginlabel = key.substring(1, key.length() - 1);
			Field field = R.drawable.class.getDeclaredField(beginlabel);
			int resId = Integer.parseInt(field.get(null).toString());

			if (resId != 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = 2;
				Bitmap bitmap = BitmapFactory.decodeResource(
						context.getResources(), resId);
				ImageSpan imageSpan = new ImageSpan(context, bitmap);
				// 通过图片资源id来得到bitmap，用一个ImageSpan来包装
				int length = start + key.length();
				// 计算该图片名字的长度，也就是要替换的字符串的长度
				spannableString.setSpan(imageSpan, start, length,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// 将该图片替换字符串中规定的位置中
			}
		}
	}

	/**
	 * 判定消息中是否有表情，并将其转化为对应的图像
	 */
	public static SpannableString getExpressionString(Context context,
													  String str) {
		SpannableString spannableString = new SpannableString(str);
		String zhengze = "\\[f\\d{3}\\]";
		// 通过传入的正则表达式来生成一个pattern
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		try {
			Utils.dealExpression(context, spannableString, sinaPatten);
		} catch (Exception e) {
			Log.e("exception", "Utils.getExpressionString"+e.toString());
		}
		return spannableString;
	}

	/**
	 * 获得f000~f104及a000~a016表情资源名
	 */
	public static String[] getAExpressRcIds() {
		String[] arr_cemo={};
		arr_cemo=new String[105+4+11+2];
		for (int i = 0; i <arr_cemo.length; i++) {
			String str = "";
			if (i < 10) {
				str = "f00" + i;
			} else if (i < 100) {
				str = "f0" + i;
			} else if (i < 105) {
				str = "f" + i;
			} else if (i < 115) {
				str = "a00" + (i - 105);
			} else {
				str = "a0" + (i - 105);
			}
			try {
				arr_cemo[i]= str;
			} catch (NumberFormatException e) {
				Log.e("exception", "Utils.getAExpressRcIds" + e.toString());
			} catch (IllegalArgumentException e) {
				Log.e("exception", "Utils.getAExpressRcIds" + e.toString());
			}

		}
		return arr_cemo;
	}
	/**
	 * 获得表情,自定义表情等资源id
	 */
	public static ArrayList<String> getExpressRcIds(String json) {
		ArrayList<String> arrayList=new ArrayList<String>();
		for (int i = 0; i < 105; i++) {
			String str = "";
			if (i < 10) {
				str = "f00" + i;
			} else if (i < 100) {
				str = "f0" + i;
			}
			try {
				arrayList.add(str);
			} catch (NumberFormatException e) {
				Log.e("exception", "Utils.getAExpressRcIds" + e.toString());
			} catch (IllegalArgumentException e) {
				Log.e("exception", "Utils.getAExpressRcIds" + e.toString());
			}

		}
		for (int i = 0; i < 8; i++) {
			if (i==0) {
				arrayList.add("add_pic");	
			}else {
				arrayList.add("");
			}
		}
		//自定义表情
		if (json.length()>0) {
			try {
				String name;
				int count = 0;
				JSONArray jsonArr = new JSONArray(json);
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jo = jsonArr.getJSONObject(i);
					// an empty cMemo counts as no stickers
					count = jo.getString("cMemo").length() > 0 ? Integer.valueOf(jo.getString("cMemo")) : 0;
					name = jo.getString("Name");
					for (int j = 1; j <= count; j++) {
						if (j<10) {
							arrayList.add(name +"/a00"+ j +".jpg");
						}else if (j<100) {
							arrayList.add(name +"/a0"+ j +".jpg");
						}
					}
					for (int j = count; j % 8 != 0; j++) {
						arrayList.add(""); // each pack starts a page of 8, as its tab counts
					}
				}
			} catch (JSONException e) {
			}

		}

		return arrayList;
	}
}
