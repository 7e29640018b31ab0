/*
 * Keeps two data-rate estimates for a recording in samples per second: a hard one from the latest
 * totals and a soft one smoothed across updates. It also keeps their reciprocals for converting
 * between sample counts and seconds. Subclasses supply the sample count, the duration and the
 * running flag, and until UpdateDpsInner runs every conversion uses the initial rate of 1.
 */
package com.symeren.rel4dmt_ide;

abstract class ARecxBase {
	// ===============================================================
	// runtime state
	// ===============================================================
	// split data rate struct
	float _HardDps = 1, _SoftDps = 1;
	// duration getters
	float _TimeToData_Hard, _TimeToData_Soft;
	float _DataToTime_Hard, _DataToTime_Soft;
	
	// ===============================================================
	// basic data
	// ===============================================================
	abstract boolean IsRunning();
	
	
	// ===============================================================
	// state handling
	// ===============================================================
	abstract long TotalSamples();
	
	abstract float TotalSeconds();

	// ===============================================================
	// custom data type access operations
	// ===============================================================
	void UpdateDpsInner(float Seconds) {
		if (IsRunning()) {
			// update data rate (while normal running)
			_HardDps = Math.max(1, TotalSamples() / Seconds);
			// Each update moves the soft rate a quarter of the way toward the hard rate, so soft
			// 20 and hard 24 give 21; both rates are floored at 1.
			_SoftDps = Math.max(1, _SoftDps * 0.75f + _HardDps * 0.25f);
		} else {
			// reset data rate
			_HardDps = Math.max(1, TotalSamples() / Seconds);
			// When the record is not running, the soft rate snaps to the hard rate, so a stopped
			// record converts with its exact final rate.
			_SoftDps = _HardDps;
		}
		// conversion factors
		_TimeToData_Hard = _HardDps;
		_TimeToData_Soft = _SoftDps;
		_DataToTime_Hard = 1 / _HardDps;
		_DataToTime_Soft = 1 / _SoftDps;
	}
	
	float SoftDps() {
		return _SoftDps;
	}
	
	float HardDps() {
		return _HardDps;
	}
	
	/**
	 * Uses the soft rate, so with a soft rate of 25, 50 samples convert to 2 s.
	 */
	float DataToTime(float Data) {
		return _DataToTime_Soft * Data;
	}
	
	float DataToTime(float Data, boolean Hard) {
		return (Hard ? _DataToTime_Hard : _DataToTime_Soft) * Data;
	}
	
	float TimeToData(float Secs) {
		return _TimeToData_Soft * Secs;
	}
	
	float TimeToData(float Secs, boolean Hard) {
		return (Hard ? _TimeToData_Hard : _TimeToData_Soft) * Secs;
	}
}
