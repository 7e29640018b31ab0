/*
 * Shows the app's opening screen. It checks a certificate file bound to this device, may require a
 * paired Bluetooth sensor, and can put entry to AViewIdex behind a four-key passphrase. OnCreate
 * loads the saved phrase from preferences and runs Cert_Check; on failure it scans external
 * storage for .crt files to import, then prepares scaled skeleton images. OnDraw picks one of
 * three forms from shared state: a certificate-help button while mCertValid is false, a 3x4 keypad
 * while mSecured is true, or Start/Set Password buttons otherwise. OnCommand handles the buttons
 * drawn there and feeds key presses into a small state machine over mOldPhrase, mNewPhrase and
 * mCurPhrase.
 */
package com.symeren.rel4dmt_ide;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

class AViewIdexLogo extends AView
{
    /**
     * Result codes of Cert_Check. Only CertCheck_Success sets mCertValid; every other code leaves
     * it as it was.
     */
    private static final int CertCheck_Success = 0;
    private static final int CertCheck_Failed = 1;
    private static final int CertCheck_NotFound = 2;
    private static final int CertCheck_InvalidUuid = 3;
    private static final int CertCheck_Expired = 4;
    private static final int CertCheck_AuthFailed = 5;

    /**
     * Line indexes into the decoded certificate text: product id, application id, sensor Bluetooth
     * address, expiry in epoch milliseconds, and the time of the last sensor check, which may be
     * absent.
     */
    private static final int CertLine_Pid = 0;
    private static final int CertLine_Uid = 1;
    private static final int CertLine_Hid = 2;
    private static final int CertLine_Exp = 3;
    private static final int CertLine_Ath = 4;

    /**
     * Equals 31,536,000,000 ms. Once this much time has passed since the stored check time,
     * Cert_Check needs the bonded sensor again.
     */
    private static final long AuthValidTerm = 365L * 24 * 3600_000L; // 1년(365일)
    /**
     * Must equal the first certificate line after trimming, both in Cert_Check and when scanning
     * candidate files.
     */
    private static final String Pid = "PD00000000";

    /**
     * Each phrase holds four key characters as ints. mOldPhrase is the saved phrase (all '*' when
     * none), mNewPhrase is the candidate being set, and mCurPhrase holds the keys typed so far,
     * counted by mCurPhraseLen from 0 to 4.
     */
    private final int[] mOldPhrase = new int[4];
    private final int[] mCurPhrase = new int[4];
    private final int[] mNewPhrase = new int[4];
    private int mCurPhraseLen;
    private int mEditMode;
    /**
     * True when the keypad form is drawn: either the saved phrase contains a key other than '*',
     * or Set Password was pressed.
     */
    private boolean mSecured;
    private String mVersionString;
    /**
     * Decides whether OnDraw shows the certificate-help form. It is set only by a successful
     * Cert_Check, or forced true when Config.IdexSecure is off.
     */
    private boolean mCertValid;
    /**
     * The installed certificate. Cert_Import overwrites it, and Cert_Check may rewrite it with a
     * new check time.
     */
    private File mCertFile = ADocx.GetSaveFile("certificate.dat");

    static final int Cmd_Start = 0;
    static final int Cmd_Secure = 1;
    static final int Cmd_CertHelp = 2;
    /**
     * A keypad command is the key's character code plus this offset. For example, '1' (49) gives
     * 149 and '#' (35) gives 135, so keypad commands never clash with the three command ids above.
     */
    static final int Cmd_PassChars = 100;
    private static final int EditMode_Login = 0;
    /**
     * Steps 2 and 3 of setting a phrase, matching the "password step" toasts.
     */
    private static final int EditMode_NewInput2 = EditMode_Login + 2;
    private static final int EditMode_NewInput3 = EditMode_Login + 3;

    /**
     * Both arrays are read row by row across the 3x4 keypad, so index 11 (row 3, column 2) is the
     * '#' key.
     */
    private static final String[] PassButtonTexts = { "1","2","3","4","5","6","7","8","9","*","0","#" };
    private static final int[] PassButtonChars = { '1','2','3','4','5','6','7','8','9','*','0','#' };
    /**
     * Indexed by mCurPhraseLen to show one asterisk per key typed without showing the keys.
     */
    private static final String[] BlindPhraseTexts = { "","*","**","***","****" };

    private String mUidButtonText;

    AViewIdexLogo(MainActivity _Atvt)
    {
        super(_Atvt,1);
    }
    static String GetVersionString(Context ctx)
    {
        return "V" + Utils.GetAppVersionText(ctx,true);
    }
    @Override void OnCreate(boolean FirstCreate)
    {
        super.OnCreate(FirstCreate);
        if(FirstCreate){
            try{
                // A missing preference makes s null, and a string longer than four keys throws on
                // the array. Either exception lands in the catch, which resets all four entries to
                // '*', meaning no phrase.
                final SharedPreferences p = mActivity.getSharedPreferences("pph",Context.MODE_PRIVATE);
                final String s = p.getString("pph",null);
                for(int i = 0; i < s.length(); i++){ mOldPhrase[i] = s.charAt(i); }
            }catch(Exception e){
                for(int i = 0; i < mOldPhrase.length; i++){ mOldPhrase[i] = '*'; }
            }
            mSecured = false;
            // Any key other than '*' in the saved phrase means a real phrase exists, so the keypad
            // appears at once.
            for(int ch : mOldPhrase){
                if(ch != '*'){ mSecured = true; break; }
            }
            // The same id the certificate's second line must carry, and the one Cmd_CertHelp
            // copies to the clipboard.
            mUidButtonText = "[application ID]\r\n" + Utils.GetUUIDEx(mActivity,0);

            // A valid installed certificate skips the storage scan. The scan runs only on first
            // creation.
            Cert_Check();
            if(!mCertValid){ Cert_ScanAndTryImport(); }
            // With Config.IdexSecure off, the certificate form is never shown, whatever the checks
            // found.
            if(!Config.IdexSecure){ mCertValid = true; }

            mVersionString = GetVersionString(mActivity);
        }

        {
            final int vw = mCtrlRect.width();
            final int vh = mCtrlRect.height();
            // Each skeleton image is scaled to the control height keeping its aspect ratio; a
            // 300x600 image in a 1200-high view becomes 600x1200. Images already registered are
            // kept when the view is recreated.
            for(int i = 0; i < 2; i++){
                final String Prefix = "skel" + (i+1);
                if(IsAutoRes(Prefix)){ continue; }
                Bitmap bmp = Utils.GetBitmapA(mActivity,Prefix + ".png");
                int iw = bmp.getWidth();
                int ih = bmp.getHeight();
                iw = iw * vh / ih;
                {
                    bmp = Utils.ScaleBitmap(bmp,iw,vh);
                }
                AddAutoRes(Prefix,bmp);
            }
        }
    }
    @Override boolean OnLayoutBegin(boolean FirstLayout)
    {
        // Reports false on the first layout pass even when AView agrees, so only later passes go
        // on.
        return(super.OnLayoutBegin(FirstLayout) && !FirstLayout);
    }

    @Override boolean OnKeyDown(int keyCode, KeyEvent event)
    {
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            // Back is consumed here and routed to the activity's dialog instead of the default
            // handling.
            if(keyCode == KeyEvent.KEYCODE_BACK){
                mActivity.ShowCustomDialog(-1);
                return true;
            }
        }
        return super.OnKeyDown(keyCode,event);
    }

    private void Cert_Save(final String Uid, File f, byte[] buf) throws Exception
    {
        // Compresses the text, then applies the Uid-keyed CodeUid step. Cert_Read undoes the two
        // steps in reverse order, so a file reads back only with the same application id.
        Utils.Write(f,Utils.CodeUid(Uid,Utils.CodeZip(buf,true),true));
    }

    private byte[] Cert_Read(final String Uid, File f) throws Exception
    {
        byte[] buf = Utils.Read(f);
        return Utils.CodeZip(Utils.CodeUid(Uid,buf,false),false);
    }

    /**
     * Succeeds only if the address, trimmed and compared case-insensitively, matches a device that
     * is already bonded. No discovery is done, and the check fails at once when there is no
     * adapter.
     */
    private boolean Cert_AuthBluetoothDevice(final String FindAddr)
    {
        final String s = FindAddr.trim().toLowerCase();
        final BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
        if(Adapter == null){
            AToast.Show("Check Android Bluetooth switch or power.");
            return false;
        }
        final Set<BluetoothDevice> Devices = Adapter.getBondedDevices();
        for(BluetoothDevice D : Devices){
            final String Addr = D.getAddress();
            if(Addr == null){ continue; }
            if(s.equals(Addr.trim().toLowerCase())){ AToast.Show("Verified certification for the sensor"); return true; }
        }
        AToast.Show("Check certified sensor pairing status.");
        return false;
    }

    private int Cert_Check()
    {
        // A missing or empty file fails before any decoding.
        if(!mCertFile.exists() || (mCertFile.length() <= 0L)){
            AToast.Show("Certificate error: file not included");
            return CertCheck_NotFound;
        }
        // The do-while(false) lets any exception from decoding, too few lines or number parsing
        // break out to CertCheck_Failed. Each failed check returns its own code instead.
        do{
            try{
                final long NowMs = System.currentTimeMillis();
                final String Uid = Utils.GetUUIDEx(mActivity,0);
                final byte[] buf = Cert_Read(Uid,mCertFile);
                final String[] Lines = Utils.ReadAllLines(buf);
                String s;
                s = Lines[CertLine_Pid].trim();
                // Both identity mismatches report CertCheck_InvalidUuid.
                if(!Pid.equals(s)){ AToast.Show("Certificate error: PID"); return CertCheck_InvalidUuid; }
                s = Lines[CertLine_Uid].trim();
                if(!Uid.equals(s)){ AToast.Show("Certificate error: AID"); return CertCheck_InvalidUuid; }
                final String Hid = Lines[CertLine_Hid].trim();
                final long Exp = Long.parseLong(Lines[CertLine_Exp].trim());
                // Exp is in epoch milliseconds, and the certificate is rejected from that instant
                // on.
                if(NowMs >= Exp){ AToast.Show("Certificate error: expired"); return CertCheck_Expired; }
                // A certificate without a fifth line counts as checked at time 0, so its first use
                // always needs the sensor.
                long Ath = 0L;
                do{
                    if(Lines.length <= CertLine_Ath){ break; }
                    Ath = Long.parseLong(Lines[CertLine_Ath].trim());
                }while(false);
                // Re-authenticates once the last check is a year old or more: a check at time T
                // needs a bonded sensor again from T + 31,536,000,000 ms.
                if((NowMs - Ath) >= AuthValidTerm){
                    if(!Cert_AuthBluetoothDevice(Hid)){
                        AToast.Show("Certificate error: sensor verification");
                        return CertCheck_AuthFailed;
                    }
                    // Writes the first four lines back unchanged and the current time as the
                    // fifth, so the sensor is not needed again for another AuthValidTerm.
                    final StringBuilder sb = new StringBuilder();
                    for(int i = 0; i < CertLine_Ath; i++){
                        sb.append(Lines[i]);
                        sb.append("\r\n");
                    }
                    sb.append(NowMs);
                    Cert_Save(Uid,mCertFile,sb.toString().getBytes());
                }
            }catch(Exception e){
                break;
            }
            AToast.Show("Certificate verified");
            mCertValid = true;
            return CertCheck_Success;
        }while(false);
        return CertCheck_Failed;
    }

    private void Cert_ScanAndTryImport()
    {
        if(mCertValid){ return; }
        final ArrayList<File> FoundCerts = Cert_Scan();
        // Tries candidates in scan order, importing each over the installed file, and stops at the
        // first one Cert_Check accepts. If none pass, the installed file is whatever the last
        // import left.
        search:do{
            for(File f : FoundCerts){
                if(!Cert_Import(f)){ continue; }
                Cert_Check();
                if(!mCertValid){ continue; }
                break search; // 인증 유효성 확인 OK
            }
            break;
        }while(false);
    }

    private boolean Cert_Import(File f)
    {
        try{
            // The existing certificate is deleted first, so a failed read or write leaves no
            // installed certificate.
            if(mCertFile.exists()){ mCertFile.delete(); }
            final byte[] buf = Utils.Read(f); // 해제 없이 그대로 복사
            Utils.Write(mCertFile,buf);
            return true;
        }catch(Exception e){
            return false;
        }
    }

    private void Cert_ScanRecursive(File Parent, ArrayList<File> MatchingFiles)
    {
        final String Uid = Utils.GetUUIDEx(mActivity,0);
        final File[] Files = Parent.listFiles();
        if(Files == null){ return; }
        for(File f : Files){
            if(f.isDirectory()){
                if(f.getName().toLowerCase().equals("download")){ Cert_ScanRecursive(f,MatchingFiles); }
            }else if(f.isFile()){
                if(!f.getName().toLowerCase().endsWith(".crt")){ continue; }
                try{
                    final byte[] buf = Cert_Read(Uid,f);
                    final String[] Lines = Utils.ReadAllLines(buf);
                    if(Pid.equals(Lines[CertLine_Pid].trim())){ if(Uid.equals(Lines[CertLine_Uid].trim())){
                        MatchingFiles.add(f);
                        AToast.Show("Certificate detected and added: " + f.getName());
                    } }
                }catch(Exception e){ }
            }
        }
    }

    private ArrayList<File> Cert_Scan()
    {
        final ArrayList<File> MatchingFiles = new ArrayList<File>();
        // The search starts at the external storage root, so only that root and the download
        // folders beneath it are searched.
        Cert_ScanRecursive(Environment.getExternalStorageDirectory(),MatchingFiles);
        return MatchingFiles;
    }

    /**
     * Used below API 11, where ClipData is not available. Both variants copy the same id.
     */
    @SuppressLint("NewApi")
    private static void Clipboard_Copy(ClipboardManager cbm, final String Text)
    {
        cbm.setText(Text);
    }
    @SuppressLint("NewApi")
    private static void Clipboard_Copy_11(ClipboardManager cbm, final String Label, final String Text)
    {
        final ClipData cd = ClipData.newPlainText(Label,Text);
        cbm.setPrimaryClip(cd);
    }

    @Override boolean OnCommand(Object Ctrl, int CtrlId)
    {
        // Only commands sent from this view are handled here, and all of them return true.
        if(Ctrl == this){
            if(CtrlId == Cmd_Start){
                final AView V = new AViewIdex(mActivity);
                mWindow.View_Replace(true,V);
            }else if(CtrlId == Cmd_CertHelp){
                final String Uid = Utils.GetUUIDEx(mActivity,0);
                final ClipboardManager cbm = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);

                if(Build.VERSION.SDK_INT < 11){
                    Clipboard_Copy(cbm,Uid);
                }else{
                    Clipboard_Copy_11(cbm,"[application ID]",Uid);
                }
                AToast.Show("*** Certification required ***\r\n" +
                        "[application ID] copied to clipboard.\r\n" +
                        "Send us certificate requisition form with\r\n" +
                        "[application ID] and one sensor [hardware ID].\r\n" +
                        "****@vendor.example");
            }else if(CtrlId == Cmd_Secure){
                // Shows the keypad. With no saved phrase, mOldPhrase is all '*', so typing ****
                // logs in, and any other four keys start setting a new phrase.
                mSecured = true;
                Ctrl_InvalidateCommands();
            }else if(CtrlId >= Cmd_PassChars){
                // CtrlId becomes the key's character code; for example, 149 - 100 = 49 for '1'.
                CtrlId -= Cmd_PassChars;
                // Keys after the fourth are ignored. The branches that move to the next step reset
                // mCurPhraseLen.
                if(mCurPhraseLen < mCurPhrase.length){
                    mCurPhrase[mCurPhraseLen++] = CtrlId;
                    if(mCurPhraseLen == mCurPhrase.length){
                        if(mEditMode == EditMode_Login){
                            // A wrong phrase is not rejected outright: it becomes the candidate
                            // new phrase, and the flow moves to step 2.
                            if(Arrays.equals(mOldPhrase,mCurPhrase)){
                                final AView V = new AViewIdex(mActivity);
                                mWindow.View_Replace(true,V);
                            }else{
                                System.arraycopy(mCurPhrase,0,mNewPhrase,0,mCurPhrase.length);
                                mCurPhraseLen = 0;
                                mEditMode = EditMode_NewInput2;
                                AToast.Show("password step 2");
                            }
                        }else if(mEditMode == EditMode_NewInput2){
                            // Step 2 needs the candidate typed again. A mismatch finishes the
                            // activity.
                            if(Arrays.equals(mNewPhrase,mCurPhrase)){
                                mCurPhraseLen = 0;
                                mEditMode = EditMode_NewInput3;
                                AToast.Show("password step 3");
                            }else{
                                mActivity.FinishActivity();
                            }
                        }else if(mEditMode == EditMode_NewInput3){
                            // Step 3 needs the old phrase. Only then is the candidate saved and
                            // entry granted; a mismatch finishes the activity.
                            if(Arrays.equals(mOldPhrase,mCurPhrase)){
                                final SharedPreferences p = mActivity.getSharedPreferences("pph",Context.MODE_PRIVATE);
                                final SharedPreferences.Editor e = p.edit();
                                final StringBuilder sb = new StringBuilder(mNewPhrase.length);
                                // Each int key is cast back to its character, so 49 becomes '1',
                                // matching how OnCreate reads the string.
                                for(int ch : mNewPhrase){ sb.append((char)(ch)); }
                                e.putString("pph",sb.toString());
                                e.apply();

                                final AView V = new AViewIdex(mActivity);
                                mWindow.View_Replace(true,V);
                            }else{
                                mActivity.FinishActivity();
                            }
                        }
                    }
                }
            }
            return true;
        }
        return super.OnCommand(Ctrl,CtrlId);
    }

    @Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
    {
        // Set to -1 when nothing is pressed or the pressed control belongs to another view, so no
        // button here draws as pressed.
        final int UiDownId = ((UiDown == null) || (UiDown.Ctrl != this)) ? -1 : UiDown.CtrlId;
        int s, l, r, t, b;
        int Cmd;
        String text;

        // 하단 회사 로고
        s = Math.round(wh * 0.08f); final Bitmap corpLogo = APageEmgx.GetImage(this,"corpLogo","relive.web",Math.round(s * 498f/183f),s);

        // 앱 로고 - 4DMT
        s = Math.round(wh * 0.22f); final int btnLogoW = Math.round(s * 166f/148f); final int btnLogoH = s;
        final Bitmap btnLogo1 = APageEmgx.GetImage(this,"btnLogo1","emgx/tool/logo1",btnLogoW,btnLogoH);
        final Bitmap btnLogo2 = APageEmgx.GetImage(this,"btnLogo2","emgx/tool/logo2",btnLogoW,btnLogoH);

        s = Math.round(wh * 0.3f);
        s = Math.round(wh * 0.1f);
        final Bitmap textBtnFill1 = APageEmgx.GetImage(this,"textBtnFill1","emgx/tool/empty",166,148);
        final Bitmap textBtnFill2 = APageEmgx.GetImage(this,"textBtnFill2","emgx/tool/empty_a",166,148);

        Utils.DrawRect(c,0f,0f,ww,wh,Color.BLACK,true,p);

        do{
            final Bitmap sk1 = GetAutoBmp("skel1");
            final Bitmap sk2 = GetAutoBmp("skel2");
            p.setAlpha(102); // 40%
            // skel1 is shifted left by a sixth of its width, so part of it hangs off the left
            // edge. skel2 is placed from a point a sixth of its width past the right edge.
            Utils.DrawBitmap(c,sk1,p,0 - (sk1.getWidth() / 6),0f,0);
            Utils.DrawBitmap(c,sk2,p,ww + (sk2.getWidth() / 6),0f,2);
        }while(false);

        do{
            // Places the two logos side by side, centred horizontally, by starting l at (ww -
            // 2*btnLogoW)/2.
            t = Math.round(wh * 0.125f); l = (ww-(btnLogoW*2))/2;
            p.setAlpha(255);
            Utils.DrawBitmap(c,btnLogo1,p,l,t,Gravity.CENTER_VERTICAL); l += btnLogoW;
            Utils.DrawBitmap(c,btnLogo2,p,l,t,Gravity.CENTER_VERTICAL); l += btnLogoW;
        }while(false);

        do{
            t = Math.round(wh * 0.25f); b = Math.round(wh * 0.35f);
            String verText = "4DMT-2EM." + Utils.GetAppVersionText(mActivity,true);
            APageEmgx.DrawTextInRect(c,p,0f,t,ww,b,verText,Color.WHITE,wh);
        }while(false);

        // The form band runs from 50% to 90% of the height. With wh=1000, FormT=500, FormH=400 and
        // FormB=900, and the bottom logo centres at (900+1000)/2 = 950.
        final int FormH = Math.round(wh * 0.4f);
        final int FormT = Math.round(wh * 0.5f);
        final int FormB = FormT + FormH;
        do{
            t = FormT; b = FormB;
            if(!mCertValid){
                // 인증 필요, 인증 요청 버튼
                int BtnW = Math.round(FormH * 1.5f);
                l = (ww - BtnW) / 2; r = l + BtnW;
                UiUtil.DrawTextButton(c,p,
                        this,UiRoot,Cmd_CertHelp,l,t,r,b,
                        mUidButtonText,UiDownId != Cmd_CertHelp ? 0xFF284776 : -1,
                        0f,(UiDownId == Cmd_CertHelp) ? textBtnFill2 : textBtnFill1
                );
                // Each form ends with break, so only one form is drawn.
                break;
            }
            if(mSecured){
                // 암호 입력/설정 다이얼로그
                final int mg = Math.max(2,Math.round(FormH * 0.02f));
                final int AvlH = FormH - (mg * 2); final int RowH = Math.round(AvlH / 4f * 0.9f);
                final int RowCount = 4;
                final int ColW = Math.round(RowH * 1.5f);
                final int ColCount = 3;
                final int AvlW = mg + (ColW + mg) * ColCount;
                int Col;
                int Row;
                final int FormL = (ww - AvlW) / 2;
                // The shared maximum button text size is lowered to half a row for the keypad and
                // restored after the loop, so other buttons keep their size.
                final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize; ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize,RowH * 0.5f);
                for(Row = 0; Row < RowCount; Row++){
                    t = FormT + mg + Utils.StepWithSize(AvlH,RowH,Row,RowCount,false);
                    b = t + RowH;
                    for(Col = 0; Col < ColCount; Col++){
                        l = FormL + mg + Utils.StepWithSize(AvlW,ColW,Col,ColCount,false);
                        r = l + ColW;
                        int PassIndex = (Row * ColCount) + Col;
                        Cmd = PassButtonChars[PassIndex] + Cmd_PassChars;
                        text = PassButtonTexts[PassIndex];
                        UiUtil.DrawTextButton(c,p,
                                this,UiRoot,Cmd,l,t,r,b,
                                text,UiDownId != Cmd ? 0xFF284776 : -1,
                                0f,(UiDownId == Cmd) ? textBtnFill2 : textBtnFill1
                        );
                    }
                }
                ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
                do{
                    // The asterisk line fills the tenth of the height just above the form.
                    APageEmgx.DrawTextInRect(c,p,0f,FormT - (wh * 0.1f),ww,FormT,BlindPhraseTexts[mCurPhraseLen],Utils.Lighten(Color.RED),wh * 0.1f);
                }while(false);
                break;
            }
            // Two buttons in a column FormH wide. With FormH=400: mg=80, AvlH=240 and
            // RowH=round(108)=108.
            final int mg = Math.max(2,Math.round(FormH * 0.2f));
            final int AvlH = FormH - (mg * 2); final int RowH = Math.round(AvlH / 2f * 0.9f);
            final int RowCount = 2;
            r = l = (ww - FormH) / 2;
            r += FormH;
            // The same temporary text-size cap as the keypad, restored after both buttons are
            // drawn.
            final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize; ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize,RowH * 0.5f);
            for(int Row = 0; Row < RowCount; Row++){
                t = FormT + mg + Utils.StepWithSize(AvlH,RowH,Row,RowCount,false);
                b = t + RowH;
                Cmd = (Row == 0) ? Cmd_Start : Cmd_Secure;
                text = (Row == 0) ? "Start the program" : "Set Password";
                UiUtil.DrawTextButton(c,p,
                        this,UiRoot,Cmd,l,t,r,b,
                        text,UiDownId != Cmd ? 0xFF284776 : -1,
                        0f,(UiDownId == Cmd) ? textBtnFill2 : textBtnFill1
                );
            }
            ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
        }while(false);

        // Centred between the bottom of the form and the bottom of the view.
        Utils.DrawBitmap(c,corpLogo,p,ww * 0.5f,(FormB+wh)*0.5f,Gravity.CENTER);
    }
}
