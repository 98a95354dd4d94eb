/*
 * Base class for building a single-sheet XLSX workbook: subclasses supply the header row, the
 * column widths and the content, and getWorkBook runs them in that order on a fresh workbook each
 * time it is called.
 */
package com.torrotro.xlrelease.excel;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class Export {
    protected XSSFWorkbook workBook;
    protected XSSFSheet sheet;
    protected int rowIndex = 0;

    public Export() {
        workBook = new XSSFWorkbook();
        sheet = workBook.createSheet();
    }

    protected abstract void addContent();
    protected abstract void setColumnsWidth();
    protected abstract void addHeaderRow();

    public Workbook getWorkBook() {
        //Calling this method allows multiple use of this instance
        workBook = new XSSFWorkbook();
        sheet = workBook.createSheet();
        addHeaderRow();
        setColumnsWidth();
        addContent();
        return workBook;
    }

    protected int numberOfCharacter(int number) {
        // POI counts column width in 1/256ths of a character, so a width of 10 characters gives
        // 2560.
        return number * 256;
    }
}
