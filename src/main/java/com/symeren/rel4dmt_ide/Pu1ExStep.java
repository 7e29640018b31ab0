package com.symeren.rel4dmt_ide;

// 在线训练步骤
class Pu1ExStep{
    /**
     * Values of Pu1Exer.mExStep. Del is the pause between repeats, which Update ends.
     */
    final static int Nul = 0; // 尚未开始
    final static int Run = 1; // 正在执行
    final static int Del = 2; // 延时状态
}
