/*
 * Holds one resort's snow report and builds it from a database cursor, keeping imperial and metric
 * snowfall and temperature side by side. fromCursor looks up each column by name through the key
 * constants, so the query behind the cursor must select every one of them or getColumnIndexOrThrow
 * throws IllegalArgumentException. A NULL snowfall or temperature column is stored as a sentinel
 * value. The is...Reported methods compare against that sentinel, so callers can tell a missing
 * reading from a real one before showing it.
 */
package com.renravel.snowreport.utilities;

import android.database.sqlite.SQLiteCursor;

public class SnowReport {
    /**
     * Column names read by fromCursor, and each must be present in the cursor. The OTS id column
     * is sc_id, the same string SupplementDatabaseHelper uses as its resort id key.
     */
    public static final String RESORT_ID_KEY = "id";
    public static final String RESORT_OTS_ID_KEY = "sc_id";
    public static final String RESORT_NAME_KEY = "name";
    public static final String RESORT_STATUS_KEY = "status";
    public static final String RESORT_NEW_SNOW_IMPERIAL_KEY = "snow_fall_24_hrs";
    public static final String RESORT_NEW_SNOW_METRIC_KEY = "snow_fall_24_hrs_metric";
    public static final String RESORT_TEMPERATURE_IMPERIAL_KEY = "temperature";
    public static final String RESORT_TEMPERATURE_METRIC_KEY = "temperature_metric";

    /**
     * Stored in place of a NULL snowfall column; because it is Integer.MIN_VALUE, a real reading
     * equal to it would also count as not reported.
     */
    public static final int SNOWFALL_NOT_REPORTED = Integer.MIN_VALUE;
    /**
     * Stored in place of a NULL temperature column and matched by exact float equality in
     * isTemperatureReported and isTemperatureMetricReported.
     */
    public static final float TEMP_NOT_REPORTED = Float.MIN_VALUE;
    
    private int id;
    private int otsId;
    private String name;
    private String status;
    private int snowFall24Hr;
    private int snowFall24HrMetric;
    private float temperature;
    private float temperatureMetric;

    /**
     * Reads only the current row, so the caller must position the cursor first and stays its
     * owner, since it is neither moved nor closed here. Id, OTS id, name and status are read with
     * no NULL check; only the four measurement columns get the sentinel treatment.
     */
    public static SnowReport fromCursor(SQLiteCursor cursor) {
        SnowReport snowReport = new SnowReport();

        snowReport.setId(cursor.getInt(cursor.getColumnIndexOrThrow(RESORT_ID_KEY)));
        snowReport.setOtsId(cursor.getInt(cursor.getColumnIndexOrThrow(RESORT_OTS_ID_KEY)));
        snowReport.setName(cursor.getString(cursor.getColumnIndexOrThrow(RESORT_NAME_KEY)));

        // Example: a NULL snow_fall_24_hrs stores SNOWFALL_NOT_REPORTED, so isSnowFall24HrReported
        // returns false, while a stored 12 stores 12 and returns true.
        int columnIndex = cursor.getColumnIndexOrThrow(RESORT_NEW_SNOW_IMPERIAL_KEY);
        if (!cursor.isNull(columnIndex)) {
            snowReport.setSnowFall24Hr(cursor.getInt(columnIndex));
        } else {
            snowReport.setSnowFall24Hr(SNOWFALL_NOT_REPORTED);
        }

        columnIndex = cursor.getColumnIndexOrThrow(RESORT_NEW_SNOW_METRIC_KEY);
        if (!cursor.isNull(columnIndex)) {
            snowReport.setSnowFall24HrMetric(cursor.getInt(columnIndex));
        } else {
            snowReport.setSnowFall24HrMetric(SNOWFALL_NOT_REPORTED);
        }

        // Temperatures go through getFloat, so a stored -3.5 keeps its fraction, unlike the
        // integer snowfall columns.
        columnIndex = cursor.getColumnIndexOrThrow(RESORT_TEMPERATURE_IMPERIAL_KEY);
        if (!cursor.isNull(columnIndex)) {
            snowReport.setTemperature(cursor.getFloat(columnIndex));
        } else {
            snowReport.setTemperature(TEMP_NOT_REPORTED);
        }

        columnIndex = cursor.getColumnIndexOrThrow(RESORT_TEMPERATURE_METRIC_KEY);
        if (!cursor.isNull(columnIndex)) {
            snowReport.setTemperatureMetric(cursor.getFloat(columnIndex));
        } else {
            snowReport.setTemperatureMetric(TEMP_NOT_REPORTED);
        }

        snowReport.setStatus(cursor.getString(cursor.getColumnIndexOrThrow(RESORT_STATUS_KEY)));

        return snowReport;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOtsId() {
        return otsId;
    }

    public void setOtsId(int otsId) {
        this.otsId = otsId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSnowFall24Hr() {
        return snowFall24Hr;
    }

    public void setSnowFall24Hr(int snowFall24Hr) {
        this.snowFall24Hr = snowFall24Hr;
    }

    public int getSnowFall24HrMetric() {
        return snowFall24HrMetric;
    }

    public void setSnowFall24HrMetric(int snowFall24HrMetric) {
        this.snowFall24HrMetric = snowFall24HrMetric;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTemperatureMetric() {
        return temperatureMetric;
    }

    public void setTemperatureMetric(float temperatureMetric) {
        this.temperatureMetric = temperatureMetric;
    }

    /**
     * True unless fromCursor found NULL or a caller set the sentinel. The metric value is tracked
     * separately, so either unit can be missing on its own.
     */
    public boolean isSnowFall24HrReported() {
        if (snowFall24Hr != SNOWFALL_NOT_REPORTED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSnowFall24HrMetricReported() {
        if (snowFall24HrMetric != SNOWFALL_NOT_REPORTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any other float, including 0, counts as reported.
     */
    public boolean isTemperatureReported() {
        if (temperature != TEMP_NOT_REPORTED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTemperatureMetricReported() {
        if (temperatureMetric != TEMP_NOT_REPORTED) {
            return true;
        } else {
            return false;
        }
    }
}
