/*
 * Draws the home-screen weather widget: two character images chosen from the weather text, the
 * time of day and a winter setting, the weather text itself, and today's and tomorrow's low and
 * high temperatures built from per-digit images. Broadcasts reach onReceive, which hands widget
 * updates to onUpdate and routes refresh requests and boot to weatherUpdate, while clicks on the
 * characters ask MikuWeatherPanel for an update. weatherUpdate throttles, sets up the fixed parts
 * of a RemoteViews on the calling thread, then fetches weather on a worker thread that fills in
 * the rest and messages a Handler, which pushes the views to the widget ids.
 */
package com.renvinia.mikuweather2.widget_providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.constants.Constants;
import com.renvinia.mikuweather2.structures.MikuWeatherAttribute;
import com.renvinia.mikuweather2.utils.MikuWeatherPanel;
import com.renvinia.mikuweather2.utils.RRUtil;

import java.util.Date;
import java.util.List;

public class MikuWeatherWidgetProvider extends AppWidgetProvider {

	/**
	 * These instance fields are shared with the worker thread: it fills remoteView and, when done,
	 * messages whichever handler this field holds at that moment, so a later weatherUpdate on the
	 * same instance replaces both.
	 */
	private Handler messageHandler;
	private RemoteViews remoteView;
    private String cityId;

	public boolean isNoDisturb() {
		return RRUtil.readBoolean("nodisturb", false);
	}

	public void weatherUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] addWidgetIds) {

		// 两次刷新的保护
		if(System.currentTimeMillis() - RRUtil.readLong("last_refresh", 0L) <= RRUtil.readInteger("min_limit", RRUtil.REFRESH_LIMIT)){
			// Reached when now minus last_refresh is at most min_limit ms; for example, with a
			// limit of 1500, a call 1000 ms after the last accepted one stops here. With no stored
			// time (default 0), the check passes.
			Toast.makeText(context, context.getString(R.string.WARNING_1_5SEC), Toast.LENGTH_LONG).show();
			return;
		} else {
			// Stored before the fetch starts, so a fetch that ends in N/A or a network failure
			// still counts toward the limit.
			RRUtil.writeLong("last_refresh", System.currentTimeMillis());
		}

		// Widget 更新回调
		messageHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The handler was built without a Looper argument, so it runs on the thread that
				// called weatherUpdate. Message 1 arrives only after the worker has set every
				// view, and it pushes the whole RemoteViews to the given ids.
				if(msg.what == 1){
					appWidgetManager.updateAppWidget(addWidgetIds, remoteView);
					if(!isNoDisturb()) Toast.makeText(context, context.getString(R.string.NOTICE_WEATHER_UPDATED), Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});

		// 面板类型
		int backgroundImage, leftSymbolImage, rightSymbolImage, textColor;
		// The setting is stored as a string and parsed here; a number matching none of the cases
		// takes the default branch, which uses the original images but a transparent text colour.
		final int panelType = Integer.valueOf(RRUtil.readString("paneltype", "0"));

		switch (panelType){
			// 天気 <默认>
			case RRUtil.ORIGINAL:
				backgroundImage = R.drawable.bg_wdt;
				leftSymbolImage = R.drawable.bg_weather;
				rightSymbolImage = R.drawable.bg_weather;
				textColor = android.graphics.Color.WHITE;
				break;

			// ETB
			case RRUtil.EGGTART:
				backgroundImage = R.drawable.bg_wdt_et;
				leftSymbolImage = 0;
				rightSymbolImage = 0;
				textColor = android.graphics.Color.BLACK;
				break;

			// 未来
			case RRUtil.MIRAI:
				backgroundImage = R.drawable.bg_wdt_mirai;
				leftSymbolImage = 0;
				rightSymbolImage = 0;
				textColor = android.graphics.Color.BLACK;
				break;

			// 虚空
			case RRUtil.TRANSPARENT:
				backgroundImage = R.drawable.bg_wdt_t;
				leftSymbolImage = 0;
				rightSymbolImage = 0;
				textColor = android.graphics.Color.BLACK;
				break;

			// 天気(四角)
			case RRUtil.TRANSPARENT2:
				backgroundImage = R.drawable.bg_wdt_tr;
				leftSymbolImage = 0;
				rightSymbolImage = 0;
				textColor = android.graphics.Color.WHITE;
				break;

			// 感星
			case RRUtil.TRANSPARENT3:
				backgroundImage = R.drawable.bg_wdt_tri;
				leftSymbolImage = 0;
				rightSymbolImage = 0;
				textColor = android.graphics.Color.WHITE;
				break;

			default:
				backgroundImage = R.drawable.bg_wdt;
				leftSymbolImage = R.drawable.bg_weather;
				rightSymbolImage = R.drawable.bg_weather;
				textColor = android.graphics.Color.TRANSPARENT;
		}

		boolean minMax = RRUtil.readBoolean("min_max", true);
		
		int TEM_LEFT_LOW_00, TEM_LEFT_LOW_01, TEM_LEFT_LOW_C, TEM_LEFT_LOW_HYPHEN;
		int TEM_LEFT_HIGH_00, TEM_LEFT_HIGH_01, TEM_LEFT_HIGH_C, TEM_RIGHT_LOW_HYPHEN;
		int TEM_RIGHT_HIGH_00, TEM_RIGHT_HIGH_01, TEM_RIGHT_HIGH_C, TEM_LEFT_HIGH_HYPHEN;
		int TEM_RIGHT_LOW_00, TEM_RIGHT_LOW_01, TEM_RIGHT_LOW_C, TEM_RIGHT_HIGH_HYPHEN;
		
		// With min_max on (the default), each LOW variable points at the layout's HIGH views and
		// each HIGH variable at the LOW views, hyphens included, so lows are drawn where the
		// layout puts highs; with it off, each name maps to its matching view.
		if(minMax){
			TEM_LEFT_LOW_HYPHEN = R.id.TEM_L_HIGH_HYPHEN;
			TEM_LEFT_HIGH_HYPHEN = R.id.TEM_L_LOW_HYPHEN;
			TEM_RIGHT_HIGH_HYPHEN = R.id.TEM_R_LOW_HYPHEN;
			TEM_RIGHT_LOW_HYPHEN = R.id.TEM_R_HIGH_HYPHEN;
			
			TEM_LEFT_LOW_00 = R.id.TEM_L_HIGH_00;
			TEM_LEFT_LOW_01 = R.id.TEM_L_HIGH_01;
			TEM_LEFT_LOW_C = R.id.TEM_L_HIGH_C;
			
			TEM_LEFT_HIGH_00 = R.id.TEM_L_LOW_00;
			TEM_LEFT_HIGH_01 = R.id.TEM_L_LOW_01;
			TEM_LEFT_HIGH_C = R.id.TEM_L_LOW_C;
			
			TEM_RIGHT_LOW_00 = R.id.TEM_R_HIGH_00;
			TEM_RIGHT_LOW_01 = R.id.TEM_R_HIGH_01;
			TEM_RIGHT_LOW_C = R.id.TEM_R_HIGH_C;
			
			TEM_RIGHT_HIGH_00 = R.id.TEM_R_LOW_00;
			TEM_RIGHT_HIGH_01 = R.id.TEM_R_LOW_01;
			TEM_RIGHT_HIGH_C = R.id.TEM_R_LOW_C;
		} else {
			TEM_LEFT_LOW_00 = R.id.TEM_L_LOW_00;
			TEM_LEFT_LOW_01 = R.id.TEM_L_LOW_01;
			TEM_LEFT_LOW_C = R.id.TEM_L_LOW_C;
			TEM_LEFT_LOW_HYPHEN = R.id.TEM_L_LOW_HYPHEN;
			
			TEM_LEFT_HIGH_00 = R.id.TEM_L_HIGH_00;
			TEM_LEFT_HIGH_01 = R.id.TEM_L_HIGH_01;
			TEM_LEFT_HIGH_C = R.id.TEM_L_HIGH_C;
			TEM_RIGHT_LOW_HYPHEN = R.id.TEM_R_LOW_HYPHEN;
			
			TEM_RIGHT_HIGH_00 = R.id.TEM_R_HIGH_00;
			TEM_RIGHT_HIGH_01 = R.id.TEM_R_HIGH_01;
			TEM_RIGHT_HIGH_C = R.id.TEM_R_HIGH_C;
			TEM_LEFT_HIGH_HYPHEN = R.id.TEM_L_HIGH_HYPHEN;
			
			TEM_RIGHT_LOW_00 = R.id.TEM_R_LOW_00;
			TEM_RIGHT_LOW_01 = R.id.TEM_R_LOW_01;
			TEM_RIGHT_LOW_C = R.id.TEM_R_LOW_C;
			TEM_RIGHT_HIGH_HYPHEN = R.id.TEM_R_HIGH_HYPHEN;
		}
		
		remoteView = new RemoteViews(context.getPackageName(), R.layout.mikuweather_appwidget);
		remoteView.setImageViewResource(R.id.miraiimageView2, backgroundImage);
		remoteView.setImageViewResource(R.id.miraiimageViewLF, leftSymbolImage);
		remoteView.setImageViewResource(R.id.imageViewRF, rightSymbolImage);

		remoteView.setTextColor(R.id.STAL, textColor);
		remoteView.setTextColor(R.id.STAR, textColor);

		// The click intent names this provider explicitly, so taps on either character come back
		// to onReceive as ACTION_WIDGET_ONCLICK.
		Intent intent = new Intent(RRUtil.ACTION_WIDGET_ONCLICK);
		intent.setComponent(new ComponentName(context, MikuWeatherWidgetProvider.class));

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		remoteView.setOnClickPendingIntent(R.id.MikuLeft, pendingIntent);  
		remoteView.setOnClickPendingIntent(R.id.MikuRight, pendingIntent);

		// Read on the calling thread; the worker fetches with this field, and the network-failure
		// fallback looks up stored data by it.
		cityId= RRUtil.readString("city", "1");

		new Thread(){	
			@Override
			public void run() {
				MikuWeatherAttribute weatherAttribute_Today, weatherAttribute_Tomorrow;
				SharedPreferences shd = context.getSharedPreferences(RRUtil.DEFAULT_SECTION, Context.MODE_PRIVATE);
				weatherAttribute_Today = MikuWeatherPanel.UpdateWeather(cityId,  shd.getString("stored_appkey", "YOUR_APPKEY"), shd.getString("stored_sign", "YOUR_SIGN"));
				weatherAttribute_Tomorrow = MikuWeatherPanel.UpdateWeatherTomorrow(cityId, shd.getString("stored_appkey", "YOUR_APPKEY"), shd.getString("stored_sign", "YOUR_SIGN"));
				
				// N/A ends the worker before the handler is messaged, so the widget keeps showing
				// its previous content.
				if ("N/A".equals(weatherAttribute_Today.weatherCate)) {
					// Toast 需要在主线程中显示
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getString(R.string.WEATHER_NA), Toast.LENGTH_SHORT).show();
						}
					});
					return;
				} else {
					// On a network failure, the stored copy replaces both days, with index 0 as
					// today and index 1 as tomorrow, so local storage needs at least two entries
					// for this city.
					if("Network Fail".equals(weatherAttribute_Today.weatherCate)) {
						List<MikuWeatherAttribute> weatherList = MikuWeatherPanel.fetchLocalStorage(context, MikuWeatherWidgetProvider.this.cityId);
						weatherAttribute_Today = weatherList.get(0); 
						weatherAttribute_Tomorrow = weatherList.get(1);
					}
				}
				
				// A text like "A转B" splits in two, and the image key uses the part after 转 (B);
				// text without 转 is used whole. The text shown in the widget keeps the full
				// string.
				String weatherSplit[] = weatherAttribute_Today.weatherCate.split("转"), nextDayWeatherSplit[] = weatherAttribute_Tomorrow.weatherCate.split("转");
				String nightStr = "", endFix = "";
				
				String weatherCate = "", nextDayWeatherCate = "";
				
				if(weatherSplit.length == 1)
					weatherCate = weatherAttribute_Today.weatherCate;
				else
					weatherCate = weatherSplit[1];
				
				if(nextDayWeatherSplit.length == 1) 
					nextDayWeatherCate = weatherAttribute_Tomorrow.weatherCate;
				else
					nextDayWeatherCate = nextDayWeatherSplit[1];
				
				Date current_time = new Date(System.currentTimeMillis()); 
				// Night runs from hour 19 through hour 6: at 18:30 the hour is 18, which is not
				// above 18, so it still counts as day.
				if(current_time.getHours() > 18 || current_time.getHours() < 7) {
					nightStr = "Night";
				}
				
				// A winterset of 0 always adds Winter; 2 (the default) adds it only if today's or
				// tomorrow's low parses below 0; any other value adds nothing.
				switch(shd.getInt("winterset", 2)) {
					case 0: endFix = "Winter";
					break;
					case 2:
						if(Integer.valueOf(weatherAttribute_Today.temLow) < 0 || Integer.valueOf(weatherAttribute_Tomorrow.temLow) < 0) {
							endFix = "Winter";
						}
						break;
				}
				
				// Night comes before Winter, so the suffix is "", "Night", "Winter" or
				// "NightWinter"; for example, weather B at 22:00 with winter on gives the key
				// "BNightWinter".
				endFix = nightStr + endFix;

				String aqi = "";
				if(shd.getBoolean("aqi", true)) {
					aqi = " / AQI " + weatherAttribute_Today.aqi;
				}
				
				SharedPreferences temset = context.getSharedPreferences(RRUtil.TEMSET_SECTION, Context.MODE_PRIVATE);
				// TEMSET_SECTION maps each weather key to a drawable id; a key with no entry shows
				// tenki_hare.
				remoteView.setImageViewResource(R.id.MikuLeft, temset.getInt(weatherCate + endFix, R.drawable.tenki_hare));
				remoteView.setImageViewResource(R.id.MikuRight, temset.getInt(nextDayWeatherCate + endFix, R.drawable.tenki_hare));
				remoteView.setTextViewText(R.id.STAL, weatherAttribute_Today.weatherCate + aqi);
				remoteView.setTextViewText(R.id.STAR, weatherAttribute_Tomorrow.weatherCate);
				
				// In the default digit sets, b draws the low rows and p draws the high rows; the
				// panel branches below may put other sets in their place.
				int t0 = R.drawable.text_b_0, t1 = R.drawable.text_b_1, t2 = R.drawable.text_b_2, t3 = R.drawable.text_b_3, t4 = R.drawable.text_b_4, t5 = R.drawable.text_b_5, 
				   t6 = R.drawable.text_b_6, t7 = R.drawable.text_b_7, t8 = R.drawable.text_b_8, t9 = R.drawable.text_b_9;
				int n0 = R.drawable.text_p_0, n1 = R.drawable.text_p_1, n2 = R.drawable.text_p_2, n3 = R.drawable.text_p_3, n4 = R.drawable.text_p_4, n5 = R.drawable.text_p_5, 
					n6 = R.drawable.text_p_6, n7 = R.drawable.text_p_7, n8 = R.drawable.text_p_8, n9 = R.drawable.text_p_9;
				int n = R.drawable.tr_text_b_hyphen, hyphen_b, hyphen_p, hyphen_t;
				
				// 修复各种模板
				if(panelType == RRUtil.TRANSPARENT) {
					// Transparent panels use one digit set for both lows and highs and one hyphen
					// for all four rows; the TEMRH/TEMRHR views and the C views get this panel's
					// own images.
					remoteView.setImageViewResource(R.id.TEMRH, R.drawable.t_text_b_c);
					remoteView.setImageViewResource(R.id.TEMRHR, R.drawable.t_text_b_c);
					remoteView.setImageViewResource(TEM_LEFT_LOW_C, R.drawable.t_text_b_p);
					remoteView.setImageViewResource(TEM_LEFT_HIGH_C, R.drawable.t_text_b_p);
					remoteView.setImageViewResource(TEM_RIGHT_LOW_C, R.drawable.t_text_b_p);
					remoteView.setImageViewResource(TEM_RIGHT_HIGH_C, R.drawable.t_text_b_p);
					
					t0 = R.drawable.t_text_b_0;  t1 = R.drawable.t_text_b_1;  t2 = R.drawable.t_text_b_2; t3 = R.drawable.t_text_b_3; t4 = R.drawable.t_text_b_4; t5 = R.drawable.t_text_b_5; 
					t6 = R.drawable.t_text_b_6; t7 = R.drawable.t_text_b_7; t8 = R.drawable.t_text_b_8; t9 = R.drawable.t_text_b_9;
				    n0 = R.drawable.t_text_b_0; n1 = R.drawable.t_text_b_1; n2 = R.drawable.t_text_b_2; n3 = R.drawable.t_text_b_3; n4 = R.drawable.t_text_b_4; n5 = R.drawable.t_text_b_5; 
						n6 = R.drawable.t_text_b_6; n7 = R.drawable.t_text_b_7; n8 = R.drawable.t_text_b_8; n9 = R.drawable.t_text_b_9;
					
					hyphen_b = n = hyphen_p = hyphen_t = R.drawable.t_text_b_hyphen;
				} else if (panelType == RRUtil.TRANSPARENT3 || panelType == RRUtil.TRANSPARENT2) {
					remoteView.setImageViewResource(R.id.TEMRH, R.drawable.tr_text_b_c);
					remoteView.setImageViewResource(R.id.TEMRHR, R.drawable.tr_text_b_c);
					remoteView.setImageViewResource(TEM_LEFT_LOW_C, R.drawable.tr_text_b_p);
					remoteView.setImageViewResource(TEM_LEFT_HIGH_C, R.drawable.tr_text_b_p);
					remoteView.setImageViewResource(TEM_RIGHT_LOW_C, R.drawable.tr_text_b_p);
					remoteView.setImageViewResource(TEM_RIGHT_HIGH_C, R.drawable.tr_text_b_p);
					
					t0 = R.drawable.tr_text_b_0; t1 = R.drawable.tr_text_b_1;  t2 = R.drawable.tr_text_b_2; t3 = R.drawable.tr_text_b_3; t4 = R.drawable.tr_text_b_4; t5 = R.drawable.tr_text_b_5; 
				    t6 = R.drawable.tr_text_b_6; t7 = R.drawable.tr_text_b_7; t8 = R.drawable.tr_text_b_8; t9 = R.drawable.tr_text_b_9;
				    n0 = R.drawable.tr_text_b_0; n1 = R.drawable.tr_text_b_1;  n2 = R.drawable.tr_text_b_2; n3 = R.drawable.tr_text_b_3; n4 = R.drawable.tr_text_b_4; n5 = R.drawable.tr_text_b_5; 
					n6 = R.drawable.tr_text_b_6; n7 = R.drawable.tr_text_b_7; n8 = R.drawable.tr_text_b_8; n9 = R.drawable.tr_text_b_9;
				    
					hyphen_b = n = hyphen_p = hyphen_t = R.drawable.tr_text_b_hyphen;
				} else {
					// Other panels keep the default b and p digit sets, with a b hyphen for low
					// rows and a p hyphen for high rows.
					remoteView.setImageViewResource(R.id.TEMRH, R.drawable.text_w_slash);
					remoteView.setImageViewResource(R.id.TEMRHR, R.drawable.text_w_slash);
					remoteView.setImageViewResource(TEM_LEFT_LOW_C, R.drawable.text_b_celsius);
					remoteView.setImageViewResource(TEM_LEFT_HIGH_C, R.drawable.text_p_celsius);
					remoteView.setImageViewResource(TEM_RIGHT_LOW_C, R.drawable.text_b_celsius);
					remoteView.setImageViewResource(TEM_RIGHT_HIGH_C, R.drawable.text_p_celsius);

					hyphen_b = n = R.drawable.text_b_hyphen;
					hyphen_p = hyphen_t = R.drawable.text_p_hyphen;
				}
				
				remoteView.setImageViewResource(TEM_LEFT_LOW_HYPHEN, 0);
				remoteView.setImageViewResource(TEM_LEFT_HIGH_HYPHEN, 0); // 先清空
				remoteView.setImageViewResource(TEM_RIGHT_LOW_HYPHEN, 0);
				remoteView.setImageViewResource(TEM_RIGHT_HIGH_HYPHEN, 0);
							
				int[] bn = { t0, t1, t2, t3, t4, t5, t6, t7, t8, t9 };
				int[] pn = { n0, n1, n2, n3, n4, n5, n6, n7, n8, n9 };
				// One hyphen per row, in the row order below: lows take the low set's, highs the high set's.
				int[] hyphens = { hyphen_b, hyphen_p, n, hyphen_t };
				
				int[][] view = {
					{ TEM_LEFT_LOW_HYPHEN, TEM_LEFT_LOW_00, TEM_LEFT_LOW_01 },
					{ TEM_LEFT_HIGH_HYPHEN, TEM_LEFT_HIGH_00, TEM_LEFT_HIGH_01 },
					{ TEM_RIGHT_LOW_HYPHEN, TEM_RIGHT_LOW_00, TEM_RIGHT_LOW_01 },
					{ TEM_RIGHT_HIGH_HYPHEN, TEM_RIGHT_HIGH_00, TEM_RIGHT_HIGH_01 }
				};
								
				// Rows 0 to 3 are today's low, today's high, tomorrow's low and tomorrow's high,
				// matching both view and hyphens; even rows take digits from bn and odd rows from
				// pn.
				for(int i = 0; i < 4; i++) {
					String currentData = "";
					
					switch(i) {
						case 0: currentData = weatherAttribute_Today.temLow;
						break;
						case 1: currentData = weatherAttribute_Today.temHigh;
						break;
						case 2: currentData = weatherAttribute_Tomorrow.temLow;
						break;
						case 3: currentData = weatherAttribute_Tomorrow.temHigh;
						break;
					}
						
					// A leading minus shows the row's hyphen and moves digit reading one place
					// right. "-5" gives the hyphen and digit 5, and clears the second digit
					// because 2 - 1 is not 2; "23" gives 2 and 3; "-12" gives the hyphen, 1 and 2.
					boolean isNegative = currentData.startsWith("-");
					int signOffset = 0;
					
					if(!isNegative) remoteView.setImageViewResource(view[i][0], 0);
					else { remoteView.setImageViewResource(view[i][0], hyphens[i]); signOffset = 1; }
							
					if(i == 0 || i == 2)
						remoteView.setImageViewResource(view[i][1], bn[Integer.valueOf(currentData.subSequence(0 + signOffset, 1 + signOffset).toString())]);
					else
						remoteView.setImageViewResource(view[i][1], pn[Integer.valueOf(currentData.subSequence(0 + signOffset, 1 + signOffset).toString())]);
					
					if(currentData.length() - signOffset == 2) {
						if(i == 0 || i == 2)
							remoteView.setImageViewResource(view[i][2], bn[Integer.valueOf(currentData.subSequence(1 + signOffset, 2 + signOffset).toString())]);
						else
							remoteView.setImageViewResource(view[i][2], pn[Integer.valueOf(currentData.subSequence(1 + signOffset, 2 + signOffset).toString())]);
					} else
						remoteView.setImageViewResource(view[i][2], 0);
					
				}
				// Message 1 makes the handler push this RemoteViews to the widget ids; the N/A
				// path never reaches this point.
				if(messageHandler!=null)messageHandler.sendEmptyMessage(1);
			}
		}.start();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Only the first id is kept, so later ACTION_UPDATE_ALL and boot refreshes redraw just
		// that one widget.
		RRUtil.writeInteger("wid", appWidgetIds[0]);
		weatherUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Deleting any widget stores -1, even if other widgets remain, so onReceive then reads -1
		// instead of the default 0.
		RRUtil.writeInteger("wid", -1);
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		// Called when the first instance of this widget is added; it asks MikuWeatherPanel for an
		// update.
		MikuWeatherPanel.sendUpdate(context);
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Initialised first: super.onReceive hands APPWIDGET_UPDATE to onUpdate, which stores the
		// widget id, and the rest of onReceive reads stored settings.
		RRUtil.init(context);
		super.onReceive(context, intent);
		String action = intent.getAction();

		if (action == null) return;
		
		// Refresh requests and boot both restart the alarm chain through MikuWeatherPanel and
		// redraw the stored widget id, which is 0 when none was ever stored.
		if (action.equals(RRUtil.ACTION_UPDATE_ALL) || action.equals(Constants.ACTION_BOOT_COMPLETED)) {
			int[] wID = {RRUtil.readInteger("wid", 0)};
        	MikuWeatherPanel.startMikuMikuRefresh(context);
        	weatherUpdate(context, AppWidgetManager.getInstance(context), wID);
		} else if(RRUtil.ACTION_WIDGET_ONCLICK.equals(action) && RRUtil.readBoolean("onclickrefresh", true)) {
			// Clicks refresh only while onclickrefresh is on (default true), and they go through
			// MikuWeatherPanel.sendUpdate instead of drawing here.
			MikuWeatherPanel.sendUpdate(context);
		}

	}

}
