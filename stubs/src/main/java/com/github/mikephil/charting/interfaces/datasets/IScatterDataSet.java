// Replacement for the chart library's IScatterDataSet (not served by any registry we reach): the type scatter data sets are listed by.
package com.github.mikephil.charting.interfaces.datasets;

public interface IScatterDataSet
{
}
