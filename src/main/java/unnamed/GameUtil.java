/*
 * Static helpers shared across the game: a clock-seeded random source, clamping and box-overlap
 * tests, image loading, and readers that turn bundled resource files into nested byte or short
 * arrays. Some readers take their counts from arguments. readByteTable2D/3D/4D, readByteTableAt
 * and readShortTable2D/3D/4D instead read a count prefix before each array level, as a signed byte
 * or a big-endian short, and fill the arrays depth first. The readers and loadSwappedImage catch
 * any exception, print it, and return null or a partly built array. loadImage catches only
 * IOException, so callers must check results.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameUtil
{
    /**
     * Seeded once from the clock in the static block, so sequences differ between runs unless two
     * runs start in the same millisecond.
     */
    private static Random random;

    static
    {
        random = new Random(System.currentTimeMillis());
    }

    public static final int randomBelow(int bound)
    {
        // Masking off the sign bit keeps the value non-negative, so the result lies in 0..bound-1;
        // for example, bound 6 gives 0 to 5. A bound of zero throws ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    public static final int randomRange(int minimum, int maximum)
    {
        // Both ends are inclusive: minimum 3 and maximum 5 give 3 plus 0..2, so 3, 4 or 5. Equal
        // bounds return minimum, and maximum must not be below minimum.
        return minimum + (random.nextInt() & Integer.MAX_VALUE) % (maximum - minimum + 1);
    }

    public static int clamp(int value, int lower, int upper)
    {
        // Example: clamp(12, 0, 10) returns 10 and clamp(-3, 0, 10) returns 0.
        if (value > upper)
        {
            return upper;
        }
        if (value < lower)
        {
            return lower;
        }
        return value;
    }

    public static final boolean intersects(int x1, int y1,
            int x2, int y2, int x01, int y01, int x02, int y02)
    {
        // Boxes are given as left, top, right, bottom, and the test is strict, so shared edges do
        // not count. Example: (0,0,10,10) and (10,0,20,10) meet at x 10; x2 <= x01 is true, so the
        // result is false.
        if (x1 >= x02 || x2 <= x01 || y1 >= y02 || y2 <= y01)
        {
            return false;
        }
        return true;
    }

    public static final Image loadImage(String path)
    {
        try
        {
            // Only IOException is caught, giving null after a stack trace; other exceptions reach
            // the caller.
            return Image.createImage(path);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public static Image[] loadImages(String basePath, int count)
    {
        Image[] arrImage = null;

        arrImage = new Image[count];
        // Loads basePath/0.png through basePath/(count-1).png in order; basePath "img" with count
        // 3 gives img/0.png, img/1.png and img/2.png. A failed load leaves null at that index
        // instead of stopping.
        for (int i = 0; i < count; i++)
        {
            arrImage[i] =
                    loadImage(basePath + "/" + String.valueOf(i) + ".png");
        }
        return arrImage;
    }

    public static final void collectGarbage()
    {
        // Requests a collection and yields the current thread so others may run; neither call
        // guarantees that memory is freed.
        System.gc();
        Thread.yield();
    }

    public static short[][] readShortRows(int count, int rowSize, String path)
    {
        short[][] resultss = null;
        try
        {
            // Reads count rows of five big-endian shorts, in file order, into short[count][5]. The
            // buffer holds count * 20 bytes and is filled by a single read call.
            byte[] arrdata = new byte[(count * 5) << 2];
            // getResourceAsStream returns null for a missing resource. The read then throws, the
            // catch prints it, and the method returns null.
            InputStream input = new Object().getClass().
                    getResourceAsStream(path);
            input.read(arrdata);
            ByteArrayInputStream bis = new ByteArrayInputStream(arrdata);
            DataInputStream dis = new DataInputStream(bis);

            resultss = new short[count][5];
            for (int i = 0; i < count; i++)
            {
                for (int j = 0; j < 5; j++)
                {
                    resultss[i][j] = dis.readShort();
                }
            }
            dis.close();
            bis.close();
            input.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return resultss;
    }

    public static short[][][] readPairedShortTable(int primaryCount,
            int auxLength,
            String headPath,
            String bodyPath)
    {
        InputStream headInput;
        ByteArrayInputStream headArrayInput;
        DataInputStream headDataInput;
        InputStream bodyInput;
        ByteArrayInputStream bodyArrayInput;
        DataInputStream bodyDataInput;
        short[][][] resultsss = null;
        short[] shortCounts;
        resultsss = new short[primaryCount][][];
        try
        {
            headInput = new Object().getClass().getResourceAsStream(headPath);
            // The head file holds one big-endian short per group giving that group's row count,
            // and their sum sizes the body. Example: counts 2 and 3 give a total of 5 rows.
            byte[] arrHead = new byte[primaryCount << 2];
            headInput.read(arrHead);

            headArrayInput = new ByteArrayInputStream(arrHead);

            headDataInput = new DataInputStream(headArrayInput);
            int totalCount = 0;
            shortCounts = new short[primaryCount];
            for (int i = 0; i < primaryCount; i++)
            {
                shortCounts[i] = headDataInput.readShort();
                totalCount += shortCounts[i];
            }
            headDataInput.close();
            headArrayInput.close();
            headInput.close();

            // The body buffer is totalCount * 16 bytes, and each row is read as four shorts. For 5
            // rows that is an 80-byte buffer from which 20 shorts are read.
            byte[] arrBody = new byte[(totalCount << 2) << 2];
            bodyInput = new Object().getClass().getResourceAsStream(bodyPath);


            bodyInput.read(arrBody);

            bodyArrayInput = new ByteArrayInputStream(arrBody);

            bodyDataInput = new DataInputStream(bodyArrayInput);
            // Group i gets shortCounts[i] rows of four shorts, so groups sit back to back in the
            // body file. The outer array exists before the try, so a failure still returns it,
            // with null for groups not yet built.
            for (int i = 0; i < resultsss.length; i++)
            {
                resultsss[i] = new short[shortCounts[i]][4];
                for (int j = 0; j < shortCounts[i]; j++)
                {
                    for (int k = 0; k < 4; k++)
                    {
                        resultsss[i][j][k] = bodyDataInput.readShort();
                    }
                }
            }
            bodyDataInput.close();
            bodyArrayInput.close();
            bodyInput.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return resultsss;
    }

    public static Image loadSwappedImage(String basePathA,
                                         String basePathB,
                                         int sizeA,
                                         int sizeB,
                                         byte startIndex)
    {
        byte[] arrA, arrB;
        InputStream input1, input2;
        try
        {
            arrA = new byte[sizeA];
            arrB = new byte[sizeB];
            input1 = new Object().getClass().getResourceAsStream(basePathA);
            input2 = new Object().getClass().getResourceAsStream(basePathB);
            // Each file is read with one read call into a buffer whose size the caller supplies.
            input1.read(arrA);
            input1.close();
            input2.read(arrB);
            input2.close();
            // 從第 4 個位元組起把第二個檔案的資料覆寫到第一個檔案的位移 41 之後
            for (int i = 4; i < arrB.length; i++)
            {
                // arrA must be at least sizeB + 37 bytes; for example, sizeB 100 writes up to
                // index 136, so sizeA must be at least 137. A shorter arrA throws an index error,
                // which is caught and logged, and null is returned.
                arrA[i + 37] = arrB[i];
            }
            // The patched bytes of the first file are decoded as one whole image.
            return Image.createImage(arrA, 0, arrA.length);
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
            System.out.println("換色出現錯誤");
        }
        return null;
    }

    public static byte[][] readByteTable2D(String path)
    {
        InputStream input;
        DataInputStream dis;
        byte[][] resultss = null;
        try
        {
            input = new Object().getClass().getResourceAsStream(path);
            dis = new DataInputStream(input);
            // Counts are single signed bytes, so each level holds at most 127 entries. A negative
            // count throws NegativeArraySizeException, which is caught, and the method returns
            // what was built so far, or null.
            resultss = new byte[dis.readByte()][];
            for (int i = 0; i < resultss.length; i++)
            {
                resultss[i] = new byte[dis.readByte()];
                for (int j = 0; j < resultss[i].length; j++)
                {
                    resultss[i][j] = dis.readByte();
                }
            }
            // Closing the DataInputStream also closes the resource stream beneath it.
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println("read 2維 data error");
        }
        return resultss;
    }

    public static byte[][][] readByteTable3D(String path)
    {
        InputStream input;
        DataInputStream dis;
        byte[][][] resultsss = null;
        try
        {
            // Same layout as readByteTable2D with one more level: a table count, then for each
            // table a row count, then for each row a length byte followed by that many bytes.
            input = new Object().getClass().getResourceAsStream(path);
            dis = new DataInputStream(input);
            resultsss = new byte[dis.readByte()][][];
            for (int i = 0; i < resultsss.length; i++)
            {
                resultsss[i] = new byte[dis.readByte()][];
                for (int j = 0; j < resultsss[i].length; j++)
                {
                    resultsss[i][j] = new byte[dis.readByte()];
                    for (int k = 0; k < resultsss[i][j].length; k++)
                    {
                        resultsss[i][j][k] = dis.readByte();
                    }
                }
            }
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println("read 3維 data error");
        }
        return resultsss;
    }

    public static byte[][][][] readByteTableAt(String path,
            int offset,
            int reserved)
    {
        InputStream input;
        DataInputStream dis;
        // The result is a one-element array allocated before reading, so it is never null. Its
        // element is set only after the whole table is read and stays null if any read fails.
        byte[][][][] results = new byte[1][][][];
        byte[][][] resultss = null;
        try
        {
            input = new Object().getClass().getResourceAsStream(path);
            dis = new DataInputStream(input);

            // Skips offset bytes so that one 3D table can be read from inside a larger file; from
            // there the layout matches readByteTable3D.
            dis.skip(offset);


            for (int i = 0; i < results.length; i++)
            {
                resultss = new byte[dis.readByte()][][];
                for (int j = 0; j < resultss.length; j++)
                {
                    resultss[j] = new byte[dis.readByte()][];
                    for (int k = 0; k < resultss[j].length; k++)
                    {
                        resultss[j][k] = new byte[dis.readByte()];
                        for (int m = 0; m < resultss[j][k].length; m++)
                        {
                            resultss[j][k][m] = dis.readByte();
                        }
                    }
                }
                results[i] = resultss;
            }
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return results;
    }

    public static byte[][][][] readByteTable4D(String path)
    {
        InputStream input;
        DataInputStream dis;
        byte[][][][] results = null;
        try
        {
            input = new Object().getClass().getResourceAsStream(path);
            dis = new DataInputStream(input);

            // Four levels of byte counts, each count read just before the arrays it sizes, filled
            // depth first.
            results = new byte[dis.readByte()][][][];
            for (int i = 0; i < results.length; i++)
            {
                results[i] = new byte[dis.readByte()][][];
                for (int j = 0; j < results[i].length; j++)
                {
                    results[i][j] = new byte[dis.readByte()][];
                    for (int k = 0; k < results[i][j].length; k++)
                    {
                        results[i][j][k] = new byte[dis.readByte()];
                        for (int m = 0; m < results[i][j][k].length; m++)
                        {
                            results[i][j][k][m] = dis.readByte();
                        }
                    }
                }
            }
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println("read 4維 bytedata error filename =" + path);
        }
        return results;
    }

    public static short[][] readShortTable2D(String path)
    {
        InputStream input;
        DataInputStream dis;
        short[][] resultss = null;
        try
        {
            input = new Object().getClass().getResourceAsStream(path);
            dis = new DataInputStream(input);
            // Like the byte readers, but every count and value is a big-endian short, allowing up
            // to 32767 entries per level.
            resultss = new short[dis.readShort()][];
            for (int i = 0; i < resultss.length; i++)
            {
                resultss[i] = new short[dis.readShort()];
                for (int j = 0; j < resultss[i].length; j++)
                {
                    resultss[i][j] = dis.readShort();
                }
            }
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return resultss;
    }

    public static short[][][] readShortTable3D(String path)
    {
        InputStream input;
        DataInputStream dis;
        short[][][] resultsss = null;
        try
        {
            input = new Object().getClass().getResourceAsStream(path);
            dis = new DataInputStream(input);
            // Three levels of short counts read depth first; a missing resource or a short file
            // yields whatever was built, or null.
            resultsss = new short[dis.readShort()][][];
            for (int i = 0; i < resultsss.length; i++)
            {
                resultsss[i] = new short[dis.readShort()][];
                for (int j = 0; j < resultsss[i].length; j++)
                {
                    resultsss[i][j] = new short[dis.readShort()];
                    for (int k = 0; k < resultsss[i][j].length; k++)
                    {
                        resultsss[i][j][k] = dis.readShort();
                    }
                }
            }
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return resultsss;
    }

    public static short[][][][] readShortTable4D(String path)
    {
        InputStream input;
        DataInputStream dis;
        short[][][][] results_short = null;

        try
        {
            input = new Object().getClass().getResourceAsStream(path);
            dis = new DataInputStream(input);

            // Same scheme with four levels. A negative count throws NegativeArraySizeException,
            // which is caught like any other failure.
            results_short = new short[dis.readShort()][][][];
            for (int i = 0; i < results_short.length; i++)
            {
                results_short[i] = new short[dis.readShort()][][];
                for (int j = 0; j < results_short[i].length; j++)
                {
                    results_short[i][j] = new short[dis.readShort()][];
                    for (int k = 0; k < results_short[i][j].length; k++)
                    {
                        results_short[i][j][k] = new short[dis.readShort()];
                        for (int m = 0; m < results_short[i][j][k].length; m++)
                        {
                            results_short[i][j][k][m] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return results_short;
    }
}
