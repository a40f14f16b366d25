/*
 * Turns the receipt bytes carried by the launching Intent into styled on-screen lines, then saves
 * each receipt as a PNG snapshot and a plain-text file and closes. onCreate trims the "Receipt1"
 * extra and splits it into lines at 0x0A bytes. Each line is split into segments at ESC bytes, and
 * setView reads ESC ! style commands and ESC a alignment commands. setView adds one TextView per
 * line, stacked in a ConstraintLayout, and appends the unpadded text to a byte buffer. onResume
 * deletes earlier entries with the same names and calls saveFile, which repeats the whole pipeline
 * for a non-blank "Receipt2" extra after initvar resets the shared instance state.
 */
package com.garvelia.kscat_a;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.garvelia.kscat_a.common.GarveLiaCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class ReceiptActivity extends AppCompatActivity
{
    /**
     * The launching Intent, kept so saveFile can read the second receipt and return the PNG bytes
     * as the result.
     */
    Intent mIntent;
    ConstraintLayout mConstraintLayout;
    /**
     * Reused for every line: it is re-cloned from the layout after each TextView is added, so the
     * new view's id is known before constraints are applied.
     */
    ConstraintSet set = new ConstraintSet();
    /**
     * Raw receipt lines as byte arrays, with the 0x0A separators removed, filled by cutReciptData.
     */
    Vector mVector = new Vector();

    /**
     * One entry per line, each holding that line's segments; every segment after the first begins
     * with an ESC byte.
     */
    Vector<Vector<byte[]>> mLineVector = new Vector<Vector<byte[]>>();

    /**
     * Style flags set by the latest ESC ! command; they are not reset between segments or lines,
     * so a style stays in effect until another ESC ! changes it.
     */
    boolean mblUnderLine = false;
    boolean mblFontBold = false;
    boolean mblFontSize = false;


    /**
     * Alignment from the latest ESC a command: 0 leaves the line as is, 1 centres it and 2
     * right-aligns it within 48 columns.
     */
    int mAlign = 0;

    /**
     * Collects the plain text of every rendered line, each followed by 0x0A; setView grows it when
     * a line does not fit.
     */
    ByteBuffer mByteBuffer = ByteBuffer.allocate(8192);


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);

        mIntent = getIntent();
        byte[] receipt1 = mIntent.getByteArrayExtra("Receipt1");
        // The length extra bounds how much of the array is used; a missing length defaults to 0
        // and yields an empty receipt.
        receipt1 = trimInputData(receipt1, mIntent.getIntExtra("ReceiptLen1", 0));

        // These three calls must run in this order, since each one reads the vector the previous
        // call filled.
        cutReciptData(receipt1);
        setLineVectorData();
        setView();
    }


    public byte[] trimInputData(byte[] prmData, int prmLength)
    {
        if(prmData == null)
        {
            return new byte[0];
        }

        // Clamps the requested length to the array, e.g. a 10-byte array with a length of 20
        // copies 10 bytes, and a length of -5 copies none.
        int length = Math.max(0, Math.min(prmLength, prmData.length));
        byte[] ret = new byte[length];
        System.arraycopy(prmData, 0, ret, 0, length);
        return ret;
    }

    /**
     * Resets all parsing and rendering state before a second receipt is processed; clear() rewinds
     * the buffer but keeps any capacity it has grown to.
     */
    public void initvar()
    {
        set = new ConstraintSet();
        mVector = new Vector();

        mLineVector = new Vector<Vector<byte[]>>();
        mByteBuffer.clear();
        mblUnderLine    = false;
        mblFontBold     = false;
        mblFontSize     = false;

        mAlign = 0;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Removes existing MediaStore rows with the same display names so a new save does not sit
        // beside an older entry of the same name; the display-name constant is the shared
        // MediaColumns column.
        deleteDuplicatedFile("Receipt1.png", MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        deleteDuplicatedFile("Receipt1.txt", MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Files.getContentUri("external"));
        deleteDuplicatedFile("Receipt2.png", MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        deleteDuplicatedFile("Receipt2.txt", MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Files.getContentUri("external"));

        // Runs after onCreate has added the views, so the snapshot has content; the activity then
        // finishes at once and acts only as a renderer and saver.
        saveFile();
        Toast.makeText(this, "영수증 파일이 저장되었습니다.", Toast.LENGTH_SHORT).show();
        finish();
    }


    /**
     * Splits at each 0x0A and drops the separator: "AB\nC" gives "AB" and "C", "AB\n" gives only
     * "AB", and two newlines in a row give an empty line.
     */
    public void cutReciptData(byte[] prmData)
    {
        int prvIdx = 0;

        for(int i = 0; i < prmData.length; i++)
        {
            if(prmData[i] == 0x0A)
            {
                byte[] buf = new byte[i-prvIdx];
                System.arraycopy(prmData, prvIdx, buf, 0, i-prvIdx);
                mVector.add(buf);
                prvIdx = i+1;
            }
        }

        // Keeps the text after the last newline when the data does not end in 0x0A.
        if(prvIdx != prmData.length)
        {
            byte[] buf = new byte[prmData.length - prvIdx];
            System.arraycopy(prmData, prvIdx, buf, 0, prmData.length - prvIdx);
            mVector.add(buf);
        }
    }

    public void setLineVectorData()
    {
        for(int i = 0; i < mVector.size(); i++)
        {
            input1LineVector((byte[]) mVector.get(i));
        }
    }

    /**
     * Splits one line so that each segment starts at an ESC byte; text before the first ESC
     * becomes its own segment. For "xx ESC a 1 yy ESC ! 8 zz", the segments are "xx", "ESC a 1 yy"
     * and "ESC ! 8 zz".
     */
    public void input1LineVector(byte[] prmData)
    {
        int startIdx = -1;
        Vector eachVector = new Vector();

        for(int i = 0; i < prmData.length; i++)
        {
            // An ESC closes the segment that is open. It opens a new segment when it sits at index
            // 0 or follows no earlier text.
            if(prmData[i] == GarveLiaCode.ESC)
            {
                if(startIdx == -1 && i != 0)
                {
                    byte[] buf = new byte[i];
                    System.arraycopy(prmData, 0, buf, 0, i);
                    eachVector.add(buf);
                }
                else if(i != 0 && startIdx > -1)
                {
                    int size = i - startIdx;
                    byte[] buf = new byte[size];
                    System.arraycopy(prmData, startIdx, buf, 0, size);
                    eachVector.add(buf);
                }

                startIdx = i;
            }
            else if(i == (prmData.length - 1))
            {
                // The tail is added only when the last byte is not an ESC. A line with no ESC is
                // added whole, and an empty line adds an empty segment list, which still produces
                // a blank TextView.
                if(startIdx == -1)
                {
                    byte[] buf = new byte[prmData.length];
                    System.arraycopy(prmData, 0, buf, 0, prmData.length);
                    eachVector.add(buf);
                }
                else
                {
                    byte[] buf = new byte[prmData.length - startIdx];
                    System.arraycopy(prmData, startIdx, buf, 0, prmData.length - startIdx);
                    eachVector.add(buf);
                }
            }
        }
        mLineVector.add(eachVector);
    }

    /**
     * Estimates printed width in columns: ASCII letters, digits, whitespace and the listed
     * punctuation count 1, and Hangul counts 2, with both doubled under double size. For example,
     * "A가" is 3 at normal size and 6 at double size.
     */
    public int calcLength(String prmData)
    {
        int cnt = 0;

        if (mblFontSize)
        {
            // Removing the ASCII class leaves the wide characters, whose count is weighted by 2,
            // or by 4 for double size.
            cnt += prmData.replaceAll("[a-zA-Z0-9\\s`~!@#$%^&*()\\-_=+|\\\\\\'\\\";:\\/?.,]","").length() * 4;
            cnt += prmData.replaceAll("[ㄱ-ㅎㅏ-ㅣ가-힣㎡]", "").length() * 2;
        }
        else
        {
            cnt += prmData.replaceAll("[a-zA-Z0-9\\s`~!@#$%^&*()\\-_=+|\\\\\\'\\\";:\\/?.,]","").length() * 2;
            // Removing the Hangul class leaves the narrow characters, each counted once.
            cnt += prmData.replaceAll("[ㄱ-ㅎㅏ-ㅣ가-힣㎡]", "").length();
        }

        return cnt;
    }

    /**
     * Builds one styled TextView per line and writes the same lines, unpadded, into mByteBuffer,
     * using 48 columns as the line width.
     */
    public void setView()
    {
        mConstraintLayout = findViewById(R.id.innerLayout);
        TextView[] tv = new TextView[mLineVector.size()];

        // The d2coding asset is a monospaced font, which keeps the space padding aligned on
        // screen.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/d2coding.ttf");

        for(int i = 0; i < mLineVector.size(); i++)
        {
            // sortQ holds the alignment values met in this line, and startViewQ holds the ssb
            // offset where each aligned segment starts, in the same order.
            Queue sortQ = new LinkedList();
            Queue startViewQ = new LinkedList();
            StringBuffer sb = new StringBuffer();
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int cnt = 0;
            int start = 0;

            for(int j = 0; j < mLineVector.get(i).size(); j++)
            {
                // searchCommand applies and strips a leading ESC ! before the alignment check, so
                // calcLength below already sees this segment's size flag.
                byte[] temp = searchCommand(mLineVector.get(i).get(j));

                // ESC a n (0x61) records its alignment and strips the three command bytes, so only
                // text reaches the builders.
                if(temp.length > 2 && temp[0] == GarveLiaCode.ESC && temp[1] == 0x61)
                {
                    sortQ.add(mAlign = temp[2]);
                    temp = cutCommand(temp);
                    startViewQ.add(ssb.length());
                }

                ssb.append(new String(temp));
                // sb gets the same text without the padding or line breaks added later, so the
                // text file keeps the raw layout.
                sb.append(new String(temp));
                cnt += calcLength(new String(temp));

                // Only the final character is tested. For example, cnt 47 plus "가" (2) gives 49;
                // subtracting 2 gives 47, so "\n" goes before the last "가" in ssb. If the line is
                // still over 48, nothing is inserted, and cnt keeps the reduced value.
                if(cnt > 48)
                {
                    String[] tempStr = (new String(temp)).split("");
                    int idx = tempStr.length-1;
                    if(idx >= 0)
                    {
                        cnt -= calcLength(tempStr[idx]);
                        if(cnt <= 48) {
                            ssb.insert((ssb.toString()).lastIndexOf(tempStr[idx]), "\n");
                        }
                    }
                }

                // Each style span covers only this segment, from start to the current end of ssb,
                // using the flags in force at this point.
                if (mblUnderLine) {
                    ssb.setSpan(new UnderlineSpan(), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (mblFontBold) {
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (mblFontSize) {
                    ssb.setSpan(new RelativeSizeSpan(2f), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                start = ssb.length();
            }

            // With two or more alignment commands in a line, padding goes before each aligned
            // segment rather than at the line start.
            if(sortQ.size() > 1)
            {
                // With three or more, only the oldest entry is dropped, once.
                if(sortQ.size() > 2)
                {
                    sortQ.remove();
                    startViewQ.remove();
                }

                int size = sortQ.size();
                int insertCnt = 0;
                // Free columns on the line; for example, a 30-column line leaves 18, which a
                // right-aligned segment receives entirely.
                int align = 48 - cnt;

                for(int j = 0; j < size; j++)
                {
                    int a = (int)sortQ.remove();
                    int startPos = (int)startViewQ.remove();

                    if(a == 1)
                    {
                        // Centring takes half of the free columns and leaves the rest for a later
                        // right-aligned segment. With 18 free, the centred segment gets 9 spaces
                        // and a right-aligned one after it gets 9.
                        int divStart = align/2;
                        for(int k = 0; k < divStart; k++)
                        {
                            // insertCnt shifts each recorded offset by the spaces already inserted
                            // earlier in ssb.
                            ssb.insert(startPos+insertCnt," ");
                            insertCnt++;
                        }
                        align -= divStart;
                    }

                    if(a == 2)
                    {
                        int divEnd = align;
                        for(int k = 0; k < divEnd; k++)
                        {
                            ssb.insert(startPos+insertCnt," ");
                            insertCnt++;
                        }
                    }
                }
            }
            else
            {
                int start2 = 0;

                // With one or no alignment command, a wrapped line is padded only on the part
                // after its first line break, which is measured again for the free columns.
                if(ssb.toString().indexOf("\n") > 0)
                {
                    start2 = ssb.toString().indexOf("\n")+1;
                    String temp = ssb.toString().substring(start2,ssb.length());
                    cnt = calcLength(temp);
                }
                // A negative value (an overlong line) makes the padding loops below run zero
                // times.
                int align = 48 - cnt;
                int insertCnt = 0;

                // mAlign keeps the last alignment seen, even from an earlier line, so it carries
                // over until a new ESC a command changes it.
                switch (mAlign)
                {
                    case 0:
                        break;
                    case 1:
                    {
                        for(int k = 0; k < align/2; k++)
                        {
                            ssb.insert(start2+insertCnt," ");
                            insertCnt++;
                        }

                        break;
                    }
                    case 2:
                        for(int k = 0; k < align; k++)
                        {
                            ssb.insert(start2+insertCnt," ");
                            insertCnt++;
                        }
                        break;
                }

                if(mblUnderLine)
                {
                    // The spaces just inserted would take on the underline; every underline span
                    // touching them is removed, and one span is re-applied from the end of the
                    // padding to the line end.
                    int nEndIdx = start2 + insertCnt;
                    UnderlineSpan[] underSpans = ssb.getSpans(start2, nEndIdx, UnderlineSpan.class);

                    for(UnderlineSpan span : underSpans)
                    {
                        ssb.removeSpan(span);
                    }

                    ssb.setSpan(new UnderlineSpan(), nEndIdx, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            tv[i] = new TextView(this);
            tv[i].setTypeface(typeface);
            tv[i].setId(View.generateViewId());
            mConstraintLayout.addView(tv[i]);
            tv[i].setText(ssb);
            // Cloning after addView lets the set include the new view before its top is attached
            // to the parent, for the first line, or to the previous line's bottom.
            set.clone(mConstraintLayout);

            if(i == 0)
            {
                set.connect(tv[i].getId(), ConstraintSet.TOP, mConstraintLayout.getId(), ConstraintSet.TOP);
            }
            else
            {
                set.connect(tv[i].getId(), ConstraintSet.TOP, tv[i-1].getId(), ConstraintSet.BOTTOM);
            }

            set.applyTo(mConstraintLayout);

            // getBytes uses the platform default charset, so the text file's encoding follows the
            // device.
            byte[] lineBytes = sb.toString().getBytes();
            if(mByteBuffer.remaining() < lineBytes.length + 1)
            {
                // Grows to double the capacity or to the exact need, whichever is larger. For
                // example, capacity 8192, position 8000 and a 300-byte line give max(16384, 8301)
                // = 16384; flip then copies only the bytes written so far.
                ByteBuffer grown = ByteBuffer.allocate(Math.max(mByteBuffer.capacity() * 2, mByteBuffer.position() + lineBytes.length + 1));
                mByteBuffer.flip();
                grown.put(mByteBuffer);
                mByteBuffer = grown;
            }
            mByteBuffer.put(lineBytes);
            mByteBuffer.put((byte) 0x0A);
        }
    }

    /**
     * Applies an ESC ! n found in the segment and returns the segment without its first three
     * bytes; segments built by input1LineVector start with their ESC, so those are the command
     * bytes.
     */
    public byte[] searchCommand(byte[] prmData)
    {
        for(int i = 0; i < prmData.length; i++)
        {
            if(prmData[i] == GarveLiaCode.ESC)
            {
                // The bounds check guarantees at least three bytes, which cutCommand needs.
                if(i + 2 < prmData.length && prmData[i+1] == 0x21)
                {
                    setCommand(intToBinaryArray(0x000000FF & prmData[i+2]));
                    return cutCommand(prmData);
                }
                else
                {
                    // Any other ESC command is skipped along with the bytes after it.
                    i+=3;
                }
            }
        }

        return prmData;
    }

    /**
     * Returns the eight bits, least significant first. For example, 0x08 gives a 1 at index 3, and
     * 128 gives a 1 at index 7; any value above 128 returns all zeros, which clears every style.
     */
    public int[] intToBinaryArray(int prmByte)
    {
        int i = 0;
        int[] returnByteArray = {0, 0, 0, 0, 0, 0, 0, 0};

        if(prmByte > 128)
        {
            return returnByteArray;
        }

        while (prmByte > 0)
        {
            int mod = prmByte % 2;
            prmByte /= 2;
            returnByteArray[i] = mod;
            i++;
        }

        return returnByteArray;
    }

    /**
     * Maps bits to styles: bit 0 is underline, bit 3 is bold, bits 4 or 5 are double size, and bit
     * 7 is underline plus double size. For example, 0x30 sets double size only.
     */
    public void setCommand(int[] prmData)
    {
        boolean flag = true;
        mblUnderLine = false;
        mblFontBold = false;
        mblFontSize = false;

        for(int i = 0; i < prmData.length; i++)
        {
            switch (i)
            {
                case 0:
                    if((prmData[i] & 0x01) == 0x01)     { mblUnderLine = true;  flag = false;  }
                    break;
                case 3:
                    if((prmData[i] & 0x01) == 0x01)     { mblFontBold = true;   flag = false; }
                    break;
                case 4:
                case 5:
                    if((prmData[i] & 0x01) == 0x01)     { mblFontSize = true;   flag = false; }
                    break;
                case 7:
                    if((prmData[i] & 0x01) == 0x01)     { mblUnderLine = true;  mblFontSize = true;   flag = false; }
                    break;
                default:
                    break;
            }
        }

        // flag stays true only when no tested bit was set, and then every style is off.
        if(flag)
        {
            mblUnderLine = false;
            mblFontBold = false;
            mblFontSize = false;
        }
    }

    /**
     * Drops the command byte, its code and its parameter; the input must hold at least three
     * bytes.
     */
    public byte[] cutCommand(byte[] prmData)
    {
        byte[] buf = new byte[prmData.length - 3];
        System.arraycopy(prmData, 3, buf, 0, prmData.length - 3);
        return buf;
    }

    /**
     * On Android 10 (Q) and later, files go through MediaStore with relative paths; earlier
     * versions write straight into public external-storage folders.
     */
    public void saveFile()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            saveFileToMediaStore(getBitmapData(), "Receipt1.png");

            // Copies everything written to the buffer so far: rewind moves to 0 and get fills the
            // array up to the old position.
            byte[] b = new byte[mByteBuffer.position()];
            mByteBuffer.rewind();
            mByteBuffer.get(b);
            saveFileToMediaStore(b, "Receipt1.txt");

            byte[] receipt2 = mIntent.getByteArrayExtra("Receipt2");
            receipt2 = trimInputData(receipt2, mIntent.getIntExtra("ReceiptLen2", 0));
            // A blank second receipt (null, empty or whitespace only) is skipped; otherwise the
            // views are cleared and the whole parse and render runs again on fresh state.
            if((new String(receipt2)).trim().length() > 0)
            {
                initvar();
                mConstraintLayout.removeAllViews();
                cutReciptData(receipt2);
                setLineVectorData();
                setView();
                Bitmap bitmap = getBitmapData();
                saveFileToMediaStore(bitmap, "Receipt2.png");

                b = new byte[mByteBuffer.position()];
                mByteBuffer.rewind();
                mByteBuffer.get(b);
                saveFileToMediaStore(b, "Receipt2.txt");
            }
        }
        else
        {
            Bitmap bitmap = getBitmapData();
            SaveImage(bitmap, "/GARVELIA_RECEIPT", "Receipt1.png");

            byte[] b = new byte[mByteBuffer.position()];
            mByteBuffer.rewind();
            mByteBuffer.get(b);
            SaveText(b, "/GARVELIA_RECEIPT_TXT", "Receipt1.txt");

            byte[] receipt2 = mIntent.getByteArrayExtra("Receipt2");
            receipt2 = trimInputData(receipt2, mIntent.getIntExtra("ReceiptLen2", 0));
            if((new String(receipt2)).trim().length() > 0)
            {
                initvar();
                mConstraintLayout.removeAllViews();
                cutReciptData(receipt2);
                setLineVectorData();
                setView();
                bitmap = getBitmapData();
                SaveImage(bitmap, "/GARVELIA_RECEIPT", "Receipt2.png");

                b = new byte[mByteBuffer.position()];
                mByteBuffer.rewind();
                mByteBuffer.get(b);
                SaveText(b, "/GARVELIA_RECEIPT_TXT", "Receipt2.txt");
            }
        }
    }

    /**
     * The activity may not have been laid out yet, so the ScrollView is measured at exactly 1050
     * px wide with no height limit, letting it take the height its content needs. It is then laid
     * out at that size before the drawing cache is read.
     */
    public Bitmap getBitmapData()
    {
        ScrollView sv = findViewById(R.id.ReceiptScroll);
        sv.setDrawingCacheEnabled(true);

        sv.measure(View.MeasureSpec.makeMeasureSpec(1050, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        sv.layout(0, 0, sv.getMeasuredWidth(), sv.getMeasuredHeight());

        return sv.getDrawingCache();
    }



    /**
     * PNG is lossless, so the quality argument does not change the output.
     */
    public byte[] CompressBitmap(Bitmap Image)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public void MakeDir(String DirPath)
    {
        File dir = new File(DirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Writes the PNG into a public external-storage folder and requests a media scan so other apps
     * can see the file; errors are only printed.
     */
    public void  SaveImage(Bitmap image,String download_path,String filename)
    {
        byte[] ImageData = CompressBitmap(image);
        String SDCardPath = Environment.getExternalStoragePublicDirectory(download_path).toString();

        MakeDir(SDCardPath);
        File ImageFile = new File(SDCardPath,filename);

        try
        {
            FileOutputStream fos = new FileOutputStream(ImageFile);
            fos.write(ImageData);
            fos.close();

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + ImageFile.toString())));
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same path as SaveImage, but writes the raw text bytes.
     */
    public void SaveText(byte[] baData, String download_path, String filename)
    {
        String SaveDir = Environment.getExternalStoragePublicDirectory(download_path).toString();

        MakeDir(SaveDir);

        File file = new File(SaveDir,filename);

        try
        {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baData);
            fos.close();

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+file.toString())));

        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Text files go into the Files collection under Documents/GARVELIA_RECEIPT_TXT.
     */
    public void saveFileToMediaStore(byte[] byteValue, String fileName)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
        String relativePath = Environment.DIRECTORY_DOCUMENTS + "/GARVELIA_RECEIPT_TXT";
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING 1 hides the row from other apps until the write finishes and the flag is set
        // back to 0.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri collection = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(collection, values);

        try
        {
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null);
            if (pfd == null)
            {
                Log.d("pfdNull : ", "null");
            }
            else
            {
                FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor());
                outputStream.write(byteValue);
                outputStream.close();

                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
        }
        catch (Exception e)
        {
            // Any failure cancels the result and closes the activity.
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Images go into the Images collection under Pictures/GARVELIA_RECEIPT, and a successful write
     * also sets the activity result.
     */
    public void saveFileToMediaStore(Bitmap bitmap, String fileName)
    {
        byte[] byteValue = CompressBitmap(bitmap);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "Image/*");
        String relativePath = Environment.DIRECTORY_PICTURES + "/GARVELIA_RECEIPT";
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try
        {
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null);
            if (pfd == null)
            {
                Log.d("pfdNull : ", "null");
            }
            else
            {
                FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor());
                outputStream.write(byteValue);
                outputStream.close();

                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                // The PNG bytes are returned to the caller in the launching Intent; when a second
                // receipt is saved, its bytes replace the first, so the result carries the last
                // image.
                mIntent.putExtra("ReceiptBitmap", byteValue);
                setResult(RESULT_OK, mIntent);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Deletes every row in the collection whose given column equals fileName exactly; rows with
     * other names are left untouched.
     */
    public void deleteDuplicatedFile(String fileName, String columnName, Uri contentUri)
    {
        ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, columnName + "=?", new String[]{fileName});
    }
}
