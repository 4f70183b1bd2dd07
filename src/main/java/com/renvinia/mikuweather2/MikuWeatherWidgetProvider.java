/*
 * Runs a home-screen weather widget. A throttled refresh builds a RemoteViews layout on the
 * calling thread. A worker thread then fetches today's and tomorrow's weather through
 * MikuWeatherPanel and fills in icons, text and per-digit temperature images. A Handler on the
 * caller's looper finally pushes the views to AppWidgetManager. The fields remoteView, sp, cityId
 * and handler carry state between these steps, and sp is re-pointed between the "mikuweather" and
 * "temset" preference files, so each entry point reopens it before use. Lifecycle callbacks keep
 * one widget id under "wid", start or stop an update service, and turn broadcast actions into
 * refreshes.
 */
package com.renvinia.mikuweather2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

public class MikuWeatherWidgetProvider extends AppWidgetProvider {
	/**
	 * Each refresh creates a new one on the calling thread, the worker thread fills it, and the
	 * handler sends it to the widget, so a second refresh started before the first finishes
	 * replaces the object the first worker is still writing to.
	 */
	private RemoteViews remoteView;
	/**
	 * Holds whichever preference file was opened last: "mikuweather" after the callbacks and
	 * isNoDisturb, "temset" once the worker thread has reached its icon lookup.
	 */
	private SharedPreferences sp;
	/**
	 * Read by the worker thread, so it must be assigned before the thread starts.
	 */
	private String cityId;
	
	private boolean updating;
	/**
	 * Created anew on each refresh that passes the throttle, and bound to the looper of the thread
	 * that called WeatherUpdate.
	 */
	private Handler handler;
	
	/**
	 * Exchanges only the four margins of two RelativeLayout children; the LayoutParams objects
	 * themselves stay with their views.
	 */
	void swapViews(View view, View view1) {
		int backupMargin[] = {
			0, 0, 0, 0
		};
		
		// Both views must have RelativeLayout.LayoutParams, or the casts throw ClassCastException.
		RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)view.getLayoutParams();
		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)view1.getLayoutParams();
		
		// The backup is filled in the order left, bottom, right, top, which is why the restore
		// below reads indices 0, 3, 2, 1.
		backupMargin[0] = layoutParams1.leftMargin;
		backupMargin[1] = layoutParams1.bottomMargin;
		backupMargin[2] = layoutParams1.rightMargin;
		backupMargin[3] = layoutParams1.topMargin;
		// setMargins takes left, top, right, bottom, so the first view gets the second view's
		// margins unchanged.
		layoutParams1.setMargins(layoutParams2.leftMargin, layoutParams2.topMargin, layoutParams2.rightMargin, layoutParams2.bottomMargin);
		// Restores the first view's saved margins onto the second view in setMargins order: left
		// [0], top [3], right [2], bottom [1].
		layoutParams2.setMargins(backupMargin[0], backupMargin[3], backupMargin[2], backupMargin[1]);
	}
	
	/**
	 * The throttle check reads the field sp before this method assigns it, so callers must already
	 * have opened "mikuweather" into sp, as onUpdate and onReceive do.
	 */
	public void WeatherUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		SharedPreferences sinsp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
		long current = System.currentTimeMillis();
		
		long lastrefresh = sinsp.getLong("last_refresh_", 0);
		// Refreshes only if more than min_limit milliseconds (default 10000) have passed since the
		// last one. For example, a refresh 4000 ms after the previous one fails 4000 > 10000 and
		// shows the warning toast. On the very first run the stored time is 0, so the check
		// passes.
		if (current - lastrefresh > sp.getInt("min_limit", 10000)) {
			// The timestamp is saved before any fetch, so a refresh that later fails or finds no
			// data still starts a new throttle window.
			lastrefresh = System.currentTimeMillis();
			sinsp.edit().putLong("last_refresh_", lastrefresh).apply();
			
			// Message 1, sent by the worker once every view is set, is the only trigger that
			// pushes remoteView to the widget ids. Running it here keeps the widget update on the
			// caller's looper.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 1:	
							appWidgetManager.updateAppWidget(appWidgetIds, remoteView); 
							// isNoDisturb also resets sp to "mikuweather", undoing the worker's
							// switch to "temset".
							if (isNoDisturb(context)) {
								// Nothing
							} else {
								Toast.makeText(context, context.getString(R.string.NOTICE_WEATHER_UPDATED), Toast.LENGTH_SHORT).show();
							}
							break;
					}
					super.handleMessage(msg);
				}
			};
			sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
			int img_weather_bg;
			int img_weather_symbol_left;
			int img_weather_symbol_right;
			int TextColor = 0;
			// The panel type is stored as a string and parsed here; a non-numeric value throws
			// NumberFormatException before any view is built.
			int paneltype = Integer.valueOf(sp.getString("paneltype", "0"));
			int idlowleft_00;
			int idlowleft_01;
			int idlowleft_hyphen;
			int idlowleft_celsius;
			int idlowright_00;
			int idlowright_01;
			int idlowright_hyphen;
			int idlowright_celsius;
			int idhighleft_00;
			int idhighleft_01;
			int idhighleft_hyphen;
			int idhighleft_celsius;
			int idhighright_00;
			int idhighright_01;
			int idhighright_hyphen;
			int idhighright_celsius;
			
			// Picks the background, side symbol images and caption colour. Only type 0 and the
			// default draw the side symbols; resource 0 clears those image views.
			switch (paneltype) {
				case 0:
					img_weather_bg = R.drawable.bg_wdt;
					img_weather_symbol_left = R.drawable.bg_weather;
					img_weather_symbol_right = R.drawable.bg_weather;
					TextColor = Color.WHITE;
				break;
			
				case 1:
					img_weather_bg = R.drawable.bg_wdt_et;
					img_weather_symbol_left = 0;
					img_weather_symbol_right = 0;
					TextColor = Color.BLACK;
				break;
			
				case 2:
					img_weather_bg = R.drawable.bg_wdt_mirai;
					img_weather_symbol_left = 0;
					img_weather_symbol_right = 0;
					TextColor = Color.BLACK;
				break;
				
				case 3:
					img_weather_bg = R.drawable.bg_wdt_t;
					img_weather_symbol_left = 0;
					img_weather_symbol_right = 0;
					TextColor = Color.BLACK;
				break;
				case 4:
					img_weather_bg = R.drawable.bg_wdt_tr;
					img_weather_symbol_left = 0;
					img_weather_symbol_right = 0;
					TextColor = Color.WHITE;
				break;
				case 5:
					img_weather_bg = R.drawable.bg_wdt_tri;
					img_weather_symbol_left = 0;
					img_weather_symbol_right = 0;
					TextColor = Color.WHITE;
				break;
				// Any type outside 0 to 5 falls back to panel 0's images, but TextColor keeps its
				// initial 0 because this branch does not set it.
				default:
					img_weather_bg = R.drawable.bg_wdt;
					img_weather_symbol_left = R.drawable.bg_weather;
					img_weather_symbol_right = R.drawable.bg_weather;
			}
			// When min_max is true (the default), the low-temperature ids point at the HIGH-named
			// views and the high-temperature ids at the LOW-named ones, swapping where the two
			// rows appear.
			if (sp.getBoolean("min_max", true)) {
				idlowleft_00 = R.id.TEM_L_HIGH_00;
				idlowleft_01 = R.id.TEM_L_HIGH_01;
				idlowleft_hyphen = R.id.TEM_L_HIGH_HYPHEN;
				idlowleft_celsius = R.id.TEM_L_HIGH_C;
				idlowright_00 = R.id.TEM_R_HIGH_00;
				idlowright_01 = R.id.TEM_R_HIGH_01;
				idlowright_hyphen = R.id.TEM_R_HIGH_HYPHEN;
				idlowright_celsius = R.id.TEM_R_HIGH_C;
				idhighleft_00 = R.id.TEM_L_LOW_00;
				idhighleft_01 = R.id.TEM_L_LOW_01;
				idhighleft_hyphen = R.id.TEM_L_LOW_HYPHEN;
				idhighleft_celsius = R.id.TEM_L_LOW_C;
				idhighright_00 = R.id.TEM_R_LOW_00;
				idhighright_01 = R.id.TEM_R_LOW_01;
				idhighright_hyphen = R.id.TEM_R_LOW_HYPHEN;
				idhighright_celsius = R.id.TEM_R_LOW_C;
			} else {
				idlowleft_00 = R.id.TEM_L_LOW_00;
				idlowleft_01 = R.id.TEM_L_LOW_01;
				idlowleft_hyphen = R.id.TEM_L_LOW_HYPHEN;
				idlowleft_celsius = R.id.TEM_L_LOW_C;
				idlowright_00 = R.id.TEM_R_LOW_00;
				idlowright_01 = R.id.TEM_R_LOW_01;
				idlowright_hyphen = R.id.TEM_R_LOW_HYPHEN;
				idlowright_celsius = R.id.TEM_R_LOW_C;
				idhighleft_00 = R.id.TEM_L_HIGH_00;
				idhighleft_01 = R.id.TEM_L_HIGH_01;
				idhighleft_hyphen = R.id.TEM_L_HIGH_HYPHEN;
				idhighleft_celsius = R.id.TEM_L_HIGH_C;
				idhighright_00 = R.id.TEM_R_HIGH_00;
				idhighright_01 = R.id.TEM_R_HIGH_01;
				idhighright_hyphen = R.id.TEM_R_HIGH_HYPHEN;
				idhighright_celsius = R.id.TEM_R_HIGH_C;
			}
			remoteView = new RemoteViews(context.getPackageName(), R.layout.mikuweather_appwidget);
			remoteView.setImageViewResource(R.id.miraiimageView2, img_weather_bg);
			remoteView.setImageViewResource(R.id.miraiimageViewLF, img_weather_symbol_left);
			remoteView.setImageViewResource(R.id.imageViewRF, img_weather_symbol_right);
			remoteView.setTextColor(R.id.STAL, TextColor);
			remoteView.setTextColor(R.id.STAR, TextColor);
			// Both figures use request code 0 and the same action, so they share one broadcast
			// that onReceive treats as a full refresh.
			remoteView.setOnClickPendingIntent(R.id.MikuLeft, PendingIntent.getBroadcast(context, 0, new Intent().setAction(Xuniverse.ACTION_UPDATE_ALL), 0));
			remoteView.setOnClickPendingIntent(R.id.MikuRight, PendingIntent.getBroadcast(context, 0, new Intent().setAction(Xuniverse.ACTION_UPDATE_ALL), 0));
			// Falls back to city "1" when no city has been chosen.
			cityId = sp.getString("city", "1");
			
			new Thread() {
				@Override
				public void run() {
					MikuWeatherPanel mwp;
					mwp = new MikuWeatherPanel();
					// Network work runs off the calling thread. Both requests use the same city
					// and the stored appkey and sign, with placeholder defaults when none are
					// saved.
					MikuWeatherAttribute weatherAttribute = mwp.UpdateWeather(cityId, sp.getString("stored_appkey", "YOUR_APPKEY"),
							sp.getString("stored_sign", "YOUR_SIGN"));
					MikuWeatherAttribute weatherAttributeTomorrow = mwp.UpdateWeatherTomorrow(cityId, sp.getString("stored_appkey", "YOUR_APPKEY"),
							sp.getString("stored_sign", "YOUR_SIGN"));
					// An "N/A" category from today's request only shows a toast. The handler is
					// never messaged, so the widget keeps its previous content.
					if("N/A".equals(weatherAttribute.WeatherCate)) {
						// This thread has no looper, so the toast is shown from the main one.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, context.getString(R.string.WEATHER_NA), 
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {						
						// On "Network Fail" both days are replaced by stored data, read as today
						// at index 0 and tomorrow at index 1.
						if("Network Fail".equals(weatherAttribute.WeatherCate)){
							// Fall back to the locally stored weather
							List<MikuWeatherAttribute> list_MWA = mwp.FetchLocalStorage(context, cityId);
							weatherAttribute = list_MWA.get(0);
							weatherAttributeTomorrow = list_MWA.get(1);
						}
						// A category holding the "转" separator is reduced to the part after the
						// first separator for the icon lookup. For example, "A转B" gives "B", and
						// "A转B转C" also gives "B". A category without the separator is used whole.
						final String[] PreParsingWeatherCateToday = weatherAttribute.WeatherCate.split("转");
						final String[] PreParsingWeatherCateTomorrow = weatherAttributeTomorrow.WeatherCate.split("转");
						String ParsingWeatherCateToday;
						String ParsingWeatherCateTomorrow;
						
						if(1 == PreParsingWeatherCateToday.length)
						{
							ParsingWeatherCateToday = weatherAttribute.WeatherCate;
						} else {
							ParsingWeatherCateToday = PreParsingWeatherCateToday[1];
						}
						
						if(1 == PreParsingWeatherCateTomorrow.length)
						{
							ParsingWeatherCateTomorrow = weatherAttributeTomorrow.WeatherCate;
						} else {
							ParsingWeatherCateTomorrow = PreParsingWeatherCateTomorrow[1];
						}
						String WeatherCateDec = "";
						
						String AQIAddition = "";
						
						Date CurrentTime;
						CurrentTime = new Date(System.currentTimeMillis());
						
						// Night covers 19:00 through 06:59. At 18:59 getHours returns 18, which is
						// neither above 18 nor below 7, so the day icon is kept.
						if(CurrentTime.getHours() > 18 || CurrentTime.getHours() < 7)
						{
							WeatherCateDec = "Night";
						}
						
						// winterset 0 always adds "Winter". 2 adds it only when today's or
						// tomorrow's low is below zero, and any other value, including the default
						// 1, never adds it. The suffix follows "Night" when both apply.
						if(0 == sp.getInt("winterset", 1))
						{
							WeatherCateDec += "Winter";
						} else {
							if(2 == sp.getInt("winterset", 1))
							{
								// The lows must be plain integer strings here; anything else
								// throws NumberFormatException on the worker thread and the widget
								// is not updated.
								int TemLowToday = Integer.valueOf(weatherAttribute.TemLow);
								int TemLowTomorrow = Integer.valueOf(weatherAttributeTomorrow.TemLow);
								
								if(TemLowToday < 0 || TemLowTomorrow < 0)
								{
									WeatherCateDec += "Winter";
								}
							}
						}
						// The AQI suffix is added to today's caption only.
						if(sp.getBoolean("aqi", true))
						{
							AQIAddition = " / AQI " + weatherAttribute.AQI;
						}
						if(sp.getBoolean("aqiwarn", true))
						{
							Xuniverse alertaqi;
							alertaqi = new Xuniverse();
							
							// Three flags record which pollution band has already been notified,
							// so each band notifies once when it is entered. For example, readings
							// of 150 and then 160 push one notice, 250 pushes another, and any
							// reading below 100 clears all three so the next rise notifies again.
							int AQIValue = Integer.valueOf(weatherAttribute.AQI);
							if(AQIValue < 100) {
								sp.edit().putBoolean("100199", false).putBoolean("200399", false).
								putBoolean("400", false).apply();
							}
							if((AQIValue >= 100 && AQIValue <= 199) && !sp.getBoolean("100199", false)) {
								sp.edit().putBoolean("100199", true).putBoolean("200399", false).
								putBoolean("400", false).apply();
								alertaqi.pushNotification(context, MikuWeatherWidgetProvider.class, "现在" + weatherAttribute.City + "的空气污染指数已经达到" + weatherAttribute.AQI + "，属于轻中度污染。", "空气污染警告");								
							} else if((AQIValue >= 200 && AQIValue <= 399) && !sp.getBoolean("200399", false)) {
								sp.edit().putBoolean("200399", true).putBoolean("100199", false).
								putBoolean("400", false).apply();
								alertaqi.pushNotification(context, MikuWeatherWidgetProvider.class, "现在" + weatherAttribute.City + "的空气污染指数已经达到" + weatherAttribute.AQI + "，属于严重的污染。", "空气污染警告");
							} else if((AQIValue >= 400) && !sp.getBoolean("400", false)) {
								sp.edit().putBoolean("400", true).putBoolean("100199", false).
								putBoolean("200399", false).apply();
								alertaqi.pushNotification(context, MikuWeatherWidgetProvider.class, "现在" + weatherAttribute.City + "的空气污染指数已经达到" + weatherAttribute.AQI + "，属于极端的污染。", "极端空气污染警告");
							}
						}

						// From here the field sp holds "temset", which maps a category key to a
						// drawable id. For example, today's category plus "NightWinter" looks up
						// the night winter icon, and an unknown key falls back to tenki_hare.
						sp = context.getSharedPreferences("temset", Context.MODE_PRIVATE);
						remoteView.setImageViewResource(R.id.MikuLeft, sp.getInt(ParsingWeatherCateToday + WeatherCateDec, R.drawable.tenki_hare));
						remoteView.setImageViewResource(R.id.MikuRight, sp.getInt(ParsingWeatherCateTomorrow + WeatherCateDec, R.drawable.tenki_hare));
						
						remoteView.setTextViewText(R.id.STAL, weatherAttribute.WeatherCate + AQIAddition);
						remoteView.setTextViewText(R.id.STAR, weatherAttributeTomorrow.WeatherCate);
						
						// Digit image tables indexed 0 to 9 by the digit value. The low rows use
						// the L table and the high rows the H table.
						int[] ImageNumberAddress_L = {
								R.drawable.text_b_0, R.drawable.text_b_1, R.drawable.text_b_2,
								R.drawable.text_b_3, R.drawable.text_b_4, R.drawable.text_b_5,
								R.drawable.text_b_6, R.drawable.text_b_7, R.drawable.text_b_8,
								R.drawable.text_b_9, 
						};
						int[] ImageNumberAddress_H = {
								R.drawable.text_p_0, R.drawable.text_p_1, R.drawable.text_p_2,
								R.drawable.text_p_3, R.drawable.text_p_4, R.drawable.text_p_5,
								R.drawable.text_p_6, R.drawable.text_p_7, R.drawable.text_p_8,
								R.drawable.text_p_9, 
						};
						int HyphenId_L = 0;
						int HyphenId_H = 0;
						int HyphenId_R_L = 0;
						int HyphenId_R_H = 0;
						
						
						// Panel 3 and panels 4 and 5 replace the separator, degree images, hyphens
						// and both digit tables with their own sets. Every other panel keeps the
						// default tables and uses different low and high images for the degree
						// sign and hyphen.
						if(3 == paneltype)
						{
							remoteView.setImageViewResource(R.id.TEMRH, R.drawable.t_text_b_c);
							remoteView.setImageViewResource(R.id.TEMRHR, R.drawable.t_text_b_c);
							remoteView.setImageViewResource(idlowleft_celsius, R.drawable.t_text_b_p);
							remoteView.setImageViewResource(idhighleft_celsius, R.drawable.t_text_b_p);
							remoteView.setImageViewResource(idhighright_celsius, R.drawable.t_text_b_p);
							remoteView.setImageViewResource(idlowright_celsius, R.drawable.t_text_b_p);
							HyphenId_L = R.drawable.t_text_b_hyphen;
							HyphenId_H = R.drawable.t_text_b_hyphen;
							HyphenId_R_L = R.drawable.t_text_b_hyphen;
							HyphenId_R_H = R.drawable.t_text_b_hyphen;
							ImageNumberAddress_L = new int[] {
									R.drawable.t_text_b_0, R.drawable.t_text_b_1, R.drawable.t_text_b_2,
									R.drawable.t_text_b_3, R.drawable.t_text_b_4, R.drawable.t_text_b_5,
									R.drawable.t_text_b_6, R.drawable.t_text_b_7, R.drawable.t_text_b_8,
									R.drawable.t_text_b_9, 
							};
							ImageNumberAddress_H = new int[] {
									R.drawable.t_text_b_0, R.drawable.t_text_b_1, R.drawable.t_text_b_2,
									R.drawable.t_text_b_3, R.drawable.t_text_b_4, R.drawable.t_text_b_5,
									R.drawable.t_text_b_6, R.drawable.t_text_b_7, R.drawable.t_text_b_8,
									R.drawable.t_text_b_9, 
							};
						} else if(4 == paneltype || 5 == paneltype) {
							remoteView.setImageViewResource(R.id.TEMRH, R.drawable.tr_text_b_c);
							remoteView.setImageViewResource(R.id.TEMRHR, R.drawable.tr_text_b_c);
							remoteView.setImageViewResource(idlowleft_celsius, R.drawable.tr_text_b_p);
							remoteView.setImageViewResource(idhighleft_celsius, R.drawable.tr_text_b_p);
							remoteView.setImageViewResource(idhighright_celsius, R.drawable.tr_text_b_p);
							remoteView.setImageViewResource(idlowright_celsius, R.drawable.tr_text_b_p);
							HyphenId_L = R.drawable.tr_text_b_hyphen;
							HyphenId_H = R.drawable.tr_text_b_hyphen;
							HyphenId_R_L = R.drawable.tr_text_b_hyphen;
							HyphenId_R_H = R.drawable.tr_text_b_hyphen;
							ImageNumberAddress_L = new int[] {
									R.drawable.tr_text_b_0, R.drawable.tr_text_b_1, R.drawable.tr_text_b_2,
									R.drawable.tr_text_b_3, R.drawable.tr_text_b_4, R.drawable.tr_text_b_5,
									R.drawable.tr_text_b_6, R.drawable.tr_text_b_7, R.drawable.tr_text_b_8,
									R.drawable.tr_text_b_9, 
							};
							ImageNumberAddress_H = new int[] {
									R.drawable.tr_text_b_0, R.drawable.tr_text_b_1, R.drawable.tr_text_b_2,
									R.drawable.tr_text_b_3, R.drawable.tr_text_b_4, R.drawable.tr_text_b_5,
									R.drawable.tr_text_b_6, R.drawable.tr_text_b_7, R.drawable.tr_text_b_8,
									R.drawable.tr_text_b_9, 
							};
						} else {
							remoteView.setImageViewResource(R.id.TEMRH, R.drawable.text_w_slash);
							remoteView.setImageViewResource(R.id.TEMRHR, R.drawable.text_w_slash);
							remoteView.setImageViewResource(idlowleft_celsius, R.drawable.text_b_celsius);
							remoteView.setImageViewResource(idhighleft_celsius, R.drawable.text_p_celsius);
							remoteView.setImageViewResource(idhighright_celsius, R.drawable.text_p_celsius);
							remoteView.setImageViewResource(idlowright_celsius, R.drawable.text_b_celsius);
							HyphenId_L = R.drawable.text_b_hyphen;
							HyphenId_H = R.drawable.text_p_hyphen;
							HyphenId_R_L = R.drawable.text_b_hyphen;
							HyphenId_R_H = R.drawable.text_p_hyphen;
						}
						// All four minus-sign views are cleared first. The loop below sets each
						// one again, to the hyphen for negative values and to nothing otherwise.
						remoteView.setImageViewResource(idlowleft_hyphen, 0);
						remoteView.setImageViewResource(idhighleft_hyphen, 0);
						remoteView.setImageViewResource(idlowright_hyphen, 0);
						remoteView.setImageViewResource(idhighright_hyphen, 0);
						
						// Low rows draw their minus sign with the low hyphen image, high rows
						// with the high one, as their digits do.
						final int[] HyphenIds = { HyphenId_L, HyphenId_H, HyphenId_R_L, HyphenId_R_H };
						
						// Each row lists the minus-sign view, first digit and second digit for one
						// value, in the same order as HyphenIds: today low, today high, tomorrow
						// low, tomorrow high.
						int[][] id = {
							{
								idlowleft_hyphen, idlowleft_00, idlowleft_01
							},
							{
								idhighleft_hyphen, idhighleft_00, idhighleft_01
							},
							{
								idlowright_hyphen, idlowright_00, idlowright_01
							},
							{
								idhighright_hyphen, idhighright_00, idhighright_01
							}
						};
						// Each value is drawn digit by digit. For example, "-5" shows the hyphen,
						// puts digit 5 in the first view and clears the second, while "12" clears
						// the hyphen and shows 1 then 2.
						for (int i = 0; i < 4; i++) {
							String valuestr = "";
							
							switch (i) {
								case 0:
									valuestr = weatherAttribute.TemLow;
									break;
								case 1:
									valuestr = weatherAttribute.TemHigh;
									break;
								case 2:
									valuestr = weatherAttributeTomorrow.TemLow;
									break;
								case 3:
									valuestr = weatherAttributeTomorrow.TemHigh;
									break;
								default:
									break;
							}
							// Addition shifts the digit reads past a leading minus sign.
							int Addition = 0;
							if(valuestr.startsWith("-")){
								Addition = 1;
								remoteView.setImageViewResource(id[i][0], HyphenIds[i]);
							} else {
								remoteView.setImageViewResource(id[i][0], 0);
							}
							
							// Rows 0 and 2 are lows and draw from the L table; rows 1 and 3 are
							// highs and draw from the H table.
							if(0 == i || 2 == i) {
								remoteView.setImageViewResource(id[i][1], 
										ImageNumberAddress_L[Integer.valueOf(valuestr.subSequence(0 + Addition, 1 + Addition).toString())]);
							} else {
								remoteView.setImageViewResource(id[i][1], 
										ImageNumberAddress_H[Integer.valueOf(valuestr.subSequence(0 + Addition, 1 + Addition).toString())]);
							}
							// The second digit view is filled only when exactly two digits follow
							// the optional sign. Otherwise it is cleared, so at most two digits
							// are ever drawn.
							if((valuestr.length() - Addition) == 2) {
								if(0 == i || 2 == i) {
									remoteView.setImageViewResource(id[i][2], ImageNumberAddress_L[Integer.valueOf(valuestr.subSequence(1 + Addition, 2 + Addition).toString())]);
								} else {
									remoteView.setImageViewResource(id[i][2], ImageNumberAddress_H[Integer.valueOf(valuestr.subSequence(1 + Addition, 2 + Addition).toString())]);
								}
							} else {
								remoteView.setImageViewResource(id[i][2], 0);
							}
						}
						// Sent only after every view has been set, so the widget never receives a
						// partly filled layout.
						handler.sendEmptyMessage(1);
					}
				}
			}.start();
		} else {
			// The toast fires when a refresh is rejected by the throttle.
			Toast.makeText(context, context.getString(R.string.WARNING_1_5SEC), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
		// Only the first onUpdate after "wid" is reset to -1 stores a widget id and refreshes.
		// Later calls do nothing until onDeleted resets the key.
		if (sp.getInt("wid", -1) == -1) {
			// Only the first id of the batch is stored; onReceive later refreshes that single id.
			sp.edit().putInt("wid", appWidgetIds[0]).apply();
			WeatherUpdate(context, appWidgetManager, appWidgetIds);
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
		
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Resetting "wid" to -1 lets the next onUpdate store a new id and refresh again.
		sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
		sp.edit().putInt("wid", -1).apply();
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
		// The update service starts unless the "noservice" option is set; the widget refresh below
		// is sent either way.
		if (!sp.getBoolean("noservice", false)) {
			Intent intent = new Intent();
			intent.setAction("android.appwidget.action.MIKUWEATHER_UPDATE_WIDGET_SERVICE");
			intent.setPackage(context.getPackageName());
			context.startService(intent);
		}

		new MikuWeatherPanel().sendUpdate(context);
		
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		// Stops the service by the same action and package used to start it in onEnabled and
		// onReceive.
		Intent intent = new Intent();
		intent.setAction("android.appwidget.action.MIKUWEATHER_UPDATE_WIDGET_SERVICE");
		intent.setPackage(context.getPackageName());
		context.stopService(intent);
		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
		// A refresh request or device boot runs WeatherUpdate for the stored widget id and
		// restarts the service unless "noservice" is set.
		if (Xuniverse.ACTION_UPDATE_ALL.equals(action)
				|| Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// If "wid" was never stored, the refresh targets widget id 0.
			int[] widArray = {sp.getInt("wid", 0)};
			WeatherUpdate(context, AppWidgetManager.getInstance(context), widArray);
			
			if (!sp.getBoolean("noservice", false)) {
				Intent intent2 = new Intent();
				intent2.setAction("android.appwidget.action.MIKUWEATHER_UPDATE_WIDGET_SERVICE");
				intent2.setPackage(context.getPackageName());
				context.startService(intent2);
			}
		}
		
		// Widget clicks refresh through MikuWeatherPanel only when the "onclickrefresh" option is
		// on.
		if (Xuniverse.ACTION_WIDGET_ONCLICK.equals(action)) {
			if (sp.getBoolean("onclickrefresh", false)) {
				new MikuWeatherPanel().sendUpdate(context);
			}
		}
		
		// The base class then dispatches the standard widget broadcasts to onUpdate, onDeleted,
		// onEnabled, onDisabled and onAppWidgetOptionsChanged.
		super.onReceive(context, intent);
	}
	
	public boolean isNoDisturb(Context context) {
		// Reopening "mikuweather" here also resets the shared sp field, which the worker thread
		// may have left on "temset".
		sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
		return sp.getBoolean("nodisturb", false);
	}
}
