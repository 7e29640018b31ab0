/*
 * Bounded FIFO of references. Add stores a value and drops the oldest entry once n - 1 entries
 * fill n slots. Pop and Clear null out slots, so removed objects are no longer referenced by the
 * pool.
 */
package com.symeren.rel4dmt_ide;

import java.util.Arrays;

class RingPool {
    Object[] Pool;
    int Fore,Back;

    RingPool(int Capacity) {
        Pool = new Object[Capacity];
        Fore = Back = 0;
    }

    int Size() {
        return (Fore - Back + Pool.length) % Pool.length;
    }

    void Clear() {
        Fore = Back = 0;
        Arrays.fill(Pool, null);
    }

    void Add(Object Val) {
        Pool[Fore] = Val;
        Fore = (Fore + 1) % Pool.length;
        if (Fore == Back) { Back = (Back + 1) % Pool.length; }
    }

    Object Pop() {
        if (Size() > 0) {
            Object Val = Pool[Back];
            Pool[Back] = null;  // 'free up memory'
            Back = (Back + 1) % Pool.length;
            return Val;
        }
        return null;
    }
}
