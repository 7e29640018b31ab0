/*
 * Keeps a fixed-size byte store on disk and serves reads and writes through a small pool of
 * in-memory pages, replacing the least recently used page when another is needed. Read and Write
 * split a byte range into page-sized chunks and ask GetLive for the pool slot of each page;
 * GetLive flushes a dirty victim with FlushLive and fills the slot with ReadyLive. The typed get
 * and put methods encode values little-endian at mPosition and advance it. Storage is one
 * preallocated file or one file per page, chosen by UseOneFile.
 */
package com.symeren.rel4dmt_ide;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

//----------------------------------------------------------------------------------------------------------------------
// 类似操作系统使用的内存页管理机制，将大文件分割成若干固定大小的页文件，用于加快文件的随机读写。
//  --->>> 支持使用大量内存可显著加快速度
class PagedCacheFile {
    /**
     * Static, so it selects the layout for every instance; the constructor creates the single
     * backing file only while it is true, and each I/O method checks it again.
     */
    static boolean UseOneFile   = true;        // 是否使用单个文件
    /**
     * Scratch buffer shared by every get and put call; getLong and putLong go through getInt and
     * putInt, so at most 4 bytes are used at once.
     */
    private final byte[]   _Bytes       = new byte[8]; // 数字类型数据范围不容超过8字节

    File   mFileDir;     // 文件目录
    int    mFileSize;    // 文件尺寸
    int    mPageSize;    // 每页文件大小（6:64, 7:128, 8:256, 9:512, 10:1024, 11:2048, 12:4096, 13:8192, 14:16384, 15:32768）
    int    mPageSizeBits;// 用Bits表示的页尺寸
    int    mPageSizeMask;// 页尺寸的掩码
    int    mPageCount;   // 页数
    int    mPageLive;    // 可同时活动的页数
    String mFilePrefix;  // 文件名前缀，与页命连起来就是完整的文件名

    /**
     * Indexed by page number, holds that page's pool slot or -1; mLiveNames is its inverse,
     * indexed by slot, so eviction can clear the old page's entry.
     */
    int[]    mNameLives;  // 存活名称表（根据文件页命可以方便地查找当前活动页）
    int[]    mLiveNames;  // 存活页表（依次存放当前活动页命，用于反向查找为了方便换页）
    byte[][] mLiveDatas;  // 存活页内存空间
    /**
     * Values come from mAccessor, a counter bumped on each new use, so the smallest marks the
     * least recently used slot; -1 marks a slot never filled.
     */
    long[]   mLiveTimes;  // 存活页最后访问时间
    boolean[]mLiveDirty; // 写时置位，刷盘或淘汰后清0

    /**
     * In one-file mode ReadyLive treats bytes at or beyond this offset as zero instead of reading
     * them; Write raises it to the end of the furthest byte written.
     */
    int  mValidSize; // 新建有效大小为0，读分配的字节数，写更新有效大小
    int  mPosition;  // 当前读写位置，只在顺序读写时有意义

    long mAccessor;// 计数器
    int  mPagePrev;// 最后使用的一页
    /**
     * Cached slot and page of the last access, letting Read copy directly without calling GetLive.
     */
    int  mLivePrev;// 最后使用的一页对应的内存页

    File mOneFileInfo;
    RandomAccessFile mOneFile;

    // 文件尺寸FileSize：整数，不超过2G。页面命：小整数，可通过文件名得到
    PagedCacheFile(File _FileDir, String _FilePrefix, int _FileSize, int _PageSizeBits, int _PageLive) throws Exception {
        mFileDir = _FileDir;
        mFilePrefix   = _FilePrefix;
        mFileSize     = _FileSize;
        mPageSizeBits = _PageSizeBits;
        mPageSizeMask = (1 << mPageSizeBits) - 1;
        mPageSize = 1  << mPageSizeBits;
        mPageLive = _PageLive;

        // 为各数组分配内存
        mPageCount= (mFileSize + mPageSize - 1)/ mPageSize;
        mNameLives= new int[mPageCount];  Arrays.fill(mNameLives, -1);
        mLiveNames= new int[mPageLive];   Arrays.fill(mLiveNames, -1);
        mLiveDatas= new byte[mPageLive][mPageSize];
        mLiveTimes= new long[mPageLive];  Arrays.fill(mLiveTimes, -1);
        mLiveDirty= new boolean[mPageLive]; Arrays.fill(mLiveDirty, false);
        mAccessor = 0;   // 初始为0
        mLivePrev = -1;
        mPagePrev = -1;

        // 只需建立一个文件
        if(UseOneFile){
            mOneFileInfo = new File(mFileDir, mFilePrefix + 0 + ".tmp");
            mOneFile = new RandomAccessFile(mOneFileInfo, "rw");
            // Preallocates whole pages, 4<<8 = 1024 bytes in that example, so any page offset can
            // be sought and written.
            mOneFile.setLength(mPageCount << mPageSizeBits);
        }
    }
    void Reset(){
        // Until new writes raise it again, pages loaded afterwards in one-file mode come back
        // zero-filled; pages already in the pool keep their bytes.
        mValidSize = 0;
    }
    File GetPageFile(int iPage){
        return new File(mFileDir, mFilePrefix + iPage + ".tmp");
    }
    void Destroy(){
        if(UseOneFile){
            try {
                if(mOneFile != null){
                    mOneFile.close();
                    mOneFile = null;
                }
                if(mOneFileInfo != null){
                    mOneFileInfo.delete();
                    mOneFileInfo = null;
                }
            }catch( Exception Ex) {
            }
        }else{
            for(int iPage = 0; iPage < mPageCount; iPage++) {
                File PageFile = GetPageFile(iPage);
                if (PageFile.exists()) {PageFile.delete();}
            }
        }

        // 内存空间将交给GC去收回
        mNameLives = null;
        mLiveNames = null;
        mLiveDatas = null;
        mLiveTimes = null;
        mLiveDirty = null;
        TLog.v("Cache[" + mFilePrefix + "] destroyed.");
    }

    // 为活动页准备内存数据
    void ReadyLive(int iLive, int iPage) {

        if(UseOneFile){
            int FilePos= iPage << mPageSizeBits;
            // Example with 8 bits and mValidSize 300: page 1 starts at 256, reads 44 bytes and
            // zero-fills the rest; page 2 starts at 512, gets length 0 and is all zeros.
            int PageLen= Math.max(0, Math.min(mPageSize, mValidSize - FilePos));

            try {
                if(PageLen > 0) {
                    mOneFile.seek(iPage << mPageSizeBits);
                    mOneFile.read(mLiveDatas[iLive], 0, PageLen);
                }
                Arrays.fill(mLiveDatas[iLive], PageLen, mPageSize, (byte)0);
            }catch( Exception Ex) {
            }
        }else {
            File PageFile = GetPageFile(iPage);
            if (PageFile.exists()) {
                InputStream input = null;
                try {
                    input = new FileInputStream(PageFile);
                    input.read(mLiveDatas[iLive], 0, mPageSize);
                } catch (Exception Ex) {
                    TLog.logException(Ex);
                } finally {
                    Utils.ForceClose(input);
                }
            } else {
                Arrays.fill(mLiveDatas[iLive], (byte)0);
            }
        }
    }
    /**
     * Always writes the full page; clearing the flag afterwards stops GetLive from flushing this
     * slot again until Write marks it.
     */
    void  FlushLive(int iLive, int iPage) {
        if(UseOneFile){
            try {
                mOneFile.seek(iPage << mPageSizeBits);
                mOneFile.write(mLiveDatas[iLive], 0, mPageSize);
            }catch( Exception Ex) {
            }
        }else {
            File PageFile = GetPageFile(iPage);
            try {
                Utils.Write(PageFile, mLiveDatas[iLive]);
            } catch (Exception Ex) {
                TLog.logException(Ex);
            }
        }
        mLiveDirty[iLive] = false;
    }
    int GetLive(int iPage) {
        int i, iLive = mNameLives[iPage];

        // 如果此页当前有效，则直接使用；否则使用最近使用计数最小法来寻找填充活动页
        if(iLive >= 0) {
            // Repeated hits on the same slot do not advance the counter, so only a change of slot
            // counts as a new use.
            if(mLivePrev != iLive) {
                mLivePrev  = iLive;
                mPagePrev  = iPage;
                mAccessor++;
                mLiveTimes[iLive] = mAccessor;
            }
            return iLive;
        }

        // Linear scan for the smallest time; strict < keeps the lowest index on ties, so with all
        // slots at -1 they fill in order 0, 1, 2 before any eviction.
        long MinTime = mLiveTimes[0]; iLive = 0;
        for(i = 1; i < mPageLive; i++) {
            if(mLiveTimes[i] < MinTime) {MinTime = mLiveTimes[i]; iLive = i;}
        }

        // 假如需要从此活动页中淘汰已有页
        int iPage_Old = mLiveNames[iLive];
        if(iPage_Old >= 0){
            // 如果活动页内存数据已被改变（写入或者插入，需要刷出到文件（通常在最后一页））
            if(mLiveDirty[iLive]) FlushLive(iLive, iPage_Old);
            // 更新被淘汰页命存活索引表
            mNameLives[iPage_Old] = -1;
        }

        mNameLives[iPage] = iLive;
        mLiveNames[iLive] = iPage;
        mAccessor++;
        mLiveTimes[iLive] = mAccessor;

        // 准备活动页内存数据
        ReadyLive(iLive, iPage);

        mLivePrev = iLive;
        mPagePrev = iPage;

        return iLive;
    }

    // 读写缓存文件，都不允许越界
    void Read(byte[] _Buf, int _Pos, int FilePos, int FileLen) {
        // E.g. with 8 bits, FilePos 300 and length 250 copy 212 bytes from page 1 at offset 44,
        // then 38 bytes from page 2 at offset 0.
        int iPage = (FilePos >>> mPageSizeBits);
        int Segmt = (mPageSizeMask & FilePos);

        // 假如此页已经置于活动页
        if(mPagePrev == iPage && FileLen <= mPageSize - Segmt) {
            System.arraycopy(mLiveDatas[mLivePrev], Segmt, _Buf, _Pos, FileLen);
            return;
        }

        // 逐页处理，填充入字节包
        while(FileLen > 0) {
            int iLive= GetLive(iPage); // 填充活动页
            int nbBytes= Math.min(mPageSize - Segmt, FileLen);

            System.arraycopy(mLiveDatas[iLive], Segmt, _Buf, _Pos, nbBytes);

            _Pos     += nbBytes;
            FileLen  -= nbBytes;

            iPage ++;
            Segmt = 0;
        }
    }
    void Write(byte[] _Buf, int _Pos, int FilePos, int FileLen) {
        int iPage = (FilePos >>> mPageSizeBits);
        int Segmt = (mPageSizeMask & FilePos);

        // 逐页处理，填充入字节包
        while(FileLen > 0) {
            int iLive= GetLive(iPage); // 填充活动页
            int nbBytes= Math.min(mPageSize - Segmt, FileLen);

            System.arraycopy(_Buf, _Pos, mLiveDatas[iLive], Segmt, nbBytes);
            // 标记需要刷出
            mLiveDirty[iLive] = true;

            _Pos     += nbBytes;
            FilePos  += nbBytes;
            if(FilePos > mValidSize) mValidSize = FilePos;
            FileLen  -= nbBytes;

            iPage ++;
            Segmt = 0;
        }
    }

    int   position(){return mPosition;}
    void  position(int _Position) {
        mPosition = _Position;
    }

    byte  getByte() {
        Read(_Bytes, 0, mPosition, 1); mPosition++;
        return _Bytes[0];
    }
    short getShort(){
        Read(_Bytes, 0, mPosition, 2); mPosition+=2;
        // Little-endian: byte 0 is the low byte, e.g. bytes 0x34, 0x12 give 0x1234.
        return (short)((_Bytes[1] & 0xFF) << 8 | (_Bytes[0] & 0xFF));
    }
    int   getInt(){
        Read(_Bytes, 0, mPosition, 4); mPosition+=4;
        return (_Bytes[3] & 0xFF)<<24
                | (_Bytes[2] & 0xFF)<<16
                | (_Bytes[1] & 0xFF)<<8
                | (_Bytes[0] & 0xFF);
    }
    long  getLong() {
        int i4Lo = getInt(); int i4Hi=getInt();
        // The low 32 bits are stored first; masking i4Lo with 0xFFFFFFFFL stops its sign from
        // filling the high half.
        return ((long)i4Hi<<32) | 0xFFFFFFFFL&i4Lo;
    }
    float getFloat(){
        return Float.intBitsToFloat(getInt());
    }
    double getDouble(){
        return Double.longBitsToDouble(getLong());
    }
    void  putByte(byte value) {
        _Bytes[0]= value;
        Write(_Bytes, 0, mPosition, 1);
        mPosition ++;
    }
    void  putShort(short value) {
        _Bytes[0]=(byte)value;
        _Bytes[1]=(byte)(value >>> 8);
        Write(_Bytes, 0, mPosition, 2);
        mPosition += 2;
    }
    void  putInt(int value) {
        // putInt(0x01020304) writes 04 03 02 01, the order getInt reads back.
        _Bytes[0]=(byte)value;
        _Bytes[1]=(byte)(value >>> 8);
        _Bytes[2]=(byte)(value >>> 16);
        _Bytes[3]=(byte)(value >>> 24);
        Write(_Bytes, 0, mPosition, 4);
        mPosition += 4;
    }
    void  putLong(long value) {
        putInt((int) (value));
        putInt((int)( value >>> 32));
    }
    void  putFloat(float value) {
        putInt(Float.floatToIntBits(value));
    }
    void  putDouble(double value) {
        putLong(Double.doubleToLongBits(value));
    }
}
