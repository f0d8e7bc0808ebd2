/*
 * Holds Base64-encoded string constants as static fields and replaces each with its decoded text
 * the first time decodeFields runs. The method walks the class's own declared fields by
 * reflection, so every static String here, including the large second group, is handled the same
 * way without being listed. Each value is Base64-decoded, turned into a String, passed with the
 * package name to ApiLevel.decode, and the result is written back into the same field. Other
 * classes read these fields directly, for example the referrer providers building JSON keys, so
 * they see encoded text until decodeFields has run. A field whose decoding throws keeps its
 * encoded value.
 */
package com.lansatix.sdk;

import android.util.Base64;

import com.lansatix.sdk.encoding.ApiLevel;

import java.lang.reflect.Field;

/**
 * Every String field here is a mutable static, not final, which is what lets field.set overwrite
 * it in place during decoding.
 */
final class StringTable {

    /**
     * Set before the loop starts, so a second call returns at once even if the first left some
     * fields undecoded; there is no path that resets it.
     */
    static boolean initialized = false;
    /**
     * JSON key names used by GooglePlayReferrer and HuaweiReferrer in toJson. The referrer JSON
     * uses whatever these fields hold at that moment, encoded or decoded, because nothing checks
     * which form a field is in.
     */
    static String
            referrerKey = "EQoLSwUaDAY=",
            clickTimestampKey = "AAMETRw3HR0ICg==",
            installTimestampKey = "CgEeWhYEBSsRBh0W",
            instantKey = "CgEeWhYGHSsAFwAWXBoBBQAK",
            statusKey = "EBsMWgIb";

    // Decodes every field in place; fields that are not strings fail the cast and are skipped.
    static void decodeFields() {
        // The guard makes decoding one-shot; running the loop twice would feed already-decoded
        // text back through Base64 and ApiLevel.decode.
        if (initialized) {
            return;
        }
        initialized = true;
        // getDeclaredFields returns the fields declared both above and below this method, with no
        // guaranteed order. Order does not matter because each field is read, decoded and written
        // independently of the others.
        Field[] fields = StringTable.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // Static fields are read with a null receiver. A field whose value is not a String
                // makes the cast throw, and the catch skips it, leaving the field unchanged.
                String fieldValue = (String) field.get(null);
                // The bytes become a String in the platform default charset before ApiLevel.decode
                // gets them with the package name. Invalid Base64 throws IllegalArgumentException,
                // which is caught below.
                field.set(null, ApiLevel.decode(new String(Base64.decode(fieldValue, Base64.DEFAULT)), "com.lansatix.sdk"));
                // Runs only after the new value has been stored; any exception earlier in the body
                // jumps past it to the catch.
                field.setAccessible(false);
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Second group of encoded values, decoded by the same loop as the keys above even though it is
     * declared after the method. The short names carry no meaning of their own, and no code here
     * reads them. Each entry must be valid Base64 and accepted by ApiLevel.decode, or it keeps its
     * encoded text. A new constant needs no other registration: declaring it as a non-final static
     * String in this class is enough for decodeFields to pick it up. Renaming fields changes
     * nothing in decoding, because the field name never enters the computation; only the stored
     * text and the package name passed alongside it do.
     */
    static String
            textA = "AhoZQRoHHR0TCg==",
            textB = "AQ4eSygHGisLDh0W",
            textC = "AQ4eSygHGisTCgIARxwK",
            textD = "AQ4ZWhIaECsGGgIBSx0QNA0AGg==",
            textE = "AQ4ZWhIaECsNChEfWhs=",
            textF = "AQ4ZWhIaECsVCgIQSx0QCgQK",
            textG = "AQ4ZWhIaECsVAwUUSRYA",
            textH = "AQ4ZWhIaECsVHRUASx0Q",
            textI = "AQ4ZWhIaECsWGxEHWwA=",
            textJ = "AQ4ZWhIaECsRCh0DSwEFHxYdCA==",
            textK = "AQMYSwMHBgANMBUdTxEIDgc=",
            textL = "AQMYSwMHBgANMAABSwABBRc=",
            textM = "AQAMXBM3GRgEGxYcXB4=",
            textN = "AQACWigLBgELGw==",
            textO = "ARoEQhM3CxUWCi8cXQ==",
            textP = "ARoEQhM3CxsEHRQ=",
            textQ = "ARoEQhM3CxsKGxwcTxcBGQ==",
            textR = "ARoEQhM3CwYEARQ=",
            textS = "ARoEQhM3ChwEHREQWhYWAhAbBE0E",
            textT = "ARoEQhM3ChsBCh4SQxY=",
            textU = "ARoEQhM3CgQQMBERRw==",
            textV = "ARoEQhM3DRETBhMW",
            textW = "ARoEQhM3DR0WHxwSVw==",
            textX = "ARoEQhM3ARUXCwcSXBY=",
            textY = "ARoEQhM3ARsWGw==",
            textZ = "ARoEQhM3ABA=",
            textA0 = "BwobRxQNNhgKDBsWSiwXDgAaH0s=",
            textA1 = "Ex0CVg43GhsGBAMsRhwXHw==",
            textA2 = "FwAYTR83HQc=",
            textB0 = "BwobRxQNNgYECxkccRoKDQw=",
            textB1 = "Ex0CVg43GhsGBAMsXhwWHw==",
            textB2 = "FwAYTR83Hx0AGC8bSxoDAxc=",
            textC0 = "BwobRxQNNgYEAi8eSx4LGRo=",
            textC1 = "Ex0CVg43GhsGBAMsWwABGQ==",
            textC2 = "FwAYTR83Hx0AGC8aSg==",
            textD0 = "BwobRxQNNgYKAAQWSg==",
            textD1 = "Ex0CVg43GhsGBAMsWBYWGAoAAw==",
            textD2 = "FwAYTR83Hx0AGC8dTx4B",
            textE0 = "BwobRxQNNgcADAUBSw==",
            textE1 = "EgoAWygYGxsVCgIHRxYX",
            textE2 = "FwAYTR83Hx0AGC8ERxcQAw==",
            textF0 = "BwobRxQNNgAKGxEfcRoKHwYdA08bNwQRCAACCg==",
            textF1 = "EQYDSRIaNhkKCxU=",
            textF2 = "FwAYTR83Hx0AGC8L",
            textG0 = "BwYeXhsJECsEDAQaWBY=",
            textG1 = "EAwfSxIGNhsDCS8HRx4BBBYb",
            textG2 = "FwAYTR83Hx0AGC8K",
            textH0 = "BwYeXhsJECsBCh4ARwcd",
            textH1 = "EAoDXRgaNhUGDBUfSwELBgYbCFw=",
            textH2 = "FwAYTR83EQ==",
            textI0 = "BwYeXhsJECsBCh4ARwcdNAcfBA==",
            textI1 = "EAoDXRgaNhUIDRkWQAc7HwYCHUsFCR0BFwo=",
            textI2 = "FwAYTR83EA==",
            textJ0 = "BwYeXhsJECsNChkURgc7GwoXCEIE",
            textJ1 = "EAoDXRgaNhYEHR8eSwcBGQ==",
            textJ2 = "FhwPcRQHBxoADAQWSg==",
            textK0 = "BwYeXhsJECsSBhQHRiwUAhsKAV0=",
            textK1 = "EAoDXRgaNhMcHR8=",
            textK2 = "FhwPcRQHBxoADAQaQR07HxofCF0=",
            textL0 = "BwYeXhsJECsdMBQDRw==",
            textL1 = "EAoDXRgaNhwADgIH",
            textL2 = "FhwPcR8HGgA=",
            textM0 = "Bx0MTRg3HxEXHBkcQA==",
            textM1 = "EAoDXRgaNhkECB4WWhoH",
            textM2 = "FhwPcRoJGgc6HAQcXBIDDjwKA08VBAwQ",
            textN0 = "BwYeXhsJECscMBQDRw==",
            textN1 = "EAoDXRgaNgQXAAgaQxoQEg==",
            textN2 = "FA4ZTR8=",
            textO0 = "Bx0CXgcNDSsBChMaXRoLBRA=",
            textO1 = "EAoDXRgaNgcRCgAsTRwRBRc=",
            textO2 = "FAYLRygLBhoDBhcGXBYANA0KGXEEARMR",
            textP0 = "BgIPSxMMDBA=",
            textP1 = "EAoDXRgaNgcRCgAsShYQDgAbAlw=",
            textP2 = "FAYLRygMAAYADAQ=",
            textQ0 = "BgIYQhYcBgY6DQMHcQAMChEKCXERBwUQAB0=",
            textQ1 = "EAYAcRQHHBoRHQk=",
            textQ2 = "FAYLRygNBxUHAxUX",
            textR0 = "BhsFSwUGDAA=",
            textR1 = "EAYAcRgYDAYEGx8BcR0FBgY=",
            textR2 = "FAYLRygYGxEWCh4H",
            textS0 = "BA4ASwcJDQ==",
            textS1 = "EAYAcQQcCAAA",
            textT0 = "CxsZXigdGhEXMBEUSx0Q",
            textT1 = "EB8ITxwNGwQNAB4W",
            textU0 = "CgEdWwM3GQYACRUBSx0HDg==",
            textU1 = "EBsMVygHBysSBxkfSywUBxYICksTAQc=",
            textV0 = "CgEeWhYEBSsLAB4sQxIWAAYbMk8HGBorAAEREUIWAA==",
            textV1 = "EBsfSxYFNhUJDgIe",
            textW0 = "CgEeWhYEBSsXChYWXAEBGQ==",
            textW1 = "EBsfSxYFNhARAhY=",
            textX0 = "CAoUTBgJGxA6BBkdSg==",
            textX1 = "EBsfSxYFNhkQHBkQ",
            textY0 = "CAoUSQIJGxA6HBUQWwEB",
            textY1 = "EBsfSxYFNhoKGxkVRxAFHwoAAw==",
            textZ0 = "Dw4YQBQADAY=",
            textZ1 = "EBsfSxYFNgYMARc=",
            textLa0 = "ARoEQhM3BBULGhYSTQcRGQYd",
            textLa1 = "Dw4YQBQADAY6DgAD",
            textLa2 = "EBsfSxYFNgccHAQWQw==",
            textLb = "AgwOSwQbABYMAxkHVywXDhEZBE0SGzYRCw4SH0sX",
            textLb0 = "ARoEQhM3BBsBChw=",
            textLb1 = "Dw4YQBQADAY6CxUFRxABNAAAGEAD",
            textLb2 = "EBsfSxYFNgIKBhMWcRAFBw8=",
            textLc3 = "AgwZRwEBHR0AHA==",
            textLc0 = "ARoEQhM3GQYMAQQ=",
            textLc1 = "DwYbSygcHw==",
            textLc2 = "Fw4fSRIcNgcBBC8FSwEXAgwB",
            textLd = "AgwZRwEBHR0AHC8QQQYKHw==",
            textLd0 = "ARoEQhM3GQYKCwUQWg==",
            textLd1 = "DwAOTxsNNhcKGh4HXAo=",
            textLd2 = "FwoBSwcABhocMBMXQxI7GxEKHksZHA==",
            textLe = "AgsPSigbHRURGgM=",
            textLe0 = "ARoEQhM3GxUBBh8=",
            textLe1 = "DwAOTxsNNhgEARcGTxQB",
            textLe2 = "FwoBSwcABhocMBcAQywUGQYcCEAD",
            textLf = "AgsPcRIGCBYJChQ=",
            textLf0 = "ARoEQhM3GxEJChEASw==",
            textLf1 = "DwAOTxsNNhoEAhU=",
            textLf2 = "FwoBSwcABhocMAABSwABBRc=",
            textLg = "Ah8dTRgG",
            textLg0 = "ARoEQhM3GhAOMBkdWg==",
            textLg1 = "Dg4DRxENGgA6HxUBQxoXGAoAA10=",
            textLg2 = "FwoBSwEBGh0KAQ==",
            textLh = "Ah8dcRUJGhE6HRUFRwANBA0wDkETDQ==",
            textLh0 = "ARoEQhM3GhEGGgIaWgo7GwIbDkY=",
            textLh1 = "DgYDcQQMAisTCgIARxwK",
            textLh2 = "Fxw=",
            textLi = "Ah8dcRMNCwECCBERQhY=",
            textLi0 = "ARoEQhM3HRUCHA==",
            textLi1 = "DgAPRxsNNhYcGxUAcQEc",
            textLi2 = "FwYASygSBhoA",
            textLj = "Ah8dcREECBMW",
            textLj0 = "ARoEQhM3HR0ICg==",
            textLj1 = "DgAPRxsNNhYcGxUAcQcc",
            textLj2 = "FwYASygSBhoAMB4SQxY=",
            textLk = "Ah8dcR8JGhw=",
            textLk0 = "ARoEQhM3HQ0VCg==",
            textLk1 = "DgAPRxsNNhAEGxEsSx0FCQ8KCQ==",
            textLk2 = "FwAZTxs3Cw0RCgMsXAs=",
            textLl = "Ah8dcR4FGRsXGxEdTRY=",
            textLl0 = "ARoEQhM3HAcAHQ==",
            textLl1 = "DgAPRxsNNhoAGwccXBg7BBMKH08DBxs=",
            textLl2 = "FwAZTxs3Cw0RCgMsWgs=",
            textLm = "Ah8dcR4GGgAEAxwWXCwUCgAEDEkSNwcVCAo=",
            textLm0 = "AA4ASwUJNhIJDgMb",
            textLm1 = "DgAPRxsNNhoAGwccXBg7BBMKH08DBxsrCw4dFg==",
            textLm2 = "FwAYTR8bCgYACh4=",
            textLn = "Ah8dcQcJCh8ECBUsQBIJDg==",
            textLn0 = "AA4ASwUJNhIXAB4H",
            textLn1 = "DgAPRxsNNhoAGwccXBg7HxofCA==",
            textLn2 = "FwAYTR8bCgYACh4sRRoKDw==",
            textLo = "Ah8dcQcaBhcAHAMsQBIJDg==",
            textLo0 = "AA4ASwUJNgYADgI=",
            textLo1 = "DhoeRxQ3CBcRBgYW",
            textLo2 = "FwAYTR8bCgYACh4sQwYIHwobAlsUAA==",
            textLp = "Ah8dcQcdCxgMDC8DTwcM",
            textLp0 = "AAMESxkcNh0BMBISXRY=",
            textLp1 = "DQkO",
            textLp2 = "FwAYTR8bCgYACh4sQwYIHwobAlsUADYQDBwEGkAQEA==",
            textLq = "Ah8dcQUNChEMGRUBXQ==",
            textLq0 = "AAAAXgIcDAY6DgIQRhoQDgAbGFwS",
            textLq1 = "DQkOcRIGCBYJChQ=",
            textLq2 = "FwAYTR8bCgYACh4sQwYIHwobAlsUADYeBBUKG08dAA==",
            textLr = "Ah8dcQQNGwIMDBUA",
            textLr0 = "AAADcR4GHQ==",
            textLr1 = "DB8IQCgPBREWMAYWXAANBA0=",
            textLr2 = "FwAYTR83CBcRBh8dXQ==",
            textLs = "Ah8dcQQNGwIMDBUAcRALHg0b",
            textLs0 = "AAADcQQcCBcO",
            textLs1 = "EwofXR4bHRELGw==",
            textLs2 = "FwAYTR83DREJGxEsWhoJDg==",
            textLt = "Ah8dcQQBExE=",
            textLt0 = "ABofXBIGHSsEGgQccREWAgQHGUASGxo=",
            textLt1 = "EwcCQBI3HQ0VCg==",
            textLt2 = "FwAYTR83DREJGxEsVg==",
            textLu = "Ah8dcQMJGh86DhYVRx0NHxo=",
            textLu0 = "ABofXBIGHSsHHRkURgcKDhAc",
            textLu1 = "EwAaSwU3GhUTCi8eQRcB",
            textLu2 = "FwAYTR83DREJGxEsVw==",
            textLv = "Ah8dcQMAGxEECy8AWhIHAA==",
            textLv0 = "Bw4OWg4EBhMXDh0=",
            textLv1 = "Ex0CTRIbGhsXHA==",
            textLv2 = "FwAYTR83DRETBhMWcQcdGwY=",
            textLw = "Ah8dcQENGwcMAB4sTRwADg==",
            textLw0 = "BwobSxsHGREXMB0cShY7Dg0OD0ISDA==",
            textLw1 = "Ex0CVg43DAwGCgAHRxwKGA==",
            textLw2 = "FwAYTR83DR0WHxwSVywHBBYBGUsF",
            textLx = "Ah8dcQENGwcMAB4sQBIJDg==",
            textLx0 = "BwobRxQNNhUVHy8QQQYKHw==",
            textLx1 = "Ex0CVg43AQARHy8bQQAQ",
            textLx2 = "FwAYTR8=",
            textLy = "Ah0ORh4cDBcRGgIW",
            textLy0 = "BwobRxQNNh0BAxU=",
            textLy1 = "Ex0CVg43AQARHy8DQQEQ",
            textLy2 = "FwAYTR83BBUdMAABSwAXHhEK",
            textLz = "AhsZRwMdDRE=",
            textLz0 = "BwobRxQNNhgKDBsWSg==",
            textLz1 = "Ex0CVg43AQARHy8GXRYW",
            textLz2 = "FwAYTR83BB0LMAABSwAXHhEK";
}
