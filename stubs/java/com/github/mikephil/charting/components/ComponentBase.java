// Stand-in for MPAndroidChart 3.0.3, which no registry serves: the called API only; it keeps the data
// and settings it is given, and the chart renderer is not rebuilt.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
