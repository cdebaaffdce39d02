package com.pd.golfapp.tool;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatConverter {
	/**
	 * DBに格納されている日付型を、指定フォーマットで出力する
	 * @param date DBから取り出した文字列
	 * @param formatResId 日付表示のフォーマットの文字列リソースID
	 */
	public static String parse(Context context, String date, int formatResId) {
		// formatResId is a string resource ID and is resolved through the context's resources.
		return parse(date, context.getResources().getString(formatResId) );
		
	}

	/**
	 * DBに格納されている日付型を、指定フォーマットで出力する
	 * @param date DBから取り出した文字列
	 * @param format 日付表示のフォーマット
	 */
	public static String parse(String date, String format) {
		SimpleDateFormat df;
		
		try {
			Locale locale;
			// Non-Japanese devices format with the English locale, so names such as months come
			// out in English.
			if (Locale.getDefault().getLanguage().startsWith("ja"))		// 日本語の場合は端末のロケールを使う
			{
				locale = Locale.getDefault();
			}
			else
			{
				// 日本語以外の場合は英語ロケールを使う
				locale = Locale.ENGLISH;
				
			}
			
			// Input must match this pattern. It is read in the default time zone, and a mismatch
			// returns null instead of throwing.
			DateFormat originFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d = originFormat.parse(date);
			
			/**
			 * DBから帰ってきた文字列を SimpleDateFormat で再パースして格納する
			 */
			df = new SimpleDateFormat(format, locale);
			date = df.format(d);
	        
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return date;
		
	}
	
}
