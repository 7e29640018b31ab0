/*
 * On-screen log overlay: Write stores each message with its wrap points and a timestamp, keyed by
 * an increasing id, and Render draws the stored messages newest first from one window corner. Each
 * message fades in over ATime, holds for STime and fades out over DTime; after that it is dropped,
 * as are older messages pushed past the text rect. Every method locks CLines, so Write and Render
 * can be called from different threads. Create must run before Write or Render because it builds
 * the Paint, the text rect and the anchor and publishes the instance in the static This, which
 * Destroy clears.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;

class AConsole
{
    MainActivity mActivity;
    AWindow mWindow;
    /**
     * Window size is read once in the constructor, and Create sizes text and the rect from it.
     */
    int ww,wh;

    Paint _p;
    float TextSize;
    RectF CRect;
    float SpacingRatio;
    boolean TopToBottom;
    boolean LeftToRight;
    /**
     * CLineId is the next id to hand out; CLineIdStart is the lowest id that may still be alive,
     * so Render does not rescan older ids.
     */
    int CLineId;
    int CLineIdStart;
    long mWindowTickStart;
    /**
     * Durations in the same units as Time, the tick difference divided by 1000.
     */
    float ATime, STime, DTime;
    int Anchor;
    float StartX,StartY;
    boolean mEnabled;

    static AConsole This;
    final String tag = this.getClass().getSimpleName();

    /**
     * LineEnds holds the wrap points from BreakText; Time is measured from the tick recorded by
     * Create.
     */
    static class AConsoleLine
    {
        String Line;
        int LineCount;
        int[] LineEnds;
        float Time;
    }

    final SparseArray<AConsoleLine> CLines;

    AConsole(MainActivity _Activity)
    {
        TopToBottom = false;
        LeftToRight = true;
        CRect = new RectF();
        SpacingRatio = 1.01f;
        CLines = new SparseArray<AConsoleLine>();
        ATime = 0.25f;
        STime = 3.0f;
        DTime = 0.5f;
        mEnabled = true;

        synchronized(CLines)
        {
            mActivity = _Activity;
            // The activity's window must already exist when the console is built.
            mWindow = mActivity.mWindow;
            ww = mWindow.WinW;
            wh = mWindow.WinH;
        }
    }

    void Clear()
    {
        synchronized(CLines)
        {
            CLines.clear();
            CLineIdStart=CLineId=0;
        }
    }

    void Create()
    {
        synchronized(CLines)
        {
            float Inset;

            _p = new Paint(Paint.ANTI_ALIAS_FLAG);
            _p.setTypeface(MainActivity.mTypefaceB.get());
            // Text height is 2% of the window height and the inset is 0.5%: wh 1000 gives 20 px
            // text and a 5 px margin.
            TextSize = wh*0.02f;
            _p.setTextSize(TextSize);
            CRect.set(0,0,ww,wh);
            Inset = wh*0.005f;
            CRect.inset(Inset,Inset);
            Anchor=0;
            if(TopToBottom)
            {
                Anchor|=0; // top
                StartY = CRect.top;
            }
            else
            {
                Anchor|=0x20; // bottom
                StartY = CRect.bottom;
            }
            if(LeftToRight)
            {
                Anchor|=0; // left
                StartX = CRect.left;
            }
            else
            {
                Anchor|=2; // right
                StartX = CRect.right;
            }

            // Java monitors are reentrant, so Clear can take the same lock again here.
            Clear();

            mWindowTickStart = mWindow.mNormalTick;

            This = this;
        }
    }

    void Destroy()
    {
        synchronized(CLines)
        {
            This = null;
            Clear();
        }
    }

    void SetEnabled(boolean Enable)
    {
        synchronized(CLines)
        {
            mEnabled = Enable;
            if(!mEnabled)
                Clear();
        }
    }

    /**
     * Scratch buffer shared by all Write calls and only touched under the lock; each message
     * copies out an exact-size array.
     */
    private final int[] __LineEnds=new int[256];

    void Write(String Line)
    {
        synchronized(CLines)
        {
            if(!mEnabled)
                return;

            int bLen;
            Paint p;

            bLen = 256;
            p = _p;

            // A 300-character message becomes its first 256 characters plus "...", 259 in all.
            if(Line.length()>bLen)Line = Line.substring(0,bLen)+"...";
            AConsoleLine CLine = new AConsoleLine();

            CLine.Line = Line;

            // Wrapping uses the Paint and rect width set up by Create.
            CLine.LineCount = Utils.BreakText(Line,0,Line.length(),CRect.width(),__LineEnds,p);
            CLine.LineEnds = new int[CLine.LineCount];
            System.arraycopy(__LineEnds,0,CLine.LineEnds,0,CLine.LineCount);

            CLine.Time = (mWindow.mNormalTick-mWindowTickStart)/1000.0f;

            CLines.append(CLineId++,CLine);
        }
    }

    void Render(Canvas c)
    {
        synchronized(CLines)
        {
            if(!mEnabled)
                return;

            Paint p;
            AConsoleLine CL;
            float Time,x,y,
                Shift,LineStepY;
            int iLine;
            int CLineIdMinAlive;

            p = _p;
            Time = (mWindow.mNormalTick-mWindowTickStart)/1000.0f;

            float a;
            float Elap;
            x = StartX;
            y = StartY;
            Shift = TextSize*0.1f;
            LineStepY = TextSize*SpacingRatio;
            // Starts at CLineId, so if no line survives the next scan begins at the newest id and
            // finds nothing.
            CLineIdMinAlive = CLineId;
            boolean OutOfScope = false;
            for(iLine=CLineId-1;iLine>=CLineIdStart;iLine--)
            {
                if((CL=CLines.get(iLine))==null)
                    continue;
                // Once a line has crossed the rect edge, every older line is removed without being
                // drawn.
                if(OutOfScope)
                {
                    CLines.remove(iLine);
                    continue;
                }

                /* Alpha */
                Elap = Time-CL.Time;
                // With the defaults, Elap 0.1 gives 0.4, Elap 1.0 gives 1, Elap 3.5 gives
                // 1-(3.5-3.25)/0.5 = 0.5, and from 3.75 the line is removed.
                if(Elap<ATime)
                {
                    a = (Elap-0)/ATime;
                }
                else if(Elap<ATime+STime)
                {
                    a = 1;
                }
                else if(Elap<ATime+STime+DTime)
                {
                    a = 1-(Elap-(ATime+STime))/DTime;
                }
                else
                {
                    CLines.remove(iLine);
                    continue;
                }
                CLineIdMinAlive = iLine;
                // Alpha is capped at 128, so text is drawn at most half opaque.
                a = 128*a;

                int AlphaMask = Utils.GetAlphaMask(Math.round(a));
                // Shadow pass, then the text itself
                p.setColor(AlphaMask&0xFF000000);
                // The shadow is drawn 10% of the text size down and right of the text.
                Utils.DrawTextMulti2(c,x+Shift,y+Shift,Anchor,CL.Line,CL.LineEnds,CL.LineCount,SpacingRatio,p);
                p.setColor(AlphaMask&0xFFFFFFFF);
                Utils.DrawTextMulti2(c,x,y,Anchor,CL.Line,CL.LineEnds,CL.LineCount,SpacingRatio,p);

                // The position moves by the number of wrapped lines, downward from the top or
                // upward from the bottom.
                if(TopToBottom)
                {
                    y += CL.LineCount*LineStepY;
                    if(y>=CRect.bottom)
                        OutOfScope=true;
                }
                else
                {
                    y -= CL.LineCount*LineStepY;
                    if(y<CRect.top)
                        OutOfScope=true;
                }
            }

            // Ids below the oldest line drawn are skipped on later calls.
            CLineIdStart = CLineIdMinAlive;
        }
    }
}
