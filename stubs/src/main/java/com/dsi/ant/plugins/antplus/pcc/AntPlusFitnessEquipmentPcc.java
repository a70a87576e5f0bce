/*
 * Stand-in for the ANT+ plugin library (not served): a fitness-equipment (FE-C) trainer. A run
 * plays the trainer through the receivers kept below (fitnessEquipmentStateReceiver first: the
 * app subscribes to the trainer's pages once it reports a TRAINER) and reads the target power and
 * basic resistance requests back from requests.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusFitnessEquipmentPcc extends AntPlusCommonPcc {

    public IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver;
    public IGeneralFitnessEquipmentDataReceiver generalFitnessEquipmentDataReceiver;
    public IGeneralMetabolicDataReceiver generalMetabolicDataReceiver;
    public ILapOccuredReceiver lapOccuredReceiver;
    public ICalculatedTrainerPowerReceiver calculatedTrainerPowerReceiver;
    public CalculatedTrainerSpeedReceiver calculatedTrainerSpeedReceiver;
    public CalculatedTrainerDistanceReceiver calculatedTrainerDistanceReceiver;
    public IRawTrainerDataReceiver rawTrainerDataReceiver;
    public IBasicResistanceReceiver basicResistanceReceiver;

    private final TrainerMethods trainerMethods = new TrainerMethods();

    public enum EquipmentType {
        TRAINER, UNKNOWN
    }

    public enum EquipmentState {
        ASLEEP_OFF, READY, IN_USE, FINISHED_PAUSED, UNRECOGNIZED, NONE
    }

    public enum TrainerDataSource {
        TRAINER_DATA
    }

    public enum HeartRateDataSource {
        ANT_PLUS_HEART_RATE_MONITOR
    }

    public interface IFitnessEquipmentStateReceiver {
        void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags,
                EquipmentType equipmentType, EquipmentState equipmentState);
    }

    public interface IGeneralFitnessEquipmentDataReceiver {
        void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime,
                long cumulativeDistance, BigDecimal instantaneousSpeed, boolean virtualInstantaneousSpeed,
                int instantaneousHeartRate, HeartRateDataSource heartRateDataSource);
    }

    public interface IGeneralMetabolicDataReceiver {
        void onNewGeneralMetabolicData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal instantaneousMetabolicEquivalents, BigDecimal instantaneousCaloricBurn, long cumulativeCalories);
    }

    public interface ILapOccuredReceiver {
        void onNewLapOccured(long estTimestamp, EnumSet<EventFlag> eventFlags, int lapCount);
    }

    public interface ICalculatedTrainerPowerReceiver {
        void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags,
                TrainerDataSource dataSource, BigDecimal calculatedPower);
    }

    public interface IRawTrainerDataReceiver {
        void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount,
                int instantaneousCadence, int instantaneousPower, long accumulatedPower);
    }

    public interface IBasicResistanceReceiver {
        void onNewBasicResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance);
    }

    /** Receives speeds as the sensor computes them; a run delivers them, so the circumference (m) goes unused. */
    public abstract static class CalculatedTrainerSpeedReceiver {
        public CalculatedTrainerSpeedReceiver(BigDecimal wheelCircumference) {
        }

        public abstract void onNewCalculatedTrainerSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
                TrainerDataSource dataSource, BigDecimal calculatedSpeed);
    }

    /** Receives distances as the sensor computes them; a run delivers them, so the circumference (m) goes unused. */
    public abstract static class CalculatedTrainerDistanceReceiver {
        public CalculatedTrainerDistanceReceiver(BigDecimal wheelCircumference) {
        }

        public abstract void onNewCalculatedTrainerDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
                TrainerDataSource dataSource, BigDecimal calculatedDistance);
    }

    /** The trainer's own pages and requests. */
    public class TrainerMethods {

        public void subscribeCalculatedTrainerPowerEvent(ICalculatedTrainerPowerReceiver receiver) {
            calculatedTrainerPowerReceiver = receiver;
        }

        public void subscribeCalculatedTrainerSpeedEvent(CalculatedTrainerSpeedReceiver receiver) {
            calculatedTrainerSpeedReceiver = receiver;
        }

        public void subscribeCalculatedTrainerDistanceEvent(CalculatedTrainerDistanceReceiver receiver) {
            calculatedTrainerDistanceReceiver = receiver;
        }

        public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver receiver) {
            rawTrainerDataReceiver = receiver;
        }

        public void subscribeBasicResistanceEvent(IBasicResistanceReceiver receiver) {
            basicResistanceReceiver = receiver;
        }

        public boolean requestSetTargetPower(BigDecimal targetPower, IRequestFinishedReceiver requestFinishedReceiver) {
            // The library sends these commands to the trainer. Here they only become text for
            // request, using BigDecimal's toString, so a resistance of 25 gives "basicResistance
            // 25".
            return request("targetPower " + targetPower, requestFinishedReceiver);
        }

        public boolean requestSetBasicResistance(BigDecimal totalResistance, IRequestFinishedReceiver requestFinishedReceiver) {
            return request("basicResistance " + totalResistance, requestFinishedReceiver);
        }
    }

    /**
     * The library searches for a trainer and answers later. This stub ignores the context and the
     * proximity threshold, stores the state receiver on a new instance, and answers through
     * answerAccess.
     */
    public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver, IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver) {
        AntPlusFitnessEquipmentPcc pcc = new AntPlusFitnessEquipmentPcc();
        pcc.fitnessEquipmentStateReceiver = fitnessEquipmentStateReceiver;
        return answerAccess(pcc, antDeviceNumber, resultReceiver, stateReceiver);
    }

    /**
     * Subscribing only stores the receiver in a public field, replacing any earlier one. The
     * library exposes no such fields.
     */
    public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver) {
        generalFitnessEquipmentDataReceiver = receiver;
    }

    public void subscribeGeneralMetabolicDataEvent(IGeneralMetabolicDataReceiver receiver) {
        generalMetabolicDataReceiver = receiver;
    }

    public void subscribeLapOccuredEvent(ILapOccuredReceiver receiver) {
        lapOccuredReceiver = receiver;
    }

    public TrainerMethods getTrainerMethods() {
        return trainerMethods;
    }
}
