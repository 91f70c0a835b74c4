// Stand-in for a chart's x axis settings (com.github.mikephil.charting.components.XAxis).
package com.github.mikephil.charting.components;

public class XAxis {

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
