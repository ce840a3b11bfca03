package com.selrovio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class TimeUtils {

	/**
	 * Use single provided to track actions that happens only once.
	 */
	static public class OnceTracker {

		/**
		 * Returns true only on the first call for a given name, across app restarts. commit()
		 * writes synchronously, so a call made right after sees the flag.
		 */
		static public boolean consumeOnce(String name){
			    String key = "Once_"+name;
		        Context context = ARLabsApp.getAppContext();
		        SharedPreferences prefs = context.getSharedPreferences("ARLabsApp", Context.MODE_PRIVATE);
		        boolean consumed = prefs.getBoolean(key, false);

		        if (!consumed){
		            SharedPreferences.Editor e = prefs.edit();
		            e.putBoolean(key, true);
		            e.commit(); 
		        }

		        return !consumed;
		}
	}
	
	/**
	 * Use single provived to compare calendar days.
	 */
	static public class DayDate {

		private Calendar calendar;

		public DayDate() {
			calendar = startOfToday();
		}

		public DayDate(long dateInMillis) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(dateInMillis);
			// Clearing these fields leaves local midnight of that day, so two DayDates for the
			// same day have equal getMillis().
			calendar.clear(Calendar.HOUR_OF_DAY);
			calendar.clear(Calendar.AM_PM);
			calendar.clear(Calendar.HOUR);
			calendar.clear(Calendar.MINUTE);
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.MILLISECOND);
		}

		static private Calendar startOfToday(){
			Calendar calendar = Calendar.getInstance();
			calendar.clear(Calendar.HOUR_OF_DAY);
			calendar.clear(Calendar.MINUTE);
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.AM_PM);
			calendar.clear(Calendar.HOUR);
			calendar.clear(Calendar.MILLISECOND);
			return calendar;
		}

		/** Leap-second error-correcting day difference calculator adapted
		 * for Calendar days rather than 24-hour days.
		 * @param  start date
		 * @param  end date
		 * @return number of Calendar days between start and end
		 */
		static public int daysBetween(Calendar start, Calendar end){

			// Daylight-saving offsets are added, so a 23-hour or 25-hour calendar day counts as one.
			long diffInMs = start.getTimeInMillis() + start.get(Calendar.DST_OFFSET) - end.getTimeInMillis() - end.get(Calendar.DST_OFFSET);
			if (diffInMs >= 0){
				// The extra 1000 ms absorbs a day that falls a second short before the division
				// truncates. For example, a gap of 86,399,000 ms counts as 1 day.
				return (int)((diffInMs + 1000)/(1000*60*60*24));
			}
			else{
				return -(int)((-diffInMs + 1000)/(1000*60*60*24));
			}
		}

		/** Day difference between end-date and the start of today.
		 * @param end A DayDate object corresponding to an "end date"
		 * @return Number of days between startOfToday and end
		 */
		static public int daysSince(DayDate end){
			// The result is positive when end lies before today, because daysBetween subtracts end
			// from start.
			Calendar today = startOfToday();
			return daysBetween(today, end.calendar);
		}

		public boolean isToday(){
			Calendar today = startOfToday();
			// An exact millisecond match works because both sides are truncated to the start of
			// their day.
			return (getMillis() == today.getTimeInMillis());
		}

		/** Accessor for Calendar in number of milliseconds
		 */
		public long getMillis(){
			return calendar.getTimeInMillis();
		}
	}

}
