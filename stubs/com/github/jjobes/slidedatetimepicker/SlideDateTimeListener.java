package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/**
 * Stand-in for SlideDateTimePicker's listener (library not served by Maven Central): gets the
 * picked date and time, or the cancel.
 */
public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
