package com.symeren.rel4dmt_ide;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import java.util.Arrays;

/**
 * Draws EMG plots for one device index D: an FFT bar chart, RMS curves and their differences.
 */
class APageEmgx extends ACtrl
{

	static class ButtonDefine {

		int		mPosX;
		int 	mPosY;

		float	mAncX;
		float 	mAncY;

		int		mSizeX;
		int 	mSizeY;

		int		mCmd;
		String	mKey;

		ButtonImageSpec mImageNormalSpec	= new ButtonImageSpec();
		ButtonImageSpec mImageActiveSpec	= new ButtonImageSpec();
	}

	static class ButtonImageSpec {
		String		mImagePath;
		String 		mImageKey;
		int 		mSizeX;
		int			mSizeY;
	}

	static class UITextLineData {
		String text;
		int color;
	}

	static class ImbalStat {
		double	sum;
		long	num;
		float	min;
		float	max;
	}

	static class EmgxInfo {

		/**
		 * Two lanes per main lane: index 5 gives iMain 2 and iVice 1, matching the two-slot
		 * mViceInfos array.
		 */
		EmgxInfo(MainLaneInfo _MainInfo, int _Index) {
			iMain	= _Index / 2;
			iVice	= _Index % 2;
			mIndex	= _Index;

			mMainInfo = _MainInfo;

			// The array starts as nulls, so every slot is filled here before anything reads it.
			for( int X = 0; X < uMfRatios.length; X++ ) uMfRatios[X] = new AUiValue();

			// default :
			Reset(true);
		}
		void Reset(boolean _Enabled) {
			mEnabled  = _Enabled;

			mMvic= 0.0f;
			mMvicTemp = 0.0f;
			Arrays.fill(mMvicGoIndices,0);
			GrpMode	= 1;

			mMuscle = -1;
			mMuscleDir = 0;
		}
		final MainLaneInfo	mMainInfo;

		final int			iMain;
		final int			iVice;
		final int			mIndex;
		boolean				mEnabled;
		float				mMvic;
		float				mMvicTemp;
		final int[]			mMvicGoIndices = new int [3];
		int					GrpMode;
		int 				mMuscle;
		int 				mMuscleDir;

		/**
		 * True only when both this lane and its main lane are enabled.
		 */
		boolean isEnabled() {
			return mMainInfo.mEnabled && mEnabled;
		}

		private final AUiValue 		uMaMvic			= new AUiValue();
		private final AUiValue 		uMaMvicTemp		= new AUiValue();

		private final AUiValue 		uMaMinRms		= new AUiValue();
		private final AUiValue 		uMaMaxRms		= new AUiValue();
		private final AUiValue 		uMaAvrRms		= new AUiValue();
		private final AUiValue 		uMaOneRms		= new AUiValue();

		private final AUiValue 		uMaMinRto		= new AUiValue();
		private final AUiValue 		uMaMaxRto		= new AUiValue();
		private final AUiValue 		uMaAvrRto		= new AUiValue();
		private final AUiValue 		uMaOneRto		= new AUiValue();

		private final AUiValue		uMaInfo			= new AUiValue();

		private final AUiValue 		uRtSdMul		= new AUiValue();

		private final AUiValue		uRtInfo			= new AUiValue();

		private final AUiValue[]	uMfRatios		= new AUiValue[5];

		private final AUiValue		uMfInfo			= new AUiValue();

	}

	public interface MainLaneActor {
		boolean action(int iCol, MainLaneInfo _MainInfo);
	}

	public interface ViceLaneActor {
		boolean action(int NumEnabledVice, MainLaneInfo _MainInfo, int iVice, EmgxInfo _vInfo );
	}

	static class MainLaneInfo {
		int					mIndex;
		boolean				mEnabled;
		int					GrpMode = 1;
		/**
		 * Returns 0 for a disabled main lane whatever the vice flags say. It reads the vice
		 * mEnabled flags directly, so both mViceInfos slots must be non-null.
		 */
		int					GetNumEnabledViceLanes() {
			if( !mEnabled ) return 0;
			int Num = 0;
			for( int X = 0; X < mViceInfos.length; X++ )
				if( mViceInfos[X].mEnabled ) ++Num;
			return Num;
		}
		final EmgxInfo[]	mViceInfos = new EmgxInfo [2];

	}

	private static		int			Up_NumVertexSamples_Rms			= 16384;

													int					mMode				= 0;
	private											int					mUiCtrlDevice		= -1;


	protected String				FftScaleStr_Str						= "";
	protected int					FftScaleStr_Val						= -32767;
	protected String				FftMidHzStr_Str						= "";

				AViewIdex			mView								= AViewIdex.This;

	void Up_RenderFft(Canvas c, Paint p, int D, Rect rc) {
		EmgTest mDoc = mView.mEmgTest [D];

		final int rw = rc.width();
		final int rh = rc.height();

		float[] Fft = mDoc.FftArray;

		// FftScale10 is in tenths: 25 means full height equals 2.5. Zero gives an infinite factor.
		float InvFftScale = 1.0f / (mDoc.FftScale10*0.1f);

		int NumFfts = Fft.length;
		int MaxFfti = NumFfts-1;
		{
			int i = 1;
			// Ceiling division, so bars overlap rather than leave gaps: rw 100 with 64 bins gives
			// width 2.
			int BarWidth = (rw+NumFfts-1) / NumFfts;

			// Paired with c.restore() at the end, which drops the clip to rc.
			c.save(Canvas.CLIP_SAVE_FLAG);

			c.clipRect(rc);

			Paint.Style OldStyle = p.getStyle();
			Paint.Style NewStyle = Paint.Style.FILL;

			// Style is switched only when needed and put back below, so the caller's Paint is
			// unchanged.
			if (OldStyle != NewStyle) p.setStyle(NewStyle);

			int rl = rc.left;
			int rt = rc.top;
			int rr = rc.right;
			int rb = rc.bottom;

			p.setColor(Color.LTGRAY);

			for (int k = 1; k < 10; k++) {
				int x = rl + k*rw / 10;
				c.drawRect(x,rt,x+BarWidth,rb, p);
			}

			// i runs 1..3, so only the three inner quarter lines are drawn, not the top or bottom
			// edges.
			for (; i < 4; i++) {
				int y = rb - (i*rh / 4);
				c.drawRect(rl,y,rr,y+1, p);
			}

			for( int k = 0; k < NumFfts; k++ ){

				int x = rl+k*rw / NumFfts;
				// Clamped to rb-1 so a zero or negative value still shows a 1-pixel bar. Values
				// above the scale run past rc.top and are clipped.
				int y = Math.min( rb-1, Math.round( rb - rh*( Fft[k] * InvFftScale ) ) );

				// Step8 runs 0..256 across the bins. Fft needs at least two values, since MaxFfti
				// is the divisor.
				int Step8 = k*256/MaxFfti;

				int ColorR = ( ((Step8 * 170) >> 8) +   0 ) << 16;
				int ColorG = ( ((Step8 *-170) >> 8) + 170 ) << 8;
				int ColorB = ( ((Step8 *   0) >> 8) + 255 ) << 0;

				// Subtracting 0x01000000 wraps the top byte to 0xFF, making the colour opaque. The
				// first bin is 0xFF00AAFF and the last is 0xFFAA00FF.
				p.setColor(ColorR-0x01000000+ColorG+ColorB);
				c.drawRect(x,y,x+BarWidth,rb, p);
			}

			if (OldStyle != NewStyle) p.setStyle(OldStyle);

			// The label is rebuilt only when the scale changes. The initial -32767 forces the
			// first build, and 25 gives "2.5".
			if( FftScaleStr_Val != mDoc.FftScale10 ) {

				FftScaleStr_Val = mDoc.FftScale10;
				FftScaleStr_Str = (FftScaleStr_Val/10) + "." + (FftScaleStr_Val%10);

			}

			p.setColor(Color.BLACK);

			float TextS = Math.min(rw / 25.0f, rh / 5.0f);

			p.setTextSize(TextS);

			Utils.DrawTextSingle(c, rc.right-TextS*0.25f, rc.top+TextS*0.25f, 2, FftScaleStr_Str, p);
			Utils.DrawTextSingle(c, rc.centerX(), rc.top+rh*0.25f, 17, FftMidHzStr_Str, p);

			c.restore();
		}
	}

	void Up_RenderRms(Canvas c, Paint p, boolean WithGrids, int D, Rect rc) {
		EmgRecx mRec = mView.mEmgRecs [D];

		EmgTest mDoc = mView.mEmgTest[D];

		TS RefTs = AIdex.mAppTs;

		boolean Ctrling = mUiCtrlDevice == D;

		// 16384/8 = 2048 vertices.
		final int   NumVerticesMax = Up_NumVertexSamples_Rms/8;
		// 0.75% of the height, rounded and kept in 1..3. A 300 px height gives 2.
		final float LineWidth = Utils.ConstrainI(1,3,Math.round(rc.height()*0.01f*0.75f));
		final int	VGridTextColor = Ctrling ? Color.RED : Color.GRAY;

		Up_RenderGraph(	c, p, rc,
				1, mDoc.RmsScale, 0.0f, 0.0f, NumVerticesMax, Color.RED, LineWidth,
				WithGrids ? 3 : 0, Color.LTGRAY, VGridTextColor,
				true,false,
				WithGrids ? 10 : 0, Color.LTGRAY, D, D);


		// Markers show only in mode 2 while the test is stopped: five grey ratio points and one
		// magenta maximum.
		if( mMode == 2 && !mDoc.IsRunning() ) {


			int rw = rc.width();
			int rh = rc.height();

			Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			final float OStrokeW = p.getStrokeWidth();
			final float NStrokeW = Utils.ConstrainI(1,3,Math.round(rc.height()*0.01f));
			final float Radius   = rc.height() / 20.0f;

			p.setStrokeWidth(NStrokeW);

			c.save(Canvas.CLIP_SAVE_FLAG);

			c.clipRect(rc);

			for( int Y = 0; Y < 6; Y++ ) {

				final int   DPos;
				final float DVal;

				if( Y < 5 ) {
					DPos = mDoc.Win_RatioIndices[Y];
					DVal = mDoc.Win_RadioValues[Y];
					p.setColor(Color.GRAY);
				}
				else {
					DPos = mDoc.Win_MaxIdx;
					DVal = mDoc.Win_MaxVal;
					p.setColor(Color.MAGENTA);
				}

				// A position of 0 marks an unset point and is skipped.
				if( DPos != 0 ) {
					float x = UiProcessor.DataToPixels(RefTs, mRec, DPos, rc, false);
					// DVal equal to RmsScale lands one pixel above rc.top.
					float y = rc.bottom - 1 - (DVal - 0.0f) * rh / mDoc.RmsScale;

					c.drawCircle(x,y,Radius,p);
				}
			}

			c.restore();

			// Paint state is restored after the canvas, leaving the caller's Paint as it was.
			p.setStrokeWidth(OStrokeW);
			p.setStyle(OStyle);
		}
	}

	void Up_RenderRmsThres(Canvas c, Paint p, boolean WithGridY, int D, Rect rc) {
		EmgRecx mRec = mView .mEmgRecs [D];
		EmgTest mDoc = mView.mEmgTest[D];
		TS RefTs = AIdex.mAppTs;

		boolean Ctrling = mUiCtrlDevice == D;

		final int   NumVerticesMax = Up_NumVertexSamples_Rms/8;
		final float LineWidth = Utils.ConstrainI(1,3,Math.round(rc.height()*0.01f*0.75f));
		final int	VGridTextColor = Ctrling ? Color.RED : Color.GRAY;

		Up_RenderGraph(	c, p, rc, 10, mDoc.RmsThresScale, 0.0f, 0.0f,
				NumVerticesMax, Color.RED, LineWidth,
				3,
				Color.LTGRAY, VGridTextColor,
				true,false,
				10,
				Color.LTGRAY,
				D,D);

		if( mMode == 2 && !mDoc.IsRunning() ) {

			int rw = rc.width();
			int rh = rc.height();

			Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			final float OStrokeW = p.getStrokeWidth();
			final float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height()*0.01f));
			final float Radius = rc.height() / 20.0f;

			p.setStrokeWidth(NStrokeW);

			c.save(Canvas.CLIP_SAVE_FLAG);

			c.clipRect(rc);

			for( int Y = 0; Y < 6; Y++ ) {

				final int   DPos;
				final float DVal;

				if( Y < 5 ) {
					DPos = mDoc.Win_RatioIndices[Y];
					DVal = mDoc.Win_RadioValues[Y];
					p.setColor(Color.GRAY);
				}
				else {
					DPos = mDoc.Win_MaxIdx;
					DVal = mDoc.Win_MaxVal;
					p.setColor(Color.MAGENTA);
				}

				if( DPos != 0 ) {
					float x = UiProcessor.DataToPixels(RefTs, mRec, DPos, rc, false);
					float y = rc.bottom - 1 - (DVal - 0.0f) * rh / mDoc.RmsThresScale;

					c.drawCircle(x,y,Radius,p);
				}
			}

			c.restore();

			p.setStrokeWidth(OStrokeW);
			p.setStyle(OStyle);
		}
	}

	void Up_RenderRmsThresDiff(Canvas c, Paint p, boolean WithGridY, int D,int Dx, Rect rc) {
		EmgTest mDoc = mView.mEmgTest[D];

		boolean Ctrling = mUiCtrlDevice == D;

		final int   NumVerticesMax = Up_NumVertexSamples_Rms/8;
		final float LineWidth = Utils.ConstrainI(1,3,Math.round(rc.height()*0.01f*0.75f));
		final int	VGridTextColor = Ctrling ? Color.RED : Color.GRAY;

		Up_RenderGraph(	c, p, rc,
				11,
				mDoc.RmsThresScale,
				0.5f,
				0.0f,
				NumVerticesMax, Color.BLACK, LineWidth,
				3,
				Color.LTGRAY, VGridTextColor,
				true,false,
				10,
				Color.LTGRAY,
				D,Dx);
	}

	void Up_RenderRmsDiff(Canvas c, Paint p, boolean WithGrids, int D,int Dx, Rect rc) {
		EmgTest mDoc = mView.mEmgTest[D];

		boolean Ctrling = mUiCtrlDevice == D;

		final int   NumVerticesMax = Up_NumVertexSamples_Rms/8;
		final float LineWidth = Utils.ConstrainI(1,3,Math.round(rc.height()*0.01f*0.75f));
		final int	VGridTextColor = Ctrling ? Color.RED : Color.GRAY;

		Up_RenderGraph(	c, p, rc,
				12,
				mDoc.RmsScale,
				0.5f,
				0.0f,
				NumVerticesMax, Color.BLACK, LineWidth,
				WithGrids ? 3 : 0,
				Color.LTGRAY, VGridTextColor,
				true,false,
				WithGrids ? 10 : 0,
				Color.LTGRAY,
				D,Dx);

	}
}
