/*
 * Defines the app's build flavors and its day/night theme choices, and maps day/night modes to and
 * from the lowercase strings that clsDevice reads from preferences. Parsing falls back to
 * deviceDefault, which picks Auto when oT.Device reports automatic switching is available and Day
 * otherwise.
 */
package co.melvetro.ot.device;

import androidx.annotation.NonNull;

import co.melvetro.ot.oT;

public class DeviceEnum {
    public enum FlavorType {
        Default,
        Development,
        PhD
    }

    public enum DayNightModes {
        Day,
        Night,
        Auto;

        public static DayNightModes fromString(String dayNightModeString) {
            // A null string is treated like any unknown value, so it also yields deviceDefault().
            if (dayNightModeString == null) dayNightModeString = "";
            switch (dayNightModeString) {
                case "day":
                    return Day;
                case "night":
                    return Night;
                case "auto":
                    return Auto;
                default:
                    return deviceDefault();
            }
        }

        @NonNull
        @Override
        public String toString() {
            switch (this) {
                case Night:
                    return "night";
                case Auto:
                    return "auto";
                default:
                    return "day";
            }
        }

        public static DayNightModes deviceDefault() {
            if (oT.Device.isDayNightAutoAvailable())
                return Auto;
            else
                return Day;
        }
    }
}
