/*
 * Defines distinct named integer constants grouped as 0 to 3, consecutive runs at 100, 200, 300
 * and 400, and a separate value 10.
 */
package com.symeren.rel4dmt_ide;

class Views {
    static final int
            Idex = 0,
            IdexLogo = 1,
            HomePriv = 2,
            HomeHeal = 3,
            PriEmgTest = 100,
            PriEmgExer = 101,
            PriMonTest = 200,
            PriMonExer = 201,
            PriMonMcal = 202,
            PriPu1Test = 300,
            PriPu1Exer = 301,
            PriPu2Test = 400,
            PriPu2Exe1 = 401,
            PriPu2Exe2 = 402,
            EmgxMuscle = 10;
}
