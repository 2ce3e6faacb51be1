/*
 * Serves AdjustData.xls from a workbook built in memory and checks how AdjustHelper reads it. A
 * row with no cell in the chosen store's column sends no event, and a row that follows a missing
 * row is still read. Every other asset name goes to the real AssetManager, so the rest of the app
 * loads its assets as usual.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import com.adjust.sdk.Adjust;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adjust reporting on an AdjustData.xls with a blank token cell (appstart has no onestore token) and an empty
 * row before its last row: the app starts, the blank token sends nothing and the last row's token is read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdjustSheetTest.SheetAssets.class)
public class AdjustSheetTest {

    /** The app's assets with that AdjustData.xls. */
    @Implements(AssetManager.class)
    public static class SheetAssets extends ShadowArscAssetManager14 {
        @RealObject
        private AssetManager real;

        @Implementation
        protected InputStream open(String fileName) throws IOException {
            // The Direct reflector reaches the real open; calling open on real would come back
            // into this shadow and recurse.
            if (!fileName.equals("AdjustData.xls")) return reflector(Real.class, real).open(fileName);
            HSSFWorkbook book = new HSSFWorkbook();
            Sheet sheet = book.createSheet();
            // Row 0 is the header. The appstart row has no third cell, so it has no onestore
            // token, and the empty array at index 2 leaves sheet row 2 uncreated.
            String[][] rows = {{"category_code", "google_token", "onestore_token"}, {"appstart", "g_appstart"}, {},
                    {"Lv.5", "g_lv5", "o_lv5"}};
            for (int i = 0; i < rows.length; i++) {
                // Skipping creates no Row object at all, so the sheet has a true gap between rows
                // 1 and 3 rather than a row of blank cells.
                if (rows[i].length == 0) continue;
                Row row = sheet.createRow(i);
                for (int cell = 0; cell < rows[i].length; cell++) row.createCell(cell).setCellValue(rows[i][cell]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The workbook is written to bytes and served as a fresh stream, so each open call
            // reads it from the start.
            book.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }

        @ForType(AssetManager.class)
        interface Real {
            @Direct
            InputStream open(String fileName) throws IOException;
        }
    }

    @Test
    public void blankTokenSendsNothingAndTheLastRowCounts() {
        AdjustHelper.getInstance().reportAppStart();
        AdjustHelper.getInstance().reportRoleLevel("u-1", 5);
        // Exactly one event: appstart sent nothing, and the level-5 report took o_lv5 from row 3,
        // the row after the gap.
        assertEquals(1, Adjust.getTrackedEvents().size());
        assertEquals("o_lv5", Adjust.getTrackedEvents().get(0).getEventToken());
    }
}
