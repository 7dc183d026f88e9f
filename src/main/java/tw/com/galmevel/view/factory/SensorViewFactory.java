package tw.com.galmevel.view.factory;

import android.content.Context;

import tw.com.galmevel.view.view.DefaultSensorPreviewView;
import tw.com.galmevel.view.view.DoorlockPreviewView;
import tw.com.galmevel.view.view.SensorPreviewView;

/**
 * Picks the sensor tile by model id: the door lock tile for the lock models 63, 83 and 84 (raw
 * switch "1" = locked), the default tile for every other sensor.
 */
public class SensorViewFactory {
    public static SensorPreviewView getSensorView(Context context, String modelId) {
        // The ids compare as exact strings, so "063" gets the default tile. A null modelId throws
        // NullPointerException in the switch.
        switch (modelId) {
            case "63":
            case "83":
            case "84":
                return new DoorlockPreviewView(context, true);
            default:
                return new DefaultSensorPreviewView(context);
        }
    }
}
