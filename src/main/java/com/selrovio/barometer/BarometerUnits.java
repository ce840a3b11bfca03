/*
 * Holds the app's unit settings as static state and turns raw values (metres, hPa, Kelvin,
 * degrees, milliseconds) into display strings. init() reads the length and pressure unit indices
 * from Settings and takes labels and conversion factors from resource arrays. It ends by calling
 * UnitFormatter.init(), which builds its format patterns from those labels. All of these values
 * change only when init() runs, so it must run before any conversion or formatting. GravityModel
 * supplies local gravity and geopotential height for the sea-level pressure calculation.
 */
package com.selrovio.barometer;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.selrovio.utils.IntentUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BarometerUnits
{
    private static String LOG_TAG = "Utils";
    private static String unitsShortLabel, pressureUnit, distanceUnit;
    private static float altitudeFactor, distanceFactor;
    private static String minusSign;
    private static boolean rtl;
    private static float pressureFactor, pressureScale;

    public static float getPressureFactor()
    {
        return pressureFactor;
    }
    public static float getPressureScale()
    {
        return pressureScale;
    }
    private static String timeZoneId;

    public static void init()
    {
        TimeZone timeZone = TimeZone.getDefault();
        timeZoneId = timeZone.getID();

        Resources res = BarometerApp.getAppContext().getResources();
        int units = Settings.getInstance().getLengthUnit();
        TypedArray units_labels, pressure_labels;

        // Length unit index 0 is metric; any other index uses feet and miles. Example: 100 m shows
        // as 100 m, or as 328 ft (100 × 3.2808).
        BarometerUnits.altitudeFactor = (units==0?1.0f:3.2808f); // m or feet
        // Distances arrive in metres: 5000 m becomes 5.0 km or about 3.1 miles.
        BarometerUnits.distanceFactor = (units==0?1.0f/1000.0f:0.00062137f); // convert from m to km or miles
        units_labels = res.obtainTypedArray(R.array.settings_units_array_short);
        // The same unit index selects the entry in each label array, so the arrays must be ordered
        // alike.
        BarometerUnits.unitsShortLabel = units_labels.getString(units);
        units_labels.recycle();
        units_labels = res.obtainTypedArray(R.array.distance_units_array);
        BarometerUnits.distanceUnit = units_labels.getString(units);
        units_labels.recycle();

        units = Settings.getInstance().getPressureUnit();
        pressure_labels = res.obtainTypedArray(R.array.pressure_units_array);
        BarometerUnits.pressureUnit = pressure_labels.getString(units);
        pressure_labels.recycle();

        rtl = IntentUtils.isRtlLocale();
        // In right-to-left locales a right-to-left mark (U+200F) precedes the minus so the sign
        // stays attached to the number.
        BarometerUnits.minusSign = rtl?"\u200F-":"-";

        pressure_labels = res.obtainTypedArray(R.array.pressure_conversion_factor);
        // getFloat falls back to 1.0 when the entry is missing, which leaves values in hPa.
        BarometerUnits.pressureFactor = pressure_labels.getFloat(units, 1.0f); // convert from HPA to chosen unit
        pressure_labels.recycle();
        BarometerUnits.pressureScale = 1.0f;
        // pressureScale becomes 10 to the power of minus the unit's decimal count: 2 decimals give
        // 1 × 0.1 × 0.1 = 0.01, and 0 decimals leave 1.0.
        final int decimals = res.getIntArray(R.array.pressure_units_decimals)[units];
        for (int i = decimals; i > 0; --i)
        {
            BarometerUnits.pressureScale /= 10.0f;
        }

        // Called last because UnitFormatter.init() reads the pressureUnit set above.
        UnitFormatter.init();
    }

    public static boolean isRtl()
    {
        return rtl;
    }

    public static String applyRtl(String str)
    {
        if(rtl)
        {
            return "\u200F"+str;
        }
        return str;
    }

    /**
     * Inverse of toPressureUnit: divides by the same factor, so a value passed through
     * toPressureUnit and then fromPressureUnit comes back unchanged up to float rounding.
     */
    public static float fromPressureUnit(float pressure)
    {
        return pressure/pressureFactor;
    }

    public static float toPressureUnit(float pressure)
    {
        return pressure*pressureFactor;
    }

    public static String getTimeZoneId()
    {
        return timeZoneId;
    }

    public static String getPressureUnit()
    {
        return pressureUnit;
    }

    public static String getMinusSign()
    {
        return minusSign;
    }

    /**
     * GRAVITY
     **/
    static class GravityModel
    {
        /**
         * Uses the latitude of the last known location in Status; without one it returns standard
         * gravity, 9.80665 m/s².
         */
        public static double getGravity()
        {
            Status status = Status.get();
            if(status.lastLocation != null)
            {
                return gravityAtLatitude(status.lastLocation.getLatitude());
            }
            else
            {
                return 9.80665; // if no location, get a reference value
            }
        }

        public static double gravityAtLatitude(double latitude)
        {
            double sinLatitude = Math.sin(Math.toRadians(latitude));
            double sin2Latitude =  Math.sin(Math.toRadians(2.0*latitude));
            // Gravity rises from the equator to the poles: latitude 0 gives 9.7803184; latitude 45
            // gives about 9.8062 (sin² = 0.5, sin²(2φ) = 1); latitude 90 gives about 9.8322.
            double gravity = 9.7803184 * (1.0 + 0.0053024 * sinLatitude * sinLatitude - 0.0000059 * sin2Latitude * sin2Latitude);
            return gravity;
        }

        public static float geopotentialAltitude(float altitude)
        {
            // Converts geometric height into geopotential height, which is slightly lower: 1000 m
            // gives 6356766 × 1000 / 6357766 ≈ 999.84 m.
            return 6356766.0f*altitude/(6356766.0f + altitude); // 6356766 m =  radius of Earth
        }
    }

    /**
     * FORMATTER
     **/
    public static class UnitFormatter
    {
        private static final String[] COMPASS_POINTS = new String[] { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };
        private static DateFormat timeFormat, dateFormat;
        private static String daysFormat, hoursFormat, hoursMinutesFormat, minutesFormat, longHoursFormat, longMinutesFormat;
        private static String altitudeFormat, pressureFormat;
        private static String coordDecimalFormat, coordSexagesimalFormat;
        private static String speedFormat;
        private static boolean use24Hour;

        /**
         * Builds the format patterns once. Each pattern is assembled with Locale.US so its %-codes
         * and digit counts come out as plain ASCII, while the later String.format calls format the
         * number itself in the default locale. Example: 2 pressure decimals and a label L give
         * "%.2f L".
         */
        public static void init()
        {
            final Resources res = BarometerApp.getAppContext().getResources();

            int units = Settings.getInstance().getLengthUnit();
            TypedArray tempArray = res.obtainTypedArray(R.array.settings_units_array_short);
            altitudeFormat = String.format(Locale.US, "%%.0f %s", tempArray.getString(units));
            tempArray.recycle();

            coordDecimalFormat = res.getString(R.string.coord_decimal);
            coordSexagesimalFormat = res.getString(R.string.coord_sexagesimal);

            units = Settings.getInstance().getPressureUnit();
            final int decimals = res.getIntArray(R.array.pressure_units_decimals)[units];
            pressureFormat = String.format(Locale.US, "%%.%df %s", decimals, BarometerUnits.pressureUnit);

            speedFormat = String.format(Locale.US, "%%.1f %s", res.getString(R.string.speed_unit_knots));

            use24Hour = Settings.getInstance().is24HourTimeFormat();
            // In 12-hour mode h:mma yields text such as 3:05PM; formatTime then shortens the
            // marker.
            timeFormat = new SimpleDateFormat(use24Hour?"HH:mm":"h:mma");

            // short date pattern without the year
            String dateFormatNew = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toLocalizedPattern().replaceAll(".?[Yy].?","").replaceAll("/?[Yy]/?","");
            // The two regexes strip the year and a separator next to it from the locale's short
            // pattern, e.g. "M/d/yy" becomes "M/d" and "dd.MM.yyyy" becomes "dd.MM".
            dateFormat = new SimpleDateFormat(dateFormatNew);
            daysFormat = res.getString(R.string.time_d);
            hoursFormat = res.getString(R.string.time_h);
            hoursMinutesFormat = res.getString(R.string.time_h_m);
            minutesFormat = res.getString(R.string.time_m);
            longHoursFormat = res.getString(R.string.time_long_h);
            longMinutesFormat = res.getString(R.string.time_long_m);
        }

        public static String formatTime(long timestamp)
        {
            if(use24Hour)
            {
                return timeFormat.format(new Date(timestamp));
            }
            else
            {
                // AM and PM are swapped for the single-character square AM and PM symbols (U+33C2,
                // U+33D8); markers that are not literally AM or PM are left as they are.
                return timeFormat.format(new Date(timestamp)).replace("AM", "\u33C2").replace("PM", "\u33D8");
            }
        }

        public static String formatDate(long timestamp)
        {
            return dateFormat.format(new Date(timestamp));
        }


        public static String formatHours(int hours)
        {
            return String.format(hoursFormat, hours);
        }

        public static String formatDays(int days)
        {
            return String.format(daysFormat, days);
        }

        /**
         * Splits milliseconds into whole hours and minutes; from 2 hours on, minutes are rounded
         * to the nearest 10 and may carry into the hour. Examples: 1 h 27 min gives hours and
         * minutes (1, 27); 2 h 57 min rounds to 60 min and becomes 3 h; 5 h 40 min shows only 5 h,
         * because minutes appear only up to 3 hours; 45 min uses the minutes format.
         */
        public static String formatDuration(long duration)
        {
            long hours = duration / 3600000;
            duration = duration - (hours * 3600000);

            long minutes = duration / 60000;

            // do round to 10 minutes if >=2 hours
            if (hours >= 2)
            {
                minutes = ((minutes + 5) / 10) * 10;
                if (minutes >= 60)
                {
                    hours += 1;
                    minutes -= 60;
                }
            }

            if (hours > 0)
            {
                if (hours <= 3 && minutes != 0)
                {
                    return String.format(hoursMinutesFormat, hours, minutes);
                } else
                {
                    return String.format(hoursFormat, hours);
                }
            } else
            {
                return String.format(minutesFormat, minutes);
            }
        }

        public static String formatAltitude(float altitude)
        {
            return formatAltitudeUnit(altitude);
        }

        public static String formatAltitudeUnit(float altitude)
        {
            return String.format(altitudeFormat, altitude * BarometerUnits.altitudeFactor);
        }

        public static String formatDistance(float distance)
        {
            final float value = distance * BarometerUnits.distanceFactor;
            // Below 9.95 one decimal is shown, so values that would print as 10.0 switch to whole
            // numbers: 9.94 shows 9.9, and 9.96 shows 10.
            String distanceFormat = (value < 9.95f)? "%.1f %s": "%.0f %s";
            return String.format(distanceFormat, value, BarometerUnits.distanceUnit);
        }

        /**
         * Expects a value already in the chosen unit; formatConvertedPressure takes hPa and
         * applies pressureFactor first.
         */
        public static String formatPressure(float pressure)
        {
            return String.format(pressureFormat, pressure);
        }

        public static String formatConvertedPressure(float pressure)
        {
            return String.format(pressureFormat, pressure * BarometerUnits.pressureFactor);
        }

        /**
         * Input is in Kelvin; unit 0 shows Celsius and any other unit Fahrenheit, where 255.37 K
         * is 0 °F. Example: 293.15 K gives 20 °C, or (293.15 − 255.37) × 1.8 ≈ 68 °F.
         */
        public static String formatTemperature(float tempKelvin)
        {
            if(Settings.getInstance().getTemperatureUnit() == 0)
            {
                return BarometerUnits.applyRtl(String.format("%.0f%s C", tempKelvin - 273.15, "\u00B0"));
            }
            else
            {
                return BarometerUnits.applyRtl(String.format("%.0f%s F", (tempKelvin - 255.37) * 1.8, "\u00B0"));
            }
        }

        public static String formatCoordDecimal(double coord)
        {
            return String.format(coordDecimalFormat, coord);
        }

        public static String formatLatitude(double latitude)
        {
            return formatSexagesimal(latitude, "N", "S");
        }

        public static String formatLongitude(double longitude)
        {
            return formatSexagesimal(longitude, "E", "W");
        }

        /**
         * Degrees, minutes and seconds are truncated, not rounded, and the sign becomes the
         * direction letter: -45.7625 gives 45, 45 (0.7625 × 60 = 45.75), 45 (0.75 × 60) and the
         * negative letter.
         */
        private static String formatSexagesimal(double coord, String posLetter, String negLetter)
        {
            String dir = coord >= 0? posLetter: negLetter;
            coord = Math.abs(coord);
            double minutes = (coord - Math.floor(coord)) * 60;
            double seconds = (minutes- Math.floor(minutes)) * 60;

            return String.format(coordSexagesimalFormat, (int) coord, (int) minutes, (int) seconds, dir);
        }

        public static String formatWindDirection(float angle)
        {
            // 16 points give 22.5° sectors; adding half a sector centres each sector on its point,
            // and the modulo maps 348.75° and above back to N. Example: 30° gives (30 + 11.25) /
            // 22.5 = 1.83, index 1, NNE; 350° gives 16 % 16 = 0, N.
            float anglePerSector =  360.0f/ BarometerUnits.UnitFormatter.COMPASS_POINTS.length;
            int idx = (int)((angle + anglePerSector / 2.0f)/anglePerSector);
            idx = idx % BarometerUnits.UnitFormatter.COMPASS_POINTS.length;
            return BarometerUnits.UnitFormatter.COMPASS_POINTS[idx];
        }

        public static String formatSpeed(float speedKts)
        {
            return String.format(speedFormat, speedKts);
        }
    }
}
