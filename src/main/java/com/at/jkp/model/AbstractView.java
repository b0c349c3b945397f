/*
 * Adds a time primitive and three flag settings to the base object for view kinds such as Camera;
 * all values start null and are only stored and returned.
 */
package com.at.jkp.model;

public abstract class AbstractView extends AbstractObject {
	protected TimePrimitive _timePrimitive = null;
	/**
	 * The flags are boxed Boolean, so null means the value was never set, which is distinct from
	 * false; callers of the is... getters must check for null before unboxing.
	 */
	protected Boolean _streetViewEnabled = null;
	protected Boolean _historicalImageryEnabled = null;
	protected Boolean _sunlightEnabled = null;
	
	public AbstractView(AbstractObject parent) {
		super(parent);
	}

	public TimePrimitive getTimePrimitive() {
		return _timePrimitive;
	}

	public void setTimePrimitive(TimePrimitive timePrimitive) {
		_timePrimitive = timePrimitive;
	}

	public Boolean isStreetViewEnabled() {
		return _streetViewEnabled;
	}

	public void setStreetViewEnabled(Boolean streetViewEnabled) {
		_streetViewEnabled = streetViewEnabled;
	}

	public Boolean isHistoricalImageryEnabled() {
		return _historicalImageryEnabled;
	}

	public void setHistoricalImageryEnabled(
			Boolean historicalImageryEnabled) {
		_historicalImageryEnabled = historicalImageryEnabled;
	}

	public Boolean isSunlightEnabled() {
		return _sunlightEnabled;
	}

	public void setSunlightEnabled(Boolean sunlightEnabled) {
		_sunlightEnabled = sunlightEnabled;
	}
}
