/*
 * Ring over caller-supplied preallocated objects. Add hands out the next slot to overwrite rather
 * than storing a value, and drops the oldest entry when full. Fore == Back means empty, so n slots
 * hold n - 1 entries.
 */
package com.symeren.rel4dmt_ide;

class ReuseRingPool {
    Object[] Pool;
    int Fore,Back;

    ReuseRingPool(Object[] _Pool) {
        Pool = _Pool;
        Fore = Back = 0;
    }

    int Size() {
        return (Fore - Back + Pool.length) % Pool.length;
    }

    void Clear() {
        Fore = Back = 0;
    }

    Object Add() {
        Object Val = Pool[Fore];
        Fore = (Fore + 1) % Pool.length;
        if (Fore == Back) { Back = (Back + 1) % Pool.length; }
        return Val;
    }

    Object Pop() {
        if (Size() > 0) {
            Object Val = Pool[Back];
            Back = (Back + 1) % Pool.length;
            return Val;
        }
        return null;
    }
}
