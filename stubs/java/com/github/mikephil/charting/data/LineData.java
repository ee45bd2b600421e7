// Stand-in for MPAndroidChart 3.0.3, which no registry serves: the called API only; it keeps the data
// and settings it is given, and the chart renderer is not rebuilt.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /**
     * Recomputes nothing here; MPAndroidChart recalculates the data's bounds.
     */
    public void notifyDataChanged() {
    }

    public void setHighlightEnabled(boolean enabled) {
    }
}
