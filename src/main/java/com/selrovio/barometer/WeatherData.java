/*
 * Holds one weather observation: measurement time, sea-level pressure, temperature in kelvin,
 * humidity, wind and the source it came from. The no-argument constructor marks each reading as
 * absent with -1 or NaN, and formatSummary checks those markers when printing. writeData and
 * readData copy the fields to and from object streams in one fixed order and store the source as
 * its ordinal.
 */
package com.selrovio.barometer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherData implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Source {
        UNKNOWN,
        NOAA,
        GEONAMES;

        /**
         * A cached copy of values(), so readData can turn a stored ordinal back into a constant
         * without building a new array on every read.
         */
        public final static Source[] values = Source.values();
    }

    public long mMeasureTime;
    public float mSlmPressure;          // [hPa]
    public float mTemperatureK;         // [K]
    public float mHumidity;             // [0..1]
    public float mWindDir;       // [degree]
    public float mWindSpeed;    // [kt]
    public Source mSource;

    /**
     * Absent readings use -1 for pressure, temperature and humidity, and NaN for wind.
     * mMeasureTime stays 0.
     */
    WeatherData() {
        mSlmPressure = -1.0f;
        mTemperatureK = -1.0f;
        mHumidity = -1.0f;
        mWindDir = Float.NaN;
        mWindSpeed = Float.NaN;
        mSource = Source.UNKNOWN;
    }

    WeatherData(long time, float slmPress, float tempK, float humidity, float windDir, float windSpeed, Source source) {
        mMeasureTime = time;
        mSlmPressure = slmPress;
        mTemperatureK = tempK;
        mHumidity = humidity;
        mSource = source;
        mWindDir = windDir;
        mWindSpeed = windSpeed;
    }

    public long getAgeMillis() {
        return System.currentTimeMillis() - mMeasureTime;
    }

    /**
     * readData reads the fields in exactly this order. Adding, removing or reordering a field, or
     * reordering the Source constants, breaks data written earlier.
     */
    public void writeData(ObjectOutputStream out) throws IOException {
        out.writeLong(mMeasureTime);
        out.writeFloat(mSlmPressure);
        out.writeFloat(mTemperatureK);
        out.writeFloat(mHumidity);
        out.writeFloat(mWindDir);
        out.writeFloat(mWindSpeed);
        out.writeInt(mSource.ordinal());
    }

    public void readData(ObjectInputStream in) throws IOException {
        mMeasureTime = in.readLong();
        mSlmPressure = in.readFloat();
        mTemperatureK = in.readFloat();
        mHumidity = in.readFloat();
        mWindDir = in.readFloat();
        mWindSpeed = in.readFloat();
        // The stored ordinal indexes the Source array directly, so an ordinal outside 0..2 throws
        // ArrayIndexOutOfBoundsException.
        mSource = Source.values[in.readInt()];
    }

    @Override
    public String toString() {
        return BarometerUnits.UnitFormatter.formatConvertedPressure(mSlmPressure);
    }

    public String formatSummary() {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        // Pressure, temperature and humidity are printed only when positive; wind is printed
        // unconditionally, so absent wind shows as NaN. Example: 288.15 K prints as 15.0 °C and
        // humidity 0.5 as 50% hum.
        String ret = String.format("[%s] MslPressure: %s (%s, %s, %s)",
                df.format(new Date(mMeasureTime)),
                (mSlmPressure > 0) ? String.format("%.1f hPa", mSlmPressure) : "NoPress",
                (mTemperatureK > 0) ? String.format("%.1f \u00b0C", mTemperatureK - 273.15f) : "NoTemp",
                (mHumidity > 0) ? String.format("%.0f%% hum", 100 * mHumidity) : "NoHum",
                String.format("Wind: %.1f kn %.0f\u00b0", mWindSpeed, mWindDir));
        return ret;
    }
}
