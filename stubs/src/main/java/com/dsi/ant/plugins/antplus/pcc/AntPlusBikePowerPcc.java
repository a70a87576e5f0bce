/*
 * Stand-in for the ANT+ plugin library (not served): a bike power meter. A run delivers its data
 * pages through the subscribed receivers kept below and reads the crank and calibration requests
 * back from requests.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    public ICalculatedPowerReceiver calculatedPowerReceiver;
    public CalculatedWheelDistanceReceiver calculatedWheelDistanceReceiver;
    public CalculatedWheelSpeedReceiver calculatedWheelSpeedReceiver;
    public ICrankParametersReceiver crankParametersReceiver;
    public ICalculatedCrankCadenceReceiver calculatedCrankCadenceReceiver;
    public IInstantaneousCadenceReceiver instantaneousCadenceReceiver;

    public enum DataSource {
        POWER_ONLY_DATA(16), INITIAL_VALUE_POWER_ONLY_DATA(16), WHEEL_TORQUE_DATA(17),
        INITIAL_VALUE_WHEEL_TORQUE_DATA(17), CRANK_TORQUE_DATA(18), INITIAL_VALUE_CRANK_TORQUE_DATA(18),
        CTF_DATA(32), INITIAL_VALUE_CTF_DATA(32), INVALID_CTF_CAL_REQ(-1), COAST_OR_STOP_DETECTED(-1),
        UNRECOGNIZED(-1);

        private final int page;

        DataSource(int page) {
            this.page = page;
        }

        /** The data page number the value came from. */
        public int getIntValue() {
            return page;
        }
    }

    public enum CrankLengthSetting {
        AUTO_CRANK_LENGTH, MANUAL_CRANK_LENGTH
    }

    public enum CrankLengthStatus {
        INVALID_CRANK_LENGTH, DEFAULT_USED, SET_AUTOMATICALLY, SET_MANUALLY
    }

    public static class CrankParameters {
        private final CrankLengthStatus crankLengthStatus;
        private final BigDecimal fullCrankLength;

        public CrankParameters(CrankLengthStatus crankLengthStatus, BigDecimal fullCrankLength) {
            this.crankLengthStatus = crankLengthStatus;
            this.fullCrankLength = fullCrankLength;
        }

        public CrankLengthStatus getCrankLengthStatus() {
            return crankLengthStatus;
        }

        public BigDecimal getFullCrankLength() {
            return fullCrankLength;
        }
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedPower);
    }

    public interface ICrankParametersReceiver {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters);
    }

    public interface ICalculatedCrankCadenceReceiver {
        void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedCrankCadence);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                int instantaneousCadence);
    }

    /** Receives distances as the sensor computes them; a run delivers them, so the circumference (m) goes unused. */
    public abstract static class CalculatedWheelDistanceReceiver {
        public CalculatedWheelDistanceReceiver(BigDecimal wheelCircumference) {
        }

        public abstract void onNewCalculatedWheelDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
                DataSource dataSource, BigDecimal calculatedWheelDistance);
    }

    /** Receives speeds as the sensor computes them; a run delivers them, so the circumference (m) goes unused. */
    public abstract static class CalculatedWheelSpeedReceiver {
        public CalculatedWheelSpeedReceiver(BigDecimal wheelCircumference) {
        }

        public abstract void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
                DataSource dataSource, BigDecimal calculatedWheelSpeed);
    }

    /**
     * The plugin library's requestAccess searches for a sensor over ANT and reports the result
     * later. This stub instead ignores the context and the proximity threshold and hands a new
     * instance straight to answerAccess.
     */
    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return answerAccess(new AntPlusBikePowerPcc(), antDeviceNumber, resultReceiver, stateReceiver);
    }

    /**
     * Each subscribe call here only stores the receiver in a public field, which the library does
     * not expose, and a later call replaces the earlier receiver.
     */
    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        calculatedPowerReceiver = receiver;
    }

    public void subscribeCalculatedWheelDistanceEvent(CalculatedWheelDistanceReceiver receiver) {
        calculatedWheelDistanceReceiver = receiver;
    }

    public void subscribeCalculatedWheelSpeedEvent(CalculatedWheelSpeedReceiver receiver) {
        calculatedWheelSpeedReceiver = receiver;
    }

    public void subscribeCrankParametersEvent(ICrankParametersReceiver receiver) {
        crankParametersReceiver = receiver;
    }

    public void subscribeCalculatedCrankCadenceEvent(ICalculatedCrankCadenceReceiver receiver) {
        calculatedCrankCadenceReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        instantaneousCadenceReceiver = receiver;
    }

    public boolean requestSetCrankParameters(CrankLengthSetting crankLengthSetting, BigDecimal fullCrankLength,
            IRequestFinishedReceiver requestFinishedReceiver) {
        // The library sends the crank setting to the sensor. This stub only passes request a text,
        // in which a null length appears as "null".
        return request("crankParameters " + crankLengthSetting + " " + fullCrankLength, requestFinishedReceiver);
    }

    public boolean requestManualCalibration(IRequestFinishedReceiver requestFinishedReceiver) {
        return request("manualCalibration", requestFinishedReceiver);
    }
}
