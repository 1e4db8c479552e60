package jp.zenvanex.omotenashi;

/**
 * Called once the measured ad's redirect has been opened.
 */
public interface MeasurementAdApiListener {

    void onRequestSuccess();
}
